package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;

/** J12: the working-paper designer (round 7). */
class J12WorkingPapersR7Test {

    /** Closing the designer after a change asks to save; Yes runs the save (which wants the layout first), and the close is not asked again. */
    @Test
    void closingAChangedPaperAsksToSaveAndYesSaves() throws Exception {
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")),
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":0,\"c\":0,\"v\":\"Title\"}]}", "close", "confirm:save_comfirm=Yes", "close");
        String asked = out.substring(out.indexOf("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\n"));
        assertTrue(asked.startsWith("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\npageCache.put: close_window = true\n")
                && asked.endsWith("showTipNotification: 请先进行页面布局。\n"), out);
    }
}
