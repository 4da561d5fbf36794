/*
 * Drives the data set pages with scripted steps through J17Data.run and Launcher.run, then checks
 * the page's printed calls and re-reads the stored records with J08Data.read. The multi-value
 * tests share two helpers: edit opens data set 5003 for editing, and rows lists the codes of its
 * stored rows. Each test builds its own record file with J08Data.join, so it reads back only what
 * its own steps saved. The slice test saves through the page twice, because the second save must
 * keep what the first one stored.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetDimGuidePlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetSingleEditPlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DateSetMultiValueEditPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J19: the multi-value data set page keeps its stored rows right through deletes, previews and a read-only user; a data set on a
 * report slice keeps its slice when it is edited and saved again; the dimension guide takes a click on its tree's root; the multi-line
 * data set 5001 of j19/multiline.json (Entity E01 and E02 turned into columns) with j19/multiline-no-members.json, where no member
 * list is kept for the column dimension.
 */
class J19DatasetTest {

    /**
     * Opens fidm_dataset_multivalue_n in EDIT status on data set 5003 of model 100 with type 3,
     * then runs the caller's steps in the order given; the result is the page's printed output.
     */
    private static String edit(Path file, String... steps) {
        return J17Data.run(new String[] {"form", "fidm_dataset_multivalue_n", DateSetMultiValueEditPlugin.class.getName(), "data:" + file, "app:fidm",
            "status:EDIT", "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\""}, steps);
    }

    /**
     * Joins the number field of every stored fidm_dataset_multivalue record in stored order, each
     * followed by a space: rows F1 and F2 give "F1 F2 ", and no rows give "".
     */
    private static String rows(Path file) throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONArray rows = J08Data.read(file).getJSONArray("fidm_dataset_multivalue");
        rows.forEach(r -> ids.append(((JSONObject) r).getString("number")).append(' '));
        return ids.toString();
    }

    @Test
    void everyTickedStoredRowThatIsDeletedGoesOnSave() throws Exception {
        // The steps fill a third row (index 2) as F3, tick rows 0 and 1, delete them and save, so
        // only F3 may stay stored and rows must give exactly "F3 ".
        Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        String out = edit(file, "set:entryentity.formulanumber[2]=F3", "set:entryentity.formulaname[2]=Three", "set:entryentity.formulatype[2]=2",
                "set:entryentity.formulatext[2]=3+3", "select:entryentity=0,1", "op:deleteentry@entryentity", "click:btn_ok");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("F3 ", rows(file));
    }

    @Test
    void aRowAddedBeforeThePreviewIsStoredOnceWhenThePageIsSavedAgain() throws Exception {
        Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // The preview is confirmed before the save; "F1 F2 F3 " shows that the row typed before
        // the preview is stored once and not twice.
        String out = edit(file, "set:entryentity.formulanumber[2]=F3", "set:entryentity.formulaname[2]=Three", "set:entryentity.formulatype[2]=2",
                "set:entryentity.formulatext[2]=3+3", "click:preview", "confirm:dataset_preview_confirm=Yes", "click:btn_ok");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("F1 F2 F3 ", rows(file));
    }

    @Test
    void aReadOnlyUserCannotSaveThroughThePreview() throws Exception {
        Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Row 1's formula is changed to 3*3 before the preview, but it must not reach the store:
        // the stored formulatext stays 2*2, and the read-only notice is the last output.
        String out = edit(file, "param:dataset=\"true\"", "set:entryentity.formulatext[1]=3*3", "click:preview", "confirm:dataset_preview_confirm=Yes");
        assertEquals("2*2", J08Data.read(file).getJSONArray("fidm_dataset_multivalue").getJSONObject(1).getString("formulatext"));
        assertTrue(out.endsWith("showTipNotification: 当前数据集您仅有“只读”权限，不能保存。\n"), out);
    }

    @Test
    void aDataSetOnAReportSliceKeepsItsSliceWhenEditedAndSavedAgain() throws Exception {
        Path file = J08Data.join("../j19/disclosure.json", "../j19/slice.json");
        JSONObject records = J08Data.read(file);
        // The first component's rptdata is replaced with a sheet from J08Data.sheet and written
        // back as UTF-8 before any page opens, so both runs below read the changed record.
        records.getJSONArray("bcm_component_info").getJSONObject(0).put("rptdata", J08Data.sheet(new String[] {"1001", "ANone"}, "ICNone"));
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String single = DatasetSingleEditPlugin.class.getName();
        // The first run creates DS4 with source type 4, source 100 and model 71.
        Launcher.run("form", "fidm_dataset_single_edit", single, "data:" + file, "app:fidm", "field:datasrcid=long", "param:dmmodelid=\"100\"",
                "param:type=\"1\"", "set:number=DS4", "set:name=Slice", "set:datasrctype=4", "set:datasrcid=100", "set:extendsmodelid=71", "click:btn_ok");
        // Takes the id from the second stored fidm_dataset record, index 1, on the assumption that
        // DS4 is stored after the record already in the file.
        String id = J08Data.read(file).getJSONArray("fidm_dataset").getJSONObject(1).getString("id");
        // Reopens DS4 in EDIT status and saves it with no field changed.
        String out = Launcher.run("form", "fidm_dataset_single_edit", single, "data:" + file, "app:fidm", "field:datasrcid=long", "status:EDIT",
                "param:dataset_id=\"" + id + "\"", "param:dmmodelid=\"100\"", "param:type=\"1\"", "click:btn_ok");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONObject row = J08Data.read(file).getJSONArray("fidm_dataset_single").getJSONObject(1);
        // Source type, source and component are joined as "4/100/71" so that one comparison covers
        // all three, and the record's JSON serves as the failure message.
        assertEquals("4/100/71", row.getString("datasrctype") + "/" + row.getString("datasrcid") + "/" + row.getString("component"), row.toJSONString());
    }

    @Test
    void aClickOnTheDimensionTreesRootKeepsTheGuideAsItWas() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/year-member.json");
        // All members are added before the root of the tree is clicked; the value returned on
        // btnok must still be E.{Entity;E01}.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", DataSetDimGuidePlugin.class.getName(), data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "click:addallb", "nodeclick:treeviewap=root", "click:btnok");
        assertTrue(out.endsWith("returnDataToParent: E.{Entity;E01}\n"), out);
    }

    /** A column dimension without a member list turns every member of the rows into a column. */
    @Test
    void aColumnDimensionWithoutAMemberListTurnsEveryMemberIntoAColumn() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/multiline.json", "../j19/multiline-no-members.json");
        // Opens the preview of data set 5001 with the no-members records joined last.
        String out = Launcher.run("form", "fidm_previewds", "kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetPreviewPlugin", data, "app:fidm",
                "param:dmmodelid=\"100\"", "param:dataset_id=5001");
        String shown = "showForm: fidm_preview_multi_line {result=";
        // The result map is cut out of the showForm line, from the end of the prefix up to ",
        // dmmodelid=100}", and deserialized with ObjectSerialUtil. When the prefix is missing, the
        // whole output is compared instead, so the failure message shows what was printed.
        int at = out.indexOf(shown);
        String rows = at < 0 ? out : String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
                out.substring(at + shown.length(), out.indexOf(", dmmodelid=100}"))));
        // Expects a single row with the Process column followed by one column for each Entity
        // member, E01;North and E02;South.
        assertEquals("[{Process=IRpt;null, E01;North=12.5, E02;South=100}]", rows);
    }
}
