// Stand-in of the host platform's API: a plain field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private Object defValue;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }

    /** The value a new object starts with, where the definition gives one. */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object newDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return defValue != null ? convert(owner, defValue) : super.newDefaultValue(owner);
    }
}
