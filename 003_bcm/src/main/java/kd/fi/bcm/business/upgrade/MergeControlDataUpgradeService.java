/*
 * Migrates merge-process data, model by model, from t_bcm_mergecontrolentity, t_bcm_stagestatus
 * and t_bcm_dealinfo into t_bcm_mergecontrol and t_bcm_flowtask. upgrade() only proceeds when the
 * source table exists and has rows and the target table is still empty, so a finished migration is
 * not repeated. For each model, initPeriodStatus first seeds t_bcm_mergetransferstatus with one
 * row per distinct scenario, year and period found in the source. Each status row's period is then
 * passed to updateMcData inside a ThreadPoolService.runInThread task. updateMcData builds the
 * control and task rows in memory and writes them, together with the period's status update, in
 * one transaction.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @描述 合并流程升级处理
 */
public class MergeControlDataUpgradeService extends BcmUpgradeService {
    private static final Log logger = LogFactory.getLog(MergeControlDataUpgradeService.class);

    /**
     * All queries and writes in this class go to the "bcm" route.
     */
    DBRoute dbRoute = DBRoute.of("bcm");

    @Override
    public Map<String, Object> upgrade() {

        // Each early exit still returns super.upgrade(), the same result as a completed run.
        if(!DB.exitsTable(dbRoute,"t_bcm_mergecontrolentity")){
            logger.error("t_bcm_mergecontrolentity is not exists, quit");
            return super.upgrade();
        }

        DataSet entityCountSet = DB.queryDataSet("mc_entitycount", dbRoute, "select count(fid) cnt from t_bcm_mergecontrolentity");
        // A null or empty result, or a count of zero, means there is no source data to migrate.
        if (entityCountSet == null || entityCountSet.isEmpty() || entityCountSet.next().getInteger("cnt") == 0) {
            logger.error("t_bcm_mergecontrolentity is empty, quit");
            return super.upgrade();
        }

        DataSet controlCountSet = DB.queryDataSet("mc_count", dbRoute, "select count(fid) cnt from t_bcm_mergecontrol");
        // Rows already present in t_bcm_mergecontrol mean the migration has run before, so it is
        // not repeated.
        if (controlCountSet != null && !controlCountSet.isEmpty() && controlCountSet.next().getInteger("cnt") > 0) {
            logger.error("t_bcm_mergecontrol is not empty, quit");
            return super.upgrade();
        }

        DataSet modelSet = DB.queryDataSet("mc_model", dbRoute, "select fid,fshownumber from t_bcm_model");
        for (Row row : modelSet) {
            Long modelId = row.getLong("fid");
            if(modelId == null || modelId == 0){
                logger.error("model is not exist, skip");
                continue;
            }

            String showNumber = row.getString("fshownumber");
            long start = System.currentTimeMillis();
            logger.error("Model {} Start", showNumber);
            try {
                // Status rows are seeded first because the loop below reads its scenario, year and
                // period list back from t_bcm_mergetransferstatus. A model that already had status
                // rows keeps them and is processed from those.
                initPeriodStatus(modelId);

                logger.error("upgrade model {} start:", showNumber);
                DataSet periodStatusSet = DB.queryDataSet("mc_periodSet", dbRoute, "select fscenarioid,fyearid,fperiodid from t_bcm_mergetransferstatus where fmodelid=?", new Object[]{modelId});
                for (Row prow : periodStatusSet) {
                    Long scenarioId = prow.getLong("fscenarioid");
                    Long yearId = prow.getLong("fyearid");
                    Long periodId = prow.getLong("fperiodid");

                    // Each period runs in its own task that catches and logs its own exception, so
                    // a failed period does not stop the other periods or the model loop.
                    ThreadPoolService.runInThread(() -> {
                        String join = Joiner.on("_").join(showNumber, scenarioId, yearId, periodId);
                        logger.error(join + "_Start");
                        long startPeriod = System.currentTimeMillis();
                        try {
                            updateMcData(modelId, scenarioId, yearId, periodId);
                        } catch (Exception e1) {
                            logger.error("TX {} - {} - {} - {}  Error {}", modelId, scenarioId, yearId, periodId, e1);
                        } finally {
                            long endPeriod = System.currentTimeMillis();
                            logger.error(String.format("%s Error End in [%d]s", join, (endPeriod - startPeriod) / 1000));
                        }
                    });
                }
            } catch (Exception e) {
                logger.error(String.format("Model %s Error info:%s", showNumber, e));
            } finally {
                long end = System.currentTimeMillis();
                logger.error(String.format("Model %s End in [%d]s", showNumber, (end - start) / 1000));
            }
        }

        return super.upgrade();
    }

