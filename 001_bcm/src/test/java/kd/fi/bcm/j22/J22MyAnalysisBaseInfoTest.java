/*
 * Runs the base info dialog for analysis 600 with catalog and permission class fields declared as
 * base data. It checks the required fields, the filter the catalog picker applies, and that a
 * saved permission class is shown again and kept. dialog only builds arguments and leaves running
 * them to each test. Both save runs share one data path, so the second run sees what the first
 * stored.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisBaseInfoPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the base info dialog of a my analysis (far_myanalysis_baseinfo, as the my-analysis list opens it) on analysis
 * 600 (catalog 300) of j22/far_analysis_store.json, with catalog 301 and the FAR permission class 950 of j22/far_permclass.json.
 */
class J22MyAnalysisBaseInfoTest {

    /**
     * The fixed head comes first so that field types and parameters exist before any set, f7 or
     * click step runs.
     */
    private static String[] dialog(Path data, String... steps) {
        String[] head = {"form", "far_myanalysis_baseinfo", MyAnalysisBaseInfoPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:analysis_id=600", "field:catalog=far_myanalysiscatalog", "field:permclass=bcm_permclass"};
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return all;
    }

    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_permclass.json");
    }

    /** OK refuses an analysis without a name or without a catalog; the catalog picker offers the model's catalogs. */
    @Test
    void aNameAndACatalogOfTheModelAreAskedFor() throws Exception {
        Path data = data();
        // "set:name=" clears the name before OK, and the tip must be the last line printed.
        assertTrue(Launcher.run(dialog(data, "set:name=", "click:btnok")).endsWith("\nshowTipNotification: 名称不能为空。\n"));
        assertTrue(Launcher.run(dialog(data, "set:catalog=", "click:btnok")).endsWith("\nshowTipNotification: 分类不能为空。\n"));
        // The picker's filter shows model = 11, taken from the modelId parameter, which limits the
        // catalogs to this model.
        assertTrue(Launcher.run(dialog(data, "f7:catalog")).endsWith("\nf7: catalog far_myanalysiscatalog {} [] [model = 11]\n"));
    }

    /** A permission class saved with the analysis is shown when the dialog opens again, and a later save keeps it. */
    @Test
    void thePermissionClassSavedIsShownAgainAndKept() throws Exception {
        Path data = data();
        // This first save stores catalog 301 and class 950 and returns the analysis id 600 to the
        // parent.
        assertTrue(Launcher.run(dialog(data, "set:catalog=301", "set:permclass=950", "click:btnok")).endsWith("\nreturnDataToParent: 600\n"));
        String again = Launcher.run(dialog(data, "set:name=Profit 2", "click:btnok"));
        // Reopening fills catalog and then permclass from the stored data, in that order, before
        // the rename is saved.
        assertTrue(again.contains("setValue: catalog = 301\nsetValue: permclass = 950\n") && again.endsWith("\nreturnDataToParent: 600\n"), again);
        JSONArray classes = J08Data.read(data).getJSONArray("bcm_permclass_entity");
        // The last entry of bcm_permclass_entity is taken as the link written for this analysis.
        JSONObject saved = classes.getJSONObject(classes.size() - 1);
        assertEquals("far_myanalysis", saved.getString("entityname"));
        // The link ties entity far_myanalysis, record 600, to permission class 950.
        assertEquals(600L, saved.getLongValue("entityid"));
        assertEquals(950L, saved.getJSONObject("permclass").getLongValue("id"));
    }
}
