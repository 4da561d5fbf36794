/*
 * Drives AdjustMsService through Launcher and checks its refusals and its year carry-over.
 * buildAdjustWithMap must reject a bill that doesn't balance or that posts to a parent account,
 * and it must store nothing. continueEntry must carry an audited yearly journal into the first
 * period. createAutoAdjust must refuse an org out of force, an unknown org and a user without
 * permission. Most tests first load a store through BCMToFSAMsService.getModelNumber with data
 * from J31ServiceRulesTest.dataWith. They then call the service, compare its success flag or count
 * and its error text, and query the tables to prove what was or wasn't written.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J34: AdjustMsService: buildAdjustWithMap's checks of an outside app's bill (J34AdjustAuditTest's bill of j29/J34_newbill.json);
 * continueEntry's year continuation.
 * <p>
 * J34: AdjustMsService.createAutoAdjust refusing an org it can't run over, or a user without the function permission.
 */
class J34AdjustRulesTest {

    /**
     * The context passed as the first argument of buildAdjustWithMap. It holds the same model,
     * scenario, year and period ids that bill() writes into every row, so the rows agree with the
     * context.
     */
    private static final String CTX = "{\"model\":3470000000001,\"scenario\":3470000000141,\"year\":3470000000121,\"period\":3470000000131}";

