/*
 * Forwards the platform's after-SQL upgrade hook to another implementation, which is looked up by
 * class name at run time and so needs no compile-time reference. If lookup, construction or the
 * call fails, the error is logged and returned in a failed result instead of being thrown.
 */
package kd.sys.ricc.common.api.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeExtJarServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeExtJarServiceImpl.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Default result, returned only when the reflective call fails; the catch block then marks
        // it as failed.
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            Class upgradeExtJarServiceImpl = Class.forName("kd.sys.ricc.api.service.UpgradeExtJarServiceImpl");
            Method afterExecuteSqlWithResult = upgradeExtJarServiceImpl.getMethod("afterExecuteSqlWithResult", String.class, String.class, String.class, String.class);
            // A new instance is built through the public no-argument constructor on every call.
            // Whatever the delegate returns replaces the default, so a null return reaches the
            // caller as null.
            upgradeResult = (UpgradeResult) afterExecuteSqlWithResult.invoke(upgradeExtJarServiceImpl.newInstance(), ver, iteration, dbKey, sqlFileName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setSuccess(false);
            logger.error(e);
        }
        return upgradeResult;
    }
}
