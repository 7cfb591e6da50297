// Stand-in of the host platform's API: an object an operation validates, with its position.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
