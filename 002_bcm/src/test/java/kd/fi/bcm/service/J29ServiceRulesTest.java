/*
 * Each test sets up a store, puts one record into a state the service must refuse, and then checks
 * both the refusal text and that nothing was written. Services are reached by name through
 * Launcher.run. The elimination-entry case is the exception: it calls InvestMsService through the
 * service factory so it can pass a Java map. Stores come from J29Store, either as a plain copy of
 * a data file or merged from several files.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J29/J31/J34: the refusals of the services served by name that stop a run before it writes or answers anything. */
class J29ServiceRulesTest {

    @Test
    void aFormulaLinkToADisabledTemplateIsRefused() {
        // Called only to load J29_model, so that template T1 can be changed in the loaded store
        // before the link is asked for.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "2900000000001", J29Store.data("J29_model"));
        DynamicObject t1 = BusinessDataServiceHelper.loadSingle(2900000000201L, "bcm_templateentity");
        // Disabling T1, the template the link arguments below name, is the only difference from
        // the passing link request in J29FormulaServiceTest.
        t1.set("status", false);
        SaveServiceHelper.save(new DynamicObject[] {t1});
        String common = "\"commParam\":{\"model\":2900000000001,\"Entity\":2900000000101,\"Scenario\":2900000000151,"
                + "\"Year\":2900000000131,\"Period\":2900000000141,\"Currency\":2900000000161}";
        assertEquals("exception: kd.bos.exception.KDBizException: 模板已被禁用，如需要请联系管理员", Launcher.run("service", "RefFormulaLinkMsService",
                "getLinkParam", "{" + common + ",\"param\":{\"A1\":[\"\",\"\",\"\",\"\",\"\",\"\\\"T1\\\"\",\"\\\"B2\\\"\"]}}").trim());
    }

    @Test
    void ledgerDataForAPeriodTheOrgsBookLacksIsRefused() {
        // This is the passing ledger request except for period 13, which the org's book does not
        // have, so the service stops before reading any amount.
        String ask = "{\"year\":2024,\"period\":13,\"entity\":2910000000001,\"orgNum\":\"ORG1\",\"orgName\":\"Org One\",\"datasource\":\"1001\",\"datatype\":\"1\"}";
        assertEquals("exception: kd.bos.exception.KDBizException: AIFSOrg One组织没有设置启用期间",
                Launcher.run("service", "AcctGetDataService", "SearchData", ask, J29Store.data("j29", "J29_acct")).trim());
    }

    @Test
    void theSchemeBuildServiceRefusesACompanyOfNoMappingRecordsAndBuildsNothing() {
        String data = J29Store.data("j29", "J29_model");
        // Strips the data: prefix to reach the copied file, so the scheme records can be merged
        // into it before the service loads it.
        Path file = Paths.get(data.substring("data:".length()));
        J29Store.write(file, J29Store.withRecords(file, "j29/J36_scheme"));
        // Company O9 has no mapping record in the merged store, so the build is refused.
        assertEquals("exception: kd.bos.exception.KDBizException: 传入的公司编码并未维护", Launcher.run("service", "BuildIntegrationSchemeMsService", "build",
                "{\"modelShowNumber\":\"J29M\",\"locationName\":\"L1\",\"companyCode\":\"O9\",\"yearNum\":\"FY2024\",\"periodNum\":\"M_M01\"}", data).trim());
        // No scheme numbered like SFM_L_% exists afterwards, which shows the refusal came before
        // any scheme was saved.
        assertNull(QueryServiceHelper.queryOne("bcm_isscheme", "id", new kd.bos.orm.query.QFilter("number", "like", "SFM_L_%").toArray()));
    }

    @Test
    void aBatchIntegrationForAPeriodNoSchemeMapsIsRefusedAndRunsNothing() {
        // The store is the investment-paper file merged with the J34_invsheet, J31_exec, J31_gl
        // and J31_midlib records. The null sheet leaves the paper template's data empty.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib"));
        // IS2 maps period M_M01 only
        assertEquals("exception: kd.bos.exception.KDBizException: 未找到可执行的集成方案", Launcher.run("service", "BatchIntegrationMsService", "execute",
                "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M02\"}").trim());
        // The scheme left no execution record, so nothing ran.
        assertNull(QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id", new kd.bos.orm.query.QFilter("scheme", "=", 3480000000662L).toArray()));
    }

    @Test
    void eliminationEntriesForAnOrgWhoseReportIsSubmittedAreRefusedAndNoneMade() {
        // Papers are generated first so that the entry step below has paper ids to act on.
        Launcher.run("service", "InvestMsService", "generateInvestPaper", J34InvestPaperTest.PARAM, J34InvestPaperTest.data());
        // Adds a merge control status for G1 in CNY, archive status A and flow status C, on the
        // same model, scenario, year and period as the papers.
        J29Store.save("bcm_mergecontrolstatus", "model", 3480000000001L, "scenario", 3480000000151L, "year", 3480000000131L, "period", 3480000000141L,
                "orgnumber", "G1", "currencynumber", "CNY", "archivestatus", "A", "flowstatus", "C");
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("model", 3480000000001L); p.put("scenario", 3480000000151L); p.put("year", 3480000000131L); p.put("period", 3480000000141L);
        p.put("org", 3480000000102L);
        // Every paper id in the store is passed, so the refusal comes from the org's report status
        // and not from an empty selection.
        p.put("investPaperPks", QueryServiceHelper.query("bcm_invlimsheetentity", "id", null).stream().map(d -> d.getLong("id")).collect(java.util.stream.Collectors.toSet()));
        // Called directly so the parameter can be a Java map and the answer a map holding
        // successCount and errorMsg.
        java.util.Map<String, Object> refused = ((InvestMsService) kd.fi.bcm.ServiceFactoryImpl.getService("InvestMsService")).createInvestPaperEntry(p);
        assertEquals("0 当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。", refused.get("successCount") + " " + refused.get("errorMsg"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", null).size());
    }

    @Test
    void investPapersAreNotMadeForAParentTheUserMayOnlyReadAndTheAnswerSaysSo() {
        // Loads the investment-paper store so that the permission record and the Entity dimension
        // below can be changed before papers are generated.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J34InvestPaperTest.data());
        // the user no longer the model's administrator; Entity members read-only unless granted
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_modelperm", new kd.bos.orm.query.QFilter("id", "=", 3480000000181L).toArray());
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(3480000000011L, "bcm_dimension");
        entity.set("isuseddataperm", 2);
        SaveServiceHelper.save(new DynamicObject[] {entity});
        // The answer still carries code 200 and the success message. The refusal for G1 appears
        // only in its data text, and afterwards no paper rows exist.
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":\"合并节点【G1】无权或只读不能生成底稿\"}",
                Launcher.run("service", "InvestMsService", "generateInvestPaper", J34InvestPaperTest.PARAM).trim());
        assertEquals(0, QueryServiceHelper.query("bcm_invlimsheetentity", "id", null).size());
    }
}
