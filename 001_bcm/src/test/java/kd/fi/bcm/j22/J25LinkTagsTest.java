/*
 * Runs the mapping list's update-link-tag action on a store that holds the j08 templates'
 * serialized sheets, then reads the sheets back to find which cells carry the mapping id. linkTags
 * opens the list on model 1 and fires bar_updatelinktag. tag deserializes one template's stored
 * sheet and reads the linkIds user object of one cell. The test runs the action twice, with the
 * mapping enabled and then disabled, and the same data file carries the state between the runs.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/** J25: linkage tags on the stored sheets of the j08 templates (J08Data.withSheet) with the mapping of j22/linkage_tags.json. */
class J25LinkTagsTest {

    /**
     * J25: the list's bar_updatelinktag tags the cells of the templates an enabled mapping uses (LM-03 703: template T01, account 1001,
     * partner ICNone) and of T01's versions (T02, same group), in their stored sheets; T03 stays untagged. Disabled, the tags are cleared.
     */
    @Test
    void updateLinkTagTagsTheCellsOfTheMappedTemplates() throws Exception {
        // withSheet builds a store whose template rows hold stored sheets; the j22 mapping file
        // adds LM-03.
        Path data = J08Data.withSheet("model.json", "templates.json", "../j22/linkage_tags.json");
        String out = linkTags(data);
        assertTrue(out.endsWith("showMessage: 更新全部模板联动标识成功。\n"), out);
        // Template indexes 0 and 1 (T01 and its version T02) must carry "703" on row 2 in both the
        // data and rptdata sheets, and index 2 (T03) must carry nothing. Row 3 is never tagged in
        // any template.
        for (int t = 0; t < 3; t++) {
            for (String field : new String[] {"data", "rptdata"}) {
                assertEquals(t < 2 ? "703" : null, tag(data, t, field, 2));
                assertEquals(null, tag(data, t, field, 3));
            }
        }
        JSONObject store = J08Data.read(data);
        // Status "0" disables LM-03. The store is written back to the file because the next
        // launcher run reads only the file.
        store.getJSONArray("bcm_linkagemapping").getJSONObject(0).put("status", "0");
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The second run, on the disabled mapping, removes the tag it set before.
        linkTags(data);
        assertEquals(null, tag(data, 0, "data", 2));
    }

    /** The link tag of the data cell in the given row of a template's stored sheet (field data or rptdata). */
    private static Object tag(Path data, int template, String field, int row) throws Exception {
        // The field names which of the template's two stored sheets to read; it is a JSON string
        // that JsonSerializerUtil turns back into a spread manager.
        String sheet = J08Data.read(data).getJSONArray("bcm_templateentity").getJSONObject(template).getString(field);
        // Only sheet 0 and column 1 are read, so the callers' row argument picks the cell; null
        // means no link tag.
        return JsonSerializerUtil.toSpreadManager(sheet).getBook().getSheet(0).getCell(row, 1).getUserObject("linkIds");
    }

    /**
     * Opens the mapping list on model 1 with its three filter fields typed and a focus template id
     * already cached, then fires bar_updatelinktag as the only step.
     */
    private static String linkTags(Path data) {
        return Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "app:cm", "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456",
                "item:bar_updatelinktag");
    }
}
