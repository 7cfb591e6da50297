/*
 * Runs as an upgrade step that deletes every registered extension jar whose number equals JAR_NAME
 * and then resets the class manager for the current account. The result starts out as success. Any
 * exception from listing, parsing an id, deleting or resetting marks the result failed, records
 * the exception detail in the error info and skips the remaining steps.
 */
package kd.sys.ricc.api.service;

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
 * jar包配置升级处理
 */
public class UpgradeExtJarServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(UpgradeExtJarServiceImpl.class);

    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始", "UpgradeExtJarServiceImpl_0", "sys-ricc-platform"));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            List<Map<String, Object>> list = ExtJarApi.list();
            for (Map<String, Object> oneMap : list) {
                // Calling equals on the constant means entries with a null number are simply
                // skipped, and every matching entry is deleted, not just the first.
                if (JAR_NAME.equals(oneMap.get("number"))) {
                    StringBuilder message = new StringBuilder(ResManager.loadKDString("ricc添加热部署jar包删除原先jar包，fid=", "UpgradeExtJarServiceImpl_3", "sys-ricc-platform"));
                    logger.info(message.append(oneMap.get("id")).toString());
                    // The id is turned into a string and parsed as a long; a non-numeric id
                    // throws, which is caught below and leaves later matches undeleted.
                    ExtJarApi.delete(Long.parseLong(oneMap.get("id").toString()));
                }
            }

            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // Reached only when every deletion succeeded, because an exception jumps straight to
            // the catch block.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常: %s", "UpgradeExtJarServiceImpl_1", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e)));
            logger.error("ricc热部署jar包清除缓存和数据库数据发生异常", e);
        }
        // Runs on both the success and failure paths.
        logger.info("ricc添加热部署jar包结束");
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束", "UpgradeExtJarServiceImpl_2", "sys-ricc-platform"));
        return upgradeResult;
    }

}
