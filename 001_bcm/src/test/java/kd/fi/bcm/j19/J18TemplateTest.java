/*
 * Opens the template editor on model 100's data and drags Scenario from the default panel to the
 * parameter panel and back. It then fills an internal company member, a number and a name, and
 * runs the save operation. The transcript must show the field locked and cleared on the first drop
 * and unlocked on the second. The save is cancelled and leaves no template in the file.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateSaveOp;
import kd.fi.bcm.j08.J08Data;

/** J18 on model 100's disclosure model 22 (j17/model100.json): a template's dimension dragged back from the parameter panel. */
class J18TemplateTest {

    @Test
    void aDimensionDraggedBackFromTheParameterPanelWantsItsDefaultMemberAgain() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/model100.json");
        // Both drops are custom events on defdimpanel whose payload names a panel and the field
        // scenario_f7; their order leaves the field back among the defaults.
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), "data:" + file, "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22",
                "custom:defdimpanel=drop,[\"parampanel\",\"scenario_f7\"]", "custom:defdimpanel=drop,[\"defdimpanel\",\"scenario_f7\"]",
                "control:internalcompany_f7=plugin", "field:internalcompany_f7=bcm_icmembertree", "f7:internalcompany_f7",
                "closed:internalcompany_f7=record:bcm_icmembertree:3033", "set:number=T8", "set:name=Eight", "op:save=" + DiscTemplateSaveOp.class.getName());
        // to the parameters: Scenario locked and its default member cleared; back: editable again, still without a default member,
        // so the save asks for it (with Scenario left a parameter the same save goes through, J19ActionsTest)
        assertTrue(out.matches("(?s).*setEnable: \\[scenario_f7] = false\n.*setValue: scenario_f7 = null\nsetEnable: \\[scenario_f7] = true\n.*"), out);
        assertTrue(out.endsWith("showTipNotification: 请输入参数页签的必填项。\noperation: save cancelled\n"), out);
        // The file has no fidm_template array at all after the run, since the cancelled save wrote
        // nothing.
        assertTrue(J08Data.read(file).getJSONArray("fidm_template") == null);
    }
}
