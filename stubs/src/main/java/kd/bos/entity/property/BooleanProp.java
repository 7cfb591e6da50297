// Stand-in of the host platform's API: a field holding a Boolean.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