    /**
     * The bill, its rows in the default currency, each of the bill's scenario, year, period and currency; the store of
     * j29/J34R_model.json with the records of the given files (j29/...) added.
     */
    private static JSONArray bill(String... add) throws Exception {
        // The returned value is discarded; what the tests depend on is the store this call loads
        // from the model file plus every file named in add.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J31ServiceRulesTest.dataWith("j29", "J34R_model", add));
        // Reads the bill from the classpath as UTF-8. If the resource is missing, getResource
        // returns null and toURI throws before any test logic runs.
        JSONArray bill = JSON.parseArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(J34AdjustRulesTest.class
                .getResource("/j29/J34_newbill.json").toURI())), java.nio.charset.StandardCharsets.UTF_8));
        // Every row of the first bill is forced to the default currency and to the CTX scenario,
        // year and period plus one currency id, so each test only changes the field it is about.
        // Only bill 0's rows are touched.
        bill.getJSONObject(0).getJSONArray("adjustDatas").forEach(r -> ((JSONObject) r).fluentPut("isdefaultcurrency", true).fluentPut("scenario", 3470000000141L)
                .fluentPut("year", 3470000000121L).fluentPut("period", 3470000000131L).fluentPut("currency", 3470000000151L));
        return bill;
    }

    @Test
    void aBillWhoseGroupDoesNotBalanceIsRefusedAndNothingSaved() throws Exception {
        JSONArray bill = bill();
        // the credit 60 against the debit 100
        JSONObject credit = bill.getJSONObject(0).getJSONArray("adjustDatas").getJSONObject(1);
        // Credit and summoney are changed together, with summoney holding the signed amount -60.
        // The row stays consistent with itself and only the group total is off: 100 against 60.
        credit.put("credit", 60);
        credit.put("summoney", -60);
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", CTX, bill.toJSONString()));
        // The flag and the error array are joined into one string, so a failing run shows both at
        // once.
        assertEquals("false [\"ADJ900:按【1】分组校验不平衡\"]", out.getBoolean("success") + " " + out.getJSONArray("errorMsg").toJSONString());
        // No bcm_rptadjust row numbered ADJ900 may exist: a refused bill must leave the store
        // untouched.
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ900").toArray()).size());
    }

    @Test
    void aBillPostingToAParentAccountIsRefusedAndNothingSaved() throws Exception {
        JSONArray bill = bill("j29/J34_parentacct");
        // the credit row on AP, the parent of AP1 (j29/J34_parentacct)
        bill.getJSONObject(0).getJSONArray("adjustDatas").getJSONObject(1).put("account", 3470000000113L);
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", CTX, bill.toJSONString()));
        // The message names group 1 and row 02, so the second row, at index 1, is reported by a
        // position counted from 01, together with the parent member's name.
        assertEquals("false [\"ADJ900:分组号为1序号为02的明细分录Account维度不能存在非明细成员：Payables\"]", out.getBoolean("success") + " "
                + out.getJSONArray("errorMsg").toJSONString());
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ900").toArray()).size());
    }

    @Test
    void aYearlyJournalAuditedInTheLastYearsClosingPeriodIsCarriedIntoTheFirstPeriod() {
        // ADJ400 (journal type 4, by year, audited) of FY2023 M_M02, the last period of MRpt (j29/J34_yearcarry); ADJ100 (by period) of FY2024 M_M01
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001",
                J31ServiceRulesTest.dataWith("j29", "J34R_model", "j29/J34_yearcarry"));
        // continueEntry takes a plain map rather than JSON. Its keys mirror CTX, and
        // continueOrgScope is a mutable set holding the one org to continue.
        java.util.Map<String, Object> param = new java.util.HashMap<>();
        param.put("model", 3470000000001L);
        param.put("scenario", 3470000000141L);
        param.put("year", 3470000000121L);
        param.put("period", 3470000000131L);
        param.put("continueOrgScope", new java.util.HashSet<>(java.util.Collections.singleton(3470000000101L)));
        // Called on the service object itself, so the map goes in and the result map comes back
        // without any JSON step.
        java.util.Map<String, Object> out = ((AdjustMsService) kd.fi.bcm.ServiceFactoryImpl.getService("AdjustMsService")).continueEntry(param);
        // the year step carries ADJ400; the period step finds nothing to carry (its source, the carry point, holds no journal by period)
        assertEquals("1 不存在可延续的分录。", out.get("successCount") + " " + out.get("errorMsg"));
        // The carried journal is found through extendfrom, which holds the number of the journal
        // it was continued from.
        kd.bos.dataentity.entity.DynamicObject carried = QueryServiceHelper.queryOne("bcm_rptadjust", "id,journaltype,status,year,period",
                new kd.bos.orm.query.QFilter("extendfrom", "=", "ADJ400").toArray());
        // The copy keeps journal type 4 but starts at status 0, and it sits in the year and period
        // of the request rather than those of ADJ400.
        assertEquals("4 0 3470000000121 3470000000131", carried.getString("journaltype") + " " + carried.getString("status") + " " + carried.getLong("year")
                + " " + carried.getLong("period"));
        // Exactly two data rows must point at the carried bill's id.
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new kd.bos.orm.query.QFilter("adjust", "=", carried.getLong("id")).toArray()).size());
    }

    /** An automatic entries run of J30C's M_M01 for the org, as J34AdjustServicesTest's. */
    private static final String PARAM = "{\"model\":3030000000001,\"scenario\":3030000000151,\"year\":3030000000131,\"period\":3030000000141,"
            + "\"org\":%d,\"scope\":1,\"isCreateAdjust\":true,\"isCreateElim\":true}";

    /**
     * Asserts that nothing succeeded, with the raw answer as the failure message, then hands back
     * only errorMsg so each test compares just the refusal text.
     */
    private static String refusal(String out) {
        com.alibaba.fastjson.JSONObject answer = com.alibaba.fastjson.JSON.parseObject(out);
        assertEquals(0, answer.getIntValue("successCount"), out);
        return answer.getString("errorMsg");
    }

    @Test
    void automaticEntriesAreRefusedForAnOrgNotYetInForceInThePeriodAndForAnOrgOfNoModel() {
        // J34AdjustServicesTest's G1 of J30C (j29/J34_auto) in force only from 2024-06-01 (j29/J34_lateorg), asked for M_M01
        assertEquals("无可生成的组织，请检查传参。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000102L),
                J31ServiceRulesTest.dataWith("j29", "J34_auto", "j29/J34_lateorg"))));
        // An org id that the store doesn't hold gets its own refusal, different from the one for
        // an org not yet in force.
        assertEquals("组织不存在。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000999L))));
        // Neither refusal may leave a progress record behind.
        assertEquals(0, QueryServiceHelper.query("bcm_adjustprogressentity", "id", null).size());
    }

    @Test
    void automaticEntriesAreRefusedToAUserNotTheModelsAdministratorWhoseRoleLacksTheCreateItemOfTheAdjustmentList() {
        // J34AdjustServicesTest's run of J30C (j29/J34_auto); j29/J34_noperm: user 1 no longer its administrator, his role R9 on the
        // model holding only the list's delete item
        assertEquals("无执行操作权限。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000102L),
                J31ServiceRulesTest.dataWith("j29", "J34_auto", "j29/J34_noperm"))));
    }
}
