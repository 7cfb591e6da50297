// Stand-in of the host platform's API: a picture field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
