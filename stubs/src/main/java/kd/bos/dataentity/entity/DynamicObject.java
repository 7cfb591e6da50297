// Stand-in of the host platform's API: a data entity, a typed map over a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty) {
                values.put(property.getName(), ((DynamicProperty) property).newDefaultValue(this));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || refOfIdName(name) != null;
    }

    /** A property by its name, else by its column alias (as the ORM knows it), any case. */
    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        for (int i = 0; property == null && i < type.getProperties().size(); i++) {
            IDataEntityProperty candidate = type.getProperties().get(i);
            if (name.equalsIgnoreCase(candidate.getAlias()) && !candidate.getAlias().equals(candidate.getName())) {
                property = candidate;
            }
        }
        if (property == null) {
            throw new IllegalArgumentException(String.format("%s 不存在属性 %s", type.getName(), name));
        }
        return property;
    }

    /** A reference field's id is also read and written as "field_id". */
    private kd.bos.entity.property.BasedataProp refOfIdName(String name) {
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
            if (ref instanceof kd.bos.entity.property.BasedataProp) {
                return (kd.bos.entity.property.BasedataProp) ref;
            }
        }
        return null;
    }

    public Object get(String name) {
        kd.bos.entity.property.BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            return ref.getRefId(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !type.getProperties().containsKey(name)) {
            // A dotted name reads through the reference it starts with.
            DynamicObject next = (DynamicObject) get(name.substring(0, dot));
            return next == null ? null : next.get(name.substring(dot + 1));
        }
        return property(name).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value as it is held, before a property reads it (its own getValue calls this). */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    public void setRawValue(String name, Object value) {
        values.put(name, value);
    }

    public void set(String name, Object value) {
        kd.bos.entity.property.BasedataProp ref = refOfIdName(name);
        (ref != null ? ref : property(name)).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Object converted = DynamicSimpleProperty.convertTo(Long.class, value);
        return converted instanceof Long ? (Long) converted : 0L;
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        Object converted = DynamicSimpleProperty.convertTo(Integer.class, get(name));
        return converted instanceof Integer ? (Integer) converted : 0;
    }

    public boolean getBoolean(String name) {
        Object converted = DynamicSimpleProperty.convertTo(Boolean.class, get(name));
        return Boolean.TRUE.equals(converted);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
