/*
 * Upgrade hook that runs after the upgrade SQL has run. It lists the registered extension jars and
 * deletes each entry whose "number" equals JAR_NAME, then resets the class manager for the current
 * account. Any exception in these steps is logged, marks the result as failed and puts the
 * exception details into the error info. The start and end log messages are set in every case.
 */
package kd.sys.ricc.mservice.impl;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.common.util.CommonUtil;

/**
 * @Description:升级时删除ricc热部署jar包并清除缓存
 *
 */
public class NewUpgradeExtJarServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(NewUpgradeExtJarServiceImpl.class);
    /**
     * Compared with the "number" field of each listed entry; every matching entry is deleted, not
     * just the first.
     */
    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // The result starts as successful; only the catch block sets it to failed.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始", "NewUpgradeExtJarServiceImpl_0", "sys-ricc-platform", new Object[0]));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            List<Map<String, Object>> list = ExtJarApi.list();
            for (Map<String, Object> oneMap : list) {
                if (!JAR_NAME.equals(oneMap.get("number"))) {
                    continue;
                }
                StringBuilder message = new StringBuilder(ResManager.loadKDString("ricc删除热部署jar包，fid=",
                        "NewUpgradeExtJarServiceImpl_1", "sys-ricc-platform", new Object[0]));
                logger.info(message.append(oneMap.get("id")).toString());
                // The id is parsed from its string form; a non-numeric id throws, and the catch
                // block turns that into a failed result.
                ExtJarApi.delete(Long.parseLong(oneMap.get("id").toString()));
            }
            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // The reset runs even when no jar matched.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            logger.error("ricc热部署jar包清除缓存和数据库数据发生异常", e);
            upgradeResult.setSuccess(false);
            String msgTpl = ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常: %s", "NewUpgradeExtJarServiceImpl_2",
                    "sys-ricc-platform", new Object[0]);
            upgradeResult.setErrorInfo(String.format(msgTpl, CommonUtil.getExceptionDetailInfo(e)));
        }
        logger.info("ricc删除热部署jar包结束");
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束", "NewUpgradeExtJarServiceImpl_3", "sys-ricc-platform", new Object[0]));
        return upgradeResult;
    }

}
