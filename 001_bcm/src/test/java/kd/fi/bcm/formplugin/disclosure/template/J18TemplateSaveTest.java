/*
 * Drives the template edit form and its save operation through Launcher and checks the transcript
 * of form calls that comes back. A new template saved from the form takes the catalog id passed as
 * a parameter and returns its new id to the caller. The template list opens the same form with its
 * own catalog id. A stored record whose second name-rule row lacks a required value is refused by
 * the save operation run on its own.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J18: a new report template is saved through its save operation, which checks the report-name rule rows and stops at the first incomplete one. */
class J18TemplateSaveTest {

    @Test
    void aNewTemplateIsSavedInItsCatalog() throws Exception {
        String data = J17Data.copy();
        // The field: arguments give the two entry grids their row types, the param: ones are what
        // an opener passes, and op:save binds the save operation class, so the form's save runs
        // the same checks as the operation-only run below.
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), data, "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "set:number=T2", "set:name=Notes", "op:save=" + DiscTemplateSaveOp.class.getName());
        assertTrue(out.contains("setValue: templatecatalog = 62\n"), out);
        // The backreference \1 requires the id in the save line to be the same id returned to the
        // parent, and (?s) lets .* span all the earlier transcript lines.
        assertTrue(out.matches("(?s).*operation: save fidm_template (\\d+)\nreturnDataToParent: \\1\n"), out);
        // the template list opens the same form for its focused catalog (the root, on opening)
        String list = Launcher.run("form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "item:bar_add");
        // The list sends catalog 61, not the 62 passed above, so the form's catalog comes from
        // whatever parameter its opener sends.
        assertTrue(list.endsWith("showForm: fidm_template {classname=" + DiscTemplateListPlugin.class.getName() + ", modelId=22, templateCatalogId=61}\n"), list);
    }

    @Test
    void aNameRuleRowWithoutItsSeparatorStopsTheSave() throws Exception {
        // The operation mode loads one record from a test resource; if the resource is absent,
        // getResource returns null and toURI throws.
        String record = Paths.get(getClass().getResource("/j17/template-namerule-incomplete.json").toURI()).toString();
        String out = Launcher.run("operation", "fidm_template", "save", record, DiscTemplateSaveOp.class.getName());
        // Comparing the whole transcript proves nothing runs after the refusal.
        assertEquals("validation: 第2行存在必录项未录入。\noperation: save refused\n", out);
    }
}
