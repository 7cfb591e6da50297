// Stand-in of the host platform's API: a property of a dynamic type; its value lives in the object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private String alias;
    private Class<?> propertyType = Object.class;
    private DynamicObjectType parent;
    private boolean mustInput;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value an object of the parent type starts with. */
    public Object newDefaultValue(DynamicObject owner) {
        return null;
    }

    /** The value as the property holds it, converted from what a caller set. */
    public Object convert(DynamicObject owner, Object value) {
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getRawValue(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject owner = (DynamicObject) dataEntity;
        owner.setRawValue(name, convert(owner, value));
    }

    @Override
    public String toString() {
        return name;
    }
}
