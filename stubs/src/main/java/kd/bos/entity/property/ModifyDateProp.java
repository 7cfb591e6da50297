// Stand-in of the host platform's API: a date field the platform fills: when the data was last changed (now for new data).
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    @Override
    public Object newDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return new java.util.Date();
    }
}
