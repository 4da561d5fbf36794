/*
 * Drives the paper-template scenario-set form headlessly through Launcher.run, which takes the
 * form key, its plugin, the model data and scripted steps, and returns the printed trace. The
 * tests check only the trace. One test opens the scenario F7 on a one-row entry. The other hands
 * in two selected items, the second without an id, and clicks confirm.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.TemplateMutiScenceSetPlugin;

/** J8: the scenario-set dialog of paper templates, its scenario F7. */
class J08TemplateSceneSetDialogTest {

    /** A row's scenario F7 lists only the scenarios of the dialog's model. */
    @Test
    void scenarioPickerOffersTheModelsScenarios() throws Exception {
        // The field step binds entryentity.scenario to the scenario member tree, so the F7 has
        // base data to open on. The rows step gives the entry the single row the F7 acts on.
        String out = Launcher.run("form", "bcm_templatemutiscenceset", TemplateMutiScenceSetPlugin.class.getName(), "data:" + J08Data.model(), "param:model=1",
                "rows:entryentity=1", "field:entryentity.scenario=bcm_scenemembertree", "f7:scenario");
        // endsWith makes the F7 the last thing printed, and its trailing filter "model = 1" must
        // come from param:model=1.
        assertTrue(out.endsWith("f7: scenario null {} [] [model = 1]\n"), out);
    }

    // J8: the paper templates' scenario-set dialog (TemplateMutiScenceSetPlugin btn_confirm) with a row left without a scenario.
    /** Actual (221) in a first row, a second row without a scenario: the confirm is refused and nothing handed back. */
    @Test
    void aRowWithoutAScenarioIsRefused() throws Exception {
        // The items go in as the selecteditems parameter, serialized by ObjectSerialUtil. The
        // second map has scope and isexcept but no "id", so the dialog's second row gets no
        // scenario.
        String items = ObjectSerialUtil.toByteSerialized(Arrays.asList(MapInitHelper.ofMap("id", 221L, "scope", "10", "isexcept", "0"),
                MapInitHelper.ofMap("scope", "10", "isexcept", "0")));
        String out = Launcher.run("form", "bcm_templatemutiscenceset", TemplateMutiScenceSetPlugin.class.getName(), "data:" + J08Data.model(), "param:model=1",
                "field:entryentity.scenario=bcm_scenemembertree", "param:selecteditems=" + items, "click:btn_confirm");
        // All three conditions must hold: row 0 took 221 from the first item, the error is the
        // last line printed, and nothing was handed back anywhere.
        assertTrue(out.contains("setValue: scenario[0] = 221\n") && out.endsWith("showErrorNotification: 情景成员不能为空。\n") && !out.contains("returnDataToParent"), out);
    }
}
