/*
 * Opens three small disclosure dialogs, each in its own launcher run: the value type picker, the
 * data set type selector, and the chapter catalog editor in add mode. The assertions read the
 * drawn tree, the form the selector opens together with its parameters, and the defaults and
 * picker filter of the catalog editor.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterCatalogEditPlugin;
import kd.fi.bcm.formplugin.disclosure.design.DataSetSelectPlugin;
import kd.fi.bcm.formplugin.disclosure.template.ValueTypeEditPlugin;

/** J18 on disclosure model 22 (j17/disclosure-j18.json): the value type, data set type and chapter catalog dialogs. */
class J18FormsTest {

    @Test
    void theDimensionValueTypePickerOffersNumberAndNameAndReturnsTheClickedOne() {
        // No data file is given; node 2, the second of the two drawn children, is clicked before
        // commit, so its text is what returns.
        String out = Launcher.run("form", "fidm_comboitem", ValueTypeEditPlugin.class.getName(), "param:nametype=dim", "tree:treeviewap",
                "nodeclick:treeviewap=2", "click:btn_commit");
        assertTrue(out.contains("tree: treeviewap [0 值类型 [1 编码, 2 名称]] focus=null\n"), out);
        assertTrue(out.endsWith("returnDataToParent: 名称\n"), out);
    }

    @Test
    void aSingleValueDataSetOpensItsEditorAndTheDialogClosesWhenTheEditorDoes() throws Exception {
        // closed:dataset=true feeds the editor's close back into this dialog, and that is why the
        // run ends with no further form shown.
        String out = Launcher.run("form", "fidm_datasetselect", DataSetSelectPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:DISC_MODEL_ID=\"22\"", "param:chapterid=501", "set:type=1", "click:btnok", "closed:dataset=true");
        // the editor of a single-value data set; its close (heard here) closes the dialog, nothing more is shown
        assertTrue(out.endsWith("showForm: fidm_dataset_single_edit {chapterid=501, dmmodelid=22, scope=2, KEY_MODEL_ID=22, type=1}\n"), out);
    }

    @Test
    void aChapterCatalogAddedUnderTheRootComesAfterItsSiblingsAndPicksAParentOfItsModel() throws Exception {
        // type=add with parent 71 opens a new catalog under the root; f7:parent opens the parent
        // picker so that its filter can be checked.
        String out = Launcher.run("form", "fidm_chaptergroup", ChapterCatalogEditPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:parent=71", "param:model=22", "param:catcalogType=1", "param:type=add", "field:parent=fidm_chaptergroup", "f7:parent");
        // the root already holds G1 and G2 (sequences 1, 2); the parent picker lists catalogs of model 22 only
        assertTrue(out.contains("setValue: parent = 71\nsetValue: sequence = 3\n"), out);
        assertTrue(out.endsWith("f7: parent fidm_chaptergroup {} [model = 22] []\n"), out);
    }
}
