// Stand-in of the host platform's API: a flex field of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

public class FlexField extends BasedataField {
}
