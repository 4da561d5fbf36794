/*
 * Drives the formula services by service and method name through Launcher.run and checks their
 * JSON answers, which are parsed with fastjson. Each test first loads a store from a data file
 * that J29Store copies. Later calls in the same test pass no data argument and depend on that
 * store. The tests cover expression calculation with per-formula failure, the V read of a cube
 * cell, report links built from formula arguments, the formula definition list, ledger amounts by
 * data type, and formulas registered by other apps.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** J29: formula definitions and formula calculation served by name. */
class J29FormulaServiceTest {

    @Test
    void calculateFormulasRunsEachExpressionThroughTheFormulaEngine() {
        // The first argument maps each result name to an expression, and the second is the member
        // context, empty here. The answer holds one object per name, with the value under v and a
        // failed flag. Worked: a is 1+2*3, multiplication first, giving 7. b rounds 2.345 to two
        // places, giving 2.35.
        JSONObject out = JSON.parseObject(Launcher.run("service", "CalculateMsService", "calculateFormulas",
                "{\"a\":\"1+2*3\",\"b\":\"ROUND(2.345,2)\",\"c\":\"NOSUCH(1)\"}", "{}"));
        assertEquals(7, out.getJSONObject("a").getIntValue("v"));
        assertEquals("2.35", out.getJSONObject("b").getBigDecimal("v").toPlainString());
        // a formula nobody registered fails on its own, the others still answer
        assertTrue(out.getJSONObject("c").getBooleanValue("failed"));
        // A failed formula's message lands in v, so the check searches v for the unknown function
        // name and the not-found text instead of comparing the whole string.
        assertTrue(out.getJSONObject("c").getString("v").contains("NOSUCH 公式不存在"));
    }

    @Test
    void theVFormulaReadsTheCubeCellOfTheGivenMembers() {
        // the model from the data file, then one cell of its cube
        assertEquals("J29M", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "2900000000001", J29Store.data("J29_model")).trim());
        String[] dims = {"Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process"};
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(dims, new String[] {"FMONEY"});
        // Member numbers follow the order of dims: O1 is the Entity, A1 the Account, FY2024 the
        // Year and IRpt the Process, holding 12.5 in FMONEY.
        cells.set(new String[] {"O1", "A1", "FY2024", "M_M01", "MRpt", "CNY", "IRpt"}, "FMONEY", new java.math.BigDecimal("12.5"));
        OlapServiceHelper.saveData(info, cells, "J29M", false, false);

