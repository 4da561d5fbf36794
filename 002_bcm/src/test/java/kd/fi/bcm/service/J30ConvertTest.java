/*
 * Checks the currency conversion of org O1 from CNY to USD on model J30C, which is loaded from
 * j30/J30_convert.json by getModelNumber at the start of each test. cell writes 1000 into the CNY
 * Rpt cell. The convert or mcConvert service then puts the amount at the closing rate into USD
 * under IRpt, and value reads it back. Other tests build a conversion context, a run script or a
 * user-defined rule directly. They then call ConvertServiceHelper and the convertor themselves to
 * check rate lookup and the cells a convertor produces.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.convertor.AssetOrDebtAcctConvertor;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.msservice.param.ConvertParam;

/** J30: currency conversion of a model with a rate scheme, change types and accounts from j30/J30_convert.json. */
class J30ConvertTest {

    /**
     * The order in which cell writes member numbers and value selects fields; this order matches
     * the cube's dimensions in J30ComputingTest.
     */
    static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "ChangeType"};

    /**
     * Always org O1, account A1, FY2024, M_M01, MRpt and change type CT; only the currency,
     * process and amount vary.
     */
    static void cell(String currency, String process, String value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {"O1", "A1", "FY2024", "M_M01", "MRpt", currency, process, "CT"}, "FMONEY", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "J30C", false, false);
    }

    /**
     * The convert request has the target currency USD by id and number and O1's fixed members with
     * CNY as the source. It names model J30C, with needMonitorDataStatus true, forceExec false and
     * an empty scope.
     */
    static final String PARAM = "{\"cvtCurrency\":{\"p1\":3030000000162,\"p2\":\"USD\"},\"fixScopeParam\":{"
            + "\"Entity\":{\"p1\":\"O1\",\"p2\":3030000000101},\"Year\":{\"p1\":\"FY2024\",\"p2\":3030000000131},"
            + "\"Currency\":{\"p1\":\"CNY\",\"p2\":3030000000161},\"Period\":{\"p1\":\"M_M01\",\"p2\":3030000000141},"
            + "\"Scenario\":{\"p1\":\"MRpt\",\"p2\":3030000000151}},\"model\":{\"p1\":3030000000001,\"p2\":\"J30C\"},"
            + "\"needMonitorDataStatus\":true,\"forceExec\":false,\"scope\":{}}";

    /**
     * Unlike the computing test's value, this keeps the scale, so a converted amount reads 140.00.
     * It answers null when no row matches.
     */
    static String value(String currency, String process) {
        SQLBuilder sql = new SQLBuilder("J30C");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMONEY");
        sql.addFilter("Currency", currency);
        sql.addFilter("Process", process);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        return rs.next() ? rs.getBigDecimal("FMONEY").toPlainString() : null;
    }

    /** The service as the host calls it: the converted cell is in the cube, in USD under IRpt. */
    @Test
    void convertWritesTheConvertedCellToTheCube() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        cell("CNY", "Rpt", "1000");
        // Worked: 1000 CNY at the closing rate 0.14 gives 140.00 USD under IRpt, while the source
        // cell still reads 1000.
        assertEquals("", Launcher.run("service", "ConvertService", "convert", PARAM).trim());
        assertEquals("140.00", value("USD", "IRpt"));
        assertEquals("1000", value("CNY", "Rpt"));
    }

    /** The engine's run built-in as RunScriptBuilder calls it: the right side read on each cell of the scope, by short number too. */
    @Test
    void theRunBuiltInAssignsTheExpressionToEachCellOfTheScope() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        cell("CNY", "Rpt", "1000");
        RunScriptBuilder run = new RunScriptBuilder("J30C");
        // The left side is the IRpt cell. The right side reads Rpt through v and divides it by 4,
        // or gives 0 when Rpt has no value.
        run.appendV(new PairList<String, String>().addPair("Process", "IRpt"));
        run.appendEqualSign();
        run.appendStr("v('BP@Rpt')==null?0:v('BP@Rpt')/4");
        run.endRunExpress();
        // With the scope at O1 in CNY, the 1000 cell gives 1000 / 4 = 250 under IRpt.
        run.addDimensionScope("Entity", "O1");
        run.addDimensionScope("Currency", "CNY");
        run.runScript(false);
        // compareTo ignores scale, so 250, 250.0 and 250.00 all pass.
        assertEquals(0, new BigDecimal("250").compareTo(new BigDecimal(value("CNY", "IRpt"))));
    }

    /**
     * The context ConvertServiceHelper.convert builds from the caller's parameter (org O1 in CNY to USD),
     * its rate from the preset rate scheme, then the first convertor of the chain on the cube cell.
     */
    @Test
    void theBalanceConvertorConvertsTheCubeCellAtTheClosingRateOfThePresetRateScheme() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        cell("CNY", "Rpt", "1000");
        ConvertParam param = ConvertParam.cast2Self(PARAM);
        // The context takes the model J30C, the target USD and the fixed members that
        // paramToFixScopeParam derives from PARAM.
        CvtContext ctx = new CvtContext(SimpleVo.newOne("J30C", 3030000000001L), SimpleVo.newOne("USD", 3030000000162L),
                ConvertServiceHelper.paramToFixScopeParam(param), false);
        // The context must report that there is a conversion to do before the rate model is set.
        assertTrue(ctx.willBeConvert());
        // The rate model comes from the preset rate scheme for USD, queried with the context's
        // members.
        ctx.setRateModel(ExchangeQueryService.queryExchange(ctx, true, "USD"));

        // doConvert answers an empty collection here, and the cells to save are then read from the
        // context.
        assertTrue(new AssetOrDebtAcctConvertor(ctx).doConvert().isEmpty());
        List<Pair<String[], Object>> cells = ctx.getSaveValPairs();
        assertEquals(1, cells.size());
        // saved under IRpt in the target currency (a fixed member of the save), at the closing rate 0.14
        // to the rate's 2 decimals
        assertEquals("[A1, IRpt, CT]", Arrays.toString(cells.get(0).p1));
        assertEquals("USD", ctx.getFixDim2MembNumber().get("Currency"));
        // Worked: 1000 * 0.14 = 140.00, with the rate's two decimals kept as the scale.
        assertEquals(new BigDecimal("140.00"), cells.get(0).p2);
    }

    /** The context as the real-time jobs hand it: the fixed members, one leaf org, single calculation. */
    static String context() {
        // Model, org, year, period and scenario of O1 as id and number pairs. toString gives the
        // text form the real-time services take as their argument.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(3030000000001L, "J30C"), SimpleItem.newOne(3030000000101L, "O1"),
                SimpleItem.newOne(3030000000131L, "FY2024"), SimpleItem.newOne(3030000000141L, "M_M01"),
                SimpleItem.newOne(3030000000151L, "MRpt"), false);
        ctx.setSingleCalc(true);
        return ctx.toString();
    }

    @Test
    void mcCalculateOfALeafOrgRunsItsRulesAndRecordsItCalculated() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        // Only the context is passed; the store is the one getModelNumber loaded above.
        String out = Launcher.run("service", "McCalculateMsService", "mcCalculate", context());
        // The trailing null marks success. The single status row must be O1 in CNY with calculate
        // status C.
        assertTrue(out.trim().endsWith("null"), out);
        DynamicObject status = QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "orgNumber,currencynumber,calculatestatus", null);
        assertEquals("O1", status.getString("orgNumber"));
        assertEquals("CNY", status.getString("currencynumber"));
        assertEquals("C", status.getString("calculatestatus"));
    }

    /** O1 (CNY) under G1 (USD): the org's convert path CNY -> USD, converted into its parent's currency. */
    @Test
    void mcConvertConvertsALeafOrgIntoItsParentsCurrency() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        cell("CNY", "Rpt", "1000");
        // The CNY Rpt cell of 1000 becomes 140.00 USD under IRpt, the same amount the convert
        // service gives.
        String out = Launcher.run("service", "McConvertMsService", "mcConvert", context());
        assertFalse(out.contains("exception"), out);
        assertEquals("140.00", value("USD", "IRpt"));
        // The status row found by currency USD belongs to O1 and is marked C, so the converted
        // currency carries its own status row.
        DynamicObject status = QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "orgNumber,calculatestatus",
                new QFilter("currencynumber", "=", "USD").toArray());
        assertEquals("O1", status.getString("orgNumber"));
        assertEquals("C", status.getString("calculatestatus"));
    }

    /** O1's rate scheme asked alone (its convert path), then for O1 as a batch in the same request: the batch gives its parent's currency. */
    @Test
    void theBatchRateSchemeOfAnOrgAskedAloneBeforeGivesItsParentsCurrency() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        // The single lookup must run first in the request and find a non-empty convert path. The
        // batch lookup after it must still answer USD, G1's currency.
        assertFalse(ConvertServiceHelper.getOrgConvertPath(3030000000001L, 3030000000101L, 3030000000151L, 3030000000131L, 3030000000141L).size() == 0);
        assertEquals(Collections.singleton("USD"), ConvertServiceHelper.getAutoPCByOrgNum("J30C", "O1", "MRpt", "FY2024", "M_M01"));
    }

    /** Two special rate schemes for every org, in execution order 2 auto-converted, in 1 not: the batch lookup takes order 2, as the single one does. */
    @Test
    void theBatchRateSchemeLookupTakesTheSpecialSchemeOfTheHighestExecutionOrder() {
        String data = J29Store.data("j30", "J30_convert");
        Path file = Paths.get(data.substring("data:".length()));
        // With no names, withRecords just parses the copy, so the test can replace the special
        // rate section wholesale.
        JSONObject store = J29Store.withRecords(file);
        // Two enabled special schemes for the same exchange-rate org: the one with execution order
        // 2 auto-converts, the one with order 1 does not.
        store.put("bcm_specialrate", JSON.parseArray("[{\"id\": 3030000000901, \"model\": 3030000000001, \"status\": \"1\", \"executionorder\": 2,"
                + " \"isautoconvert\": true, \"exchangerate\": {\"_entity\": \"bcm_entitymembertree\", \"id\": 3030000000109}, \"effective\": [], \"entryentity\": []},"
                + " {\"id\": 3030000000902, \"model\": 3030000000001, \"status\": \"1\", \"executionorder\": 1,"
                + " \"isautoconvert\": false, \"exchangerate\": {\"_entity\": \"bcm_entitymembertree\", \"id\": 3030000000109}, \"effective\": [], \"entryentity\": []}]"));
        J29Store.write(file, store);
        // Reloads the store from the rewritten copy before the lookup.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", data);
        // Only the order-2 scheme auto-converts, so an answer of USD shows that the batch lookup
        // took that scheme.
        assertEquals(Collections.singleton("USD"), ConvertServiceHelper.getAutoPCByOrgNum("J30C", "O1", "MRpt", "FY2024", "M_M01"));
    }

    /** A user-defined rule over accounts A9 and A1 and org O1, A1 added last: account A1 of O1 is in it, so its rate is answered. */
    @Test
    void aUserDefinedRuleAppliesThroughALaterRowOfTheSameDimension() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3030000000001", J29Store.data("j30", "J30_convert"));
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
        rule.set("convertformula", "AverageRate");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // The rows name Account A9, then Entity O1, then Account A1. The rule must match although
        // A1 comes after A9 in the same dimension.
        String[][] members = {{"Account", "A9"}, {"Entity", "O1"}, {"Account", "A1"}};
        for (int i = 0; i < members.length; i++) {
            DynamicObject row = new DynamicObject();
            row.set("id", i + 1L);
            row.set("dimensionnum", members[i][0]);
            row.set("membernum", members[i][1]);
            // Each row gets ids 1 to 3 and membbound 10.
            row.set("membbound", 10);
            rows.add(row);
        }
        rule.set("entryentity", rows);
        // The cell asked about is account A1 of org O1.
        Map<String, String[]> scope = new HashMap<>();
        scope.put("Account", new String[] {"A1"});
        scope.put("Entity", new String[] {"O1"});
        // Rules are keyed by integer in a TreeMap, with this single rule under key 1.
        TreeMap<Integer, List<DynamicObject>> rules = new TreeMap<>();
        rules.put(1, Collections.singletonList(rule));
        // The arguments are the currencies CNY and USD, then the model, org, year, period and
        // scenario pairs, the scope and the rules. The answer is the rule's convertformula,
        // AverageRate.
        assertEquals("AverageRate", ConvertServiceHelper.getUserDefindedRateNumber(Arrays.asList(Pair.onePair(3030000000161L, "CNY"), Pair.onePair(3030000000162L, "USD")),
                Pair.onePair(3030000000001L, "J30C"), Pair.onePair(3030000000101L, "O1"), Pair.onePair(3030000000131L, "FY2024"),
                Pair.onePair(3030000000141L, "M_M01"), Pair.onePair(3030000000151L, "MRpt"), scope, rules));
    }
}
