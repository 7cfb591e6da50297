// Stand-in of the host platform's API: a date field the platform fills: when the data was created (now for new data).
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    @Override
    public Object newDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return new java.util.Date();
    }
}
