/*
 * Exercises the services that a ledger and outside systems call: whether an org's reports or merge
 * flows are submitted before a period may be reopened, writing an outside sync's event log, and
 * importing member-mapping rows. Most tests pass the store as the last Launcher argument. Where
 * the reopen date must be a java.util.Date, a test first makes a Launcher call carrying the data,
 * then fetches the service from ServiceFactoryImpl and calls it directly. Answers are compared as
 * trimmed strings or, for the batch ask, as parsed JSON.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J31: integration services. The ledger asks, before it reopens a period, whether an org's reports are already submitted (data
 * j29/J31_unclose: model with CM018 on, J31O1's report on a checked template submitted (D) for FY2024/M_M05, J31O2 without
 * report); an outside sync writes its event log.
 */
class J31ReportToVoucherTest {

    @Test
    void aSubmittedReportOnACheckedTemplateBlocksReopeningItsPeriod() {
        // The org numbers go as a JSON array, then a book, year 2024 and period 5, which the
        // expected answer ties to FY2024/M_M05.
        String out = Launcher.run("service", "ReportToVoucherMsService", "isAudittedBatch", "[\"J31O1\",\"J31O2\"]", "book", "2024", "5",
                J29Store.data("j29", "J31_unclose"));
        // Both sides are parsed with fastjson, so the comparison does not depend on the order of
        // keys in the output.
        assertEquals(com.alibaba.fastjson.JSON.parseObject("{\"J31O1\":true,\"J31O2\":false}"), com.alibaba.fastjson.JSON.parseObject(out));
    }

