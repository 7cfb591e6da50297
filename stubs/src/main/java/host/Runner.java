package host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * The host's part: reads a scenario (JSON), seeds the data center, runs its steps as the host
 * would, and prints what a user would see after each step.
 *
 * <pre>
 * { "user": {...bos_user fields, "isadmin", "grants": [[formId, permItemId]]},
 *   "data": {entity: [rows]}, "sql": [statements],
 *   "steps": [ {"call": "pkg.Class.method", "args": [...]},
 *              {"show": entity, "select": "fields", "filter": [field, cp, value]} ] }
 * </pre>
 */
public final class Runner {
    private final PrintStream out;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Runner(System.out).run(JSON.parseObject(text, Feature.OrderedField));
    }

    public void run(JSONObject scenario) {
        DataCenter.start("main");
        Seed.dataCenter(scenario);
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            try {
                step(step);
            } catch (InvocationTargetException e) {
                fail(e.getCause());
            } catch (Exception e) {
                fail(e);
            }
            for (String shown : Ui.drain()) {
                out.println("  " + shown);
            }
        }
    }

    private void fail(Throwable e) {
        out.println("  ! " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    private void step(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            Object result = call(step.getString("call"), step.getJSONArray("args"));
            out.println("  = " + (result instanceof Object[] ? JSON.toJSONString(result) : result));
        } else if (step.containsKey("show")) {
            show(step.getString("show"), step.getString("select"), step.getJSONArray("filter"));
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    /** Calls a static method by its class and name, with the scenario's arguments. */
    static Object call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        int count = args == null ? 0 : args.size();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == count) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                }
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(target);
    }

    /** Prints the rows of an entity: the selected fields of each row that passes the filter. */
    private void show(String entity, String select, JSONArray filter) {
        QFilter[] filters = filter == null ? null
                : new QFilter[]{new QFilter(filter.getString(0), filter.getString(1), filter.get(2))};
        for (DynamicObject row : Query.query(entity, select == null ? "*" : select, filters, "id", -1)) {
            StringBuilder line = new StringBuilder("  | ");
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                line.append(property.getName()).append('=').append(row.get(property)).append("  ");
            }
            out.println(line.toString().trim());
        }
    }


}
