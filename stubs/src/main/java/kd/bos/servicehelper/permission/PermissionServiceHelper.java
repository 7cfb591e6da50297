// Stand-in of the host platform's API: the permission service.
package kd.bos.servicehelper.permission;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import host.Query;
import host.Sql;
import host.Users;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Answers from host.Users: an admin holds every item, another user what was granted; nothing by
 * default. Roles and operation rule assignments move as SQL that recreates their rows in the
 * tables their definitions name.
 */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Users.isAdmin(userId);
    }

    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return Users.granted(userId, formId, permItemId);
    }

    /** 1 when the user holds the item on the form (in any org), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return Users.granted(userId, formId, permItemId) ? 1 : 0;
    }

    /** Each item with whether the user holds it on the entity. */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber,
            Set<String> permItemIds) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String permItemId : permItemIds) {
            result.put(permItemId, Users.granted(userId, entityNumber, permItemId));
        }
        return result;
    }

    /** The stand-in keeps no permission cache, so there is nothing to clear. */
    public static void clearAllCache() {
    }

    public static String generateBizRolesSql(Set<Long> bizRoleIds) {
        throw new UnsupportedOperationException("PermissionServiceHelper.generateBizRolesSql");
    }

    /** Statements that recreate the roles and their permission rows as the store holds them. */
    public static String generateComRolesSql(Set<String> roleIds) {
        StringBuilder sql = new StringBuilder();
        recreate(sql, "perm_role", "id", roleIds, "number", "name");
        recreate(sql, "perm_roleperm", "role", roleIds, "role", "entitytype", "permitem");
        return sql.toString();
    }

    /** Statements that recreate the assignments; the stand-in keeps no more of a rule than its row, so the flags choose nothing. */
    public static String generateOpRulesSql(Set<String> opRuleIds, boolean a, boolean b, boolean c, boolean d) {
        StringBuilder sql = new StringBuilder();
        recreate(sql, "perm_operationruleassign", "id", opRuleIds, "number", "name", "entitytype");
        return sql.toString();
    }

    /**
     * Deletes from the entity's table the rows whose field holds one of the values, and inserts
     * the store's rows of those values again: columns F + field, a reference as its id.
     */
    private static void recreate(StringBuilder sql, String entity, String field, Set<String> values, String... fields) {
        if (values.isEmpty()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        StringJoiner in = new StringJoiner(",", "(", ")");
        values.forEach(value -> in.add(literal(value)));
        sql.append("DELETE FROM ").append(type.getAlias()).append(" WHERE F").append(field.toUpperCase(Locale.ROOT))
                .append(" IN ").append(in).append(";\n");
        boolean ref = type.getProperties().get(field) instanceof BasedataProp;
        QFilter filter = new QFilter(ref ? field + ".id" : field, "in", values);
        for (DynamicObject row : Query.load(entity, new QFilter[]{filter}, null, -1)) {
            StringJoiner columns = new StringJoiner(",", "(FID,", ")");
            StringJoiner literals = new StringJoiner(",", "(" + literal(row.getPkValue()) + ",", ")");
            for (String name : fields) {
                columns.add("F" + name.toUpperCase(Locale.ROOT));
                literals.add(literal(type.getProperties().get(name) instanceof BasedataProp ? row.get(name + "_id") : row.get(name)));
            }
            sql.append("INSERT INTO ").append(type.getAlias()).append(' ').append(columns).append(" VALUES ")
                    .append(literals).append(";\n");
        }
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Writes the statements of the SQL text into files under the folder, each file at most
     * batchSize characters (a statement is never split), one statement a line; returns their paths.
     */
    public static List<String> exportDataBySqlFile(StringBuilder sql, String localPath, int batchSize) {
        List<String> files = new ArrayList<>();
        StringBuilder file = new StringBuilder();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            quoted ^= ch == '\'';
            if (!quoted && (ch == ';' || i == sql.length() - 1)) {
                String statement = sql.substring(start, ch == ';' ? i : i + 1).trim();
                start = i + 1;
                if (!file.isEmpty() && file.length() + statement.length() + 2 > batchSize) {
                    files.add(write(localPath, files.size(), file));
                }
                if (!statement.isEmpty()) {
                    file.append(statement).append(";\n");
                }
            }
        }
        if (!file.isEmpty()) {
            files.add(write(localPath, files.size(), file));
        }
        return files;
    }

    private static String write(String localPath, int index, StringBuilder text) {
        Path path = Paths.get(localPath, "perm_" + index + ".sql");
        try {
            Files.createDirectories(path.getParent());
            Files.write(path, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text.setLength(0);
        return path.toString();
    }

    /** Runs each file's statements in a transaction of its own; false (that file rolled back) when one fails. */
    public static boolean importDataBySqlFile(List<String> files) {
        for (String file : files) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    Sql.script(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    tx.markRollback();
                    return false;
                }
            }
        }
        return true;
    }
}
