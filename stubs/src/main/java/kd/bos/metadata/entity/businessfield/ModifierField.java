// Stand-in of the host platform's API: a modifier field of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends BasedataField {
}
