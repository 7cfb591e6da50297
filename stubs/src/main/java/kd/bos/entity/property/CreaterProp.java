// Stand-in of the host platform's API: a reference to bos_user.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp() {
        setBaseEntityId("bos_user");
    }
}
