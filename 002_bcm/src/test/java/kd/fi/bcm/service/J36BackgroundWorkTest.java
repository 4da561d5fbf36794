/*
 * Drives the product's background entry points through the launcher's task, message, skill and
 * operation modes, each with a data fixture, and checks the store afterwards. Launcher replies are
 * plain text such as "task: done", "message: ack 1" or "result: " followed by JSON, so the tests
 * trim or cut them before comparing. The rule tests share runRule, which builds one
 * BizRuleExecParam for org O1 and a chosen process, runs a script through OlapServiceHelper, and
 * then read the journal tables and the cube.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J36: scheduled tasks, the message consumer, the skill and the operation services of 003_bcm/002_bcm. */
class J36BackgroundWorkTest {

    @Test
    void adjustLogTaskDeletesOnlyRecalculationLogsOlderThanTwoMonths() {
        // The task only answers "task: done"; what it deleted is read from bcm_error_log below.
        assertEquals("task: done", Launcher.run("task", "kd.fi.bcm.business.adjust.task.AdjustOlapLogClearTask",
                J29Store.data("J36_adjustlog")).trim());
        List<Long> left = QueryServiceHelper.query("bcm_error_log", "id", null).stream().map(d -> d.getLong("id")).sorted()
                .collect(Collectors.toList());
        // Only these two log ids may remain, sorted ascending; every other fixture row met the
        // task's deletion rule.
        assertEquals(java.util.Arrays.asList(3600000000003L, 3600000000004L), left);
    }

    @Test
    void cacheClearMessageMakesTheNextReadSeeTheStore() {
        String data = J29Store.data("J36_model");
        // This first call, made with data, loads the fixture and reads the model, so J36A is what
        // it answers.
        assertEquals("J36A", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011", data).trim());
        DynamicObject model = BusinessDataServiceHelper.loadSingle(3600000000011L, "bcm_model");
        model.set("number", "J36B");
        // The number changes only in the store, and the next read still answers J36A until the
        // clear message arrives.
        SaveServiceHelper.save(new DynamicObject[] {model});
        assertEquals("J36A", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011").trim());

        // A clear_all_cache message for CommonCache is acknowledged, and after it the next read
        // sees J36B from the store.
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade",
                "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"clear_type\":\"clear_all_cache\",\"cache_type\":\"CommonCache\"}}").trim());
        assertEquals("J36B", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3600000000011").trim());
        // a message of no known type is discarded
        assertEquals("message: discard 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", "{\"sendMessage\":{}}")
                .replaceAll("(?s).*(message: \\w+ 1).*", "$1"));
    }

