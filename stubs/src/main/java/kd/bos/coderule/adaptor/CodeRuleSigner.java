// Stand-in of the host platform's API: changes the serial counters of code rules.
package kd.bos.coderule.adaptor;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleSigner {
    /** The step by which the serials of the rule's sort item value count from now on. */
    public void updateStep(String codeRuleId, String sortItemValue, int step) {
        DataCenter dc = DataCenter.current();
        synchronized (dc) {
            for (DynamicObject row : dc.rows("bos_coderule_maxserial")) {
                if (codeRuleId.equals(row.getString("coderuleid")) && sortItemValue.equals(row.getString("sortitemvalue"))) {
                    row.set("step", step);
                    dc.save(row);
                }
            }
        }
    }
}
