/*
 * Drives the SQL data query page and its result page through Launcher.run and checks the text each
 * run prints. Every run is a list of step strings: the form and plugin, a data store, page
 * parameters and field declarations, then user actions in order. The assertions match printed
 * lines such as setValue, showTipNotification or pages. The olap helper builds the parameter list
 * of an OLAP result page, so each test passes only the account members, the calculated-account
 * flag and the steps. A test that passes the same store path to two runs lets the second run see
 * what the first one saved.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.dataquery.SqlQueryPlugin;
import kd.fi.bcm.formplugin.dataquery.SqlQueryResultPlugin;
import kd.fi.bcm.j08.J08Data;

/** J24: the SQL data query page (bcm_sqlquery). */
class J24ActionsTest {

    /** Reset (btn_reset1) after a run empties the messages of the run (the result tabs it closes are views the launcher does not keep). */
    @Test
    void resetEmptiesTheMessagesOfTheRun() {
        // The information area is declared as a text field so that its setValue lines are printed;
        // the run clicks execute on the single select before reset.
        String out = Launcher.run("form", "bcm_sqlquery", SqlQueryPlugin.class.getName(), "field:infomationtextarea=text", "text:codeeditap=select fid from t_bcm_model",
                "click:btn_execute_first", "click:btn_reset1");
        assertTrue(out.contains("setValue: infomationtextarea = 1. 执行成功，请点击对应查询详情页签"), out);
        // Reset also prints pageCache writes of queryDataTabManger, which can follow the emptying
        // of the area, so those lines are removed first; what is left must then end with the area
        // set to an empty value.
        assertTrue(out.replaceAll("(?m)^pageCache.put: queryDataTabManger = .*\n", "").endsWith("setValue: infomationtextarea = \n"), out);
    }

