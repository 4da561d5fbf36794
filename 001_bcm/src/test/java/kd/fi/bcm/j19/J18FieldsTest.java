/*
 * Drives two field editors through scripted launcher steps. In the data set filter entry form, one
 * row's value picker is clicked before and after its field and condition are set. In the variable
 * editor, a fuzzy search is run on a period member field. Each test asserts the tips and enable
 * changes in the order the transcript records them.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.design.DatasetFilterEntryPlugin;
import kd.fi.bcm.formplugin.disclosure.variable.VariableEditPlugin;
import kd.fi.bcm.j08.J08Data;

/** J18: a data set filter row's member picker asked for too early, and a variable's member typed in. */
class J18FieldsTest {

    @Test
    void theFilterValuePickerWantsTheRowsFieldAndConditionAndNoneForIsNull() throws Exception {
        // One entry row is created and selected, then value is clicked three times: with no
        // dimension, with dimension 301 but no condition, and with condition is null. These three
        // clicks give the three responses asserted below.
        String out = Launcher.run("form", "fidm_dsfilter_entry", DatasetFilterEntryPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:KEY_MODEL_ID=22", "param:dmmodelid=22", "param:datasetId=5001", "control:entryentity.dimension=ComboEdit",
                "field:entryentity.dimension=text", "rows:entryentity=1", "row:entryentity=0", "click:value", "set:entryentity.dimension[0]=301", "click:value",
                "set:entryentity.condition[0]=is null", "click:value");
        assertTrue(out.contains("showTipNotification: 请先选择“筛选字段”。\nsetValue: dimension[0] = 301\nsetEnable: [value][0] = true\n"
                + "showTipNotification: 请先选择“筛选方式”。\n"), out);
        // a row filtering on "is null" takes no value: its value cell is locked and no picker opens
        assertTrue(out.endsWith("setValue: condition[0] = is null\nsetEnable: [value][0] = false\nsetEnable: [value][0] = false\n"), out);
    }

    @Test
    void aTypedPeriodMemberOffersNeitherTheCurrentNorTheLastPeriod() throws Exception {
        // The period member records are joined onto model 100's disclosure data, and the
        // launcher's data: prefix is added by hand.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/period-members.json");
        // After valuetype and disc_dim are set, the transcript shows the member type switched to
        // the period member tree. The fuzzy step then searches that tree for the text eriod.
        String out = Launcher.run("form", "fidm_disc_variable", VariableEditPlugin.class.getName(), data, "app:fidm", "param:DISC_MODEL_ID=\"100\"",
                "field:membervalue=bcm_periodmembertree", "field:disc_dim=text", "control:membervalue=plugin", "set:number=V9", "set:name=Month",
                "set:valuetype=4", "set:disc_dim=3000000001003", "fuzzy:membervalue=eriod");
        // the three period members hold the text; the search keeps only P12
        assertTrue(out.endsWith("setValue: dimmembertype = bcm_periodmembertree\nfuzzy: membervalue [4103]\n"), out);
    }
}
