// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * The one database of a data center: the H2 table that an entity definition names ("table")
 * holds that entity's rows of the store. A field's column is F + its key in upper case (the
 * primary key id in FID, a reference as its id, a boolean as '1'/'0') or what the definition's
 * "columns" maps it to; fields the H2 table has no column for stay in the store only. Before a
 * statement runs, the joined tables it names are brought in step with the store; after a
 * statement that changes rows, the rows it changed, inserted or deleted are written to the store
 * (so a unit of work rolls them back with its other writes). Other tables are H2's alone.
 */
final class Tables {
    private Tables() {
    }

    /** A joined table named by a statement, with the rows it held before the statement. */
    static final class Joined {
        private final String table;
        private final String entity;
        private final DynamicObjectType type;
        private final List<String> columns = new ArrayList<>();
        private final List<IDataEntityProperty> properties = new ArrayList<>();
        private int key = -1;
        private Map<String, Object[]> rows;

        private Joined(String table, String entity) {
            this.table = table;
            this.entity = entity;
            this.type = Definitions.entity(entity);
        }
    }

    /** Brings the joined tables that the SQL names in step with the store, and returns them. */
    static List<Joined> refresh(Connection connection, String sql) throws SQLException {
        List<Joined> named = new ArrayList<>();
        Set<String> formIds = new TreeSet<>(onClassPath());
        formIds.addAll(Definitions.given());
        for (String formId : formIds) {
            String table = Definitions.definition(formId).getString("table");
            if (table != null && Pattern.compile("\\b" + Pattern.quote(table) + "\\b", Pattern.CASE_INSENSITIVE)
                    .matcher(sql).find()) {
                Joined joined = columns(connection, new Joined(table.toUpperCase(Locale.ROOT), formId));
                if (joined.key >= 0) {
                    refresh(connection, joined);
                    named.add(joined);
                }
            }
        }
        return named;
    }

    private static Set<String> onClassPath;

