package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J8: the move dialog's catalog search (round 8). */
class J08TemplateMoveR8Test {

    /** search: "SHEETS" finds the catalogs whose name holds it (Balance sheets) and focuses the first; a text no catalog holds is told. */
    @Test
    void searchFocusesTheFirstCatalogHoldingTheText() throws Exception {
        Path data = Paths.get("target", "j08", "templates-move-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/templates.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // the catalog filter the template list hands the dialog
        Matcher filter = Pattern.compile("template_customQfiter=([A-Za-z0-9+/=]+)").matcher(Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:80", "item:btn_movetemplate"));
        assertTrue(filter.find());
        String out = Launcher.run("form", "bcm_templatemove", TemplateMovePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "param:entryentity=bcm_templateentity", "param:cataLogEntryentity=bcm_templatecatalog", "param:pluginName=" + TemplateListPlugin.class.getName(),
                "param:template_customQfiter=" + filter.group(1), "search:searchap=SHEETS", "search:searchap=payroll");
        assertTrue(out.contains("pageCache.put: rowlist = [{\"disabled\":false,\"expend\":false,\"id\":\"71\",\"isOpened\":true,\"leaf\":false,\"parentid\":\"70\","
                + "\"text\":\"Balance sheets\"}]\npageCache.put: focus = 0\n"), out);
        assertTrue(out.endsWith("showTipNotification: 暂无相关数据。\n"), out);
    }
}