    /**
     * Inserts one status row per distinct scenario, year and period that the model's merge-control
     * entities use, but only when the model has no status rows yet. A triple whose scenario, year
     * or period id is not among the model's own structure rows is logged and left out, so orphaned
     * entity data gets no status row. New rows start with an empty status, actor 0 and no times;
     * updateMcData fills these in later.
     */
    private void initPeriodStatus(long modelId) {
        DataSet exist = DB.queryDataSet("mc_querymodel", dbRoute, "select fid from t_bcm_mergetransferstatus where fmodelid = ?", new Object[]{modelId});
        if(exist != null && !exist.isEmpty()){
            logger.error("modelId[{}] is exist in status, skip", modelId);
            return;
        }

        Set<Long> sceneIds = new HashSet<>(16);
        DataSet sceneSet = DB.queryDataSet("mcupgrade_sceneId", dbRoute, "select fid from t_bcm_structofscene where fmodelid = ?", new Object[]{modelId});
        for (Row frow : sceneSet) {
            sceneIds.add(frow.getLong("fid"));
        }
        Set<Long> yearIds = new HashSet<>(16);
        DataSet yearSet = DB.queryDataSet("mcupgrade_fyearid", dbRoute, "select fid from t_bcm_structoffy where fmodelid = ?", new Object[]{modelId});
        for (Row frow : yearSet) {
            yearIds.add(frow.getLong("fid"));
        }
        Set<Long> periodIds = new HashSet<>(16);
        DataSet periodSet = DB.queryDataSet("mcupgrade_fperiodid", dbRoute, "select fid from t_bcm_structofperiod where fmodelid = ?", new Object[]{modelId});
        for (Row frow : periodSet) {
            periodIds.add(frow.getLong("fid"));
        }

        // The group by yields each triple once, so no duplicate status rows are inserted for the
        // same period.
        DataSet entitySet = DB.queryDataSet("mc_periodSet", dbRoute, "select fscenarioid,fyearid,fperiodid from t_bcm_mergecontrolentity where fmodelid=? group by fscenarioid,fyearid,fperiodid", new Object[]{modelId});
        List<Object[]> statusList = new ArrayList<>(16);
        for (Row r : entitySet) {
            Long scenarioId = r.getLong("fscenarioid");
            Long yearId = r.getLong("fyearid");
            Long periodId = r.getLong("fperiodid");
            if(!sceneIds.contains(scenarioId)){
                logger.error("scenarioId[{}] is not exist, skip", scenarioId);
                continue;
            }
            if(!yearIds.contains(yearId)){
                logger.error("yearId[{}] is not exist, skip", yearId);
                continue;
            }
            if(!periodIds.contains(periodId)){
                logger.error("periodId[{}] is not exist, skip", periodId);
                continue;
            }

            // Values follow the column order of the insert below.
            statusList.add(new Object[]{
                    GlobalIdUtil.genGlobalLongId(), modelId, scenarioId, yearId, periodId, "", 0, null, null
            });
        }

        if(!statusList.isEmpty()){
            String insertSql = "insert into t_bcm_mergetransferstatus(fid,fmodelid,fscenarioid,fyearid,fperiodid,fstatus,factoruser,fbegintime,fendtime) values(?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(dbRoute, insertSql, statusList);
        }else{
            logger.error("modelId[{}] has no valid period data, skip", modelId);
        }
    }

    /**
     * 更新合并流程数据
     *
     * @param modelId    模型
     * @param scenarioId 场景
     * @param yearId     年
     * @param periodId   期间
     */
    public void updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        // Taken before any query, so the status row's begin time covers the whole run.
        Date startDate = TimeServiceHelper.now();

        String mcSql = "select fid,forgid,fcalculatestatus,fflowstatus,fpccalculatestatus,fpcflowstatus,fbegintime,fendtime from t_bcm_mergecontrolentity where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
        DataSet mcSet = DB.queryDataSet("mc_set", dbRoute, mcSql, new Object[]{modelId, scenarioId, yearId, periodId});

        String stageSql = "select fid,forgnumber from t_bcm_stagestatus where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
        DataSet stageSet = DB.queryDataSet("mc_stagestatus", dbRoute, stageSql, new Object[]{modelId, scenarioId, yearId, periodId});
        // Maps each organisation number to its stage status ids for this period; an organisation
        // can have several stages.
        LinkedListMultimap<String, Long> orgStageMultimap = LinkedListMultimap.create();
        for (Row srow : stageSet) {
            Long stageId = srow.getLong("fid");
            String orgNumber = srow.getString("forgnumber");
            orgStageMultimap.put(orgNumber, stageId);
        }
        stageSet.close();

