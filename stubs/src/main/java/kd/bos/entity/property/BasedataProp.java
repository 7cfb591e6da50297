// Stand-in of the host platform's API: a reference to one base data object. The object holds the
// reference's id until the value is read, then the referenced object as the store has it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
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

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    /** The entity that a reference held by this owner points at. */
    protected String refEntity(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null && baseEntityId != null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The number property of the referenced entity. */
    public IDataEntityProperty getNumbProp() {
        return getComplexType().getProperties().get(numberProp);
    }

    public IDataEntityProperty getRefIdProp() {
        return getComplexType().getPrimaryKey();
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof DynamicObject || isEmptyId(value)) {
            return value instanceof DynamicObject ? value : null;
        }
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject owner = (DynamicObject) dataEntity;
        Object raw = owner.getRawValue(getName());
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        DynamicObject ref = host.DataCenter.current().find(refEntity(owner), raw);
        if (ref != null) {
            owner.setRawValue(getName(), ref);
        }
        return ref;
    }

    /** The id of the reference, without reading the referenced object. */
    public Object getRefId(DynamicObject owner) {
        Object raw = owner.getRawValue(getName());
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    public static boolean isEmptyId(Object value) {
        if (value == null) {
            return true;
        }
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }
}
