// Stand-in of the host platform's API: a date field the platform fills.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
