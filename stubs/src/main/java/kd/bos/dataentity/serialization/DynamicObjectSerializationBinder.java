// Stand-in of the host platform's API: binds serialized data to a data entity type.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * It turns an object into a tree of maps and lists (every property; entries and other row
 * collections as lists of row maps, base data as their id, multi-language text as a locale map) and
 * back.
 */
public class DynamicObjectSerializationBinder {
    static final String TYPE_KEY = "_Type_";

    private final DynamicObjectType dataEntityType;
    private boolean serializeDefaultValue;

    public DynamicObjectSerializationBinder(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    /** Every property of a host entity is kept in its store, so all are written either way. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        // nothing to choose: the host has no properties outside the store
    }

    /** Whether properties that hold their default value (null, "", 0, false, no rows) are written. */
    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    /** The object as a tree; the root carries its type name under "_Type_". */
    Map<String, Object> toTree(DynamicObject obj) {
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put(TYPE_KEY, obj.getDataEntityType().getName());
        tree.putAll(properties(obj));
        return tree;
    }

    private Map<String, Object> properties(DynamicObject obj) {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            Object value;
            if (property instanceof BasedataProp) {
                value = ((BasedataProp) property).getRefId(obj);
            } else if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                Object raw = obj.getRawValue(property.getName());
                if (raw instanceof Collection) {
                    for (Object row : (Collection<?>) raw) {
                        rows.add(properties((DynamicObject) row));
                    }
                }
                value = rows;
            } else if (property instanceof DynamicComplexProperty) {
                Object raw = obj.getRawValue(property.getName());
                value = raw instanceof DynamicObject ? properties((DynamicObject) raw) : raw;
            } else {
                value = property.getValue(obj);
                if (value instanceof LocaleString) {
                    value = new LinkedHashMap<>((LocaleString) value);
                }
            }
            if (serializeDefaultValue || !isDefault(value)) {
                tree.put(property.getName(), value);
            }
        }
        return tree;
    }

    private static boolean isDefault(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return ((String) value).isEmpty();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        } else if (value instanceof Number) {
            return ((Number) value).longValue() == 0L && ((Number) value).doubleValue() == 0d;
        } else if (value instanceof Boolean) {
            return !(Boolean) value;
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * A tree read back into an object of the binder's type; rows of entries get no primary key when
     * ignoreEntryPk is set.
     */
    DynamicObject fromTree(Map<?, ?> tree, boolean ignoreEntryPk) {
        return fill(dataEntityType.createInstance(), tree, ignoreEntryPk);
    }

    DynamicObject fill(DynamicObject obj, Map<?, ?> tree, boolean ignoreEntryPk) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicLocaleProperty || !tree.containsKey(name)) {
                continue;
            }
            Object value = tree.get(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getRawValue(name);
                rows.clear();
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                boolean entryRows = property instanceof EntryProp || property instanceof MulBasedataProp;
                if (value instanceof Collection) {
                    for (Object item : (Collection<?>) value) {
                        DynamicObject row = fill(rowType.createInstance(), (Map<?, ?>) item, ignoreEntryPk);
                        if (ignoreEntryPk && entryRows) {
                            clearPk(row);
                        }
                        rows.add(row);
                    }
                }
            } else if (property instanceof BasedataProp) {
                obj.set(name, id(value));
            } else if (property instanceof DynamicComplexProperty && value instanceof Map) {
                DynamicObjectType complexType = ((DynamicComplexProperty) property).getComplexType();
                obj.set(name, fill(complexType.createInstance(), (Map<?, ?>) value, ignoreEntryPk));
            } else {
                obj.set(name, simple((DynamicProperty) property, value));
            }
        }
        return obj;
    }

    private static void clearPk(DynamicObject row) {
        ISimpleProperty pk = row.getDataEntityType().getPrimaryKey();
        if (pk != null) {
            row.setRawValue(pk.getName(), ((DynamicProperty) pk).newDefaultValue(row));
        }
    }

    /** A reference id as the store keeps it: a whole number as a Long, anything else as it is. */
    static Object id(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            return number.scale() <= 0 ? (Object) number.longValue() : number;
        }
        return value;
    }

    /** A value of a plain property; text (from XML) is turned into the property's own type. */
    static Object simple(DynamicProperty property, Object value) {
        if (value instanceof String && property.getPropertyType() == Date.class) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : new Date(Long.parseLong(text));
        }
        return value;
    }
}
