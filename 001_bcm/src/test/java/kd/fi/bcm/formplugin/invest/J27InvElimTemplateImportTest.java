/*
 * Sends two template rows through the import plugin with model 1 in the parent page cache. The
 * first row names M09 and the second names no model.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J27: elimination templates imported from the template list of model M01 (its KEY_MODEL_ID in the list's page cache): rows of another
 * model, or of none, are refused and the whole batch fails with nothing saved.
 */
class J27InvElimTemplateImportTest {

    @Test
    void refusesRowsOfAnotherModelOrOfNoneAndFailsTheBatch() throws Exception {
        // Fields both rows share: catalog C1, uncategorised, relation type 2, no scenarios and no
        // entries. Only the model part differs.
        String row = "\"templatecatalog\":{\"number\":\"C1\"},\"categorized\":\"0\",\"invrelatypenum\":\"2\",\"scenarios\":[],\"invelimtplentry\":[]";
        String out = Launcher.run("import", InvElimTemplatetImportPlugin.class.getName(), "bcm_invelimtemplate",
                "[{\"model\":{\"shownumber\":\"M09\"}," + row + "},{" + row + "}]",
                "data:" + J26Data.copy("j27-mergestruct.json"), "parentcache:KEY_MODEL_ID=1");
        assertTrue(out.contains("row 0: [请确认录入体系编码为当前体系。]\n"), out);
        assertTrue(out.contains("row 1: [体系不能为空。, 校验失败，请按提示修改后重新导入。]\n"), out);
        // The result still reports success true, but its data list is empty, so no row was
        // imported.
        assertTrue(out.endsWith("result: {\"data\":[],\"success\":true}\n"), out);
    }
}
