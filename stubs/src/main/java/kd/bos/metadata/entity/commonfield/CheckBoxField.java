// Stand-in of the host platform's API: a check box field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
