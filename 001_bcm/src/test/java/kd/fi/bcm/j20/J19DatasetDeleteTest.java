/*
 * Deletes data sets of model 100 from the data set list on a copy of the dataset-refs data. del
 * launches the list on the given file and appends the steps. The first call checks the
 * empty-selection tip, and the second selects four ids and confirms. Each used or missing row gets
 * its own tip, and only the unused one is deleted.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetListPlugin;

/** J19: the data set list refuses to delete a data set that a design or a chapter library uses, or one already gone, and deletes the one nothing uses. */
class J19DatasetDeleteTest {

    private static String del(String data, String... steps) {
        String[] args = {"form", "fidm_datasetlist", DatasetListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=100"};
        return J17Data.run(args, steps);
    }

    @Test
    void eachUsedDataSetIsRefusedWithWhatUsesItAndTheUnusedOneIsDeleted() throws Exception {
        String data = J17Data.copy("/j20/dataset-refs.json");
        assertTrue(del(data, "item:btn_del").endsWith("showTipNotification: 请选择需要删除的数据。\n"));
        // The four ids cover a data set used by a design, one used by a chapter library, one whose
        // record is gone, and one nothing uses.
        String out = del(data, "select:billlistap=fidm_dataset:5103,5106,5199,5107", "item:btn_del",
                "confirm:delete_dataset_confirm=Yes");
        // The two reference tips are expected back to back, followed by one more tip.
        assertTrue(out.contains("showTipNotification: 数据集【InDesign】被分析设计【Design1】引用，无法删除。\n"
                + "showTipNotification: 数据集【InChapter】被章节库【ChapG】引用，无法删除。\n"
                + "showTipNotification: "), out);
        // a row whose record is gone (the stand-in's list row of a missing record has no name)
        assertTrue(out.contains("已删除，请刷新列表数据后再操作。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 成功删除1条数据。\n"), out);
        String stored = J17Data.stored(data);
        // FREE is gone while DSG is still stored, so the refused set was kept.
        assertTrue(!stored.contains("\"number\":\"FREE\"") && stored.contains("\"number\":\"DSG\""), stored);
    }
}
