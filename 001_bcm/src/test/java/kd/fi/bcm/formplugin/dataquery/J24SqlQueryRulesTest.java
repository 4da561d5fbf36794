/*
 * Checks what the SQL query page refuses and what its result tab refuses. execute types a
 * statement into the code editor and clicks one of the execute buttons; the tests read the
 * numbered per-statement messages the page writes. The DML test turns on the debug switch's DML
 * flag and the global isSupportDML cache entry on its own thread, then resets both in finally. The
 * result-tab tests open bcm_sqlqueryresult directly with a route and a statement, and one of them
 * reads the generated insert script back from the temp file cache.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.DebugSwitcher;

/** J24 rules: which statements the query page refuses, and with what message; what its result tab refuses. */
class J24SqlQueryRulesTest {

    /**
     * The editor text is passed unchanged, so several statements can be given separated by
     * semicolons.
     */
    private static String execute(String sql, String button) {
        return Launcher.run("form", "bcm_sqlquery", SqlQueryPlugin.class.getName(), "text:codeeditap=" + sql, "click:" + button);
    }

    /** An empty statement is asked for; without the DML switch only selects run. */
    @Test
    void anEmptyStatementOrOneOtherThanASelectIsRefused() {
        // A blank statement is reported as statement 1 with [null], and must not open a result
        // tab.
        String empty = execute(" ", "btn_execute_first");
        assertTrue(empty.contains("1. 执行失败: [null]，错误原因：请输入sql语句。") && !empty.contains("showForm"), empty);
        String update = execute("update t_bcm_model set fname = 'x'", "btn_execute_first");
        assertTrue(update.contains("1. 执行失败: [update t_bcm_model set fname = 'x']，错误原因：only support select"), update);
    }

    @Test
    void executeAllRunsEveryStatementAndStopsAtAnEmptyOne() {
        // The third statement is blank, so the run stops there: message 3 is a failure, and t_c
        // never reaches a result tab.
        String out = execute("select fid from t_a;select fid from t_b; ;select fid from t_c", "btn_execute_all");
        assertTrue(out.contains("sql=select fid from t_a}") && out.contains("sql=select fid from t_b}"), out);
        assertTrue(out.contains("3. 执行失败: [null]，错误原因：请输入sql语句。"), out);
        assertFalse(out.contains("t_c"), out);
    }

    /** DML stays closed: even with the debug switch's DML flag and the global isSupportDML parameter on, a non-select statement is refused. */
    @Test
    void dmlStaysClosedWhateverTheSwitchesSay() throws Exception {
        String[] out = new String[1];
        // The switches are set, used and reset within this one thread; join waits for it, so
        // out[0] is filled before the assertion reads it.
        Thread run = new Thread(() -> {
            DebugSwitcher on = new DebugSwitcher();
            on.setDebugDML(true);
            DebugServiceHelper.saveDebugSwitcher(on);
            AppCacheServiceHelper.put("0.isSupportDML", Boolean.TRUE);
            // finally restores a default DebugSwitcher and removes the cache key even if execute
            // throws, so no later test runs with DML on.
            try {
                out[0] = execute("grant select on t_bcm_model to u1", "btn_execute_first");
            } finally {
                DebugServiceHelper.saveDebugSwitcher(new DebugSwitcher());
                AppCacheServiceHelper.remove("0.isSupportDML");
            }
        });
        run.start();
        run.join();
        // A grant is not a select, so it gets the same refusal as the update statement, even with
        // both flags on.
        assertTrue(out[0].contains("1. 执行失败: [grant select on t_bcm_model to u1]，错误原因：only support select"), out[0]);
    }

    /** The result tab (bcm_sqlqueryresult, as the query page opens it): nothing to export without rows; an insert script needs a "from <table>". */
    @Test
    void theResultTabRefusesAnEmptyExportAndAStatementWithoutItsTable() {
        // Parameter values are given as quoted JSON strings.
        String export = Launcher.run("form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), "param:dbRoute=\"fi\"",
                "param:sql=\"select fid from t_none\"", "item:btn_export");
        // t_none has no rows, so export ends the transcript with the business exception.
        assertTrue(export.endsWith("exception: kd.bos.exception.KDBizException: 没有可导出的数据\n"), export);
        String script = Launcher.run("form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), "param:dbRoute=\"fi\"",
                "param:sql=\"delete t_none\"", "item:btn_sql");
        // "delete t_none" has no "from <table>", so the insert script only writes a message into
        // the information area.
        assertTrue(script.endsWith("setValue: infomationtextarea = 语句不规范\n"), script);
    }

    /** The result tab shows the rows of a table the store holds (t_bcm_model: fid, fnumber, fname); export writes them to a file, the insert script (btn_sql) to a .sql file. */
    @Test
    void theResultTabShowsTheRowsOfTheSelect() throws Exception {
        // J22Files.copy provides a fresh store holding t_bcm_model; each run extends this base
        // array by one step.
        String[] result = {"form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), "data:" + kd.fi.bcm.formplugin.J22Files.copy("far_analysis_store.json"),
                "param:dbRoute=\"fi\"", "param:sql=\"select fid, fnumber, fname from t_bcm_model\""};
        String[] shown = java.util.Arrays.copyOf(result, result.length + 1);
        shown[result.length] = "show:entryentity";
        String out = Launcher.run(shown);
        assertTrue(out.endsWith("show: entryentity = [{fid=1, fnumber=M01, fname=Group}, {fid=11, fnumber=DM01, fname=Group analysis}]\n"), out);
        String[] export = java.util.Arrays.copyOf(result, result.length + 1);
        export[result.length] = "item:btn_export";
        String exported = Launcher.run(export);
        assertTrue(exported.contains("client.addAction: download"), exported);
        // The same array is reused, its last step swapped from export to the script button.
        export[result.length] = "item:btn_sql";
        String script = Launcher.run(export);
        // The script's location is taken from the last openUrl line and used as the key into the
        // temp file cache.
        String url = script.substring(script.lastIndexOf("openUrl: ") + "openUrl: ".length()).trim();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            String sql = new String(readAll(in), "UTF-8");
            assertTrue(sql.contains("'M01'") && sql.contains("'DM01'") && sql.toLowerCase(java.util.Locale.ENGLISH).contains("insert into t_bcm_model"), sql);
        }
    }

    /**
     * Reads in 4096-byte chunks until read stops returning a positive count, which it does at end
     * of stream with -1.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
