/*
 * Runs consolidation, conversion and aggregation on models loaded from the j29 and j30 data files.
 * Results are read back from the merge control status records and from the J30C cube. cell and
 * value write and read one FMONEY cell of account A1 in FY2024, M_M01 and MRpt, varying only the
 * org, currency and process. versionedOrgs loads J30_convert and adds the org, change-type and
 * period records that a parent's consolidation reads. The tests that use it must therefore call it
 * before any cube write or service run.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.bcm.service.J29Store.save;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.bos.servicehelper.QueryServiceHelper;

/** J30: consolidation computing served by name, on a model with an org tree, year, period and scenario from a data file. */
class J30ComputingTest {

    /**
     * Identifies leaf org O1 of model J30M, with its fiscal year, period and scenario, each by id
     * and number, in the form cslCalculateFormBizrule reads.
     */
    private static final String ORG = "{\"modelId\":3000000000001,\"modelNum\":\"J30M\",\"orgId\":3000000000101,\"orgNum\":\"O1\","
            + "\"fyId\":3000000000131,\"fyNum\":\"FY2024\",\"periodId\":3000000000141,\"periodNum\":\"M_M01\","
            + "\"scenarioId\":3000000000151,\"scenarioNum\":\"MRpt\"}";

    @Test
    void consolidatingALeafOrgRecordsItsCalculatedStatusInItsCurrency() {
        String out = Launcher.run("service", "CslService", "cslCalculateFormBizrule", ORG, J29Store.data("J30_model"));
        // Success is judged by the answer's trailing null, and the whole answer is shown as the
        // failure message.
        assertTrue(out.trim().endsWith("null"), out);
        // Exactly one status row must result: O1 in its currency CNY, calculate status C, and the
        // period id from ORG.
        DynamicObjectCollection status = QueryServiceHelper.query("bcm_mergecontrolstatus", "model,orgNumber,currencynumber,calculatestatus,period", null);
        assertEquals(1, status.size());
        DynamicObject s = status.get(0);
        assertEquals("O1", s.getString("orgNumber"));
        assertEquals("CNY", s.getString("currencynumber"));
        assertEquals("C", s.getString("calculatestatus"));
        assertEquals(3000000000141L, s.getLong("period"));
    }

    @Test
    void convertingToUsdWithoutARateOnThePathRunsOnlyTheRulesAndReportsNoError() {
        // The source currency member is EC, the target is USD by id and number, and templateId is
        // null. needMonitorDataStatus is true, forceExec false and the scope empty.
        String param = "{\"templateId\":null,\"cvtCurrency\":{\"p1\":3000000000162,\"p2\":\"USD\"},\"fixScopeParam\":{"
                + "\"Entity\":{\"p1\":\"O1\",\"p2\":3000000000101},\"Year\":{\"p1\":\"FY2024\",\"p2\":3000000000131},"
                + "\"Currency\":{\"p1\":\"EC\",\"p2\":3000000000163},\"Period\":{\"p1\":\"M_M01\",\"p2\":3000000000141},"
                + "\"Scenario\":{\"p1\":\"MRpt\",\"p2\":3000000000151}},\"model\":{\"p1\":3000000000001,\"p2\":\"J30M\"},"
                + "\"needMonitorDataStatus\":true,\"forceExec\":false,\"scope\":{}}";
        // No error text comes back, even though no rate exists for the path.
        assertEquals("", Launcher.run("service", "ConvertService", "convert", param, J29Store.data("J30_model")).trim());
    }

