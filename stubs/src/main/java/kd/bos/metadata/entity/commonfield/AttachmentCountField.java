// Stand-in of the host platform's API: an attachment count field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
