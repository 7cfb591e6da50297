// Stand-in of the host platform's API: reads parameters.
package kd.bos.param;

import host.Params;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {
    private ParameterReader() {
    }

    /**
     * The bill parameter of the form: the saved one, else a new object of its parameter entity;
     * null when the form is no bill or has no parameter entity.
     */
    public static DynamicObject getBillParameter(String formId) {
        String paramEntity = billParameterEntity(formId);
        if (paramEntity == null) {
            return null;
        }
        DynamicObject saved = Params.find(Params.billKey(formId), paramEntity);
        return saved != null ? saved : BusinessDataServiceHelper.newDynamicObject(paramEntity);
    }

    static String billParameterEntity(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        if (!(type instanceof BillEntityType)) {
            return null;
        }
        String paramEntity = ((BillEntityType) type).getBillParameter();
        return paramEntity == null || paramEntity.trim().isEmpty() ? null : paramEntity;
    }

    /** The app's enabled system parameter from the parameter console (T_BAS_SYSPARACONSOLE), or null. */
    public static ParamPublishObject getParameterObject(String cloudId, String appId) {
        String sql = "SELECT FID FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FAPPID = ?";
        return DB.query(DBRoute.base, sql, new Object[]{appId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            ParamPublishObject param = new ParamPublishObject();
            param.setId(rs.getString("FID"));
            return param;
        });
    }
}
