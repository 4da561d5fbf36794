/*
 * Opens BizRuleEditPlugin through Launcher with scripted steps, then checks what it prints and
 * what it writes to the JSON store. edit and rule are helpers that other J15 tests share: edit
 * fixes the form, the data file, pk 2001 and iscommon=false, then appends the caller's steps, and
 * rule builds a fresh joined store. The tests cover a rename that allots the rule to the opening
 * process, the refused execute types, and the run history button.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J15: a common business rule opened from its list, renamed and saved. */
class J15BizRuleEditTest {

    @Test
    void savedRuleKeepsItsNewNameAndIsAllottedToTheProcessItWasOpenedFrom() throws Exception {
        // A private copy of the fixture, so the save does not change the shared file.
        Path data = J13Data.copy("bizrule.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001",
                "param:iscommon=true", "param:nodeId=\"4001\"", "set:name=Renamed", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONObject store = J13Data.read(data);
        // The name is stored as a locale object, and its text sits under "_locale".
        assertEquals("Renamed", store.getJSONArray("bcm_bizruleentity").getJSONObject(0).getJSONObject("name").getString("_locale"));
        // The allotment row comes from the nodeId 4001 passed as a parameter. Its dimension, 3001,
        // comes from the fixture.
        JSONObject allotted = store.getJSONArray("bcm_bizrulealloprocess").getJSONObject(0);
        assertEquals(2001L, allotted.getLongValue("bizrule"));
        assertEquals(4001L, allotted.getLongValue("member"));
        assertEquals(3001L, allotted.getLongValue("dimension"));
    }

    // J15: rule R01 on RAdj with one template allotment (j13/bizalloc.json), of the default execute type (j13/bizexport.json).
    static String edit(Path data, String... steps) {
        // Six fixed arguments come first, then the steps in order. For example, two steps give an
        // array of 8 with the steps at indexes 6 and 7. Launcher runs the steps in array order.
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001",
                "param:iscommon=false"}, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return Launcher.run(args);
    }

    static Path rule() throws Exception {
        // Joins the four fixtures in the order listed into one new store file, so no two callers
        // share state.
        return J08Data.join("../j13/bizrule.json", "bizproc.json", "../j13/bizalloc.json", "../j13/bizexport.json");
    }

    /** The execute type switched to equity-only while templates are allotted is set back, with the tip. */
    @Test
    void equityOnlyIsRefusedWhileTemplatesAreAllotted() throws Exception {
        String out = edit(rule(), "set:executetype=4", "show:executetype");
        // endsWith makes the reset to 0, the tip and the shown value the last output. The value 4
        // therefore never remains in executetype.
        assertTrue(out.endsWith("setValue: executetype = 0\nshowTipNotification: 当前规则已经分配了模板，请反分配之后再切换执行类型\nshow: executetype = 0\n"), out);
    }

    /** An invest-only rule on RAdj is not saved: only EIRpt takes it. */
    @Test
    void investOnlyRuleOffEIRptIsNotSaved() throws Exception {
        Path data = rule();
        String out = edit(data, "set:executetype=5", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: “仅股权重算”执行类型的规则只允许定义在EIRpt过程上\n"), out);
        // The stored execute type is still "0", so the refused save wrote nothing.
        assertEquals("0", J08Data.read(data).getJSONArray("bcm_bizruleentity").getJSONObject(0).getString("executetype"));
    }

    // J15 BizRuleEditPlugin: rule R01 opened as above.
    /** bar_executeinfo: the rule's run history opens as a list in a main tab, on the rule's model and id. */
    @Test
    void executeInfoOpensTheRulesRunHistory() throws Exception {
        String out = edit(J15BizRuleEditTest.rule(), "item:bar_executeinfo");
        // modelid 1001 and bizruleid 2001 are those of the opened rule.
        assertTrue(out.endsWith("showForm: bcm_brexecuteinfo {modelid=1001, bizruleid=2001}\n"), out);
    }
}
