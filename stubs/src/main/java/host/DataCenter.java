// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * One data center of the host: its store of entity rows, its H2 database, its file folder and
 * its caches. The thread's data center and request context travel together and are inherited by
 * the threads it starts.
 */
public final class DataCenter {
    private static final Map<String, DataCenter> ALL = new ConcurrentHashMap<>();
    private static final InheritableThreadLocal<RequestContext> CONTEXT = new InheritableThreadLocal<>();

    private final String name;
    private final Map<String, Map<Object, DynamicObject>> tables = new ConcurrentHashMap<>();
    /** One counter for every data center, so that rows moved between them keep distinct ids. */
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private final Path files;
    private final Map<String, Object> state = new ConcurrentHashMap<>();

    private DataCenter(String name) {
        this.name = name;
        try {
            this.files = Files.createTempDirectory("dc-" + name + "-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DataCenter of(String name) {
        return ALL.computeIfAbsent(name, DataCenter::new);
    }

    /** Drops a data center with all it holds, so that the next use of the name starts empty. */
    public static void drop(String name) {
        DataCenter dc = ALL.remove(name);
        if (dc != null) {
            Sql.drop(dc);
        }
    }

    /** Starts the named data center afresh, with the parts' preset data, and makes it the thread's, with a new request context. */
    public static RequestContext start(String name) {
        drop(name);
        RequestContext ctx = new RequestContext(of(name));
        enter(ctx);
        Seed.preset();
        return ctx;
    }

    public static DataCenter current() {
        return context().getDataCenter();
    }

    public static RequestContext context() {
        RequestContext ctx = CONTEXT.get();
        if (ctx == null) {
            ctx = new RequestContext(of("main"));
            CONTEXT.set(ctx);
        }
        return ctx;
    }

    public static void enter(RequestContext ctx) {
        CONTEXT.set(ctx);
    }

    public String getName() {
        return name;
    }

    public Path getFiles() {
        return files;
    }

    /** Named state that the host's services keep per data center (caches, tasks, views...). */
    @SuppressWarnings("unchecked")
    public <T> T state(String key, java.util.function.Supplier<T> init) {
        return (T) state.computeIfAbsent(key, k -> init.get());
    }

    public long newId() {
        return IDS.incrementAndGet();
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves a copy of the object, giving it and its rows ids where they have none. */
    public synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        Object key = key(obj.getPkValue());
        Transactions.written(entity, key, table(entity).put(key, copy(obj)));
        return obj;
    }

    public synchronized DynamicObject find(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        DynamicObject row = table(entity).get(key(id));
        return row == null ? null : stored(copy(row));
    }

    public synchronized boolean delete(String entity, Object id) {
        DynamicObject previous = table(entity).remove(key(id));
        if (previous != null) {
            Transactions.written(entity, key(id), previous);
        }
        return previous != null;
    }

    /** Puts back what a row held before a write (a rollback); null removes the row. */
    synchronized void putBack(String entity, Object key, DynamicObject previous) {
        if (previous == null) {
            table(entity).remove(key);
        } else {
            table(entity).put(key, previous);
        }
    }

    /** Copies of every row of the entity, in the order they were first saved. */
    public synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(stored(copy(row)));
        }
        return rows;
    }

    private static DynamicObject stored(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Object key(Object id) {
        return id == null ? null : id.toString();
    }

    private void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type.getPrimaryKey() != null && BasedataProp.isEmptyId(obj.getPkValue())) {
            long id = newId();
            obj.setRawValue(type.getPrimaryKey().getName(),
                    type.getPrimaryKey().getPropertyType() == String.class ? String.valueOf(id) : id);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof DynamicLocaleProperty)) {
                for (DynamicObject row : (DynamicObjectCollection) obj.getRawValue(property.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy that holds references to base data as their ids. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = src.getRawValue(name);
            if (property instanceof DynamicLocaleProperty) {
                continue;
            } else if (property instanceof BasedataProp) {
                value = ((BasedataProp) property).getRefId(src);
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.getRawValue(name);
                rows.clear();
                if (value != null) {
                    int seq = 0;
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject rowCopy = copy(row);
                        if (rowCopy.containsProperty("seq")) {
                            rowCopy.setRawValue("seq", ++seq);
                        }
                        rows.add(rowCopy);
                    }
                }
                continue;
            } else if (value instanceof LocaleString) {
                LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.setRawValue(name, value);
        }
        return copy;
    }
}