    @Test
    void aDataTraceMessageRecordsWhereACellsValueCameFrom() {
        // as MQCommonPublisher.publishDataTraceInfo sends it: the model and the trace list as JSON text; an entry without a
        // source only clears its key (the clearing is SQL on the product's table)
        String list = "[{\\\"year\\\":\\\"FY2024\\\",\\\"period\\\":\\\"M_M01\\\",\\\"searchKey\\\":\\\"O1|A1\\\",\\\"modifierId\\\":1,"
                + "\\\"dtf\\\":{\\\"m\\\":\\\"J29M\\\",\\\"d\\\":\\\"O1|A1\\\",\\\"f\\\":\\\"acct\\\"}},"
                + "{\\\"year\\\":\\\"FY2024\\\",\\\"period\\\":\\\"M_M01\\\",\\\"searchKey\\\":\\\"O1|A2\\\"}]";
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade",
                "{\"messageType\":\"Type_DataTrace_DataFrom\",\"sendMessage\":{\"modelId\":2900000000001,\"dataFromList\":\"" + list + "\"}}",
                J29Store.data("J29_model")).trim());
        List<DynamicObject> traces = QueryServiceHelper.query("bcm_isdatatrace_from", "model,yearnumber,periodnumber,searchkey,datafrom", null);
        // Only the entry with a source leaves a row, so the single trace is keyed O1|A1.
        assertEquals(1, traces.size());
        assertEquals("O1|A1", traces.get(0).getString("searchkey"));
        assertTrue(traces.get(0).getString("datafrom").contains("\"f\":\"acct\""), traces.get(0).getString("datafrom"));
    }

    @Test
    void rpaSkillCountsTheSchemeTasksOfItsWindow() {
        // The skill's reply starts with "result: ", which is cut off before the JSON is parsed.
        com.alibaba.fastjson.JSONObject out = com.alibaba.fastjson.JSON.parseObject(Launcher.run("skill",
                "kd.fi.bcm.business.integrationnew.api.ReportRpaDataAPI",
                "{\"skillNum\":\"bcm_rpa\",\"startTime\":\"2024-03-01 00:00:00\",\"endTime\":\"2024-03-31 23:59:59\"}",
                J29Store.data("J36_rpa")).trim().substring("result: ".length()));
        // Two tasks of the window are counted, and one of them failed.
        assertEquals(2, out.getIntValue("totalCount"));
        assertEquals(1, out.getIntValue("failCount"));
        assertEquals("bcm_rpa", out.getString("skillNum"));
        // of all time: orgs run (111, 112), orgs run successfully (111), runs
        assertEquals("2 1 3", out.getJSONArray("data").stream().map(d -> ((com.alibaba.fastjson.JSONObject) d).getString("value"))
                .collect(Collectors.joining(" ")));
    }

    @Test
    void operationServicesCompleteOnTheChosenRecords() {
        // The operation reply echoes the operation key, the entity and the chosen ids, here [5]
        // from [{"id":5}].
        assertEquals("operation: taskcopy bcm_taskcopy [5]", Launcher.run("operation", "bcm_taskcopy", "taskcopy", "[{\"id\":5}]",
                "kd.fi.bcm.operation.TaskCopy").trim());
        assertEquals("operation: datacollect bcm_datacollect [5]", Launcher.run("operation", "bcm_datacollect", "datacollect", "[{\"id\":5}]",
                "kd.fi.bcm.operation.DataCollect").trim());
    }

    @Test
    void reconciliationTaskChecksEachHandedOrgAndHandsBackItsResult() {
        // the check page hands the check parameters and the orgs Java-serialized (ObjectSerialUtil), as CheckMainPagePlugin.actionCheck does
        Pair<Long, String> model = Pair.onePair(2900000000001L, "J29M");
        // Each dimension is a Pair of id and number (model, scenario MRpt, year FY2024, period
        // M_M01, entity O1, currency CNY), followed by two flags and the create type.
        CheckParam param = new CheckParam(model, Pair.onePair(2900000000151L, "MRpt"), Pair.onePair(2900000000131L, "FY2024"),
                Pair.onePair(2900000000141L, "M_M01"), Pair.onePair(2900000000101L, "O1"), Pair.onePair(2900000000161L, "CNY"), true, false, null, null,
                null, CheckCreateTypeEnum.CHECK_CREATE);
        // Both arguments are byte-serialized by ObjectSerialUtil and passed as JSON strings; the
        // entities are one Tuple of id, number and long number for O1.
        String out = Launcher.run("task", "kd.fi.bcm.business.check.task.ActionCheckTask",
                "checkParam=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(param)),
                "entities=" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(Collections.singletonList(Tuple.create(2900000000101L, "O1", "Entity!O1")))),
                J29Store.data("J29_model"));
        // The task must report progress 40 and success with an empty message, which shows as
        // "message=," directly followed by the next key.
        assertTrue(out.contains("progress: 40 ") && out.contains("success=true") && out.contains("message=,"), out);
        // The regex takes the executeCheckRes value up to the next comma and deserializes it into
        // a map keyed by org number; only O1 was handed in, so only O1 comes back.
        Map<String, Object> res = ObjectSerialUtil.deSerializedBytes(out.replaceAll("(?s).*executeCheckRes=([^,]*),.*", "$1"));
        assertEquals(Collections.singleton("O1"), res.keySet());
    }

    @Test
    void schemeAutoTaskLogsEachCompanyLocationPairItCouldNotMap() {
        // Each argument is key=JSON value; two companies and one location make two pairs.
        String out = Launcher.run("task", "kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask", "companyCodeList=[\"C1\",\"C2\"]",
                "locationNameList=[\"L1\"]", "modelID=2900000000001", "yearNum=\"FY2024\"", "periodNum=\"M_M01\"", "yearName=\"2024\"",
                "periodName=\"01\"", J29Store.data("J29_model"));
        assertTrue(out.contains("progress: 50 ") && out.contains("customdata: {success=true}"), out);
        List<DynamicObject> logs = QueryServiceHelper.query("bcm_isdimmap_autolog", "schemenumber,currentstep,reson,flag", null);
        // There is one log row per pair, its scheme number built as SFM_L_ plus company and
        // location: C1 with L1 and C2 with L1.
        assertEquals(Arrays.asList("SFM_L_C1_L1", "SFM_L_C2_L1"), logs.stream().map(d -> d.getString("schemenumber")).sorted().collect(Collectors.toList()));
        // no report rule of the company is effective in the period: step 0 fails
        assertEquals("0", logs.get(0).getString("currentstep"));
        assertTrue(logs.get(0).getString("reson").contains("组织没有生效的reportrule，生成集成方案失败!"), logs.get(0).getString("reson"));
        // without companies or locations it refuses
        assertTrue(Launcher.run("task", "kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask").contains("公司编码和源位置信息不能为空！"));
    }

    @Test
    void adjustOrgUpgradeTaskWalksEachYearScenarioPeriodAndTheCleanTasksComplete() {
        // The id arrays give one year, one scenario and two periods for the task to walk.
        String out = Launcher.run("task", "kd.fi.bcm.business.adjust.task.AdjustOlapOrgUpGradleTask", "modelId=2900000000001",
                "yearIds=[2900000000131]", "scenarioIds=[2900000000151]", "periodIds=[2900000000141,2900000000142]", J29Store.data("J29_model"));
        // Progress must be reported at 50 and at 100 before success.
        assertTrue(out.contains("progress: 50 ") && out.contains("progress: 100 ") && out.contains("success=true"), out);
        // with no rows to clean (what their SQL deletes and updates: J36StoreSqlTest)
        for (String task : new String[] {"datacollet.DatacollectLogCleanTask", "reportlist.task.RptRecordListEntityCleanTask",
                "template.task.MyTemplateListCleanTask"}) {
            // Each name is appended to kd.fi.bcm.business., giving for example
            // kd.fi.bcm.business.datacollet.DatacollectLogCleanTask.
            assertEquals("task: done", Launcher.run("task", "kd.fi.bcm.business." + task).trim());
        }
    }

    /** The org's members as BizRuleExecuteService hands them to every rule of a process, here ERAdj (adjusting, open to rules) or RAdj. */
    private static Map<Long, String> runRule(String script, long processId, String process) {
        // Bound to model J34R, with one common param per dimension for O1, FY2024, M_M02, MRpt and
        // CNY, and the process taken from the caller.
        BizRuleExecParam param = new BizRuleExecParam("J34R");
        param.getCommonParam().addCommonParamPair("Entity", 3470000000101L, "O1").addCommonParamPair("Year", 3470000000121L, "FY2024")
                .addCommonParamPair("Period", 3470000000132L, "M_M02").addCommonParamPair("Scenario", 3470000000141L, "MRpt")
                .addCommonParamPair("Currency", 3470000000151L, "CNY").addCommonParamPair("Process", processId, process);
        // The script is registered as rule 1, so any error it raises comes back under key 1L.
        param.setBizRuleList(Collections.singletonList(Pair.onePair(1L, script)));
        // Returns the map of rule id to error text, which the tests expect to be empty after a
        // clean run.
        return OlapServiceHelper.excuteScript4ReportParams("J34R", Collections.singletonList(param), null);
    }

    @Test
    void aRuleScriptReadsAnExtendedDataModelAndWritesItsTotalAsAnAuditedJournal() {
        // model with audit trail ATTotal>ATNone, adjustment catalog root, process ERAdj open to rules, extended data model XD1
        // (columns amount, bank) with two rows of O1 (j29/J34R_model.json)
        assertEquals("J34R", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model")).trim());
        // The script sums XD1's amount column and joins its bank column with "+", so the journal
        // is named B1+B2 and both lines carry the total.
        String script = "var rs = getXDMSet('XD1'); var total = 0; var banks = [];"
                + "rs.forEach(function(row) { total += row.amount; banks.push(row.bank); });"
                + "var j = new Journal(ctx); j.open('R1', banks.join('+'), 'ATNone');"
                + "j.insert(total, 'Account@A1', 1); j.insert(total, 'Account@A2', 1); j.submit();";
        assertEquals(Collections.emptyMap(), runRule(script, 3470000000161L, "ERAdj"));
        // Selected by process ERAdj, the only process this script ran under.
        DynamicObject bill = QueryServiceHelper.queryOne("bcm_rptadjust", "id,number,name,status", new QFilter("process", "=", "ERAdj").toArray());
        assertEquals("R_JL_ERAdj_O1_202402_R1", bill.getString("number"));
        assertEquals("B1+B2", bill.getString("name"));
        // "3" is the status the submitted journal must end with.
        assertEquals("3", bill.getString("status"));
        // rows by the accounts' directions: A1 debit, A2 (credit account) credit
        assertEquals("[A1 debit 150.50, A2 credit 150.50]", QueryServiceHelper.query("bcm_rptadjustdata", "account.number,debit,credit",
                new QFilter("adjust", "=", bill.getLong("id")).toArray()).stream().map(d -> d.getString("account.number")
                        + (d.getBigDecimal("debit") != null && d.getBigDecimal("debit").signum() > 0 ? " debit " + d.getBigDecimal("debit") : " credit " + d.getBigDecimal("credit")))
                .sorted().collect(Collectors.toList()).toString());
        // recomputed into the cube on submit, ERAdj's rows under RAdj (the recompute's case when)
        kd.fi.bcm.business.sql.SQLBuilder sql = new kd.fi.bcm.business.sql.SQLBuilder("J34R");
        // Reads the cube by account, process and period, filtered to M_M02, to see what submit
        // recomputed.
        sql.addSelectField("Account", "Process", "Period");
        sql.addMeasures("FMONEY");
        sql.addFilter("Period", "M_M02");
        kd.fi.bcm.business.sql.MDResultSet rs = OlapServiceHelper.queryData(sql);
        java.util.List<String> cells = new java.util.ArrayList<>();
        while (rs.next()) {
            // stripTrailingZeros makes 150.50 print as 150.5, matching the expected text.
            cells.add(rs.getString("Account") + " " + rs.getString("Process") + " " + rs.getString("Period") + " " + rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString());
        }
        cells.sort(null);
        // Both journal lines must appear under RAdj although the journal was written under ERAdj.
        assertEquals("[A1 RAdj M_M02 150.5, A2 RAdj M_M02 150.5]", cells.toString());
        // a process not open to rules refuses the journal; an unknown data model is named
        assertEquals("非调整过程下，不能通过规则生成分录", runRule("new Journal(ctx)", 3470000000162L, "RAdj").get(1L));
        // An unknown model code, XD9, makes getXDMSet fail with this message.
        assertEquals("getXDMSet函数参数中指定的拓展数据模型编码无效。", runRule("getXDMSet('XD9')", 3470000000161L, "ERAdj").get(1L));
    }

    @Test
    void aRulesAggAddsAndSubtractsTheChildrenOfAnAccount() {
        assertEquals("J34R", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model")).trim());
        // A1 (+) 100, A2 (-) 30 of O1; a preset rule's content, agg('Account.<parent>'), without scope
        String[] dims = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "AuditTrail"};
        kd.bos.olap.dataSources.SaveCommandInfo info = new kd.bos.olap.dataSources.SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMONEY");
        kd.bos.olap.common.CellSet cells = new kd.bos.olap.common.CellSet(dims, new String[] {"FMONEY"});
        cells.set(new String[] {"O1", "A1", "FY2024", "M_M01", "MRpt", "CNY", "RAdj", "ATNone"}, "FMONEY", new java.math.BigDecimal("100"));
        cells.set(new String[] {"O1", "A2", "FY2024", "M_M01", "MRpt", "CNY", "RAdj", "ATNone"}, "FMONEY", new java.math.BigDecimal("30"));
        // Seeds A1 with 100 and A2 with 30 for O1 in M_M01.
        OlapServiceHelper.saveData(info, cells, "J34R", false, false);
        // agg on Account.Account rolls the parent's children into it by their signs, with no scope
        // given.
        assertEquals(Collections.emptyMap(), runRule("agg('Account.Account');", 3470000000161L, "ERAdj"));
        kd.fi.bcm.business.sql.SQLBuilder sql = new kd.fi.bcm.business.sql.SQLBuilder("J34R");
        sql.addSelectField(dims);
        sql.addMeasures("FMONEY");
        sql.addFilter("Account", "Account");
        kd.fi.bcm.business.sql.MDResultSet rs = OlapServiceHelper.queryData(sql);
        assertTrue(rs.next());
        // compareTo ignores scale, so 70 matches however many decimals the cube returns; 100 added
        // and 30 subtracted give 70.
        assertEquals(0, new java.math.BigDecimal("70").compareTo(rs.getBigDecimal("FMONEY")), rs.getBigDecimal("FMONEY").toString());
    }
}
