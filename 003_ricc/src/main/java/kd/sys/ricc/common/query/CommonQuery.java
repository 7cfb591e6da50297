/*
 * Static lookups shared by the data-transfer features: controlled configuration items, the target
 * data center id, the phone number to log in with, and the primary keys of the records chosen for
 * packing. Each method runs its own query through the platform service helpers and keeps no state,
 * so they can be called in any order. getTransferLatestUserPhone falls back to
 * getCurrentUserPhone, and getAllSelectDatas refuses result sets larger than the system pack
 * limit.
 */
package kd.sys.ricc.common.query;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class CommonQuery {

    /**
     * Throws rather than staying empty, so even a reflective instantiation fails.
     */
    private CommonQuery() {
        throw new IllegalStateException("Utility class");
    }

    public static DynamicObject[] getControlledItems() {

        // Both conditions must hold: the item is marked controlled and its enable flag is the
        // string "1".
        QFilter qFilter = new QFilter("controlled", "=", true)
                .and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.load("ricc_configitems", "id,number,name,rightpage,controlled"
                , qFilter.toArray());
    }

    public static long getDefaultDataCenter() {

        // Stays 0 when no enabled ricc_destaccount record exists, so callers receive 0 rather than
        // null.
        long dataCenter = 0L;

        // First choice is the record flagged as default, provided it is also enabled.
        QFilter[] qfitlters = new QFilter[]{new QFilter("isdefault", "=", "1").and("enable", "=", true)};

        DynamicObject defaultDataCenter = BusinessDataServiceHelper
                .loadSingle("ricc_destaccount", "number", qfitlters);

        if (!Objects.isNull(defaultDataCenter)) {
            dataCenter = (Long) defaultDataCenter.get("id");
        } else {
            // With no enabled default, any single enabled account is taken; the filter sets no
            // order, so which one comes back is up to the query.
            QFilter enableFilter = new QFilter("enable", "=", true);
            DynamicObject destAccountDyo = QueryServiceHelper.queryOne("ricc_destaccount", "id", enableFilter.toArray());

            if (destAccountDyo != null) {
                dataCenter = destAccountDyo.getLong("id");
            }
        }

        return dataCenter;

    }

    /**
     * @return 获取当前用户的手机号
     */
    public static String getCurrentUserPhone() {

        long currentUserId = UserServiceHelper.getCurrentUserId();

        // Returned unchanged as the empty string when no bos_user row matches the current user id.
        String phone = "";

        QFilter[] idFilter = new QFilter[]{new QFilter("id", "=", currentUserId)};

        DynamicObject currentUser = BusinessDataServiceHelper
                .loadSingle("bos_user", "phone", idFilter);
        if (!Objects.isNull(currentUser)) {
            phone = currentUser.getString("phone");
        }

        return phone;

    }

    /**
     * @param centerId eid
     * @return 获取当前用户手机号
     * 首先获取发送单据中，发送给同一目标eid的最新单据的用户手机号
     * 如果没有发送单据，则获取当前用户的手机号
     */
    public static String getTransferLatestUserPhone(long centerId) {

        long currentUserId = UserServiceHelper.getCurrentUserId();
        String phone = "";
        // Both filters apply together: logs whose packet was created by the current user and that
        // target the given data center.
        QFilter[] idFilter = new QFilter[]{new QFilter("packet.creator.id", "=", currentUserId),
                new QFilter("targetdatacenter", "=", centerId)};

        DynamicObject[] currentUser = BusinessDataServiceHelper
                .load("ricc_log", "targetdatacenteruser", idFilter, "optime desc", 1);
        if (!Objects.isNull(currentUser) && currentUser.length > 0) {
            phone = currentUser[0].getString("targetdatacenteruser");
        } else {
            // With no earlier log for this center, the current user's own phone is used, which may
            // itself be the empty string.
            phone = getCurrentUserPhone();
        }

        return phone;

    }

    /**
     * @param entityNumber 表单id
     * @param filters  过滤条件
     * @return 获取所有满足条件的单据id
     */
    public static ListSelectedRowCollection getAllSelectDatas(String entityNumber, String filters) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();

        QFilter qFilterPk = null;
        if(filters != null){
            qFilterPk = QFilter.fromSerializedString(filters);
        }

        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilterPk == null? new QFilter[] {}: qFilterPk.toArray(), "",-1);
        int packDataLimit = SysParaUtil.getPackDataLimit();
        // Strictly greater than: with a limit of 1000, exactly 1000 keys pass and 1001 throw.
        boolean isOverPackLimit = pks.size() > packDataLimit;
        if (isOverPackLimit) {
            String msg = ResManager.loadKDString("批量打包时数据量不能超过%d, 请过滤数据分批打包或联系管理员调整限制",
                    "CommonQuery_0", "sys-ricc-common",
                    new Object[0]);
            throw new RiccBizException(String.format(msg, packDataLimit));
        }

        // Rows are built only after the limit check, so an over-limit selection never yields a
        // partial collection.
        pks.forEach(pk -> rows.add(new ListSelectedRow(pk)));

        return rows;
    }

}
