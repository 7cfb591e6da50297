// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters and settings of the current data center, as the host is given them:
 * <ul>
 * <li>bill parameters (per bill form) and bill type parameters (per bill form and bill type) are
 * rows of their parameter entity in the store (a bill form with its parameter has its row in
 * T_BAS_BILLPARAMETER); a map "params.pk" keeps the row id under
 * "bill:&lt;formId&gt;" or "billtype:&lt;formId&gt;:&lt;billTypeId&gt;";</li>
 * <li>public parameters are one map (state "params.public");</li>
 * <li>tenant system properties (state "params.properties"), the run mode's blacklisted clouds
 * (id to name) and entity numbers, and the users who chose the new portal.</li>
 * </ul>
 * Settings of the data center are rows of bos_dcsetting; system parameters of apps are rows of
 * bos_svc_sysparameter (see ParameterWriter).
 */
public final class Params {
    private Params() {
    }

    private static Map<String, Object> pks() {
        return DataCenter.current().state("params.pk", ConcurrentHashMap::new);
    }

    public static String billKey(String formId) {
        return "bill:" + formId;
    }

    public static String billTypeKey(String formId, long billTypeId) {
        return "billtype:" + formId + ":" + billTypeId;
    }

    /** The parameter row kept under the key, or null. */
    public static DynamicObject find(String key, String paramEntity) {
        Object pk = pks().get(key);
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, paramEntity);
    }

    /** Saves the parameter as the row kept under the key (replacing it), and returns it. */
    public static DynamicObject save(String key, DynamicObject param) {
        String pkName = param.getDataEntityType().getPrimaryKey().getName();
        param.setRawValue(pkName, pks().get(key));
        DataCenter.current().save(param);
        pks().put(key, param.getPkValue());
        return param;
    }

    /** Saves the form's bill parameter; the form has its row in T_BAS_BILLPARAMETER, as the platform keeps them. */
    public static void setBillParameter(String formId, DynamicObject param) {
        save(billKey(formId), param);
        Sql.update("MERGE INTO T_BAS_BILLPARAMETER (FFORMID) KEY (FFORMID) VALUES (?)", new Object[]{formId});
    }

    /** The public parameters themselves (null values allowed). */
    public static Map<String, Object> publicParameters() {
        return DataCenter.current().state("params.public", () -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The value of a setting of the data center (a bos_dcsetting row: number, value), null when unset. */
    public static String setting(String number) {
        if (!Definitions.exists("bos_dcsetting")) {
            return null;
        }
        for (DynamicObject row : DataCenter.current().rows("bos_dcsetting")) {
            if (number.equals(row.getString("number"))) {
                return row.getString("value");
            }
        }
        return null;
    }

    /** System properties of the data center's tenant. */
    public static Map<String, String> properties() {
        return DataCenter.current().state("params.properties", ConcurrentHashMap::new);
    }

    /** Clouds left out by the run mode, id to name. */
    public static Map<String, String> blacklistClouds() {
        return DataCenter.current().state("params.blacklist.clouds", ConcurrentHashMap::new);
    }

    /** Entity numbers left out by the run mode. */
    public static Set<String> blacklistEntities() {
        return DataCenter.current().state("params.blacklist.entities", ConcurrentHashMap::newKeySet);
    }

    /** Users whose personal setting is the new portal. */
    public static Set<Long> newPortalUsers() {
        return DataCenter.current().state("params.newportal", ConcurrentHashMap::newKeySet);
    }
}
