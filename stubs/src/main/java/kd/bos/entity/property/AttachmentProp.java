// Stand-in of the host platform's API: an attachment field, references to bd_attachment rows.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
