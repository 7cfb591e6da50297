// Stand-in of the host platform's API: a field holding a Long.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }
}
