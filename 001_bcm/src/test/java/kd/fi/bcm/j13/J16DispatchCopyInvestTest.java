/*
 * Opens the dispatch parameter form on the model fixture with task type 0 and a name. It clicks OK
 * after each missing value is supplied, then checks that every click is refused with its own tip,
 * in order, and that nothing is handed back.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J16 DispatchParamSettingPlugin.beforeSave: a copy-shareholding task (type 0). */
class J16DispatchCopyInvestTest {

    /** Named, type 0: no scenario, then no source scenario, then nothing ticked to copy: each OK click refused with its own tip;
     * merge nodes ticked, the checks go on to the organisation. Nothing handed back. */
    @Test
    void copyShareholdingRefusedUntilScenarioSourceAndContentAreGiven() throws Exception {
        Path data = J08Data.model();
        // The field: arguments give each field's base data or value type. Scenario 221 is used
        // both as the scenario and as the source scenario.
        String out = Launcher.run("form", "bcm_dispatchparam", "kd.fi.bcm.formplugin.schedule.DispatchParamSettingPlugin", "data:" + data, "app:bcm",
                "param:initdata={\"model\":1}", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:mergeentity=bcm_entitymembertree", "field:srcscenario=bcm_scenemembertree", "field:executeorder=boolean",
                "field:reexecute=boolean", "field:mergenode=boolean", "field:mergestruct=boolean", "field:investref=boolean", "field:dynamictype=boolean",
                "field:staticstock=boolean", "field:dynamicstock=boolean", "field:name=locale",
                "set:name=Nightly", "set:dispatchtype=0", "click:btn_ok", "set:scenario=221", "click:btn_ok", "set:srcscenario=221", "click:btn_ok", "set:mergenode=true", "click:btn_ok");
        // Only the tip lines are kept, joined by '|', so the count and order of the refusals are
        // checked exactly: four OK clicks give four tips. The last tip asks for an organisation,
        // which shows that ticking mergenode passed the content check.
        String tips = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("showTipNotification: ")).collect(java.util.stream.Collectors.joining("|"));
        assertEquals("showTipNotification: 请选择情景。|showTipNotification: 请选择数据来源.情景。|showTipNotification: 至少选择一项合并信息或持股比例信息。|showTipNotification: 请选择组织。", tips, out);
        // No returnDataToParent means no OK click was accepted.
        assertFalse(out.contains("returnDataToParent"), out);
    }
}
