// Stand-in of the host platform's API: an icon field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<Object> {
}
