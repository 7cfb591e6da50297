// Stand-in of the host platform's API: the main entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    /** The entity holding the bill's parameters, where the definition names one ("billParameter"). */
    public String getBillParameter() {
        return (String) getDefinition().get("billParameter");
    }

    /** The entity holding the bill type parameters ("billTypePara"). */
    public String getBillTypePara() {
        return (String) getDefinition().get("billTypePara");
    }

    public String getBillNo() {
        return (String) getDefinition().get("billNo");
    }

    /** The bill status field, where the definition names one ("billStatus"). */
    public String getBillStatus() {
        return (String) getDefinition().get("billStatus");
    }
}
