/*
 * Base class for BCM upgrade steps run by the platform's upgrade service around SQL script
 * execution. Both hooks wrap the subclass hooks upgradeBefore and upgrade and turn any Throwable
 * into a failure map, so errors are returned and logged instead of thrown. When a subclass
 * overrides getUpgradeType and the record table exists, the after hook skips work already recorded
 * for the same SQL file name and records each successful run. It also offers shared model queries
 * for subclasses.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * kd.fi.bcm.business.upgrade.BcmUpgradeService
 */
public abstract class BcmUpgradeService implements IUpgradeService {

    /**
     * 日志客户端
     **/
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

    /**
     * Keys of the result map that UpgradeResult is built from.
     */
    public static final String UR_SUCCESS = "success";
    public static final String UR_LOG = "log";
    public static final String UR_EL = "el";
    public static final String UR_ERRORINFO = "errorInfo";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try {
            return new UpgradeResult(upgradeBefore());
        } catch (Throwable t) {
            return new UpgradeResult(fail(t));
        }
    }

    /**
     * The default type disables recording, so a subclass must override this to get run-once
     * behavior.
     */
    protected String getUpgradeType() {
        return "default_not_record";
    }


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try {
            // 版本、 文件名不变，不执行
            Pair<Long, String> recorded = null;
            String clzName = this.getClass().getSimpleName();
            // 开关
            boolean isRecord = UpgradeServiceHelper.isExistTableAndField() && !Objects.equals(getUpgradeType(), "default_not_record");
            if (isRecord) {
                recorded = UpgradeServiceHelper.getNameByTypeClz(getUpgradeType(), clzName);
            }
            // 执行过， 不再执行
            if (isRecord && Objects.equals(sqlFileName, recorded.p2)) {
                return new UpgradeResult(success());
            }

            UpgradeResult upgradeResult = new UpgradeResult(upgrade());
            // 需要记录，并且升级是成功的
            if (isRecord && upgradeResult.isSuccess()) {
                UpgradeServiceHelper.recordInsertOrUpdate(recorded.p1, getUpgradeType(), sqlFileName, clzName);
            }
            return upgradeResult;
        } catch (Throwable t) {
            return new UpgradeResult(fail(t));
        }
    }

    public Map<String, Object> upgradeBefore() {
        return success();
    }

    /**
     * Default hooks return success, so subclasses override only what they need.
     */
    public Map<String, Object> upgrade() {
        return success();
    }

    public Map<String, Object> upgrade(Long id, String number) {
        return success();
    }

    /**
     * Log text is the class name followed directly by "success".
     */
    protected Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>(16);
        result.put(UR_SUCCESS, Boolean.TRUE);
        String className = this.getClass().getName();
        result.put(UR_LOG, className + UR_SUCCESS);
        result.put(UR_EL, "");
        result.put(UR_ERRORINFO, "");
        return result;
    }

    /**
     * Builds the failure map from the stack trace and message and writes the log entry as well.
     */
    protected Map<String, Object> fail(Throwable t) {
        Map<String, Object> result = new HashMap<>(16);
        String logInfo = String.format("Upgrade error!\n%s", ThrowableHelper.toString(t));
        result.put(UR_SUCCESS, Boolean.FALSE);
        result.put(UR_LOG, logInfo);
        result.put(UR_EL, ThrowableHelper.toString(t));
        result.put(UR_ERRORINFO, t.getMessage());
        log.error(logInfo);
        return result;
    }

    /**
     * Lists id and number of models whose model type is cm or cmbg; the data set is closed by
     * try-with-resources.
     */
    protected List<Pair<Long, String>> queryBcmModel() {
        QFBuilder qf = new QFBuilder();
        qf.add("modeltype", "in", new String[]{ModelTypeEnum.cm.getValue(), ModelTypeEnum.cmbg.getValue()});
        String entityName = "bcm_model";
        List<Pair<Long, String>> ids = new ArrayList<>(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet("QueryServiceHelper." + entityName,
                entityName, "id, number",
                qf.toArray(), null)) {
            ds.forEach(d -> ids.add(Pair.onePair(d.getLong("id"), d.getString("number"))));
        }
        return ids;
    }

    /**
     * Lists id and number of models whose report type is CM or RPT.
     */
    protected List<Pair<Long, String>> getCmAndRptModel() {
        QFilter appFilter = new QFilter("reporttype", "in", Arrays.asList(ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex()));
        List<Pair<Long, String>> models = new ArrayList<>(10);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appFilter});
        doc.forEach(d -> models.add(Pair.onePair(d.getLong("id"), d.getString("number"))));
        return models;
    }
}
