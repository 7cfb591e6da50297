// Stand-in of the host platform's API: an attachment field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
