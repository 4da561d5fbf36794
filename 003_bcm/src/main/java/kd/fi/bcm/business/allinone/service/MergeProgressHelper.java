/*
 * Static helpers for merge task progress records. They update record status with direct SQL, read
 * finished counts from ProgressCacheHelper, and format elapsed time. They also check whether a
 * merge task for the same model, scenario, year and period is already running. checkOnProcessing
 * finds running records through findExecuteRecord, compares organisation long numbers to detect
 * ancestor or descendant overlap, and builds user messages through checkTipsUser. The private
 * constructor throws, so the class is used only through its static methods.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class MergeProgressHelper {

    private MergeProgressHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    public static void updateStatus(String status, List<Long> ids) {
        StringBuilder sql = new StringBuilder();
        // 状态值以参数方式传入
        sql.append("update t_bcm_mergeprogress set fstatus = ?");
        // Termination also writes a fixed "terminated unexpectedly, please retry" text into both
        // the failure log and business rule log columns.
        if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            sql.append(",ffailedlog='程序意外终止，请重试.' ");
            sql.append(",fbizrulelog='程序意外终止，请重试.' ");

        }
        sql.append(" where fid in (");
        // Ids are written into the SQL as numbers and only the status is bound; each id is
        // followed by a comma and the last comma is removed, so ids 5 and 7 give "where fid in
        // (5,7)".
        for (Long lr : ids) {
            sql.append(lr).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        DB.update(DBRoute.of("bcm"), sql.toString(), new Object[] { status });
    }

    public static Pair<Integer, Integer> getFinishedCount(Long progressId) {

        // Returns (leaf finished, non-leaf finished), or (-1,-1) when no count is cached for this
        // id.
        return ProgressCacheHelper.getProcess(progressId);
    }

    public static String dealCostTime(Date beginTime, Date endTime, String costTimeStr) {
        // 执行耗时，计算开始时间 和 末尾时间
        long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000L;
        // Worked example: 3725 seconds elapsed gives 1 hour, (3725-3600)/60 = 2 minutes and
        // 3725-3600-120 = 5 seconds.
        long hours = costTalTime / 3600L;
        long min = (costTalTime - hours * 3600) / 60;
        Long second = costTalTime - hours * 3600 - min * 60;

        // Hours and minutes appear only when above zero; seconds always appear.
        if (hours > 0) {
            costTimeStr += String.format(ResManager.loadKDString("%s 小时 ", "MergeProgressHelper_1", "fi-bcm-business", new Object[0]), hours);
        }
        if (min > 0) {
            costTimeStr += String.format(ResManager.loadKDString("%s 分钟 ", "MergeProgressHelper_2", "fi-bcm-business", new Object[0]), min);
        }
        costTimeStr += String.format(ResManager.loadKDString("%s 秒", "MergeProgressHelper_3", "fi-bcm-business", new Object[0]), second);
        // The parts are appended to the caller's costTimeStr prefix and wrapped in a localised
        // elapsed-time label.
        return String.format(ResManager.loadKDString("耗时：%s", "MergeProgressHelper_4", "fi-bcm-business", new Object[0]), costTimeStr);
    }

    /**
     * 合并任务 是否多人执行
     */
    public static ResultBox checkTipsUser(long model, long orgId, long scenario, long year, long period, String orgName, String number) {
        // Any running record for the same model, scenario, year and period triggers the message,
        // which names the user of the first such record and the given org number and name.
        ResultBox result = ResultBox.of();
        DynamicObjectCollection recordList = findExecuteRecord(model, scenario, year, period);

        if (recordList.size() > 0) {
            String userName = UserServiceHelper.getUsernameByUserid(recordList.get(0).getLong("userid"));
            result.add(String.format(ResManager.loadKDString("%1$s正在执行“ %2$s: %3$s”组织的合并任务，与当前合并任务重叠无法执行", "MergeProgressHelper_0", "fi-bcm-business", new Object[0]), userName, number, orgName));
        }
        return result;
    }

    public static DynamicObjectCollection queryProgress(String select, QFBuilder qf) {
        return QueryServiceHelper.query("bcm_mergeprogressentity", select, qf.toArray());
    }

    /**
     * True when any non-deleted one-key merge task of the model is processing or terminating.
     */
    public static boolean hasMergeExecute(long modelId) {
        QFilter qf = new QFilter("issueid", "=", modelId);
        qf.and("fstatus", "in", Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
        qf.and("deletestatus", "!=", 1);
        qf.and("tasktype", "=", MergeTaskTypeEnum.OneKeyMerge.getCode());

        return QueryServiceHelper.exists("bcm_mergeprogressentity", new QFilter[] { qf });
    }

    public static ResultBox checkOnProcessing(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        ResultBox result = ResultBox.of();

        DynamicObjectCollection doc = findExecuteRecord(modelId, scenarioId, yearId, periodId);

        if (CollectionUtils.isEmpty(doc)) {
            return result;
        }

        // Ids of orgs that have a running or terminating merge task in the same model period.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject obj : doc) {
            ids.add(obj.getLong("orgid"));
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
        String longNumber = orgNode.getLongNumber();
        // When the org node has a base tree node, that node's long number is compared too;
        // otherwise both values are the same.
        String baseLongNumber = orgNode.getBaseTreeNode() == null ? longNumber : orgNode.getBaseTreeNode().getLongNumber();

        // 查询组织的长编码
        Map<Object, DynamicObject> d2 = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,name,longnumber,copyfrom.longnumber", new QFilter[] { new QFilter("id", "in", ids) });
        // 判断两者 是否存在子级关系，如果包含关系，则无法多人执行合并调整
        for (DynamicObject obj : d2.values()) {
            String compairlongnumber = obj.getString("longnumber");
            // Overlap means one long number contains the other, in either direction, against the
            // org itself or its base node; a running org whose long number is the start of the
            // current org's long number overlaps, and so does a running child of the current org.
            if (longNumber.contains(compairlongnumber) || baseLongNumber.contains(compairlongnumber) ||
                    (compairlongnumber.contains(longNumber) || compairlongnumber.contains(baseLongNumber))) {

                result.append(checkTipsUser(modelId, obj.getLong("id"), scenarioId, yearId, periodId, obj.getString("name"), obj.getString("number")));
            }
            // The running org's copy-from long number is tested the same way, so one org can add
            // two messages when both tests match.
            String compaircopylongnumber = obj.getString("copyfrom.longnumber");
            if (StringUtils.isNotEmpty(compaircopylongnumber) &&
                    (longNumber.contains(compaircopylongnumber) || baseLongNumber.contains(compaircopylongnumber) ||
                            (compaircopylongnumber.contains(longNumber) || compaircopylongnumber.contains(baseLongNumber)))) {

                result.append(checkTipsUser(modelId, obj.getLong("id"), scenarioId, yearId, periodId, obj.getString("name"), obj.getString("number")));
            }
        }
        return result;
    }

    private static DynamicObjectCollection findExecuteRecord(long modelId, long scenarioId, long yearId, long periodId) {
        // 查询执行中或终止中、tasktype为1的记录
        QFilter filter = new QFilter("issueid", "=", modelId);
        filter.and("scenarioid", "=", scenarioId);
        filter.and("yearid", "=", yearId);
        filter.and("periodid", "=", periodId);
        filter.and("fstatus", "in", Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
        filter.and("tasktype", "=", '1');
        filter.and("deletestatus", "!=", 1);
        // Only orgid and userid are read; every matching org in the model period is returned, and
        // callers decide which ones overlap.
        return QueryServiceHelper.query("bcm_mergeprogressentity", "orgid,userid", filter.toArray());
    }

    public static DynamicObject getMergeProgress(long progressId) {
        QFBuilder qf = new QFBuilder("id", "=", progressId);
        // Reads only the status and the begin and end time of one progress record.
        return QueryServiceHelper.queryOne("bcm_mergeprogressentity", "id,fstatus,begintime,endtime", qf.toArray());
    }
}