    /** O1 (CNY, leaf) and G1 (USD, its parent) of j30/J30_convert.json, with what a parent's consolidation reads besides. */
    private static void versionedOrgs() throws Exception {
        // Loads J30_convert so the records changed and saved below go into that store.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        java.util.Date from = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01");
        // each org's business and name records (org versioning), as the org form keeps them; not an exchange-rate org
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "number,isexchangerate,aggoprt,bizchangerds.changetype,"
                + "bizchangerds.bizeffdate,namechangerds.namerds,namechangerds.nameeffdate", new QFilter("number", "in", new String[] {"O1", "G1"}).toArray());
        for (DynamicObject org : orgs) {
            // Both orgs get aggoprt 1. O2 in the aggregation test gets 2, and its result of 100
            // shows that 1 adds and 2 subtracts.
            org.set("isexchangerate", "0");
            org.set("aggoprt", "1");
            // Each org gets one business change row of type BD001 and one name row repeating its
            // number, both effective from the same start date.
            DynamicObject biz = org.getDynamicObjectCollection("bizchangerds").addNew();
            biz.set("changetype", "BD001");
            biz.set("bizeffdate", from);
            DynamicObject name = org.getDynamicObjectCollection("namechangerds").addNew();
            name.set("namerds", org.getString("number"));
            name.set("nameeffdate", from);
        }
        SaveServiceHelper.save(orgs);
        // Saves the BD001 change type that the business rows name, with model 0 and as the
        // default.
        save("bcm_invchangetype", "number", "BD001", "name", "init", "enable", "1", "model", 0L, "change", "0", "dseq", 1, "isdefault", true);
        // Copies the model, scenario, year and period of period record 3030000000195 into a new
        // record for G1 with data status A.
        DynamicObject open = BusinessDataServiceHelper.loadSingle(3030000000195L, "bcm_periodmanageentity");
        save("bcm_periodmanageentity", "model", open.get("model"), "orgnumber", "G1", "scenario", open.get("scenario"), "year", open.get("year"),
                "period", open.get("period"), "datastatus", "A");
    }

    @Test
    void aParentOrgIsConsolidatedOverItsVersionedChildren() throws Exception {
        versionedOrgs();
        String org = "{\"modelId\":3030000000001,\"modelNum\":\"J30C\",\"orgId\":%d,\"orgNum\":\"%s\",\"fyId\":3030000000131,\"fyNum\":\"FY2024\","
                + "\"periodId\":3030000000141,\"periodNum\":\"M_M01\",\"scenarioId\":3030000000151,\"scenarioNum\":\"MRpt\"}";
        // O1 is consolidated first so its own status exists before the parent runs.
        Launcher.run("service", "CslService", "cslCalculateFormBizrule", String.format(org, 3030000000101L, "O1"));
        // the parent's summed report process, and O1's report data in G1's currency
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(3030000000171L, "bcm_processmembertree");
        // SRPT is saved as a leaf process at level 2, under the same model, dimension and parent
        // as the process loaded as rpt.
        save("bcm_processmembertree", "number", "SRPT", "name", "SRPT", "model", rpt.get("model"), "dimension", rpt.get("dimension"), "parent", rpt.get("parent"),
                "storagetype", "2", "level", 2, "longnumber", "Process!SRPT", "isleaf", true);
        // O1's data in USD, G1's currency, under Rpt; the parent's consolidation sums it into
        // SRPT.
        cell("O1", "USD", "Rpt", "140");
        String out = Launcher.run("service", "CslService", "cslCalculateFormBizrule", String.format(org, 3030000000102L, "G1"));
        assertTrue(out.trim().endsWith("null"), out);
        assertEquals("C", QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "calculatestatus", new QFilter("orgNumber", "=", "G1").toArray())
                .getString("calculatestatus"));
        // its children's report data summed into the parent (SRPT = Rpt of the children)
        assertEquals("140", value("G1", "USD", "SRPT"));
    }

    /**
     * The order in which cell writes member numbers and value selects fields; ChangeType is always
     * CT.
     */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "ChangeType"};

    /**
     * Saves one FMONEY cell for the given org, currency and process on account A1, FY2024, M_M01,
     * MRpt and change type CT.
     */
    private static void cell(String org, String currency, String process, String value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {org, "A1", "FY2024", "M_M01", "MRpt", currency, process, "CT"}, "FMONEY", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "J30C", false, false);
    }

    private static String value(String org, String currency, String process) {
        SQLBuilder sql = new SQLBuilder("J30C");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMONEY");
        sql.addFilter("Entity", org);
        sql.addFilter("Currency", currency);
        sql.addFilter("Process", process);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // Reads the first matching row only. stripTrailingZeros makes 140.00 read as 140, and null
        // is answered when no row matches.
        return rs.next() ? rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString() : null;
    }

    @Test
    void theAggregationScriptSumsChildrenIntoTheirParentBySign() throws Exception {
        versionedOrgs();
        DynamicObject o1 = BusinessDataServiceHelper.loadSingle(3030000000101L, "bcm_entitymembertree");
        // O2 is saved beside O1 with the same parent, as a leaf at level 3 with aggoprt 2.
        DynamicObject o2 = save("bcm_entitymembertree", "number", "O2", "name", "Org 2", "model", o1.get("model"), "dimension", o1.get("dimension"),
                "parent", o1.get("parent"), "storagetype", "2", "level", 3, "longnumber", "Entity!G1!O2", "isleaf", true, "aggoprt", "2");
        cell("O1", "USD", "IRpt", "140");
        // O1 holds 140 and O2 holds 40, both under IRpt in USD.
        cell(o2.getString("number"), "USD", "IRpt", "40");

        // as the consolidation's aggregation steps build it: agg(scope, "Entity@G1"), scope Year/Period/Scenario
        AggScriptBuilder agg = new AggScriptBuilder("scope", PairList.newWithParam("Entity", "G1"));
        agg.addDimensionScope("Year", "FY2024");
        agg.addDimensionScope("Period", "M_M01");
        agg.addDimensionScope("Scenario", "MRpt");
        // The script is run on the cube alone, with the data-status update turned off.
        agg.setNeedUpdateDataStatus(false);
        OlapServiceHelper.excuteAggScript("J30C", agg);
        // G1 gets 140 from O1 minus 40 from O2, giving 100.
        assertEquals("100", value("G1", "USD", "IRpt"));
    }

    @Test
    void invalidatingARunsOutlineCacheDropsOnlyThatRunsEntries() {
        // the consolidation keeps a run's outline entries in the temporary cache under its progress id
        kd.fi.bcm.common.cache.ICache cache = kd.fi.bcm.common.cache.factory.CacheGenFactory.getTemporaryCache();
        // Each key starts with a progress id, followed by the model number and outline.
        cache.put("3001|J30C|outline", "run 3001");
        cache.put("3002|J30C|outline", "run 3002");
        // The progress id is passed as text. Afterwards only 3001's key is gone, and 3002's still
        // holds its value.
        Launcher.run("service", "CslService", "invalidateAllCurrOutlineCache", "3001");
        assertEquals(null, (Object) cache.getIfPresent("3001|J30C|outline"));
        assertEquals("run 3002", (Object) cache.getIfPresent("3002|J30C|outline"));
    }
}
