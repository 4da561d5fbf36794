/*
 * Runs AdjustMsService operations by name through Launcher.run and checks their JSON results and
 * the bcm_rptadjust heads and bcm_rptadjustdata rows they leave behind. In each test, the first
 * Launcher.run passes a data argument, which loads the store. Later calls pass no data and work on
 * that same store, so rows edited in between through BusinessDataServiceHelper and
 * SaveServiceHelper are what the service sees. The copy tests find the new bill as the single head
 * whose id differs from the source bill 3450000000501. continueEntry is called on the service
 * object itself because its org scope is a Set.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J34: AdjustMsService.audit on a saved automatic adjustment bill (j30/J34_adjust.json): every dimension of the model
 * with its field mapping, each entry row's members under their parents, the org's adjustment period open, CM003 letting
 * integration-made entries be operated, the current user administering the model.
 */
class J34AdjustAuditTest {

    /**
     * audit, copy and deleteAutoEntry all take this JSON: the model, scenario, year and period of
     * the bill's context, and a pkList naming the one bill, 3450000000501, that later tests
     * exclude to find a copy and query to see it deleted.
     */
    static final String PARAM = "{\"model\":3450000000001,\"scenario\":3450000000141,\"year\":3450000000121,"
            + "\"period\":3450000000131,\"pkList\":[3450000000501]}";

