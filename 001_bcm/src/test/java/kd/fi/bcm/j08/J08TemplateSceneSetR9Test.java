package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.papertemplate.TemplateMutiScenceSetPlugin;

/** J8: the scenario-set dialog of paper templates, its scenario F7 (round 9). */
class J08TemplateSceneSetR9Test {

    /** A row's scenario F7 lists only the scenarios of the dialog's model. */
    @Test
    void scenarioPickerOffersTheModelsScenarios() throws Exception {
        String out = Launcher.run("form", "bcm_templatemutiscenceset", TemplateMutiScenceSetPlugin.class.getName(), "data:" + J08Data.model(), "param:model=1",
                "rows:entryentity=1", "field:entryentity.scenario=bcm_scenemembertree", "f7:scenario");
        assertTrue(out.endsWith("f7: scenario null {} [] [model = 1]\n"), out);
    }
}
