/*
 * Presses OK on the data set filter entry three times, filling one more cell of its single row
 * before each press. Each press must stop on the first missing or invalid cell with an error that
 * names row 1.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.design.DatasetFilterEntryPlugin;

/** J18 on data set 5001 of disclosure model 22 (j17/disclosure-j18.json): the filter rows' checks on OK. */
class J18FilterEntryTest {

    @Test
    void aFilterRowWantsItsFieldAndConditionAndAPickedNotATypedMember() throws Exception {
        String[] head = {"form", "fidm_dsfilter_entry", DatasetFilterEntryPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
            "param:KEY_MODEL_ID=22", "param:dmmodelid=22", "param:datasetId=5001", "control:entryentity.dimension=ComboEdit", "field:entryentity.dimension=text",
            "field:entryentity.seq=int", "rows:entryentity=1", "row:entryentity=0", "set:entryentity.link[0]=and"};
        // The value is typed as Actual rather than picked, so the third OK is refused because the
        // value did not come through the member picker.
        String out = J17Data.run(head, "click:btnok", "set:entryentity.dimension[0]=301", "click:btnok", "set:entryentity.condition[0]==",
                "set:entryentity.value[0]=Actual", "click:btnok");
        assertTrue(out.matches("(?s).*showErrorNotification: 第 1 行请录入“筛选字段”。\n.*showErrorNotification: 第 1 行请录入“筛选方式”。\n"
                + ".*showErrorNotification: 第 1 行“筛选值”请通过维度成员F7页面选项录入。\n"), out);
        // No press may close the dialog with data, because every press failed a row check.
        assertTrue(!out.contains("returnDataToParent"), out);
    }
}
