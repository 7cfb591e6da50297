// Stand-in of the host platform's API: one item (field or entry) of an entity's metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
