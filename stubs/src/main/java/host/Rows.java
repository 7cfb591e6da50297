// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

/** DataSets over rows held in memory, as queryDataSet returns them; groupBy counts per group. */
public final class Rows implements DataSet {
    private final List<Map<String, Object>> rows;

    public Rows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                Map<String, Object> values = it.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return values.get(field);
                    }
                };
            }
        };
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> counts = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet count(String alias) {
                counts.add(alias);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (String field : fields) {
                        key.add(row.get(field));
                    }
                    Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                        Map<String, Object> g = new LinkedHashMap<>();
                        for (int i = 0; i < fields.length; i++) {
                            g.put(fields[i], k.get(i));
                        }
                        counts.forEach(c -> g.put(c, 0));
                        return g;
                    });
                    counts.forEach(c -> group.put(c, (Integer) group.get(c) + 1));
                }
                return new Rows(new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public void close() {
        // Nothing is held open.
    }
}
