// Stand-in of the host platform's API: a field holding a Date.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
