/*
 * Drives the linkage mapping editor and list through Launcher.run, each test on its own copy of
 * linkage_store_mappings.json, then checks the recorded output and reads the data file back to see
 * what was stored. The steps are passed as launcher arguments and keep the order given, so item
 * clicks, dialog closings and confirmations happen in that sequence. editor fixes the arguments
 * that open stored mapping 701 and appends the steps; lastLine and mapping pick out the final
 * output line and one stored mapping. Several runs in one test share a data copy, so each later
 * run sees what the earlier ones saved.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/**
 * J25: the mapping editor's toolbar (bcm_linkagemappingconfig, as the list opens it for a stored mapping) and the list's
 * upgrade, disable and export, on two disabled mappings LM-01 (701: groups Source, Target) and LM-02 (702) of scenario 22.
 */
class J25LinkageActionsTest {

    /**
     * Trims first so a trailing newline adds no empty last element; for "a\nb\n" the result is
     * "b", and empty output gives "".
     */
    private static String lastLine(String out) {
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Rereads the file on every call, so it shows what the latest run wrote; index is the position
     * in the bcm_linkagemapping array, 0 being the mapping the editor opens as 701.
     */
    private static JSONObject mapping(Path data, int index) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_linkagemapping").getJSONObject(index);
    }

    /**
     * The fixed arguments open the editor as the list does for mapping 701 of scenario 22;
     * scenarioId, templateId and viewId are passed with literal quotes, modelId as a bare number.
     */
    private static String editor(Path data, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data,
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\""));
        // The caller's steps follow the fixed arguments and keep their order.
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /** A group renamed in the editor (the rename dialog gets the current name) is saved under its new name. */
    @Test
    void aRenamedGroupIsSavedUnderItsNewName() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The closed step stands for the rename dialog returning Origin; only the later bar_save
        // writes it to the file.
        String out = editor(data, "item:bar_modifygroupname", "closed:modifyGroupName=\"Origin\"", "item:bar_save");
        assertTrue(out.contains("showForm: bcm_modifygroupname {groupName=Source}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        // Only the first group is renamed; the second keeps Target.
        assertEquals("Origin", mapping(data, 0).getJSONArray("entryentity").getJSONObject(0).getString("groupname"));
        assertEquals("Target", mapping(data, 0).getJSONArray("entryentity").getJSONObject(1).getString("groupname"));
    }

    /** Base info edited in its dialog (opened for the mapping) is saved with the mapping; a new one's dialog gets a generated number. */
    @Test
    void editedBaseInfoIsSavedAndANewMappingGetsANumber() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The baseInfo JSON is what the dialog hands back; bar_add runs after the save so a new
        // mapping's dialog is checked in the same run.
        String out = editor(data, "item:bar_baseinfo", "closed:baseInfo={\"number\":\"LM-01\",\"name\":\"Cash to bank\",\"description\":\"moved\"}",
                "item:bar_save", "item:bar_add");
        // The serialized baseInfo varies, so it is matched with \S+; (?s) lets .* cross line
        // breaks.
        assertTrue(out.matches("(?s).*\nshowForm: bcm_linkagebaseinfoset \\{baseInfo=\\S+, viewId=701, KEY_SCENARIO_ID=22, KEY_MODEL_ID=1\\}\n.*"), out);
        // A new mapping's dialog gets a generated number and neither baseInfo nor viewId.
        assertTrue(out.contains("showForm: bcm_linkagebaseinfoset {number=DEFAULT-bcm_linkagemapping-000001, KEY_SCENARIO_ID=22, KEY_MODEL_ID=1}\n"), out);
        assertEquals("Cash to bank", mapping(data, 0).getString("name"));
        assertEquals("moved", mapping(data, 0).getString("description"));
    }

    /** Enabled, a mapping can't be saved until it is disabled again; unsaved changes can't be enabled; two groups stay. */
    @Test
    void anEnabledMappingIsNotSavedUntilDisabled() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // Removing the setEnable lines makes the tip the last line; the mapping has exactly two
        // groups, so deleting one is refused.
        assertEquals("showTipNotification: 至少保留2个分组。", lastLine(editor(data, "item:bar_delgroup").replaceAll("(?m)^setEnable: .*\n", "")));
        // The added group is an unsaved change, so enabling is refused; this run has no save step,
        // so the next run opens the stored mapping unchanged.
        assertTrue(editor(data, "item:bar_addgroup", "item:bar_enable").contains("showTipNotification: 请先保存联动配置，再设置状态:启用。\n"));
        assertTrue(editor(data, "item:bar_enable").contains("showSuccessNotification: 启用成功。\n"));
        // Status is stored as the string "1" when enabled and "0" when disabled.
        assertEquals("1", mapping(data, 0).getString("status"));
        // Both steps meet the now enabled mapping: the save is refused and the second enable is
        // reported as not needed.
        String enabled = editor(data, "item:bar_save", "item:bar_enable");
        assertTrue(enabled.contains("showTipNotification: 该联动配置已启用，不可保存。\n"), enabled);
        assertTrue(enabled.contains("showTipNotification: 已启用，无需再启用。\n"), enabled);
        assertTrue(editor(data, "item:bar_disable").contains("showSuccessNotification: 禁用成功。\n"));
        assertEquals("0", mapping(data, 0).getString("status"));
    }

    /** Previous and next walk the scenario's mappings: before the first and after the last the editor says so. */
    @Test
    void previousAndNextWalkTheScenariosMappings() throws Exception {
        // Previous on the first mapping stays put; next moves to 702, whose first group is From,
        // and the second next finds no later mapping.
        String out = editor(J22Files.copy("linkage_store_mappings.json"), "item:bar_previous", "item:bar_next", "item:bar_modifygroupname", "item:bar_next");
        assertTrue(out.contains("showTipNotification: 已经是第一条数据。\n"), out);
        assertTrue(out.contains("pageCache.put: viewId = 702\n"), out);
        assertTrue(out.contains("showForm: bcm_modifygroupname {groupName=From}\n"), out);
        assertTrue(out.contains("showTipNotification: 已经是最后一条数据。\n"), out);
    }

    /** The list's upgrade gives mapping rows without a my-company member the model's MCNone; a disabled mapping isn't disabled again. */
    @Test
    void upgradeFillsMyCompanyAndDisabledMappingsStayAsTheyAre() throws Exception {
        Path data = J22Files.copy("linkage_store_mappings.json");
        // The last slot is left empty and filled just below, so the same head can be copied for
        // the disable run.
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456", ""};
        list[list.length - 1] = "item:bar_upgrade";
        assertEquals("showSuccessNotification: 升级完成。", lastLine(Launcher.run(list)));
        // The second stored mapping's second row had no my-company member; the upgrade gives it
        // MCNone with range 10.
        JSONObject row = mapping(data, 1).getJSONArray("entryentity").getJSONObject(1);
        assertEquals("MCNone", row.getJSONObject("mycompany").getString("number"));
        assertEquals(10, row.getIntValue("mycompanyrange"));
        // Arrays.copyOf pads two nulls; the three assignments overwrite the bar_upgrade slot and
        // both padded slots, so the disable run does not upgrade again.
        String[] disable = Arrays.copyOf(list, list.length + 2);
        disable[list.length - 1] = "select:billlistap=bcm_linkagemapping:701";
        disable[list.length] = "item:bar_disable";
        disable[list.length + 1] = "confirm:comfirm_disable=Yes";
        // 701 is already disabled, so the result counts zero successes and one failure naming
        // LM-01.
        assertTrue(Launcher.run(disable).endsWith("showTipNotification: 成功禁用0条，失败1条。\n存在已禁用的数据不能再次禁用。[LM-01]\n"));
    }

    /**
     * Export (bar_export) writes the selected mappings with the form's import/export template (a bos_importtemplate record of
     * bcm_linkagemapping; its column layout is what the host's metadata service answers, here the data file's _services).
     */
    @Test
    void exportWritesTheSelectedMappings() throws Exception {
        // Both mappings are selected; the download action is expected as the last output line.
        String out = Launcher.run("form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + J22Files.copy("linkage_store_mappings.json"),
                "app:cm", "param:KEY_MODEL_ID=\"1\"", "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
                "cache:selectFocusTemplateId=NOTEMPLATEID123456", "select:billlistap=bcm_linkagemapping:701,702", "item:bar_export");
        // Cutting the fixed prefix leaves the key of the file in the temp file cache.
        String url = lastLine(out).substring("client.addAction: download ".length());
        // try-with-resources closes both the stream and the workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Rows are zero-based: row 2 holds field keys and data starts at row 4.
            assertEquals("number", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("LM-01", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("Debt to cash", sheet.getRow(5).getCell(1).getStringCellValue());
        }
    }
}
