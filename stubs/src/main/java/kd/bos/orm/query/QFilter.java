// Stand-in of the host platform's API: a condition on an entity's fields, joined with and/or.
// The host evaluates it on the rows of its store (host.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    /** Joined conditions in order: "and" or "or" with its filter. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value);
        JSONArray joined = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject one = new JSONObject(true);
            one.put("op", nest[0]);
            one.put("f", ((QFilter) nest[1]).toJson());
            joined.add(one);
        }
        json.put("nests", joined);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("v");
        if (value instanceof Collection) {
            value = new ArrayList<>((Collection<?>) value);
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), value);
        JSONArray joined = json.getJSONArray("nests");
        for (int i = 0; joined != null && i < joined.size(); i++) {
            JSONObject one = joined.getJSONObject(i);
            QFilter nested = fromJson(one.getJSONObject("f"));
            filter.nests.add(new Object[]{one.getString("op"), nested});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
