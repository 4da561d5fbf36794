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

/** J8: moving report templates to another catalog, from the template list through the move dialog. */
class J08TemplateMoveTest {

    private static Path data() throws Exception {
        Path data = Paths.get("target", "j08", "templates.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/templates.json"), data, StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    private static String list(Path data, String... steps) {
        String[] args = new String[7 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean"}, 0, args, 0, 7);
        System.arraycopy(steps, 0, args, 7, steps.length);
        return Launcher.run(args);
    }

    @Test
    void selectedTemplatesMoveToTheFocusedCatalog() throws Exception {
        Path data = data();
        String out = list(data, "select:billlistap=bcm_templateentity:80,81", "item:btn_movetemplate");
        Matcher m = Pattern.compile("showForm: bcm_templatemove \\{(.*)\\}\n").matcher(out);
        assertTrue(m.find(), out);
        String shown = m.group(1);
        assertTrue(shown.contains("cataLogEntryentity=bcm_templatecatalog") && shown.contains("entryentity=bcm_templateentity")
                && shown.contains("pluginName=" + TemplateListPlugin.class.getName()) && shown.contains("KEY_MODEL_ID=1"), shown);
        Matcher filter = Pattern.compile("template_customQfiter=([A-Za-z0-9+/=]+)").matcher(shown);
        assertTrue(filter.find(), shown);

        // the dialog as the list opened it: report-template catalogs only, the selection moved to the focused one
        out = Launcher.run("form", "bcm_templatemove", TemplateMovePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "param:entryentity=bcm_templateentity", "param:cataLogEntryentity=bcm_templatecatalog",
                "param:pluginName=" + TemplateListPlugin.class.getName(), "param:template_customQfiter=" + filter.group(1),
                "parentselect:billlistap=bcm_templateentity:80,81", "focus:templatecatalog=71", "click:bar_add");
        assertTrue(out.contains("\"text\":\"Balance sheets\"") && !out.contains("Adjustments"), out);
        assertTrue(out.contains("parent.pageCache.put: selectData = "), out);
        assertTrue(out.endsWith("returnDataToParent: 71\n"), out);
        Map<Long, String> catalogs = new TreeMap<>();
        JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_templateentity")
                .forEach(o -> catalogs.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getString("templatecatalog")));
        assertEquals("{80=71, 81=71, 82=70}", catalogs.toString());
    }

    @Test
    void moveWithoutASelectionAsksForOne() throws Exception {
        assertTrue(list(data(), "item:btn_movetemplate").endsWith("showTipNotification: 请选择模板。\n"));
    }
}
