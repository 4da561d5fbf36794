/*
 * Drives the linkage mapping list and the base-info dialog plugins through Launcher.run, each call
 * being a scripted session whose printed trace of form events is searched for expected lines. The
 * first test opens the list with a cached template id, clicks bar_add, and checks the values the
 * list sets and the dialog it shows. The other tests open the dialog directly, set number and
 * name, and click btnok. They then check either what is handed back to the parent or which tip
 * refuses the input.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/** J25: a new linkage mapping from the mapping list (bar_add) and its base-info dialog, opened as the list opens it. */
class J25LinkageBaseInfoTest {

    /** The list shows the model of its opener and the user's last scenario; "add" under "no template" opens the base info dialog. */
    @Test
    void theListOpensTheBaseInfoDialogOfANewMapping() throws Exception {
        // The scenario is not passed as a parameter, so the 22 checked below has to come from the
        // store data.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(),
                "data:" + J22Files.copy("linkage_list_store.json"), "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456",
                "item:bar_add");
        assertTrue(out.contains("setValue: model = 1\nsetValue: scenario = 22\n"), out);
        // Only the last showForm is checked, so any form shown while the list opens does not
        // count.
        String shown = out.substring(out.lastIndexOf("showForm: "));
        // String.matches needs the whole substring to match, so this showForm must be the final
        // trace line, and the generated part of the number after DEFAULT- may be any non-space
        // run.
        assertTrue(shown.matches("showForm: bcm_linkagebaseinfoset \\{number=DEFAULT-\\S+, KEY_SCENARIO_ID=22, KEY_MODEL_ID=1}\n"), out);
    }

    /**
     * Every confirm run opens with model 11, scenario 22 and the starting number DEFAULT-0001,
     * then overwrites number and name before clicking btnok.
     */
    private static String confirm(String number, String name) {
        return Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "param:KEY_MODEL_ID=11",
                "param:KEY_SCENARIO_ID=22", "param:number=DEFAULT-0001", "set:number=" + number, "set:name=" + name, "click:btnok");
    }

    @Test
    void confirmHandsTheBaseInfoBackToTheList() {
        String out = confirm("DEFAULT-0001", "Cash to debt");
        assertTrue(out.contains("setValue: number = DEFAULT-0001"), out);
        // Neither description nor any effective entry is set, hence null and an empty effective
        // map.
        assertTrue(out.contains("returnDataToParent: {number=DEFAULT-0001, effective={size=0}, name=Cash to debt, description=null}"), out);
    }

    @Test
    void aNewMappingOpenedWithoutANumberHandsItsBaseInfoBack() {
        // Unlike confirm, no number parameter is given.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "param:KEY_MODEL_ID=11",
                "param:KEY_SCENARIO_ID=22", "set:number=NEW1", "set:name=Map", "click:btnok");
        assertTrue(out.contains("returnDataToParent: {number=NEW1, effective={size=0}, name=Map, description=null}"), out);
    }

    /** Opened without a scenario, a changed number is checked and the base info handed back. */
    @Test
    void aChangedNumberWithoutAScenarioIsHandedBack() {
        // No KEY_SCENARIO_ID parameter, and a number different from the one the dialog opened
        // with.
        String out = Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "param:KEY_MODEL_ID=11",
                "param:number=DEFAULT-0001", "set:number=NEW2", "set:name=Map", "click:btnok");
        assertTrue(out.contains("returnDataToParent: {number=NEW2, effective={size=0}, name=Map, description=null}"), out);
    }

    @Test
    void aNumberOfWrongFormIsRefused() {
        // The same exact tip is expected for every malformed number below.
        String tip = "showTipNotification: 模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。";
        // These begin with an underscore, dot or hyphen, hold two dots in a row, or contain a
        // space.
        for (String number : new String[] {"_A1", ".A1", "-A1", "A..B", "A B"}) {
            String out = confirm(number, "Map");
            // lastIndexOf takes the final tip, and trim drops the trailing newline; the number is
            // the message, so a failure names the case.
            assertEquals(tip, out.substring(out.lastIndexOf("showTip")).trim(), number);
        }
        // Dots, an underscore and a hyphen inside the number pass.
        assertTrue(confirm("A.B_1-2", "Map").contains("returnDataToParent: {number=A.B_1-2"));
        // A valid number with an empty name is still refused, by a different tip.
        assertTrue(confirm("A.B", "").contains("showTipNotification: 请输入名称。"));
    }
}
