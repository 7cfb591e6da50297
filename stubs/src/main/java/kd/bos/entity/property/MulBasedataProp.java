// Stand-in of the host platform's API: references to several base data objects, as rows whose
// "fbasedataid" holds one reference each.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty {
    private String baseEntityId;
    private String numberProp = "number";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return ((BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid")).getComplexType();
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }

    /** Rows are kept; referenced objects or ids are wrapped into rows. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = newCollection(owner);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject
                        && ((DynamicObject) item).getDataEntityType() == rows.getDynamicObjectType()) {
                    rows.add((DynamicObject) item);
                } else if (item != null) {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        }
        return rows;
    }
}
