// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * The host's query engine over the store of the current data center: QFilter evaluated on rows
 * (dotted paths through references and entries, and/or, in, like, ftlike, null tests), select
 * lists with aliases, order by and top.
 */
public final class Query {
    private Query() {
    }

    /** The stored objects of the entity that pass the filters, ordered, at most top of them. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : DataCenter.current().rows(entity)) {
            if (matches(row, filters, Collections.emptyMap())) {
                result.add(row);
            }
        }
        sort(result, orderBy(orderBy));
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** Flat rows of the selected fields, one per entry row where the select names an entry's fields. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType mainType = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = select(select, mainType);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] field : fields) {
            rowType.addProperty(new DynamicSimpleProperty(field[1], Object.class));
        }
        String entry = expandedEntry(mainType, fields);
        List<DynamicObject> out = new ArrayList<>();
        List<DynamicObject> source = DataCenter.current().rows(entity);
        // The order is taken from the rows themselves, so a field may order without being selected.
        Map<String, String> paths = new HashMap<>();
        fields.forEach(field -> paths.put(field[1], field[0]));
        List<Object[]> order = orderBy(orderBy);
        order.forEach(item -> item[0] = paths.getOrDefault((String) item[0], (String) item[0]));
        sort(source, order);
        for (DynamicObject row : source) {
            List<Map<String, DynamicObject>> scopes = new ArrayList<>();
            DynamicObjectCollection entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                scopes.add(Collections.emptyMap());
            } else {
                for (DynamicObject entryRow : entryRows) {
                    scopes.add(Collections.singletonMap(entry, entryRow));
                }
            }
            for (Map<String, DynamicObject> scope : scopes) {
                if (!matches(row, filters, scope)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value = first(values(row, field[0], scope));
                    flat.set(field[1], value instanceof LocaleString ? value.toString() : value);
                }
                out.add(flat);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top >= 0 && out.size() > top ? out.subList(0, top) : out);
        return result;
    }

    /** [path, alias] of each selected field; "*" selects every plain field of the main entity. */
    public static List<String[]> select(String select, DynamicObjectType type) {
        List<String[]> fields = new ArrayList<>();
        for (String token : (select == null ? "id" : select).split(",")) {
            String text = token.trim();
            if (text.isEmpty()) {
                continue;
            }
            if ("*".equals(text)) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof DynamicCollectionProperty)) {
                        fields.add(new String[]{property.getName(), property.getName()});
                    }
                }
                continue;
            }
            String[] parts = text.split("\\s+");
            String alias = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length == 2 ? parts[1] : parts[0];
            fields.add(new String[]{parts[0], alias});
        }
        return fields;
    }

    private static String expandedEntry(DynamicObjectType type, List<String[]> fields) {
        for (String[] field : fields) {
            IDataEntityProperty property = property(type, field[0].split("\\.")[0]);
            if (property instanceof EntryProp) {
                return property.getName();
            }
            if (property == null) {
                for (IDataEntityProperty candidate : type.getProperties()) {
                    if (candidate instanceof EntryProp && property(((EntryProp) candidate)
                            .getDynamicCollectionItemPropertyType(), field[0].split("\\.")[0]) != null) {
                        return candidate.getName();
                    }
                }
            }
        }
        return null;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> scope) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter, scope)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject row, QFilter filter, Map<String, DynamicObject> scope) {
        boolean result = test(row, filter, scope);
        for (Object[] nest : filter.getNests()) {
            QFilter other = (QFilter) nest[1];
            result = "or".equals(nest[0]) ? result || matches(row, other, scope) : result && matches(row, other, scope);
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter filter, Map<String, DynamicObject> scope) {
        String property = filter.getProperty();
        if (property == null || "1".equals(property.trim())) {
            return !"!=".equals(filter.getCP());
        }
        List<Object> values = values(row, property.trim(), scope);
        Object expected = filter.getValue();
        // Unlike SQL, where a comparison with NULL is unknown and drops the row, a null field
        // value here passes "!=", "<>", "not in" and "not like", because same and like count it as
        // unequal or unmatched. Compare also ranks null below every other value, so "<" and "<="
        // accept a null field as well.
        switch (filter.getCP()) {
            case "is null":
                return values.stream().anyMatch(Query::isNullValue);
            case "is not null":
                return values.stream().anyMatch(v -> !isNullValue(v));
            case "in":
                return values.stream().anyMatch(v -> items(expected).stream().anyMatch(e -> same(v, e)));
            case "not in":
                return values.stream().anyMatch(v -> items(expected).stream().noneMatch(e -> same(v, e)));
            case "like":
                return values.stream().anyMatch(v -> like(v, expected));
            case "not like":
                return values.stream().anyMatch(v -> !like(v, expected));
            case "ftlike":
                return values.stream().anyMatch(v -> v != null && expected != null
                        && text(v).toLowerCase().contains(expected.toString().toLowerCase()));
            // A null expected value matches a null field here, because same(null, null) is true;
            // in SQL, "= NULL" never matches any row.
            case "=":
                return values.stream().anyMatch(v -> same(v, expected));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> !same(v, expected));
            case ">":
                return values.stream().anyMatch(v -> compare(v, expected) > 0);
            case ">=":
                return values.stream().anyMatch(v -> compare(v, expected) >= 0);
            case "<":
                return values.stream().anyMatch(v -> compare(v, expected) < 0);
            case "<=":
                return values.stream().anyMatch(v -> compare(v, expected) <= 0);
            default:
                throw new KDBizException("不支持的过滤条件：" + filter);
        }
    }

    private static boolean isNullValue(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof LocaleString && value.toString().trim().isEmpty());
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text(value)).matches();
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }

    /** Equality as the database would see it: numbers by value, booleans as 1/0, the rest as text. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        a = plain(a);
        b = plain(b);
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values a dotted path reaches from the object: several where it passes through rows. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> scope) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, scope, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] parts, int i, Map<String, DynamicObject> scope, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        IDataEntityProperty property = property(obj.getDataEntityType(), parts[i]);
        boolean last = i == parts.length - 1;
        if (property == null) {
            boolean found = false;
            for (IDataEntityProperty entry : obj.getDataEntityType().getProperties()) {
                if (entry instanceof EntryProp && property(((EntryProp) entry)
                        .getDynamicCollectionItemPropertyType(), parts[i]) != null) {
                    found = true;
                    for (DynamicObject row : rows(obj, entry, scope)) {
                        collect(row, parts, i, scope, out);
                    }
                }
            }
            if (!found) {
                throw new KDBizException(String.format("实体 %s 不存在属性 %s。", obj.getDataEntityType().getName(), parts[i]));
            }
            return;
        }
        if (property instanceof DynamicCollectionProperty && !(property instanceof DynamicLocaleProperty)) {
            List<DynamicObject> rows = rows(obj, property, scope);
            if (last) {
                out.add(obj.get(property));
            } else if (rows.isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : rows) {
                    collect(row, parts, i + 1, scope, out);
                }
            }
        } else if (property instanceof BasedataProp) {
            if (last) {
                Object id = ((BasedataProp) property).getRefId(obj);
                out.add(BasedataProp.isEmptyId(id) ? null : id);
            } else {
                collect(obj.getDynamicObject(property), parts, i + 1, scope, out);
            }
        } else if (last) {
            out.add(obj.get(property));
        } else {
            throw new KDBizException(String.format("属性 %s 不是引用属性。", parts[i]));
        }
    }

    private static List<DynamicObject> rows(DynamicObject obj, IDataEntityProperty property, Map<String, DynamicObject> scope) {
        DynamicObject bound = scope.get(property.getName());
        return bound != null ? Collections.singletonList(bound) : obj.getDynamicObjectCollection(property);
    }

    /** A property by name; the name is matched without case where no exact one exists. */
    public static IDataEntityProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null) {
            for (IDataEntityProperty candidate : type.getProperties()) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return property;
    }

    /** [path, descending] for each item of an order by text. */
    private static List<Object[]> orderBy(String orderBy) {
        List<Object[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(new Object[]{parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1])});
                }
            }
        }
        return order;
    }

    /** Sorts stored objects by the [path, descending] items; equal ones keep their order. */
    private static void sort(List<DynamicObject> rows, List<Object[]> order) {
        rows.sort((a, b) -> {
            for (Object[] item : order) {
                String path = (String) item[0];
                int result = compare(first(values(a, path, Collections.emptyMap())),
                        first(values(b, path, Collections.emptyMap())));
                if (result != 0) {
                    return (Boolean) item[1] ? -result : result;
                }
            }
            return 0;
        });
    }

    /** Objects keyed by their primary key, in order. */
    public static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objects.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

}
