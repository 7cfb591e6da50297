// Stand-in of the host platform's API: a radio group field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