    @Test
    void auditingABalancedAutomaticBillPassesItsChecksAndCountsItAudited() {
        // The store is loaded by this same call; one bill in pkList gives billCount 1, and a
        // passing audit counts it in successCount and leaves out the errorMsg key, which get then
        // returns as null.
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "audit", PARAM, J29Store.data("j30", "J34_adjust")));
        assertEquals(1, out.getIntValue("successCount"), out.toString());
        assertEquals(1, out.getIntValue("billCount"));
        assertEquals(null, out.get("errorMsg"));
    }

    @Test
    void anUnbalancedBillIsRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3450000000001", J29Store.data("j30", "J34_adjust"));
        // Row 3450000000512 is given a credit of 60 and a summoney of -60, so the bill's debit and
        // credit no longer match and the audit must refuse it.
        DynamicObject credit = BusinessDataServiceHelper.loadSingle(3450000000512L, "bcm_rptadjustdata");
        credit.set("credit", new BigDecimal("60"));
        credit.set("summoney", new BigDecimal("-60"));
        SaveServiceHelper.save(new DynamicObject[] {credit});

        // No data argument here, so the audit runs on the store loaded above, with the edited row
        // already saved in it.
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "audit", PARAM));
        assertEquals(0, out.getIntValue("successCount"), out.toString());
        // The refusal comes back as successCount 0 and a detailMsg holding the ADJ001 message that
        // grouping failed or debit and credit are unbalanced.
        assertTrue(out.getString("detailMsg").contains("ADJ001 : 分组失败或者借贷不平衡，请检查。"), out.toString());
    }

    @Test
    void copyingABillSavesADraftWithItsRowsAndDeletingAnAutomaticBillRemovesIt() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3450000000001", J29Store.data("j30", "J34_adjust"));
        // rows as the bill form saves them, with their display order
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "seq,dseq", null);
        for (DynamicObject row : rows) {
            // dseq becomes seq with a leading zero, so seq 1 gives "01".
            row.set("dseq", "0" + row.getInt("seq"));
        }
        SaveServiceHelper.save(rows);

        assertEquals(1, JSON.parseObject(Launcher.run("service", "AdjustMsService", "copy", PARAM)).getIntValue("successCount"));
        // The copy is the only head whose id is not the source's, and status "0" marks it as a
        // draft.
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "id,status", new QFilter("id", "!=", 3450000000501L).toArray());
        assertEquals("0", copy.getString("status"));
        // Each copied row's credit is printed with toPlainString and the strings are sorted, so
        // the check does not depend on row order: one row at 0.00 and one at 100.00.
        assertEquals("[0.00, 100.00]", QueryServiceHelper.query("bcm_rptadjustdata", "credit", new QFilter("adjust", "=", copy.getLong("id")).toArray())
                .stream().map(d -> d.getBigDecimal("credit").toPlainString()).sorted().collect(Collectors.toList()).toString());

        // deleteAutoEntry then removes the source automatic bill, so both its head and every row
        // pointing to it through adjust must be gone.
        assertEquals(1, JSON.parseObject(Launcher.run("service", "AdjustMsService", "deleteAutoEntry", PARAM)).getIntValue("successCount"));
        assertTrue(QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("id", "=", 3450000000501L).toArray()).isEmpty());
        assertTrue(QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", 3450000000501L).toArray()).isEmpty());
    }

    @Test
    void aCopyOfAnAutomaticBillTakesTheManualJournalOnItsRows() {
        // j29/J34_manjournal: the model's ManualJournal audit trail member; ADJ001 has no audit trail (automatic)
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3450000000001",
                J31ServiceRulesTest.dataWith("j30", "J34_adjust", "j29/J34_manjournal"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "seq,dseq", null);
        for (DynamicObject row : rows) {
            row.set("dseq", "0" + row.getInt("seq"));
        }
        SaveServiceHelper.save(rows);
        assertEquals(1, JSON.parseObject(Launcher.run("service", "AdjustMsService", "copy", PARAM)).getIntValue("successCount"));
        long copy = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("id", "!=", 3450000000501L).toArray()).getLong("id");
        // Both copied rows carry the ManualJournal audit trail number although the source ADJ001
        // rows have none; the list is left unsorted because both values are equal.
        assertEquals("[ManualJournal, ManualJournal]", QueryServiceHelper.query("bcm_rptadjustdata", "audittrail.number",
                new QFilter("adjust", "=", copy).toArray()).stream().map(d -> d.getString("audittrail.number")).collect(Collectors.toList()).toString());
    }

    @Test
    void aCopyWithoutATargetScenarioStaysInTheSourceScenario() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3450000000001", J29Store.data("j30", "J34_adjust"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "seq,dseq", null);
        for (DynamicObject row : rows) {
            row.set("dseq", "0" + row.getInt("seq"));
        }
        SaveServiceHelper.save(rows);
        // Unlike PARAM, this param has no scenario key.
        String param = "{\"model\":3450000000001,\"year\":3450000000121,\"period\":3450000000131,\"pkList\":[3450000000501]}";
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "copy", param));
        assertEquals(1, out.getIntValue("successCount"), out.toString());
        // The copy's scenario is still 3450000000141, the source's scenario named in PARAM.
        assertEquals(3450000000141L, QueryServiceHelper.queryOne("bcm_rptadjust", "scenario", new QFilter("id", "!=", 3450000000501L).toArray())
                .getLong("scenario"));
    }

    @Test
    void anOutsideAppsBillMapIsCheckedAndSavedAsAnAdjustmentBill() throws Exception {
        // the J34R model with its audit trail and page layout dimensions (j29/J34R_model.json); the bill as maps, as an
        // outside app hands it: head fields, page layout (common: scenario, year, period, process; spread: the others), rows
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // The bill is read from the test resource as UTF-8 and trimmed, then passed as the service
        // argument after ctx.
        String bill = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getClass().getResource("/j29/J34_newbill.json").toURI())),
                java.nio.charset.StandardCharsets.UTF_8).trim();
        String ctx = "{\"model\":3470000000001,\"scenario\":3470000000141,\"year\":3470000000121,\"period\":3470000000131}";
        // buildAdjustWithMap reports through a success flag rather than successCount.
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", ctx, bill));
        assertTrue(out.getBooleanValue("success"), out.toString());
        // The saved bill is found by the number ADJ900 from the resource; its name and its two
        // rows show that the map's head and rows were both stored.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_rptadjust", "id,name,status", new QFilter("number", "=", "ADJ900").toArray());
        assertEquals("Rent accrual", saved.getString("name"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", saved.getLong("id")).toArray()).size());
        // the same number again is refused, nothing saved
        assertEquals("[\"ADJ900:分录编码ADJ900在库中已存在重复的记录\"]", JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", ctx, bill))
                .getJSONArray("errorMsg").toJSONString());
    }

    @Test
    void continueEntryCarriesTheAuditedPeriodJournalsIntoTheNextPeriod() {
        // J34R: ADJ100, audited, carried on by period (journaltype 2) in M_M01; M_M02 open for O1
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        // the org scope is a Set, which no JSON argument carries: called as the dispatcher calls it
        AdjustMsService service = (AdjustMsService) kd.fi.bcm.ServiceFactoryImpl.getService("AdjustMsService");
        // Period 3470000000132 is the period the carried bill is looked up in below, and
        // specialLastPeriod names M_M01, where the audited ADJ100 lies.
        java.util.Map<String, Object> param = new java.util.HashMap<>();
        param.put("model", 3470000000001L);
        param.put("scenario", 3470000000141L);
        param.put("year", 3470000000121L);
        param.put("period", 3470000000132L);
        // The org scope is a mutable HashSet holding the single org 3470000000101.
        param.put("continueOrgScope", new java.util.HashSet<>(java.util.Collections.singleton(3470000000101L)));
        param.put("specialLastPeriod", "M_M01");
        java.util.Map<String, Object> out = service.continueEntry(param);
        // assertEquals with an int literal compares against an Integer, so successCount must come
        // back as an Integer, not a Long.
        assertEquals(1, out.get("successCount"), out.toString());
        DynamicObject carried = QueryServiceHelper.queryOne("bcm_rptadjust", "id,status,sourcetype,extendfrom", new QFilter("period", "=", 3470000000132L).toArray());
        // extendfrom, sourcetype and status are joined by spaces: the carried bill points back to
        // ADJ100, has source type 2 and is in status 0.
        assertEquals("ADJ100 2 0", carried.getString("extendfrom") + " " + carried.getString("sourcetype") + " " + carried.getString("status"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter("adjust", "=", carried.getLong("id")).toArray()).size());
        // carried once: again, nothing more
        service.continueEntry(param);
        // The second run adds no bill, so the target period still holds exactly one head.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("period", "=", 3470000000132L).toArray()).size());
    }
}
