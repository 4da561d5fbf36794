/*
 * Drives report-template moves between catalogs in two stages: the template list opens the move
 * dialog, and the dialog is then launched on its own with the parameters the list passed it. The
 * first stage captures the list's catalog filter from the showForm output with a regular
 * expression and hands it to the dialog unchanged. The dialog's catalog tree, its search and the
 * bar_add move are checked in the output, and the moved catalogs are read back from the data file
 * the dialog writes. The last test opens the dialog as the adjustment list does, on entry
 * catalogs, through J08Data.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J8: moving report templates to another catalog, from the template list through the move dialog. */
class J08TemplateMoveTest {

    /**
     * Copies the templates fixture over target/j08/templates.json and returns that path, so each
     * test starts from unchanged catalogs.
     */
    private static Path data() throws Exception {
        Path data = Paths.get("target", "j08", "templates.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/templates.json"), data, StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    private static String list(Path data, String... steps) {
        // Seven fixed arguments open bcm_templatelist on model 1 with a boolean treecheckbox
        // field; the steps are appended from index 7 in order.
        String[] args = new String[7 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean"}, 0, args, 0, 7);
        System.arraycopy(steps, 0, args, 7, steps.length);
        return Launcher.run(args);
    }

    @Test
    void selectedTemplatesMoveToTheFocusedCatalog() throws Exception {
        Path data = data();
        // Templates 80 and 81 are selected in the list before the move item is pressed, so the
        // dialog opens for them.
        String out = list(data, "select:billlistap=bcm_templateentity:80,81", "item:btn_movetemplate");
        // Captures the dialog parameters as the text between the braces of the showForm line, up
        // to its newline.
        Matcher m = Pattern.compile("showForm: bcm_templatemove \\{(.*)\\}\n").matcher(out);
        assertTrue(m.find(), out);
        String shown = m.group(1);
        assertTrue(shown.contains("cataLogEntryentity=bcm_templatecatalog") && shown.contains("entryentity=bcm_templateentity")
                && shown.contains("pluginName=" + TemplateListPlugin.class.getName()) && shown.contains("KEY_MODEL_ID=1"), shown);
        // The filter is taken as the run of characters the pattern allows and passed on untouched;
        // its content is not inspected.
        Matcher filter = Pattern.compile("template_customQfiter=([A-Za-z0-9+/=]+)").matcher(shown);
        assertTrue(filter.find(), shown);

        // the dialog as the list opened it: report-template catalogs only, the selection moved to the focused one
        out = Launcher.run("form", "bcm_templatemove", TemplateMovePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "param:entryentity=bcm_templateentity", "param:cataLogEntryentity=bcm_templatecatalog",
                "param:pluginName=" + TemplateListPlugin.class.getName(), "param:template_customQfiter=" + filter.group(1),
                "parentselect:billlistap=bcm_templateentity:80,81", "focus:templatecatalog=71", "click:bar_add");
        // The tree shows Balance sheets but not Adjustments, so the filter passed from the list
        // keeps that catalog out.
        assertTrue(out.contains("\"text\":\"Balance sheets\"") && !out.contains("Adjustments"), out);
        // The dialog stores the selection in the parent page cache under selectData before it
        // returns.
        assertTrue(out.contains("parent.pageCache.put: selectData = "), out);
        // The focused catalog id 71 goes back to the list and must be the last output.
        assertTrue(out.endsWith("returnDataToParent: 71\n"), out);
        Map<Long, String> catalogs = new TreeMap<>();
        JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_templateentity")
                .forEach(o -> catalogs.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getString("templatecatalog")));
        // Only the selected 80 and 81 move to 71; 82 keeps catalog 70.
        assertEquals("{80=71, 81=71, 82=70}", catalogs.toString());
    }

    @Test
    void moveWithoutASelectionAsksForOne() throws Exception {
        // Without a selection the move item stops at a tip, which is the last output, so no dialog
        // opens.
        assertTrue(list(data(), "item:btn_movetemplate").endsWith("showTipNotification: 请选择模板。\n"));
    }

    /* J8: the move dialog's catalog search; the same dialog as the adjustment list opens it. */
    /** search: "SHEETS" finds the catalogs whose name holds it (Balance sheets) and focuses the first; a text no catalog holds is told. */
    @Test
    void searchFocusesTheFirstCatalogHoldingTheText() throws Exception {
        // Uses its own target file, so this run shares no data with the move test's copy.
        Path data = Paths.get("target", "j08", "templates-move-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/templates.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // the catalog filter the template list hands the dialog
        Matcher filter = Pattern.compile("template_customQfiter=([A-Za-z0-9+/=]+)").matcher(Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:80", "item:btn_movetemplate"));
        assertTrue(filter.find());
        // Two searches run in turn on the same dialog: SHEETS, then payroll.
        String out = Launcher.run("form", "bcm_templatemove", TemplateMovePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "param:entryentity=bcm_templateentity", "param:cataLogEntryentity=bcm_templatecatalog", "param:pluginName=" + TemplateListPlugin.class.getName(),
                "param:template_customQfiter=" + filter.group(1), "search:searchap=SHEETS", "search:searchap=payroll");
        // The first search caches the single matching row and focus index 0; SHEETS matching
        // Balance sheets shows that the match ignores case.
        assertTrue(out.contains("pageCache.put: rowlist = [{\"disabled\":false,\"expend\":false,\"id\":\"71\",\"isOpened\":true,\"leaf\":false,\"parentid\":\"70\","
                + "\"text\":\"Balance sheets\"}]\npageCache.put: focus = 0\n"), out);
        // The second search matches nothing, so a tip is the last output.
        assertTrue(out.endsWith("showTipNotification: 暂无相关数据。\n"), out);
    }

    /**
     * bar_add, opened by the adjustment list (entry catalogs, bcm_rptadjust): the ticked adjustment ADJ01 passes the permission and scene
     * checks and moves from Adjustments to the focused Eliminations; the list gets the catalog back.
     */
    @Test
    void tickedAdjustmentMovesToTheFocusedEntryCatalog() throws Exception {
        // J08Data.model prepares the adjustment-catalog fixture and gives the path the dialog runs
        // on.
        Path data = J08Data.model("adjcatalog.json");
        // cataLogType passes a filter of catalogtype = 3 in place of the list's filter, and
        // entryentity names bcm_rptadjust, so the dialog works on entry catalogs and adjustments;
        // no pluginName is given here.
        String out = Launcher.run("form", "bcm_templatemove", TemplateMovePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "param:cataLogType=[{\"property\":\"catalogtype\",\"cp\":\"=\",\"value\":\"3\"}]", "param:entryentity=bcm_rptadjust",
                "param:cataLogEntryentity=bcm_templatecatalog", "parentselect:billlistap=bcm_rptadjust:8001", "focus:templatecatalog=71", "click:bar_add");
        // The tree holds the entry catalog root and no report-template catalog.
        assertTrue(out.contains("\"text\":\"分录分类\"") && !out.contains("Report templates"), out);
        assertTrue(out.endsWith("returnDataToParent: 71\n"), out);
        JSONObject moved = J08Data.read(data).getJSONArray("bcm_rptadjust").getJSONObject(0);
        // Adjustment 8001 now points at catalog 71.
        assertEquals("8001/71", moved.getString("id") + "/" + moved.getString("templatecatalog"));
    }
}
