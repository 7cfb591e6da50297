// Stand-in of the host platform's API: a service the upgrade runs after an app's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
