/*
 * Publishes RPA run statistics as a skill result for the skill-data framework. It reports three
 * counts built from the task table bcm_rpaschemetask: distinct organisations with any task,
 * distinct organisations with a status '1' task, and the total number of tasks. Each count is
 * packed as a name/value/valueType/number map. It also sets a failed count and a total count, both
 * limited to the run window. The three published counts cover the whole table, while the fail and
 * total counts only include tasks whose executiondate lies between the context's start and end
 * times.
 */
package kd.fi.bcm.business.integrationnew.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

public class ReportRpaDataAPI implements ISkillRunnable {

    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {
        // The result object is taken from the context, filled in place and returned, so fields set
        // on it elsewhere are kept.
        SkillRunResult skillResult = runContext.getSkillResult();
        String skillNum = runContext.getSkillNum();
        Date startTime = runContext.getStartTime();
        Date endTime = runContext.getEndTime();

        Map<String, String> param1Map = new HashMap<>();
        param1Map.put("name",ResManager.loadKDString("RPA执行的组织总数", "ReportRpaDataAPI_0",
                "fi-bcm-business", new Object[0]));
        // The count is turned into a string because every entry in the data list is a
        // String-to-String map.
        param1Map.put("value", Integer.toString(getAllRpaEntityCount()));
        // All three entries use the same valueType "0".
        param1Map.put("valueType", "0");
        param1Map.put("number","rpazzdzzzs");

        Map<String, String> param2Map = new HashMap<>();
        param2Map.put("name",ResManager.loadKDString("RPA执行成功的组织总数", "ReportRpaDataAPI_1",
                "fi-bcm-business", new Object[0]));
        param2Map.put("value", Integer.toString(getAllRpaEntitySuccessCount()));
        param2Map.put("valueType", "0");
        param2Map.put("number","rpazxcgdzzzs");

        Map<String, String> param3Map = new HashMap<>();
        param3Map.put("name",ResManager.loadKDString("RPA流程被调起的次数", "ReportRpaDataAPI_2",
                "fi-bcm-business", new Object[0]));
        param3Map.put("value", Integer.toString(getAllRpaCount()));
        param3Map.put("valueType", "0");
        param3Map.put("number","rpalcbdqdcs");



        // List order fixes the order in which the three metrics are published.
        List<Map<String, String>> list = new ArrayList<>();
        list.add(param1Map);
        list.add(param2Map);
        list.add(param3Map);
        skillResult.setData(list);

        // The result is dated with the window's start time, not its end time.
        skillResult.setDate(runContext.getStartTime());
        skillResult.setSkillNum(skillNum);
        // Failed and total counts use the same inclusive time window, so the failed count can
        // never exceed the total.
        skillResult.setFailCount(getFailedCountByTime(startTime, endTime));
        skillResult.setTotalCount(getAllCountByTime(startTime, endTime));
        return skillResult;
    }


    /**
     * Counts tasks whose executiondate is within [startTime, endTime], including both ends, and
     * returns 0 when the query gives back no row.
     */
    private int getAllCountByTime(Date startTime, Date endTime) {
        //查询条件时间从开始时间到结束时间, count（*）操作获取到所有的符合条件的数据集
        String selectFields = "count(*) as num";
        QFilter startTimeQFilter = new QFilter("executiondate", ">=", startTime);
        QFilter endTimeQFilter = new QFilter("executiondate", "<=", endTime);

        //集合中只有一条记录，获取某一字段转化类型输出
        DynamicObjectCollection collections =
                QueryServiceHelper.query("bcm_rpaschemetask", selectFields, new QFilter[]{startTimeQFilter, endTimeQFilter});
        if (collections != null && collections.size() > 0) {
            // The aggregate comes back as a numeric object of unspecified type. Parsing its string
            // form works for any integer type, but a count above Integer.MAX_VALUE would throw
            // NumberFormatException.
            Integer num = Integer.parseInt(collections.get(0).get("num").toString());
            return num;
        }
        return 0;
    }

    private int getFailedCountByTime(Date startTime, Date endTime) {
        String selectFields = "count(*) as num";
        // Status "2" marks a failed task. It is ANDed with both time filters, so only failures
        // inside the window are counted.
        QFilter failedQFilter = new QFilter("status", "=", "2");
        QFilter startTimeQFilter = new QFilter("executiondate", ">=", startTime);
        QFilter endTimeQFilter = new QFilter("executiondate", "<=", endTime);

        DynamicObjectCollection collections =
                QueryServiceHelper.query("bcm_rpaschemetask", selectFields, new QFilter[]{startTimeQFilter, endTimeQFilter, failedQFilter});
        if (collections != null && collections.size() > 0) {
            Integer num = Integer.parseInt(collections.get(0).get("num").toString());
            return num;
        }
        return 0;
    }



    private int getAllRpaEntityCount() {
        // This raw SQL reads the physical table behind bcm_rpaschemetask and counts each fentityid
        // once, whatever its time or status.
        String queryData = "select count(*) as num from ( select distinct(fentityid) from T_BCM_RPASCHEMETASK) t";
        DataSet allRpaEntityCount = DB.queryDataSet("select_AllRpaEntityCount", BCMConstant.DBROUTE, queryData);
        if (allRpaEntityCount != null) {
            try {
                // A count(*) query yields exactly one row, so only the first row is read. The
                // finally block closes the DataSet even if parsing throws.
                String count = allRpaEntityCount.next().getString("num");
                return Integer.parseInt(count);
            } finally {
                allRpaEntityCount.close();
            }
        }
        return 0;
    }

    private int getAllRpaEntitySuccessCount() {
        // Same distinct-organisation count, but only over rows with fstatus '1'. The value is read
        // as a long and narrowed to int.
        String queryData = "select count(*) as num from ( select distinct(fentityid) from T_BCM_RPASCHEMETASK where fstatus =" + "'1'" + ") t";
        DataSet allRpaEntityCount = DB.queryDataSet("select_AllRpaEntitySuccessCount", BCMConstant.DBROUTE, queryData);
        if (allRpaEntityCount != null) {
            try {
                long count = allRpaEntityCount.next().getLong("num");
                return (int) count;
            } finally {
                allRpaEntityCount.close();
            }
        }
        return 0;
    }

    private int getAllRpaCount() {
        String selectFields = "count(*) as num";
        // The filter "1 = ?" bound to 1 matches every row, so this counts all tasks ever recorded.
        DynamicObjectCollection collections = QueryServiceHelper.query("bcm_rpaschemetask", selectFields, QFilter.of("1 = ?", 1).toArray());
        if (collections != null && collections.size() > 0) {
            Integer num = Integer.parseInt(collections.get(0).get("num").toString());
            return num;
        }
        return 0;
    }


}
