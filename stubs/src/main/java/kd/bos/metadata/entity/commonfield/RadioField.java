// Stand-in of the host platform's API: a radio field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
