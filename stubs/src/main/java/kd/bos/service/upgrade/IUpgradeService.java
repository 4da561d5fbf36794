// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) { return new UpgradeResult(); }
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) { return new UpgradeResult(); }
}