    @Test
    void anOrgTheModelExemptsFromTheCheckMayReopenDespiteItsSubmittedReport() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3100000000001", J29Store.data("j29", "J31_unclose"));
        // CM018's list of orgs not to check: J31O1 itself (range 10)
        kd.bos.dataentity.entity.DynamicObject exempt = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_checkledgersetting");
        exempt.set("number", "CM018");
        exempt.set("model", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3100000000001L, "bcm_model"));
        kd.bos.dataentity.entity.DynamicObject row = exempt.getDynamicObjectCollection("dentity").addNew();
        row.set("num", "J31O1");
        row.set("oid", "3100000000101");
        row.set("rangevalue", "10");
        row.set("isshow", "1");
        // The CM018 record is saved before the ask. The ask carries no data argument, so it sees
        // this exemption together with the loaded store.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {exempt});
        // The answer is false despite J31O1's submitted report, because the org is on the exempt
        // list.
        assertEquals("false", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O1", "book", "2024", "5").trim());
    }

    @Test
    void theMapFormNamesTheSubmittedReportsFromTheReopenedPeriodOn() throws Exception {
        // The plain ask is first shown to block J31O1, and the same loaded store then serves the
        // map form.
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O1", "book", "2024", "5",
                J29Store.data("j29", "J31_unclose")).trim());
        // the ledger's map also holds the reopen date, a Date, which no JSON argument carries: called as the dispatcher calls it
        ReportToVoucherMsService service = (ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService");
        Map<String, Object> param = new HashMap<>();
        param.put("year", "2024");
        param.put("period", "5");
        // 2024-05-31 is the last day of period 5.
        param.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31"));
        param.put("org", "J31O1");
        Map<String, Object> blocked = service.isAuditted(param);
        // A blocking answer carries status true and a msg that names the submitted report's
        // number.
        assertEquals(true, blocked.get("status"));
        assertEquals("存在已上报报表 J31M_MRpt_FY2024_M_M05_CNY_J31O1_J31T; 不能反结账。", blocked.get("msg"));
        param.put("org", "J31O2");
        // J31O2 has no report, so the map holds only status false and no msg.
        assertEquals(java.util.Collections.singletonMap("status", false), service.isAuditted(param));
    }

    @Test
    void anOutsideSyncsEventLogIsSavedAndBadRowsAreNamed() {
        // In the row template, the first %s is an optional source field with its trailing comma
        // and the second is the start time; the end time is fixed.
        String row = "{\"tracecode\":\"T1\",\"name\":\"sync\",%s\"details\":\"2 rows\",\"result\":\"1\",\"starttime\":\"%s\",\"endtime\":\"2024-05-01 10:12:00.10\"}";
        // writeLog returns nothing, so the launcher's output is the text null.
        assertEquals("null", Launcher.run("service", "IntegrationMsService", "writeLog",
                "{\"data\":[" + String.format(row, "\"source\":\"EAS\",", "2024-05-01 10:11:22.57") + "]}").trim());
        kd.bos.dataentity.entity.DynamicObject log = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_iseventlog", "tracecode,source,starttime", null);
        // The start time is stored with hundredths (.57). Formatted to whole seconds, it reads
        // 10:11:22.
        assertEquals("T1 EAS 2024-05-01 10:11:22", log.getString("tracecode") + " " + log.getString("source") + " "
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(log.getDate("starttime")));
        // a row without source and with a start time in another format: nothing saved, both named
        assertEquals("exception: java.lang.IllegalArgumentException: 第1行，[source] 字段缺失；第1行，starttime 日期格式不规范（yyyy-MM-dd HH:mm:ss.SS）；",
                Launcher.run("service", "IntegrationMsService", "writeLog", "{\"data\":[" + String.format(row, "", "2024/05/01") + "]}").trim());
    }

    @Test
    void memberMappingRowsAreImportedIntoTheSchemesDimensionMapping() {
        // scheme S1 (not enabled) with the simple mapping Account-GLA (target Account, source ledger account) of model J31D
        // (j29/J31_membmap.json); the second row names a member the model lacks
        String row = "{\"order\":%d,\"weight\":1,\"calculate\":1,\"targetValue\":[{\"number\":\"%s\",\"name\":\"t\"}],\"sourceValue\":[{\"number\":\"%s\",\"name\":\"s\"}]}";
        // Row 1 maps 1001 to A1 at order 1, and row 2 maps 1002 to A9 at order 2.
        String rows = "{\"model\":\"J31D\",\"scheme\":\"S1\",\"data\":{\"Account-GLA\":[" + String.format(row, 1, "A1", "1001") + ","
                + String.format(row, 2, "A9", "1002") + "]}}";
        // successCount counts only row 1; row 2 is named for its invalid Account member.
        assertEquals("{\"successCount\":1,\"errors\":[\"维度映射[Account-GLA]第[2]行: 无效的维度成员[Account]\\n\"]}",
                Launcher.run("service", "DIMembMapImportMsService", "importData", rows, J29Store.data("j29", "J31_membmap")).trim());
        // An empty filter array loads the single stored mapping with its target and source
        // entries.
        kd.bos.dataentity.entity.DynamicObject map = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_isgroupmap",
                "schemeid,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry.srcmembnumber", new kd.bos.orm.query.QFilter[0]);
        assertEquals("1001 -> A1", map.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber") + " -> "
                + map.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
    }

    @Test
    void aSubmittedFlowBlocksReopeningEvenWhenTheOrgsReportIsOnAnUncheckedTemplate() {
        // j29/J31_unchecked: J31O2's report of M_M05 is on J31U, not checked; j29/J31_flow: its merge flow is submitted (C)
        String data = J31ServiceRulesTest.dataWith("j29", "J31_unclose", "j29/J31_flow", "j29/J31_unchecked");
        // The answer is true from the submitted flow alone, since the report sits on an unchecked
        // template.
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O2", "book", "2024", "5", data).trim());
    }

    @Test
    void aModelWithoutTheOrgLeavesTheOtherModelsSubmittedReportBlocking() {
        // j29/J31_secondmodel: model J31N, CM018 on, has no org J31O1 (and is checked before J31M)
        String data = J31ServiceRulesTest.dataWith("j29", "J31_unclose", "j29/J31_secondmodel");
        // J31N lacks J31O1 and gives no answer for it, so J31M's submitted report still decides
        // the answer.
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O1", "book", "2024", "5", data).trim());
    }

    @Test
    void aTemplatesExemptionDoesNotExemptTheOrgFromAnotherCheckedTemplate() {
        // j29/J31_exempt: J31T exempts J31O1; J31O1's report of M_M05 on the checked template J31V is submitted too
        String data = J31ServiceRulesTest.dataWith("j29", "J31_unclose", "j29/J31_exempt");
        // J31T's exemption does not cover J31V, so J31O1's submitted report on J31V still blocks.
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O1", "book", "2024", "5", data).trim());
    }

    @Test
    void aSubmittedReportOfAPeriodEndingOnThe30thBlocksReopeningFromThe31stOfAnEarlierMonth() throws Exception {
        // j29/J31_june: J31O2's report of M_M06 (ending 30 June) is submitted
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3100000000001",
                J31ServiceRulesTest.dataWith("j29", "J31_unclose", "j29/J31_june"));
        ReportToVoucherMsService service = (ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService");
        // Reopening from 2024-03-31 reaches M_M06, whose end on 30 June falls after that date, so
        // the June report blocks.
        assertEquals(true, service.isAuditted("J31O2", "book", "2024", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31")));
    }
}
