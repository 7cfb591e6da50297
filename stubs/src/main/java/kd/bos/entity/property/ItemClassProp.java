// Stand-in of the host platform's API: a base data reference whose entity is named by another field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    protected String refEntity(DynamicObject owner) {
        return owner.getString(typePropName);
    }
}
