// Stand-in of the host platform's API: a reference to bos_user.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    public ModifierProp() {
        setBaseEntityId("bos_user");
    }
}
