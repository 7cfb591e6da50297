// Stand-in of the host platform's API: an entry of an entity's metadata, with its own items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryEntity extends EntityItem<Object> {
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
