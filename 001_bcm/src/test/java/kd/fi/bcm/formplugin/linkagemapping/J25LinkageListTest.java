/*
 * Runs the mapping list and the mapping row list on copies of linkage_list_mappings.json,
 * rereading the file after runs to see copies, status changes and deletions. The list's fixed
 * arguments live in one array and concat appends each run's selection, item and confirmation, so
 * each run opens the form afresh on the test's shared data copy. Runs within a test build on each
 * other: a copy made in one run is enabled, checked or deleted in the next.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/** J25: the mapping list's own actions on a stored mapping (LM-01, id 701, disabled, two groups) of the user's scenario; the list of mapping rows. */
class J25LinkageListTest {

    /**
     * Trims so a trailing newline adds no empty last element.
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Reads the whole array anew on each call, so it reflects the latest run's writes.
     */
    private static JSONArray mappings(Path data) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_linkagemapping");
    }

    /** A mapping is copied (disabled, its groups kept), enabled; a delete of both removes only the disabled copy. */
    @Test
    void aMappingIsCopiedEnabledAndOnlyDisabledOnesAreDeleted() throws Exception {
        Path data = J22Files.copy("linkage_list_mappings.json");
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456"};
        // Copying 701 appends a second mapping, read below as index 1.
        String copied = Launcher.run(concat(list, "select:billlistap=bcm_linkagemapping:701", "item:bar_copy"));
        assertTrue(copied.contains("showSuccessNotification: 复制成功。\n"), copied);
        JSONObject copy = mappings(data).getJSONObject(1);
        // The name is stored as a locale object, so its _locale value is read; the copy gets the
        // suffix copy.
        assertEquals("Cash to debtcopy", copy.getJSONObject("name").getString("_locale"));
        assertEquals("0", copy.getString("status"));
        assertEquals(2, copy.getJSONArray("entryentity").size());

        // Enables the original 701, not the copy, answering Yes to the confirmation.
        assertEquals("showSuccessNotification: 启用成功。",
                lastLine(Launcher.run(concat(list, "select:billlistap=bcm_linkagemapping:701", "item:bar_enable", "confirm:comfirm_enable=Yes"))));
        // Without a selection, delete stops before asking anything.
        assertEquals("showTipNotification: 请选择数据。", lastLine(Launcher.run(concat(list, "item:bar_delete"))));
        // Both are selected: enabled LM-01 fails, the disabled copy is deleted.
        assertEquals("showOperationResult: 共2张单据，成功1张，失败1张 [LM-01：只能删除未启用的数据。]", lastLine(Launcher.run(concat(list,
                "select:billlistap=bcm_linkagemapping:701," + copy.getLongValue("id"), "item:bar_delete", "confirm:comfirm_delete=Yes"))));
        // Only the enabled original is left.
        JSONArray left = mappings(data);
        assertEquals(1, left.size());
        assertEquals("LM-01", left.getJSONObject(0).getString("number"));
        assertEquals("1", left.getJSONObject(0).getString("status"));
    }

    /** The list of mapping rows (LinkageMappingDataListPlugin): an account that is not a leaf reads as all its detail members. */
    @Test
    void aParentAccountOfAMappingRowReadsAsAllItsDetailMembers() throws Exception {
        String out = Launcher.run("form", "bcm_linkagemapping", LinkageMappingDataListPlugin.class.getName(), "data:" + J22Files.copy("linkage_list_mappings.json"),
                "list:number,entryentity.groupname,entryentity.account");
        // One output row per group row; the parent account Assets reads as all its detail members,
        // while Debt shows by name.
        assertEquals("row: {id=701, number=LM-01, entryentity.groupname=Source, entryentity.account=Assets的所有下级明细成员, model=1}\n"
                + "row: {id=701, number=LM-01, entryentity.groupname=Target, entryentity.account=Debt, model=1}", out.trim());
    }

    /** The check finds a mapping and its copy repeat each other (a single one has no repeats); import opens the import page with this job's import plug-in. */
    @Test
    void theCheckFindsRepeatedMappingsAndImportOpensTheImportPage() throws Exception {
        Path data = J22Files.copy("linkage_list_mappings.json");
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456"};
        // A single mapping has nothing to repeat.
        assertEquals("showSuccessNotification: 无重复数据。", lastLine(Launcher.run(concat(list, "select:billlistap=bcm_linkagemapping:701", "item:bar_check"))));
        // The copy gives 701 a repeat; its id is read from index 1.
        Launcher.run(concat(list, "select:billlistap=bcm_linkagemapping:701", "item:bar_copy"));
        long copy = mappings(data).getJSONObject(1).getLongValue("id");
        String checked = Launcher.run(concat(list, "select:billlistap=bcm_linkagemapping:701," + copy, "item:bar_check"));
        // The message is followed by details after the bar.
        assertTrue(checked.contains("\nshowMessage: 检查结果如下，请点击“展示详情”。 | "), checked);
        String imported = lastLine(Launcher.run(concat(list, "item:bar_import")));
        // Import opens bos_importstart for bcm_linkagemapping with LinkageMappingImport as the
        // class name.
        assertTrue(imported.startsWith("showForm: bos_importstart {BillFormId=bcm_linkagemapping, ")
                && imported.contains("ClassName=kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport"), imported);
    }

    /**
     * Builds a new array and leaves head unchanged, so one head can serve every run.
     */
    private static String[] concat(String[] head, String... tail) {
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
