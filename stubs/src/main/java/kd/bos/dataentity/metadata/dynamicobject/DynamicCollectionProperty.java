// Stand-in of the host platform's API: a property holding a collection of rows of an item type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public IDataEntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return newCollection(owner);
    }

    /** A collection set on an object replaces the rows of the one the object holds. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = newCollection(owner);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                if (row instanceof DynamicObject) {
                    rows.add((DynamicObject) row);
                }
            }
        }
        return rows;
    }
}
