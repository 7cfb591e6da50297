// Stand-in of the host platform's API: the metadata of an entity: its fields and entries.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    /** Every item of the entity, each entry followed by its own items. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && item.getKey().equals(key)) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
