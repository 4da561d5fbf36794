/*
 * Exercises the investment entry-point forms and two import paths against copies of
 * j26/invcase.json. Form runs go through J26Data.form with the shared field declarations put first
 * by steps. The relation import runs through Launcher.run with parent-page settings, so the import
 * plugin can read the search page's selection. Template import writes a serialized template under
 * target/j26 and uploads it, and each test re-reads the copied data to see what was stored.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;
import kd.fi.bcm.formplugin.invest.sheet.InvTmplImportPlugin;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

/** J27 entry points on the user's investment model (resources/j26/invcase.json: model 3, its scenario, year, period, scheme). */
class J27EntryPointsTest {

    /**
     * Type declarations for the five selection fields, each naming the entity its value refers to.
     */
    private static final String[] FIELDS = {"field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
            "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme"};

    /**
     * Returns FIELDS followed by the given steps in order, so the declarations always come before
     * any action; with no arguments the result is a copy of FIELDS.
     */
    private static String[] steps(String... more) {
        String[] all = new String[FIELDS.length + more.length];
        System.arraycopy(FIELDS, 0, all, 0, FIELDS.length);
        System.arraycopy(more, 0, all, FIELDS.length, more.length);
        return all;
    }

    @Test
    void changeCaseHandlingNeedsTheFullSelectionOpensItsDialogsAndDeletesOnlyUnfinishedRecords() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // One run covers the whole flow. btn_log is pressed first with only the model known and
        // gets the incomplete-selection tip. Then scenario, year and scheme are set and both
        // dialogs open, and finally the two delete attempts run, the second one confirmed with
        // Yes.
        String out = J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, steps("item:btn_log", "set:scenario=31", "set:year=32",
                "set:cslscheme=33", "item:btn_log", "item:btn_loadorg", "select:billlistap=bcm_invcasepagedim:51", "item:btn_delete",
                "select:billlistap=bcm_invcasepagedim:51,52", "item:btn_delete", "confirm:delete_confirm=Yes"));
        // No step sets the model: the form fills in 3 on its own when it opens.
        assertTrue(out.contains("setValue: model = 3\n"), out);
        assertTrue(out.contains("showTipNotification: 请选择完整体系、情景、财年、组织视图。\n"), out);
        // Both dialogs receive the ids set above (model 3, scenario 31, year 32, scheme 33), but
        // under different key names.
        assertTrue(out.contains("showForm: bcm_invcasehandleloglist {modelId=3, scenarioId=31, cslSchemeId=33, yearId=32}\n"), out);
        assertTrue(out.contains("showForm: bcm_invcaseloadorg {cslschemeId=33, modelId=3, scenarioId=31, yearId=32}\n"), out);
        // 51 has run (status 1): alone it is refused; with 52 the failed one goes, 51 and the other case's 53 stay
        assertTrue(out.contains("showTipNotification: 成功执行记录，无法删除。\nshowConfirm: 将要删除组织变动数据处理记录，是否继续删除？ [delete_confirm]\n"), out);
        // Reading back checks what the confirmed delete did: exactly two rows remain, in stored
        // order.
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_invcasepagedim");
        assertEquals(2, rows.size());
        assertEquals(51L, rows.getJSONObject(0).getLongValue("id"));
        assertEquals(53L, rows.getJSONObject(1).getLongValue("id"));
    }

    @Test
    void elimSheetListRefusesWithoutRecordsOrPeriodAndOpensGenerateAndCopyDialogs() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // Nothing is selected and only the model is known, so the record check and the selection
        // check both refuse. The last step, btn_generatepaper, still opens its setup with model 3.
        String empty = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, steps("item:btn_generate", "item:btn_delete",
                "item:btn_copyfrom", "item:btn_generatepaper"));
        assertTrue(empty.contains("showTipNotification: 请选择底稿记录。\n"), empty);
        assertTrue(empty.contains("showErrorNotification: 请选择体系，视图，财年，期间。\n"), empty);
        assertTrue(empty.endsWith("showForm: bcm_generatesheetset {model=3}\n"), empty);
        // With scenario 31, year 32, period 36 and scheme 33 set, copy-from opens its dialog with
        // those ids, no entity and copyfrom true.
        String copy = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, steps("set:scenario=31", "set:year=32",
                "set:period=36", "set:cslscheme=33", "item:btn_copyfrom"));
        assertTrue(copy.endsWith("showForm: bcm_invlimsheetcopyfrom {bcm_periodmembertree=36, cslscheme=33, bcm_fymembertree=32, bcm_scenemember=31, "
                + "bcm_entitymembertree=null, KEY_MODEL_ID=3, copyfrom=true}\n"), copy);
    }

    @Test
    void relationSearchOpensItsSettingsMethodAndLogPagesOnTheUsersModel() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // No scenario, year or period is set, so the settings page and the log page get 0 for each
        // of them and null for the org. Only the log page opens on the parent.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, steps("item:btn_mergemethod", "item:set_invrelation",
                "item:btn_relationlog"));
        assertTrue(out.contains("showForm: bcm_methodsetting {model=3}\n"), out);
        assertTrue(out.contains("showForm: bcm_invrelation_set {periodId=0, modelId=3, scenario=0, orgId=null, yearId=0}\n"), out);
        assertTrue(out.endsWith("parent.showForm: bcm_invrelationloglist {periodId=0, modelId=3, scenario=0, orgId=null, yearId=0}\n"), out);
    }

    @Test
    void templateImportChecksItsParametersAndImportsAnUploadedTemplateFile() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // Catalog 0 makes the open check fail, which shows an error and disables btnok.
        String bad = J26Data.form("bcm_invtmplimport", InvTmplImportPlugin.class, data, "param:KEY_MODEL_ID=\"3\"", "param:templatecatalog=\"0\"");
        assertTrue(bad.endsWith("showErrorNotification: 导入参数有问题，请检查体系、情景和模板分类。\nsetEnable: [btnok] = false\n"), bad);
        // no file uploaded: the import stops (the cause, 请先上传导入数据。, goes to the log)
        String noFile = J26Data.form("bcm_invtmplimport", InvTmplImportPlugin.class, data, "param:KEY_MODEL_ID=\"3\"", "param:templatecatalog=\"5\"",
                "param:KEY_SCENARIO_ID=\"31\"", "click:btnok");
        assertTrue(noFile.endsWith("exception: kd.bos.exception.KDBizException: 导入失败。\n"), noFile);
        // an exported template file (template IT01, process EJE, direct holding): on an extension model the model lacks,
        // nothing is imported; on its EXT1, the template is saved with its scenario
        String[] open = {"param:KEY_MODEL_ID=\"3\"", "param:templatecatalog=\"37\"", "param:KEY_SCENARIO_ID=\"31\""};
        // Both runs open with catalog 37 and differ only in the extension model of the uploaded
        // file.
        String failed = J26Data.form("bcm_invtmplimport", InvTmplImportPlugin.class, data, open[0], open[1], open[2],
                "upload:attachmentpanelap=" + templateFile("EXT9"), "click:btnok");
        // The file type is cached first. The failure message then gives one reason per template,
        // keyed by number and version (IT01-V1), and each line ends in CRLF.
        assertTrue(failed.endsWith("pageCache.put: file_type = json\nshowMessage: 模板导入失败。 | 导入失败的原因如下：\r\nIT01-V1：当前体系没有找到编码为[EXT9]的拓展维模型。\r\n\n"), failed);
        // A failed import leaves no bcm_papertemplate entry in the store at all.
        assertEquals(null, J26Data.read(data).get("bcm_papertemplate"));
        String imported = J26Data.form("bcm_invtmplimport", InvTmplImportPlugin.class, data, open[0], open[1], open[2],
                "upload:attachmentpanelap=" + templateFile("EXT1"), "click:btnok");
        assertTrue(imported.endsWith("showMessage: 全部模板导入成功。\n"), imported);
        // The stored template keeps its number and links ids found in the data: 43 for EXT1, 45
        // for process EJE, and catalog 37 from the page. Scenario 31 goes into a separate
        // bcm_tmplscenario row.
        JSONObject template = J26Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0);
        assertEquals("IT01", template.getString("number"));
        assertEquals(43L, template.getLongValue("extdimid"));
        assertEquals(45L, template.getLongValue("process"));
        assertEquals(37L, template.getLongValue("templatecatalog"));
        assertEquals(31L, J26Data.read(data).getJSONArray("bcm_tmplscenario").getJSONObject(0).getLongValue("scenario"));
    }

    @Test
    void relationImportSavesRowsOfTheSearchPagesSelectionAndRefusesAnUnknownType() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // The row fixture is read as UTF-8 from a path resolved against the working directory.
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "relation-rows.json")), StandardCharsets.UTF_8);
        String plugin = InvRelationSearchImportNewPlugin.class.getName();
        // the relation search page (parent) with its model, scheme, scenario, year, period, org range (E1) and node
        String[] parent = {"data:" + data, "parentset:model=bcm_model:3", "parentset:cslscheme=bcm_cslscheme:33",
                "parentset:scenario=bcm_scenemembertree:31", "parentset:year=bcm_fymembertree:32", "parentset:period=bcm_periodmembertree:36",
                "parentcache:isroot=true", "parentcache:nodeSelected=34",
                "parentcache:delOrgMenberPerm=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList("34")))};
        // The first run swaps relation type 2 in the row for 9, which the data does not hold.
        // concat puts the parent steps after the plugin arguments.
        String refused = kd.bos.launcher.Launcher.run(concat(new String[] {"import", plugin, "bcm_invrelation", row.replace("\"invrelatype\":\"2\"",
                "\"invrelatype\":\"9\"")}, parent));
        assertTrue(refused.contains("\"message\":\"不存在股比类型【9】。\""), refused);
        // E1 holds 60% of E2 directly: saved under E1's node
        String saved = kd.bos.launcher.Launcher.run(concat(new String[] {"import", plugin, "bcm_invrelation", row}, parent));
        assertTrue(saved.endsWith("\"success\":true}\n"), saved);
        JSONObject relation = J26Data.read(data).getJSONArray("bcm_invrelation").getJSONObject(0);
        // The org unit is the parent's selected node 34, and shareholder and investee are stored
        // as ids. The ratio is compared with compareTo, so a value stored with a different scale,
        // such as 60.00, still matches.
        assertEquals(34L, relation.getLongValue("orgunit"));
        assertEquals(40L, relation.getLongValue("shareholder"));
        assertEquals(38L, relation.getLongValue("investeecompany"));
        assertEquals(0, new java.math.BigDecimal("60").compareTo(relation.getBigDecimal("confirmscale")));
        // no selection on the parent: the batch is dropped
        assertTrue(kd.bos.launcher.Launcher.run("import", plugin, "bcm_invrelation", row, "data:" + J26Data.copy("j26/invcase.json"))
                .endsWith("result: null\n"));
    }

    /**
     * Returns a followed by b in one new array, leaving both inputs unchanged.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The export file of one template (serialized as the export writes it) on the given extension model. */
    private static String templateFile(String extModel) throws Exception {
        // The template has number IT01, version 1 and process EJE, with empty layout and entry
        // lists; only the extension model changes between calls.
        InvTemplate tmpl = new InvTemplate();
        tmpl.setNumber("IT01");
        tmpl.setName("Equity");
        tmpl.setVersionNumber("1");
        tmpl.setExtmodelNumber(extModel);
        tmpl.setProcessNumber("EJE");
        tmpl.setInvrelationTypeNumbers(new java.util.HashSet<>(Collections.singletonList("2")));
        tmpl.setFieldLayout(new ArrayList<>());
        tmpl.setInvSheetEntryList(new ArrayList<>());
        // Named by extension model, so the EXT9 and EXT1 uploads use separate files. Files.write
        // does not create target/j26, so that directory must already exist.
        Path file = Paths.get("target", "j26", "invtmpl-" + extModel + ".json");
        // The one-element list is serialized with ObjectSerialUtil and written as UTF-8 bytes, and
        // the returned path goes into the upload step.
        Files.write(file, ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList(tmpl))).getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }
}