        // Each V argument is a dimension-prefixed member, A.A1 and BP.IRpt, and the context
        // supplies the other members. x therefore reads the 12.5 cell and doubles it to 25.0, and
        // toPlainString keeps the scale of one.
        JSONObject out = JSON.parseObject(Launcher.run("service", "CalculateMsService", "calculateFormulas",
                "{\"x\":\"V(\\\"A.A1\\\",\\\"BP.IRpt\\\")*2\",\"y\":\"V(\\\"A.A9\\\",\\\"BP.IRpt\\\")\"}",
                "{\"model\":\"J29M\",\"org\":\"O1\",\"fy\":\"FY2024\",\"period\":\"M_M01\",\"scenario\":\"MRpt\",\"currency\":\"CNY\"}"));
        assertEquals("25.0", out.getJSONObject("x").getBigDecimal("v").toPlainString());
        // a member the model lacks fails that formula alone
        assertTrue(out.getJSONObject("y").getBooleanValue("failed"));
        assertTrue(out.getJSONObject("y").getString("v").contains("A9"), out.toString());
    }

    @Test
    void refFormulaLinkTurnsAFormulasArgumentsIntoTheIdsOfTheReportToOpen() {
        // Both calls below send the same dimension ids, so only the formula arguments differ
        // between them.
        String common = "\"commParam\":{\"model\":2900000000001,\"Entity\":2900000000101,\"Scenario\":2900000000151,"
                + "\"Year\":2900000000131,\"Period\":2900000000141,\"Currency\":2900000000161}";
        // param maps cell A1 to seven quoted-or-empty arguments: the first names org O1, the sixth
        // template T1 and the seventh cell B2.
        String out = Launcher.run("service", "RefFormulaLinkMsService", "getLinkParam",
                "{" + common + ",\"param\":{\"A1\":[\"\\\"O1\\\"\",\"\",\"\",\"\",\"\",\"\\\"T1\\\"\",\"\\\"B2\\\"\"]}}",
                J29Store.data("J29_model"));
        // The answer is an array of links. The first link carries the template id found for T1,
        // the entity and year ids taken from commParam, and the cell to open.
        JSONObject link = JSON.parseArray(out).getJSONObject(0);
        assertEquals(2900000000201L, link.getLongValue("tem"));
        assertEquals(2900000000101L, link.getLongValue("entity"));
        assertEquals(2900000000131L, link.getLongValue("fyear"));
        assertEquals("B2", link.getString("cell"));
        // a template the model lacks is named in the answer
        assertEquals("exception: kd.bos.exception.KDBizException: 未查询到对应模板，请检查联查公式", Launcher.run("service", "RefFormulaLinkMsService",
                "getLinkParam", "{" + common + ",\"param\":{\"A1\":[\"\",\"\",\"\",\"\",\"\",\"\\\"T9\\\"\",\"\\\"B2\\\"\"]}}").trim());
    }

    @Test
    void getFormulaDefAnswersTheExcelFormulaListAndItsCatalogs() {
        // getFormulaDef takes no arguments and returns both lists as JSON text, so the catalog
        // list is parsed a second time to count its entries.
        JSONObject out = JSON.parseObject(Launcher.run("service", "AcctService", "getFormulaDef"));
        assertTrue(JSON.parseArray(out.getString("formula_catalog_list")).size() > 0);
        // The definition list is matched as raw text, so this check depends on its formatting,
        // including the space after the colon.
        assertTrue(out.getString("formula_def_list").contains("\"number\": \"V\""));
    }

    @Test
    void acctGetDataAnswersTheLedgersAmountOfTheAskedKindWithTheBookCurrency() {
        // org, main book, chart, account and period of the ledger; the ledger's balance answer (fi/gl BalanceService) in the data file
        String ask = "{\"year\":2024,\"period\":5,\"entity\":2910000000001,\"orgNum\":\"ORG1\",\"orgName\":\"Org One\",\"datasource\":\"1001\",\"datatype\":\"%s\"}";
        String data = J29Store.data("j29", "J29_acct");
        // 1: the period's debit amount; 5: the closing debit balance
        assertEquals("{\"data\":80.5,\"currency\":\"人民币\"}", Launcher.run("service", "AcctGetDataService", "SearchData", String.format(ask, "1"), data).trim());
        // This call and the next pass no data file and use the store loaded just above. The
        // currency in each answer is the book currency's name, not its code.
        assertEquals("{\"data\":1200.25,\"currency\":\"人民币\"}", Launcher.run("service", "AcctGetDataService", "SearchData", String.format(ask, "5")).trim());
        // Data-type code 7 has no mapping, so the service answers a business exception instead of
        // an amount.
        assertEquals("exception: kd.bos.exception.KDBizException: AIFS不存在该取数类型",
                Launcher.run("service", "AcctGetDataService", "SearchData", String.format(ask, "7")).trim());
    }

    @Test
    void getFormulaConfigAnswersTheFormulasOtherAppsRegister() {
        // two registrations (bcm_formularegister) and their apps' answers (j29/J29_extformula.json); registration changes
        // reach the common cache by the cache-clear message
        String data = J29Store.data("j29", "J29_extformula");
        // The cache-clear message goes to the MQ consumer facade, named by its class, and is
        // acknowledged with ack 1. This call is also the one that loads the data file for the
        // whole test.
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade",
                "{\"messageType\":\"Type_Local_Cache_Clear\",\"sendMessage\":{\"clear_type\":\"clear_all_cache\",\"cache_type\":\"CommonCache\"}}", data).trim());
        // Only the app whose answer parses is listed, with its catalogs and formula definitions.
        // The registration whose answer can't be read adds nothing to the list.
        assertEquals("[{\"catalogs\":[{\"name\":\"Tax\",\"number\":\"tax\"}],\"formulaDef\":[{\"number\":\"TAXV\",\"catalog\":\"tax\",\"name\":\"Tax value\",\"params\":[]}]}]",
                Launcher.run("service", "CalculateMsService", "getFormulaConfig").trim());
        // the app whose answer can't be read is logged for the user to register again
        assertEquals("bad 应用公式注册失败，请在执行日志列表页面重新注册。",
                kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_datacollectlog", "error", null).getString("error"));
    }
}
