// Stand-in of the host platform's API: the data a form shows: one object and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
