// Stand-in of the host platform's API: a property holding a plain value of one Java type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> type) {
        setName(name);
        setPropertyType(type);
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public int getDbType() {
        Class<?> type = getPropertyType();
        if (type == Long.class || type == long.class) {
            return java.sql.Types.BIGINT;
        } else if (type == Integer.class || type == int.class) {
            return java.sql.Types.INTEGER;
        } else if (type == BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        } else if (type == Date.class) {
            return java.sql.Types.TIMESTAMP;
        } else if (type == Boolean.class || type == boolean.class) {
            return java.sql.Types.CHAR;
        }
        return java.sql.Types.VARCHAR;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        Class<?> type = getPropertyType();
        if (type == String.class) {
            return "";
        } else if (type == Long.class || type == long.class) {
            return 0L;
        } else if (type == Integer.class || type == int.class) {
            return 0;
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return convertTo(getPropertyType(), value);
    }

    /** Converts plain values between the types a caller may hand in; what does not fit is kept. */
    public static Object convertTo(Class<?> type, Object value) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = value instanceof ILocaleString ? value.toString() : String.valueOf(value).trim();
        try {
            if (type == String.class) {
                return value instanceof Date ? value : text;
            } else if (type == Long.class || type == long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            } else if (type == Integer.class || type == int.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            } else if (type == BigDecimal.class) {
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            } else if (type == Boolean.class || type == boolean.class) {
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            } else if (type == Date.class && value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }
}
