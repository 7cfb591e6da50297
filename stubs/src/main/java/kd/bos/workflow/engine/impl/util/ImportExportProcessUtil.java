// Stand-in of the host platform's API: checks for importing processes.
package kd.bos.workflow.engine.impl.util;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class ImportExportProcessUtil {
    private ImportExportProcessUtil() {
    }

    /**
     * Refuses a process whose type differs from that of the local process (wf_processdefinition
     * when isProcessDefinition, else wf_model) with the same number (key).
     */
    public static void checkProcessTypeConsistent(String number, String type, boolean isProcessDefinition) {
        String entity = isProcessDefinition ? "wf_processdefinition" : "wf_model";
        for (DynamicObject row : DataCenter.current().rows(entity)) {
            if (number != null && number.equals(row.getString("key")) && type != null && !type.equals(row.getString("type"))) {
                throw new KDBizException(String.format("流程 %1$s 的类型 %2$s 与本地流程的类型 %3$s 不一致，不能导入。",
                        number, type, row.getString("type")));
            }
        }
    }
}
