// Stand-in of the host platform's API: a reference to bos_user: the user who created the data (the current user for new data).
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp() {
        setBaseEntityId("bos_user");
    }

    @Override
    public Object newDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }
}
