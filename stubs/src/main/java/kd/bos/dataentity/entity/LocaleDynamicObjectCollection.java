// Stand-in of the host platform's API: the per-locale rows of multi-language fields.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
