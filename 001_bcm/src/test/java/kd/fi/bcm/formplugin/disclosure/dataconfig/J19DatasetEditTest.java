/*
 * Opens the data-set list and the single-value editor on disclosure model 22, each on a fresh copy
 * of the J17 data. It checks which group a new data set is opened for and which types the editor
 * accepts. It also checks that OK without a data source throws.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J19: new data sets are added from the list under a type group; the single-value editor takes types 1 and 2 only and refuses a save without a data source. */
class J19DatasetEditTest {
    private static final String FORM = DatasetSingleEditPlugin.class.getName();

    @Test
    void newOpensTheEditorForTheClickedGroupAndRefusesTheRoot() throws Exception {
        String list = DatasetListPlugin.class.getName();
        // Clicking tree node 1 focuses type group 1, which becomes the editor's type parameter.
        String out = Launcher.run("form", "fidm_datasetlist", list, J17Data.copy(), "app:fidm", "param:dmmodelid=22",
                "nodeclick:treeview_group=1", "item:btn_new");
        assertTrue(out.endsWith("showForm: fidm_dataset_single_edit {dmmodelid=22, type=1}\n"), out);
        // No node is clicked, so new is refused under the root.
        String root = Launcher.run("form", "fidm_datasetlist", list, J17Data.copy(), "app:fidm", "param:dmmodelid=22", "item:btn_new");
        assertTrue(root.endsWith("showTipNotification: 根节点下不能新增。\n"), root);
    }

    @Test
    void anUnknownDatasetTypeIsRefused() throws Exception {
        // Type 3 lies outside the accepted 1 and 2, so the editor already fails while opening.
        String out = Launcher.run("form", "fidm_dataset_single_edit", FORM, J17Data.copy(), "param:dmmodelid=\"22\"", "param:type=\"3\"");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 数据集类型错误。\n"), out);
    }

    @Test
    void aSaveWithoutADataSourceIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_single_edit", FORM, J17Data.copy(), "param:dmmodelid=\"22\"", "param:type=\"1\"",
                "set:number=DS1", "set:name=Data set 1", "click:btn_ok");
        // The value field already reads FMONEY when the save is refused, so it is filled on
        // opening and not on saving.
        assertTrue(out.contains("setValue: singlevalue = FMONEY\n"), out);
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: “数据来源”不能为空。\n"), out);
    }
}