    /**
     * The form ids of the definitions on the class path, so that an entity is found by its table
     * before its type is built: the files in the forms/ folder of each jar or class folder.
     */
    private static synchronized Set<String> onClassPath() throws SQLException {
        if (onClassPath == null) {
            Set<String> ids = new TreeSet<>();
            try {
                for (URL url : Collections.list(Tables.class.getClassLoader().getResources("forms"))) {
                    if ("jar".equals(url.getProtocol())) {
                        JarURLConnection jar = (JarURLConnection) url.openConnection();
                        jar.setUseCaches(false);
                        try (JarFile file = jar.getJarFile()) {
                            Collections.list(file.entries()).forEach(entry -> addFormId(ids, entry.getName()));
                        }
                    } else {
                        try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                            files.forEach(file -> addFormId(ids, "forms/" + file.getFileName()));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new SQLException(e);
            }
            onClassPath = ids;
        }
        return onClassPath;
    }

    private static void addFormId(Set<String> ids, String name) {
        if (name.matches("forms/[^/]+\\.json")) {
            ids.add(name.substring("forms/".length(), name.length() - ".json".length()));
        }
    }

    private static Joined columns(Connection connection, Joined joined) throws SQLException {
        Set<String> inTable = new HashSet<>();
        try (ResultSet rs = connection.getMetaData().getColumns(null, null, joined.table, null)) {
            while (rs.next()) {
                inTable.add(rs.getString("COLUMN_NAME"));
            }
        }
        JSONObject given = Definitions.definition(joined.entity).getJSONObject("columns");
        for (IDataEntityProperty property : joined.type.getProperties()) {
            if (!(property instanceof DynamicSimpleProperty || property instanceof BasedataProp)
                    || property instanceof MuliLangTextProp) {
                continue;
            }
            String name = property.getName();
            String column = given != null && given.containsKey(name) ? given.getString(name)
                    : "F" + name.toUpperCase(Locale.ROOT);
            if (inTable.contains(column.toUpperCase(Locale.ROOT))) {
                if (property == joined.type.getPrimaryKey()) {
                    joined.key = joined.columns.size();
                }
                joined.columns.add(column);
                joined.properties.add(property);
            }
        }
        return joined;
    }

    /** Writes to the table the store's rows where they differ, and drops rows the store has not. */
    private static void refresh(Connection connection, Joined joined) throws SQLException {
        Map<String, Object[]> rows = read(connection, joined);
        String keyColumn = joined.columns.get(joined.key);
        String merge = "MERGE INTO " + joined.table + " (" + String.join(",", joined.columns) + ") KEY(" + keyColumn
                + ") VALUES (" + String.join(",", Collections.nCopies(joined.columns.size(), "?")) + ")";
        Set<String> stored = new HashSet<>();
        for (DynamicObject row : DataCenter.current().rows(joined.entity)) {
            Object[] values = new Object[joined.columns.size()];
            for (int i = 0; i < values.length; i++) {
                IDataEntityProperty property = joined.properties.get(i);
                Object value = property instanceof BasedataProp ? ((BasedataProp) property).getRefId(row)
                        : row.getRawValue(property.getName());
                values[i] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
            }
            String key = String.valueOf(values[joined.key]);
            stored.add(key);
            if (!same(joined, rows.get(key), values)) {
                run(connection, merge, values);
                rows.put(key, values);
            }
        }
        for (String key : new ArrayList<>(rows.keySet())) {
            if (!stored.contains(key)) {
                run(connection, "DELETE FROM " + joined.table + " WHERE " + keyColumn + " = ?",
                        new Object[]{rows.remove(key)[joined.key]});
            }
        }
        joined.rows = rows;
    }

    /** Writes to the store the rows that the statement changed, inserted or deleted. */
    static void changed(Connection connection, List<Joined> named) throws SQLException {
        DataCenter dc = DataCenter.current();
        for (Joined joined : named) {
            Map<String, Object[]> now = read(connection, joined);
            for (Map.Entry<String, Object[]> row : now.entrySet()) {
                Object[] before = joined.rows.remove(row.getKey());
                if (same(joined, before, row.getValue())) {
                    continue;
                }
                DynamicObject obj = before == null ? null : dc.find(joined.entity, row.getKey());
                if (obj == null) {
                    obj = new DynamicObject(joined.type);
                }
                for (int i = 0; i < joined.columns.size(); i++) {
                    if (before == null || !same(joined, i, before[i], row.getValue()[i])) {
                        obj.set(joined.properties.get(i).getName(), value(joined.properties.get(i), row.getValue()[i]));
                    }
                }
                dc.save(obj);
            }
            for (String key : joined.rows.keySet()) {
                dc.delete(joined.entity, key);
            }
        }
    }

    /** The table's rows by key (rows without a key are H2's alone), values as H2 gives them. */
    private static Map<String, Object[]> read(Connection connection, Joined joined) throws SQLException {
        Map<String, Object[]> rows = new LinkedHashMap<>();
        String select = "SELECT " + String.join(",", joined.columns) + " FROM " + joined.table;
        try (PreparedStatement ps = connection.prepareStatement(select); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] values = new Object[joined.columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                if (values[joined.key] != null) {
                    rows.put(values[joined.key].toString(), values);
                }
            }
        }
        return rows;
    }

    private static void run(Connection connection, String sql, Object[] values) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            Sql.bind(ps, values);
            ps.executeUpdate();
        }
    }

    private static boolean same(Joined joined, Object[] a, Object[] b) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (!same(joined, i, a[i], b[i])) {
                return false;
            }
        }
        return a != null;
    }

    private static boolean same(Joined joined, int i, Object a, Object b) {
        IDataEntityProperty property = joined.properties.get(i);
        return Objects.equals(value(property, a), value(property, b));
    }

    /** A column's value as the field holds it. */
    private static Object value(IDataEntityProperty property, Object value) {
        if (value instanceof Timestamp) {
            value = new Date(((Timestamp) value).getTime());
        }
        Class<?> type = property.getPropertyType();
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            type = ((BasedataProp) property).getRefIdProp().getPropertyType();
        }
        return DynamicSimpleProperty.convertTo(type, value);
    }
}
