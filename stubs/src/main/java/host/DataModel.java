// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of a form: one object of the form's entity type, its entries and the current row of
 * each entry. A field of an entry is read and written on the current (or given) row.
 */
public class DataModel implements IDataModel {
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The parent row of each row inserted under another one (tree entries). */
    private final Map<DynamicObject, DynamicObject> parents = new java.util.IdentityHashMap<>();
    private ChangeListener listener;

    /** Told of each value a caller sets, so that the view can raise property changed events. */
    public interface ChangeListener {
        void changed(String key, Object newValue);
    }

    public DataModel(DynamicObjectType type) {
        this.data = new DynamicObject(type);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry that holds a field, or null for a field of the main object. */
    private String entryOf(String key) {
        if (data.containsProperty(key)) {
            return null;
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType()
                    .getProperties().containsKey(key)) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException(String.format("%s 不存在字段 %s", data.getDataEntityType().getName(), key));
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
        target.set(key, value);
        if (listener != null) {
            listener.changed(key, target.get(key));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** The row the user moved to in the entry's grid. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /**
     * Inserts a child row under the given row, as a tree entry grid does: after the row and the
     * children it already has, so the rows before keep their indexes.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject parent = rows.get(row);
        int at = row + 1;
        while (at < rows.size() && isDescendant(rows.get(at), parent)) {
            at++;
        }
        DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
        rows.add(at, child);
        parents.put(child, parent);
        currentRows.put(entryKey, at);
        return at;
    }

    private boolean isDescendant(DynamicObject row, DynamicObject ancestor) {
        for (DynamicObject up = parents.get(row); up != null; up = parents.get(up)) {
            if (up == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void updateCache() {
        // The model lives in memory with its view; there is no cache to write back.
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // As updateCache: the rows are the model's own.
    }
}