        // The subquery restricts deal records to stages of the same model, scenario, year and
        // period.
        String dealSql = "select fid,fmerctlentity,fflowstep,flaststep,fdealuser,foperation,fdealtime,fopinion from t_bcm_dealinfo where fmerctlentity in (select fid from t_bcm_stagestatus where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?)";
        DataSet dealSet = DB.queryDataSet("mc_dealinfo", dbRoute, dealSql, new Object[]{modelId, scenarioId, yearId, periodId});
        LinkedListMultimap<Long, Object[]> stageTaskMultimap = LinkedListMultimap.create();

        //C:流转 B:打回 H:审核 A:同意
        Map<String, String> opMap = new HashMap<>();
        //不触发
        opMap.put("A", "C");
        //重新编报
        opMap.put("B", "B");
        //执行操作
        opMap.put("C", "H");
        //同意
        opMap.put("D", "A");

        Map<String, Collection<Object[]>> taskMap = new HashMap<>(16);
        for (Row drow : dealSet) {
            Long dealId = drow.getLong("fid");
            Long stageId = drow.getLong("fmerctlentity");
            Long stepId = drow.getLong("fflowstep");
            Long lastStepId = drow.getLong("flaststep");
            // An operation code outside the map, or a missing code, becomes the literal string
            // "null"; for example, operation "E" gives action "null".
            String action = opMap.get(drow.getString("foperation"));
            if(StringUtils.isEmpty(action)){
                action = "null";
            }
            Long actorId = drow.getLong("fdealuser");
            Date dealTime = drow.getDate("fdealtime");
            String opinion = drow.getString("fopinion");

            // Array order matches the t_bcm_flowtask insert. Slot 1 (fbizid) stays null until the
            // owning control row's id is known, flasttaskid is 0 and ftraceid is empty.
            Object[] para = new Object[]{
                    dealId, null, stepId, lastStepId, 0, action, actorId, dealTime, opinion, ""
            };
            stageTaskMultimap.put(stageId, para);
        }
        dealSet.close();

        // Each later put replaces the earlier one, so for each organisation only the deals of its
        // last stage that has any deals are kept. With stages 11 and 12 both having deals, only
        // stage 12's deals reach taskMap.
        orgStageMultimap.asMap().forEach((k, v) -> {
            for (Long stageId1 : v) {
                Collection<Object[]> deal = stageTaskMultimap.get(stageId1);
                if (CollectionUtils.isNotEmpty(deal)) {
                    taskMap.put(k, deal);
                }
            }
        });

