/*
 * Exercises the ledger scheme IS1 and the middle-library scheme IS2 of model J34V. The run helper
 * loads fixtures, calls executeScheme directly and reports the record's status together with the
 * collect log's error. The cell helper reads back the model's only cube cell as one line of
 * members and value. The batch tests drive their services through the launcher and compare the
 * same cell, and J31BatchEntryRangeTest reuses that helper too.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/**
 * J31: executeScheme on IS1 (general ledger to consolidation) with the scheme's mapping of j29/J31_gl.json: source items,
 * one-to-one maps of org, currency, year and period, target defaults, one combination row (account 1001, end balance, book
 * type BT01 to A1), the ledger's book, period and account, and what the ledger answers.
 */
class J31GlSchemeTest {

    /**
     * Loads the listed fixtures and runs executeScheme with J31IntegrationTest's successful
     * platform parameters. It answers the execution record's collectstatus followed by a space and
     * the collect log's error text.
     */
    private static String run(String... files) {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001", J29Store.merged(null, files));
        // executeScheme answers the quoted string success even when the record ends failed (see
        // the unclosed-period test), so the outcome is read from the record, not from this answer.
        assertEquals("\"success\"", ((IntegrationMsService) kd.fi.bcm.ServiceFactoryImpl.getService("IntegrationMsService"))
                .executeScheme(J31IntegrationTest.param(true)));
        // Both queries take no filter, so they read whichever single log and record the fixture
        // set's run leaves.
        DynamicObject log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", null);
        return QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", null).getInt("collectstatus") + " " + log.getString("error");
    }

    @Test
    void aLedgerSchemesRunWritesTheMappedBalanceIntoTheCubeAndMarksTheRecordDone() {
        // Status 3 and a log that counts one integrated row show that the mapping's single
        // combination row was used.
        String out = run("J34_invsheet", "J31_exec", "j29/J31_gl");
        assertTrue(out.startsWith("3 集成条数：1;"), out);
        // the ledger's end balance 250 of account 1001 (book BT01, ORG01, 202401) as O1's A1 with the scheme's defaults
        assertEquals("O1 A1 FY2024 M_M01 MRpt IRpt ICNone CNY 250", cell());
    }

    /** The cube's one cell of J34V: its members and value. */
    static String cell() {
        // No filter is added, so the query relies on J34V's cube holding one cell after each run;
        // assertTrue fails if the cube is empty.
        SQLBuilder sql = new SQLBuilder("J34V");
        sql.addSelectField("Entity", "Account", "Year", "Period", "Scenario", "Process", "InternalCompany", "Currency");
        sql.addMeasures("FMONEY");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        assertTrue(rs.next());
        // stripTrailingZeros with toPlainString turns a stored 250.00 into 250 and 120.50 into
        // 120.5, which keeps the expected strings free of scale.
        return String.join(" ", rs.getString("Entity"), rs.getString("Account"), rs.getString("Year"), rs.getString("Period"), rs.getString("Scenario"),
                rs.getString("Process"), rs.getString("InternalCompany"), rs.getString("Currency"), rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString());
    }

    @Test
    void withFetchingBeforeTheCloseTurnedOffAnUnclosedLedgerPeriodStopsTheRunAndFailsTheRecord() {
        // CM042 off for the model (on by default), and the ledger answers the book is not closed
        String out = run("J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_glopen");
        assertTrue(out.startsWith("4 ") && out.contains("没有结账，请结账后再进行取数。或者调整后台参数允许总账结账前取数.Org=ORG01;BookType=BT01;Year=2024;Period=01;"), out);
    }

    @Test
    void aBatchIntegrationRunsTheModelsMiddleLibrarySchemesIntoTheCube() {
        // IS2 (middle library to CM, j29/J31_midlib.json): enabled, assigned to O1, one-to-one maps of org/currency/year/period/account,
        // the combination 1001 -> A1, defaults for MRpt; one middle table row ORG01 2024 202401 CNY 1001 = 120.5
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib"));
        assertEquals("true", Launcher.run("service", "BatchIntegrationMsService", "execute",
                "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"}").trim());
        // The record is filtered by scheme id because IS1's fixture is loaded as well; the cube
        // then holds the middle table's 120.5 instead of the ledger's 250.
        assertEquals(3, QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", new kd.bos.orm.query.QFilter("scheme", "=", 3480000000662L)
                .toArray()).getInt("collectstatus"));
        assertEquals("O1 A1 FY2024 M_M01 MRpt IRpt ICNone CNY 120.5", cell());
    }

    @Test
    void aBatchEntryIntegrationRunsTheSameSchemeAsAnEntryIntegrationStep() {
        // the model's integration parameters (bcm_hwparam, type FIN: all non-shared orgs) are required
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib", "j29/J31_midentry"));
        // With j29/J31_midentry loaded, the batch entry service finds its parameters. Step B on
        // the record tells this run apart from the plain batch run, and the cube shows the same
        // 120.5.
        assertEquals("true", Launcher.run("service", "BatchEntryIntegrationMsService", "execute",
                "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"}").trim());
        DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus,step", new kd.bos.orm.query.QFilter("scheme", "=",
                3480000000662L).toArray());
        assertEquals("3 B", rec.getInt("collectstatus") + " " + rec.getString("step"));
        assertEquals("O1 A1 FY2024 M_M01 MRpt IRpt ICNone CNY 120.5", cell());
    }
}
