package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dataquery.SqlQueryPlugin;

/** Issue 20 (J24), round 6: the SQL data query page (bcm_sqlquery). */
class J24ActionsR6Test {

    /** Reset (btn_reset1) after a run empties the messages of the run (the result tabs it closes are views the launcher does not keep). */
    @Test
    void resetEmptiesTheMessagesOfTheRun() {
        String out = Launcher.run("form", "bcm_sqlquery", SqlQueryPlugin.class.getName(), "field:infomationtextarea=text", "text:codeeditap=select fid from t_bcm_model",
                "click:btn_execute_first", "click:btn_reset1");
        assertTrue(out.contains("setValue: infomationtextarea = 1. 执行成功，请点击对应查询详情页签"), out);
        assertTrue(out.replaceAll("(?m)^pageCache.put: queryDataTabManger = .*\n", "").endsWith("setValue: infomationtextarea = \n"), out);
    }
}