    /* J24: the result page (bcm_sqlqueryresult) of an OLAP query (no sql parameter) on model M01 of j22/analytics_solution_store.json. */
    private static String olap(Path data, String account, boolean includeCalType, String... steps) {
        // Every member list is a JSON array, so the account argument must be one too, for example
        // "[\"1001\"]"; "[]" leaves Account without members. Null data is excluded, and
        // includeCalType decides whether calculated accounts are queried.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), "data:" + data, "param:model=\"M01\"",
                "param:dimensionKey=[\"Entity\",\"Account\",\"Scenario\",\"Year\",\"Period\",\"Process\",\"Currency\"]", "param:Entity=[\"E01\"]", "param:Account=" + account,
                "param:Scenario=[\"Actual\"]", "param:Year=[\"FY2026\"]", "param:Period=[\"M_M01\"]", "param:Process=[\"IRpt\"]", "param:Currency=[\"CNY\"]",
                "param:excludeDynaData=false", "param:excludeNullData=true", "param:includeCalType=" + includeCalType));
        // Steps go after the parameters because the launcher runs them in the order given.
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /** The cube's cell of the members asked for is shown as a row; an amount typed into it is saved to the cube, and the query shows it next time. */
    @Test
    void anAmountTypedIntoAnOlapResultRowIsSavedToTheCube() throws Exception {
        Path data = J22Files.copy("analytics_solution_store.json");
        String row = "{Entity=E01, Account=1001, Scenario=Actual, Year=FY2026, Period=M_M01, Process=IRpt, Currency=CNY, fmoney=%s}";
        // The first run shows the row with amount 10, then types 25 into row 0 of fmoney; the run
        // must end with the success notification of the save.
        String out = olap(data, "[\"1001\"]", true, "show:entryentity", "set:entryentity.fmoney[0]=25");
        assertTrue(out.contains("show: entryentity = [" + String.format(row, "10") + "]\n") && out.endsWith("showSuccessNotification: 修改成功\n"), out);
        out = olap(data, "[\"1001\"]", true, "show:entryentity");
        // The second run reads the same store file as the first, so the saved 25 comes back, shown
        // as 25.00.
        assertTrue(out.endsWith("show: entryentity = [" + String.format(row, "25.00") + "]\n"), out);
    }

    /** A required dimension (Account) given no member is refused with a tip, and nothing is queried. */
    @Test
    void aRequiredDimensionWithoutMembersIsRefused() throws Exception {
        // The tip must be printed and no row text with fmoney= may appear, which shows the query
        // never ran.
        String out = olap(J22Files.copy("analytics_solution_store.json"), "[]", true, "show:entryentity");
        assertTrue(out.contains("showTipNotification: 必录项不能为空\n") && !out.contains("fmoney="), out);
    }

    /** A calculated account (2001, j22/olap_caltype.json) is left out of the query unless calculated accounts are asked for. */
    @Test
    void calculatedAccountsAreLeftOutUnlessAskedFor() throws Exception {
        // Both fixture files are loaded as one store, so account 2001 exists with the calculation
        // type from olap_caltype.json.
        Path data = J08Data.join("../j22/analytics_solution_store.json", "../j22/olap_caltype.json");
        String both = olap(data, "[\"1001\",\"2001\"]", true, "show:entryentity");
        assertTrue(both.contains("Account=2001, ") && both.contains("Account=1001, "), both);
        // With includeCalType false the output must end with exactly one row, 1001 with amount 10;
        // 2001 must not be in it.
        String plain = olap(data, "[\"1001\",\"2001\"]", false, "show:entryentity");
        assertTrue(plain.endsWith("show: entryentity = [{Entity=E01, Account=1001, Scenario=Actual, Year=FY2026, Period=M_M01, Process=IRpt, Currency=CNY, fmoney=10}]\n"), plain);
    }

    /** The insert script of a SQL result (btn_sql) holds only the rows ticked in the result grid: DM01 (fid 11) of t_bcm_model, not M01. */
    @Test
    void theInsertScriptHoldsOnlyTheTickedRows() throws Exception {
        String out = Launcher.run("form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), "data:" + J22Files.copy("far_analysis_store.json"),
                "param:dbRoute=\"fi\"", "param:sql=\"select fid, fnumber, fname from t_bcm_model\"", "field:entryentity=entry", "control:entryentity=kd.bos.form.control.EntryGrid",
                "select:entryentity=1", "item:btn_sql");
        // Everything after the last "openUrl: " is trimmed and used as the key of the script in
        // the temp file cache.
        String url = out.substring(out.lastIndexOf("openUrl: ") + "openUrl: ".length()).trim();
        // The try-with-resources closes the cache stream even if an assertion fails; the script is
        // read as UTF-8.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sql.contains("'DM01'") && !sql.contains("'M01'"), sql);
        }
    }

    /**
     * The query page (bcm_sqlquery) shows a result tab per select it runs (bcm_sqlqueryresult in resulttab); running again first closes the tabs
     * of the run before, and reset (btn_reset1) closes them all.
     */
    @Test
    void theResultTabsOfARunAreClosedByTheNextRunAndByReset() throws Exception {
        String out = Launcher.run("form", "bcm_sqlquery", SqlQueryPlugin.class.getName(), "data:" + J22Files.copy("far_analysis_store.json"),
                "field:infomationtextarea=text", "child:bcm_sqlqueryresult=" + SqlQueryResultPlugin.class.getName(), "text:codeeditap=select fid, fnumber from t_bcm_model",
                "click:btn_execute_first", "pages", "text:codeeditap=select fid from t_bcm_model;select fnumber from t_bcm_model", "click:btn_execute_all", "pages",
                "click:btn_reset1", "pages");
        // The lookahead split cuts just before each "pages: " line: pages[0] holds what came
        // before the first dump, and pages[1] to pages[3] each begin with one dump. For example,
        // the second dump must list both result tabs of the two-select run.
        String[] pages = out.split("\n(?=pages: )");
        assertTrue(pages[1].startsWith("pages: [bcm_sqlqueryresult 数据查询结果1]\n"), out);
        assertTrue(pages[2].startsWith("pages: [bcm_sqlqueryresult 数据查询结果1, bcm_sqlqueryresult 数据查询结果2]\n")
                && pages[2].contains("\nsetValue: infomationtextarea = \n"), out);
        // After reset the last dump must be an empty list with nothing printed after it.
        assertEquals("pages: []\n", pages[3]);
    }
}
