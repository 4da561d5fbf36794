/*
 * Drives the linkage mapping editor through J25ActionsTest.editor and checks that a refused save,
 * and a close answered No, leave the stored mappings as they were. Each test first copies the JSON
 * store so that its edits stay in its own file. It then replays launcher steps and asserts on the
 * text transcript. Finally it reads the store back with J08Data.read to prove that nothing was
 * written.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.j08.J08Data;

/** J25: the mapping editor's (bcm_linkagemappingconfig) save refusals and unsaved close, on LM-01 (701) of j22/linkage_store_mappings.json. */
class J25EditorSaveRefusalsTest {

    /** A group whose target weights do not make 100, and a new mapping with only one group filled, are not saved; LM-01 keeps its weight. */
    @Test
    void weightsOtherThan100AndASingleGroupAreNotSaved() throws Exception {
        // Both editor runs below share this one copy, so the second run starts from whatever the
        // first left; because the first save is refused, that is still the original data.
        Path data = J22Files.copy("linkage_store_mappings.json");
        // LM-01's first row is stored with weight 100 (see the final assertion). Setting it to 50
        // leaves group Source's target sum short of 100, so bar_save stops at the weight check.
        String out = J25ActionsTest.editor(data, "set:entity1.weight1[0]=50", "item:bar_save");
        assertTrue(out.contains("\nshowTipNotification: 分组“Source”目标权重之和不等于100%，请修改。\n") && !out.contains("保存成功"), out);
        // bar_add opens a new mapping, LM-05, whose base-info dialog hands back no effective rows
        // (size 0). Only row 0 of group 1 is backfilled (Account 2001) and typed 1, so only one
        // group holds data.
        out = J25ActionsTest.editor(data, "item:bar_add", "closed:addBaseInfo={\"number\":\"LM-05\",\"name\":\"Debt again\",\"description\":\"\",\"effective\":{\"size\":0}}",
                "rowclick:entity1=0", "closed:backfill={\"Account\":\"2001\"}", "set:entity1.linkagetype1[0]=1", "item:bar_save");
        assertTrue(out.contains("\nshowTipNotification: 至少需要配置两组有效的数据。\n") && !out.contains("保存成功"), out);
        // The reduce joins the mapping numbers with ", " and adds the first entry's weight only
        // for LM-01. "LM-01 100, LM-02" thus shows that LM-05 was not appended and that the 50 was
        // not stored.
        assertEquals("LM-01 100, LM-02", J08Data.read(data).getJSONArray("bcm_linkagemapping").stream().map(JSONObject.class::cast)
                .map(m -> m.getString("number") + ("LM-01".equals(m.getString("number")) ? " " + m.getJSONArray("entryentity").getJSONObject(0).get("weight") : ""))
                .reduce((a, b) -> a + ", " + b).get());
    }

    /** A change left unsaved and the editor closed: No to the save question closes it (launcher step closes:shown) and LM-01 keeps its row. */
    @Test
    void noToTheSaveQuestionClosesWithoutSaving() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The close step comes after the edit, so the editor sees a changed page and asks the save
        // question; the confirm step answers that question with No.
        String out = J25ActionsTest.editor(data, "closes:shown", "set:entity1.weight1[0]=50", "close", "confirm:change2save_comfirm=No");
        // endsWith requires the form's close to be the last line of the transcript, so nothing is
        // saved after the No.
        assertTrue(out.contains("showConfirm: 数据已修改，是否要保存？ [change2save_comfirm]\n") && out.endsWith("\nclose: bcm_linkagemappingconfig\n")
                && !out.contains("保存成功"), out);
        assertEquals(100, J08Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getIntValue("weight"));
    }
}
