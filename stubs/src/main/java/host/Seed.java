// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Puts the data a scenario gives into the current data center: users, entity rows (maps of field
 * values; entries as lists of row maps, references as ids) and SQL.
 */
public final class Seed {
    private Seed() {
    }

    /**
     * Starts the data centers of a scenario and seeds them: "main" from the scenario, and where it
     * has a "target" part, a second data center "target" served on a loopback port, whose URL
     * stands for "{target}" in the scenario. The main data center is the thread's afterwards.
     */
    public static JSONObject scenario(String text) throws java.io.IOException {
        JSONObject scenario = com.alibaba.fastjson.JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        // The business forms' metadata is the host's, so the second data center has it too.
        define(scenario);
        if (scenario.containsKey("target")) {
            DataCenter.start("target");
            text = text.replace("{target}", WebServer.start(DataCenter.current()));
            scenario = com.alibaba.fastjson.JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
            dataCenter(scenario.getJSONObject("target"));
        }
        DataCenter.start("main");
        dataCenter(scenario);
        return scenario;
    }

    /**
     * Seeds a data center from a scenario part: "definitions" (metadata of business forms),
     * "user", "sql", "data", "billParameters" (form id to the values of its bill parameter),
     * "extJars" (the extension jars deployed, each with "id" and "number").
     */
    public static void dataCenter(JSONObject part) {
        define(part);
        JSONObject user = part.getJSONObject("user");
        if (user != null) {
            DynamicObject row = object("bos_user", user);
            DataCenter.current().save(row);
            RequestContext.get().setCurrUserId((Long) row.getPkValue());
            JSONArray grants = user.getJSONArray("grants");
            for (int i = 0; grants != null && i < grants.size(); i++) {
                JSONArray grant = grants.getJSONArray(i);
                Users.grant((Long) row.getPkValue(), grant.getString(0), grant.getString(1));
            }
        }
        JSONArray sql = part.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            Sql.script(sql.getString(i));
        }
        JSONObject billParameters = part.getJSONObject("billParameters");
        if (billParameters != null) {
            billParameters.forEach((formId, values) -> Params.setBillParameter(formId, object(
                    ((kd.bos.entity.BillEntityType) EntityMetadataCache.getDataEntityType(formId)).getBillParameter(),
                    (Map<?, ?>) values)));
        }
        JSONArray extJars = part.getJSONArray("extJars");
        for (int i = 0; extJars != null && i < extJars.size(); i++) {
            ExtJars.add(extJars.getJSONObject(i));
        }
        JSONObject data = part.getJSONObject("data");
        if (data != null) {
            data(data);
        }
    }

    private static void data(JSONObject data) {
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object row : rows(entity.getValue())) {
                DataCenter.current().save(object(entity.getKey(), (Map<?, ?>) row));
            }
        }
    }

    /**
     * Puts into the current data center the preset data of the parts on the class path, as
     * deploying them does: each part's db/preset.json, entity rows as in a scenario's "data".
     */
    static void preset() {
        try {
            for (java.net.URL url : java.util.Collections.list(Seed.class.getClassLoader().getResources("db/preset.json"))) {
                try (java.io.InputStream in = url.openStream()) {
                    data(com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                            com.alibaba.fastjson.parser.Feature.OrderedField));
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void define(JSONObject part) {
        JSONObject definitions = part.getJSONObject("definitions");
        if (definitions != null) {
            definitions.forEach((formId, def) -> Definitions.register(formId, (JSONObject) def));
        }
    }

    /** The rows given, or {"count": n, "row": {...}}: n rows where "{i}" in a text is the row's number. */
    private static Collection<?> rows(Object value) {
        if (value instanceof JSONObject) {
            JSONObject spec = (JSONObject) value;
            String template = spec.getJSONObject("row").toJSONString();
            java.util.List<Object> rows = new java.util.ArrayList<>();
            for (int i = 1; i <= spec.getIntValue("count"); i++) {
                rows.add(com.alibaba.fastjson.JSON.parseObject(template.replace("{i}", String.valueOf(i))));
            }
            return rows;
        }
        return (Collection<?>) value;
    }

    public static DynamicObject object(String entity, Map<?, ?> values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, values);
        return obj;
    }

    private static void fill(DynamicObject obj, Map<?, ?> values) {
        for (Map.Entry<?, ?> value : values.entrySet()) {
            String key = value.getKey().toString();
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(key);
            if (property == null) {
                if ("grants".equals(key)) {
                    continue;
                }
                throw new IllegalArgumentException(obj.getDataEntityType().getName() + " has no field " + key);
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (List<?>) value.getValue()) {
                    fill(rows.addNew(), (Map<?, ?>) row);
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object id : (List<?>) value.getValue()) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(key, value.getValue());
            }
        }
    }
}
