// Stand-in of the host platform's API: saves parameters.
package kd.bos.param;

import host.DataCenter;
import host.Params;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterWriter {
    private static final String SYS_PARAMETER = "bos_svc_sysparameter";

    private ParameterWriter() {
    }

    /** Replaces the form's bill parameter by the one the JSON describes. */
    public static void saveBillParameter(String formId, String data) {
        String paramEntity = ParameterReader.billParameterEntity(formId);
        if (paramEntity == null) {
            throw new KDBizException(String.format("表单 %s 没有单据参数。", formId));
        }
        Params.setBillParameter(formId, ParameterUtils.serializeToDataEntity(data, paramEntity));
    }

    /** Replaces the bill type's parameter by the one the JSON describes. */
    public static void saveBillTypeParameter(String formId, long billTypeId, String data) {
        String paramEntity = ((BillEntityType) EntityMetadataCache.getDataEntityType(formId)).getBillTypePara();
        if (paramEntity == null || paramEntity.trim().isEmpty()) {
            throw new KDBizException(String.format("表单 %s 没有单据类型参数。", formId));
        }
        Params.save(Params.billTypeKey(formId, billTypeId), ParameterUtils.serializeToDataEntity(data, paramEntity));
    }

    /**
     * Saves the app's system parameter data (JSON) for the org, view type and account book as the
     * bos_svc_sysparameter row of the app's parameter id, replacing the data of an existing row.
     */
    public static void saveSystemParameter(String cloudId, String appId, String viewTypeId, long orgId,
            long acctBookId, String data) {
        ParamPublishObject param = ParameterReader.getParameterObject(cloudId, appId);
        if (param == null) {
            throw new KDBizException(String.format("应用 %s 没有已启用的系统参数。", appId));
        }
        QFilter filter = new QFilter("fparamid", "=", param.getId())
                .and("forgid", "=", orgId)
                .and("fviewtypeid", "=", viewTypeId)
                .and("facctbookid", "=", acctBookId);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(SYS_PARAMETER, filter.toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(SYS_PARAMETER);
            row.set("fparamid", param.getId());
            row.set("forgid", orgId);
            row.set("fviewtypeid", viewTypeId);
            row.set("facctbookid", acctBookId);
        }
        row.set("fdata", data);
        DataCenter.current().save(row);
    }
}
