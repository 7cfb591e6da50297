// Stand-in of the host platform's API: the rows of an entry or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType dynamicObjectType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, Collection<DynamicObject> rows) {
        this(dynamicObjectType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent(parent);
        }
    }

    /** Adds a new row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }
}
