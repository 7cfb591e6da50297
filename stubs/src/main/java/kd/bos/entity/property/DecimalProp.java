// Stand-in of the host platform's API: a field holding a BigDecimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