        List<Object[]> taskList = new ArrayList<>(16);
        // Keyed by organisation number and currency, e.g. "E01_CNY". Insertion order is kept, and
        // the first source row for a key wins while later duplicates are ignored.
        Map<String, Object[]> mcMap = new LinkedHashMap<>(16);
        for (Row mrow : mcSet) {
            Long orgId = mrow.getLong("forgid");
            // Organisations missing from the model's member cache get no rows.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }

            String orgNumber = orgNode.getNumber();
            String ecCurrency = orgNode.getCurrency();
            if (ecCurrency == null) {
                logger.error("Org {} ecCurrency is null, skip", orgNumber);
                continue;
            }

            // The parent currency stays null for a root organisation or for a parent without a
            // currency, and then no parent-currency row is built.
            String pcCurrency = null;
            if(orgNode.getParent() != null){
                if("Entity".equals(orgNode.getParent().getNumber())){
                    logger.error("Org {} parent number is Entity", orgNumber);
                }
                pcCurrency = orgNode.getParent().getCurrency();
                if(pcCurrency == null){
                    logger.error("Org {} pcCurrency is null, skip", orgNumber);
                }
            }else{
                logger.error("Org {} is root", orgNumber);
            }

            Date beginTime = mrow.getDate("fbegintime");
            Date endTime = mrow.getDate("fendtime");
            // When the entity and parent currencies are equal, both keys coincide, so the
            // organisation gets only one row, built from the entity-currency columns.
            if (mcMap.get(orgNumber + "_" + ecCurrency) == null) {

                Long mcId = mrow.getLong("fid");
                String calculateStatus = mrow.getString("fcalculatestatus");
                String flowStatus = mrow.getString("fflowstatus");
                // An invalid status skips the whole source row, including its parent-currency row.
                if (!checkValidStatus(calculateStatus, flowStatus)) {
                    // D:全部同意 C:流转
                    logger.error("Org {} - {} status is invalid, skip", orgNumber, ecCurrency);
                    continue;
                }

                // A flow status of D is stored as flow C with archive status D.
                String archiveStatus = "";
                if ("D".equals(flowStatus)) {
                    archiveStatus = "D";
                    flowStatus = "C";
                }
                // The entity-currency row reuses the source row id as its own id, and its progress
                // and flow task ids start at 0.
                Object[] para = new Object[]{
                    mcId, modelId, scenarioId, yearId, periodId, orgNumber, ecCurrency, calculateStatus, flowStatus, archiveStatus, 0, 0, beginTime, endTime
                };
                mcMap.put(orgNumber + "_" + ecCurrency, para);

                //修改流程任务归档抬头
                Collection<Object[]> tasks = taskMap.get(orgNumber);
                if (tasks != null) {
                    for (Object[] task : tasks) {
                        task[1] = mcId;
                    }
                    taskList.addAll(tasks);
                }
            }
            if (pcCurrency != null) {
                if (mcMap.get(orgNumber + "_" + pcCurrency) == null) {
                    // The parent-currency row has no source id of its own, so a new global id is
                    // generated.
                    long mcId = GlobalIdUtil.genGlobalLongId();
                    String calculateStatus = mrow.getString("fpccalculatestatus");
                    String flowStatus = mrow.getString("fpcflowstatus");
                    if (!checkValidStatus(calculateStatus, flowStatus)) {
                        logger.error("Org {} - {} status is invalid, skip", orgNumber, pcCurrency);
                        continue;
                    }

                    // Unlike the entity-currency row, D becomes C here and the archive status
                    // stays empty.
                    if ("D".equals(flowStatus)) {
                        flowStatus = "C";
                    }

                    String archiveStatus = "";
                    Object[] para = new Object[]{
                            mcId, modelId, scenarioId, yearId, periodId, orgNumber, pcCurrency, calculateStatus, flowStatus, archiveStatus, 0, 0, beginTime, endTime
                    };
                    mcMap.put(orgNumber + "_" + pcCurrency, para);
                }
            }
        }
        mcSet.close();

        // Control rows, flow tasks and the status update commit together. Any failure marks the
        // transaction for rollback and is rethrown, and the calling task then logs it.
        try (TXHandle tx = TX.required()) {
            try {
                if (!mcMap.isEmpty()) {
                    String insertSql = "insert into t_bcm_mergecontrol(fid,fmodelid,fscenarioid,fyearid,fperiodid,forgnumber,fcurrencynumber,fcalculatestatus,fflowstatus,farchivestatus,fprogressid,fflowtaskid,fbegintime,fendtime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(dbRoute, insertSql, new ArrayList<>(mcMap.values()));

                    // Tasks are inserted only when control rows were inserted, since every queued
                    // task belongs to a control row.
                    if (!taskList.isEmpty()) {
                        // fid,fbizid,fstepid,flaststepid,flasttaskid,faction,factorid,ffinishtime,fopinion,ftraceid
                        String flowSql = "insert into t_bcm_flowtask(fid,fbizid,fstepid,flaststepid,flasttaskid,faction,factorid,ffinishtime,fopinion,ftraceid) values(?,?,?,?,?,?,?,?,?,?)";
                        DB.executeBatch(dbRoute, flowSql, taskList);
                    }
                }
                // fstatus=?,factoruser=?,fbegintime=?,fendtime=? where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?
                String updateSql = "update t_bcm_mergetransferstatus set fstatus=?,factoruser=?,fbegintime=?,fendtime=? where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
                // The status update runs even when no control rows were built, so the period is
                // still marked C with the current user and the start and finish times.
                DB.update(dbRoute, updateSql, new Object[]{"C", UserServiceHelper.getCurrentUserId(), startDate, TimeServiceHelper.now(), modelId, scenarioId, yearId, periodId});
            } catch (Throwable e) {
                tx.markRollback();
                logger.error("TX {} - {} - {} - {}  Error {} Rollback", modelId, scenarioId, yearId, periodId, e);
                throw e;
            }
        }
    }

    /**
     * Accepts a row when its flow status is C or D, or its calculation status is C or F; null
     * values simply fail every comparison.
     */
    private boolean checkValidStatus(String calculateStatus, String flowStatus) {
        return "C".equals(flowStatus) || "D".equals(flowStatus)
                || "C".equals(calculateStatus) || "F".equals(calculateStatus);
    }
}
