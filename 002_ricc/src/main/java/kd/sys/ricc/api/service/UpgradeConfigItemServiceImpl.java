/*
 * Runs as an upgrade step that rewrites the page and rightpage columns of t_ricc_configitems from
 * form numbers to form ids. For each column, updatePageField reads the stored values and looks up
 * matching fid/fnumber rows in t_meta_formdesign on the meta route. It then runs one batch of
 * updates on the sys route. afterExecuteSqlWithResult calls it once per column, passing one shared
 * StringBuilder that collects the upgrade log, and reports failure if either batch fails.
 */
package kd.sys.ricc.api.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 基础配置项页面基础资料升级处理
 */
public class UpgradeConfigItemServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(UpgradeConfigItemServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success is cleared when a batch fails; the log text also shows "0" successful.
        upgradeResult.setSuccess(true);

        StringBuilder info = new StringBuilder();

        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改开始",
                "UpgradeConfigItemServiceImpl_0", "sys-ricc-platform"));
        boolean updated = updatePageField("page", info);
        // The &= operator does not short-circuit, so rightpage is still processed after page
        // fails, and any single false leaves updated false.
        updated &= updatePageField("rightpage", info);
        if (!updated) {
            upgradeResult.setSuccess(false);
        }
        logger.info("ricc基础配置项页面基础资料修改结束");
        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改结束",
                "UpgradeConfigItemServiceImpl_1", "sys-ricc-platform"));

        upgradeResult.setLog(info.toString());
        return upgradeResult;
    }

    /**
     * Returns false only when the batch update of the field's matched values failed.
     */
    private boolean updatePageField(String fieldKey, StringBuilder info) {
        StringBuilder riccConfigItemsSql = new StringBuilder("select ");
        // The column name is "f" plus the key, so "page" gives "fpage"; the same name is used in
        // the select, the getString call and both update clauses.
        final String dbField = "f" + fieldKey;
        riccConfigItemsSql.append(dbField).append(" from t_ricc_configitems");
        // Every row is read, so null values and duplicate values are kept in the list and bound as
        // parameters below.
        List<String> numberList = DB.query(DBRoute.of("sys"), riccConfigItemsSql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>(128);
                while (rs.next()) {
                    list.add(rs.getString(dbField));
                }
                return list;
            }
        });

        int numberListLength = numberList.size();
        // An empty table skips the metadata lookup entirely and counts as success, which also
        // avoids building an empty "in ()" clause.
        if (numberListLength > 0) {
            StringBuilder numbers = new StringBuilder();
            for (int i = 0; i < numberListLength; ++i) {
                numbers.append("?,");
            }
            // Drops the trailing comma, so three values give "?,?,?".
            numbers = numbers.deleteCharAt(numbers.length() - 1);
            String sql = "select fid,fnumber from t_meta_formdesign where fnumber in (" + numbers + ")";
            // Values are bound as parameters, and a stored value with no matching form number
            // returns no row, so that config row is left unchanged.
            List<Map<String, Object>> bosFormmetas = DB.query(DBRoute.meta, sql, numberList.toArray(),
                    new ResultSetHandler<List<Map<String, Object>>>() {
                        @Override
                        public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                            List<Map<String, Object>> list = new ArrayList<>(128);
                            while (rs.next()) {
                                Map<String, Object> map = new HashMap<>(2);
                                map.put("id", rs.getString("fid"));
                                map.put("number", rs.getString("fnumber"));
                                list.add(map);
                            }
                            return list;
                        }
                    });
            // No matching forms means there is nothing to rewrite, which is reported as success.
            if (bosFormmetas.isEmpty()) {
                return true;
            }
            final int total = bosFormmetas.size();
            // All updates are joined into one semicolon-separated script and run in a single call
            // below, so the outcome is reported for the whole batch, not per row.
            StringBuilder sqll = new StringBuilder();
            for (int i = 0; i < total; ++i) {
                // The WHERE clause matches the stored form number and the SET clause writes the
                // form id; a row holding "abc" whose form has fid "123" gets "set fpage='123'
                // where fpage='abc'".
                String oldId = (String) bosFormmetas.get(i).get("number");
                String newId = (String) bosFormmetas.get(i).get("id");

                sqll.append("update t_ricc_configitems");
                sqll.append(" set ").append('f').append(fieldKey).append("='").append(escapeSqlLiteral(newId)).append('\'');
                sqll.append(" where ").append('f').append(fieldKey).append("='").append(escapeSqlLiteral(oldId)).append('\'').append(';');

                // The per-row log lines are appended before the batch runs, so they appear even
                // when the batch later fails.
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s修改 原key值：%2$s，新key值：%3$s \n",
                        "UpgradeConfigItemServiceImpl_2", "sys-ricc-platform"), fieldKey, oldId, newId));
            }
            // The success count is all or nothing: total when the script succeeds, 0 when it
            // fails.
            boolean res = SqlImportUtil.executeSql(DBRoute.of("sys"), sqll.toString());
            if (res) {
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s修改 总配置数：%2$s，成功配置数：%3$s \n",
                        "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform"), fieldKey, total, total));
            } else {
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s修改 总配置数：%2$s，成功配置数：%3$s \n",
                        "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform"), fieldKey, total, 0));
            }
            return res;
        }
        return true;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
