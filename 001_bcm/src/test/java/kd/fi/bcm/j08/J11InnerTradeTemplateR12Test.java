package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/** J11 round 12: leaving the inner-trade template designer (btn_close) with and without an unsaved change. */
class J11InnerTradeTemplateR12Test {

    /**
     * Unchanged, btn_close asks nothing; with an unsaved explanation it asks before leaving, and after No the change is still held, so the
     * next btn_close asks again.
     */
    @Test
    void leavingWithAnUnsavedChangeAsksEachTime() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String[] open = {"form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data};
        String asked = "showConfirm: 数据已修改，退出会丢失修改的内容，是否确认退出？ [btn_close]\n";
        assertEquals(0, count(Launcher.run(concat(open, "item:btn_close")), asked));
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        assertEquals(2, count(Launcher.run(concat(open, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"", "item:btn_close", "confirm:btn_close=No",
                "item:btn_close")), asked));
    }

    /**
     * An unsaved explanation stays unsaved when the check function dialog hands back the formula the template already holds, and a formula
     * set on a cell through the wizard is itself an unsaved change: btn_close asks in both cases.
     */
    @Test
    void formulaDialogsKeepOrMakeAnUnsavedChange() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String[] open = {"form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data};
        String asked = "showConfirm: 数据已修改，退出会丢失修改的内容，是否确认退出？ [btn_close]\n";
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        assertEquals(1, count(Launcher.run(concat(open, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"",
                "closed:bcm_mffunctionset={\"formula\":\"\"}", "item:btn_close")), asked));
        assertEquals(1, count(Launcher.run(concat(open, "spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[1]}",
                "closed:selectFormula=\"NEWRPTINFO(\\\"IT\\\",\\\"number\\\",\\\"\\\")\"", "item:btn_close")), asked));
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int count(String out, String line) {
        return out.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }
}
