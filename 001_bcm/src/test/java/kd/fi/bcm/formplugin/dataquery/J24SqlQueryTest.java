/*
 * Checks that one select typed into the SQL query page opens its result tab with route fi and that
 * statement, and reports statement 1 as run.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J24: the SQL data query page, opened as its form, run with the statements typed in its code editor. */
class J24SqlQueryTest {

    private static String execute(String sql) {
        return Launcher.run("form", "bcm_sqlquery", SqlQueryPlugin.class.getName(), "text:codeeditap=" + sql, "click:btn_execute_first");
    }

    @Test
    void aSelectOpensItsResultTab() {
        String out = execute("select fid, fnumber from t_bcm_model");
        assertTrue(out.contains("showForm: bcm_sqlqueryresult {dbRoute=fi, sql=select fid, fnumber from t_bcm_model}"), out);
        assertTrue(out.contains("infomationtextarea = 1. 执行成功，请点击对应查询详情页签"), out);
    }
}
