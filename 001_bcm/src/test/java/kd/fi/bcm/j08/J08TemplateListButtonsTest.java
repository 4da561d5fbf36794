/*
 * Drives the report template list form through Launcher, one run per scenario. Each test checks
 * the button results in the returned text and in the data file the run writes back. The static
 * list helper fixes the form key, plugin class, app, model parameter and tree checkbox field. It
 * then appends the test's steps so they run in order, and later steps see the effects of earlier
 * ones. Some tests edit the fixture data, such as a template's stored sheet, before the run.
 * Others read the file or the temp-file cache afterwards. Serialized TemplateModel values passed
 * in or captured from showForm lines go through ObjectSerialUtil.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** J8: the report template list's new-template, order, import, formula-export, link-parse, page-setting, version, distribution and module-list buttons, a template opened from its row, the model switched, a non-financial template saved. */
class J08TemplateListButtonsTest {

    /**
     * Package-private so J08TemplateListTest can reuse it. It returns the text of Launcher.run,
     * which the tests search for lines such as showForm or showTipNotification.
     */
    static String list(Path data, String... steps) {
        String[] args = {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean"};
        // The fixed arguments come first and the steps follow in the order given. With the seven
        // fixed arguments and two steps the array has nine entries, and the last two are copied
        // from steps.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_addcustomtemplate opens the template's basic information on the focused catalog; in the cycle-table view it is refused. */
    @Test
    void newTemplateOpensOnTheFocusedCatalog() throws Exception {
        // The second btn_addcustomtemplate click comes after the switch to the cycle-table view,
        // so the refusal must be the last line of the output.
        String out = list(J08Data.model("templates.json"), "nodeclick:templatecatalog=71", "item:btn_addcustomtemplate", "item:cycletable_view",
                "item:btn_addcustomtemplate");
        assertTrue(out.contains("showForm: bcm_templateentity {modelId=1, catalog={\"name\":\"\",\"id\":\"71\"}, KEY_MODEL_ID=1}\n"), out);
        assertTrue(out.endsWith("showTipNotification: 请切换到模板视图后再操作。\n"), out);
    }

    /** btn_template_order opens the order dialog of the model; its answer (order changed) is told. */
    @Test
    void changedTemplateOrderIsToldOnReturn() throws Exception {
        // The closed step hands the order dialog's answer back with refresh=true, and the success
        // notification must follow the showForm directly.
        String out = list(J08Data.model("templates.json"), "item:btn_template_order", "closed:refresh=true");
        assertTrue(out.contains("showForm: bcm_template_order_popup {KEY_MODEL_ID=1}\nshowSuccessNotification: 修改成功\n"), out);
    }

    /** btn_import opens the import dialog into the focused catalog; btn_formula_import opens it for formulas, with no catalog. */
    @Test
    void importDialogTakesTheFocusedCatalogUnlessFormulasAreImported() throws Exception {
        // Both buttons run after the same catalog click, yet only the first dialog's parameters
        // carry the catalog key.
        String out = list(J08Data.model("templates.json"), "nodeclick:templatecatalog=71", "item:btn_import", "item:btn_formula_import");
        assertTrue(out.endsWith("showForm: bcm_templateimport {modelid=1, templatecatalog=71, importFormulas=false}\n"
                + "showForm: bcm_templateimport {modelid=1, importFormulas=true}\n"), out);
    }

    /** btn_formula_export writes the cells of the ticked template that hold a formula (B5 of T01), with the formula. */
    @Test
    void formulaExportWritesOnlyTheCellsWithAFormula() throws Exception {
        // The data file is edited before the run, so the launcher reads T01 with the formula
        // already in its stored sheet.
        Path data = J08Data.withSheet("model.json", "templates.json");
        JSONObject store = J08Data.read(data);
        // Entry 0 of bcm_templateentity is T01, the template ticked below as id 80.
        JSONObject t01 = store.getJSONArray("bcm_templateentity").getJSONObject(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(t01.getString("rptdata"));
        // Row and column indexes are zero-based: row 4, column 1 is B5, the cell the export must
        // list.
        sm.getBook().getSheet(0).getCell(4, 1, true).setFormula("B3+B4");
        t01.put("rptdata", JsonSerializerUtil.toJson(sm));
        // Writes the whole store back as UTF-8 JSON so the edited rptdata replaces the fixture's.
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = list(data, "select:billlistap=bcm_templateentity:80", "item:btn_formula_export");
        // The download action names the exported file, and the captured group is the key used to
        // read it from the temp-file cache.
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            assertEquals(1, book.getNumberOfSheets());
            // Each row becomes its formatted cell values, each followed by a space, then a closing
            // bar. So the row B5 with formula B3+B4 turns into "B5 B3+B4 |".
            for (Row row : book.getSheetAt(0)) {
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        // Only the ending is checked, so any header rows before B5 are not compared.
        assertTrue(rows.toString().endsWith("|B5 B3+B4 |"), rows.toString());
    }

    /** btn_analysis_link_member: without a ticked template it asks for one; for T02 the member combinations of its data area are stored. */
    @Test
    void linkParseStoresTheMemberCombinationsOfTheTickedTemplate() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json");
        // The first click has nothing ticked and must give the ask-for-a-template tip. Only then
        // is T02 (81) ticked for the second click.
        String out = list(data, "item:btn_analysis_link_member", "select:billlistap=bcm_templateentity:81", "item:btn_analysis_link_member");
        assertTrue(out.contains("showTipNotification: 请选择模板。\n") && out.endsWith("showTipNotification: V公式联查解析中，请稍后查看。\n"), out);
        // Reads the file the run wrote back; the first stored member snapshot must belong to
        // template 81.
        JSONObject snapshot = J08Data.read(data).getJSONArray("bcm_templatemember").getJSONObject(0);
        assertEquals(81L, snapshot.getLongValue("template"));
        // The first two rowcolinfo entries, joined with a space, carry the member combinations
        // found in T02's data area.
        assertEquals("Account:1001#InternalCompany:ICNone Account:ANone#InternalCompany:ICNone", snapshot.getJSONArray("rowcolinfo").getJSONObject(0)
                .getString("member") + " " + snapshot.getJSONArray("rowcolinfo").getJSONObject(1).getString("member"));
    }

    /** btn_dc_pagesetting: two ticked templates are refused, and so is T02 without a page dimension; with one (Account) its setting opens on T02. */
    @Test
    void pageDimensionSettingOpensOnOneTemplateWithPageDimensions() throws Exception {
        Path data = J08Data.withSheet("model.json", "templates.json");
        // Each of the three runs is separate. The first ticks two templates and must end in the
        // multi-template refusal.
        assertTrue(list(data, "select:billlistap=bcm_templateentity:80,81", "item:btn_dc_pagesetting")
                .endsWith("exception: kd.bos.exception.KDBizException: 公式取数默认页面维设置不支持多个模板同时设置，请选择一行后操作。\n"));
        assertTrue(list(data, "select:billlistap=bcm_templateentity:81", "item:btn_dc_pagesetting")
                .endsWith("exception: kd.bos.exception.KDBizException: 选中模板无页面维，不需要设置公式取数默认页面维设置。\n"));
        // Only this run adds the pagedim fixture, which gives T02 a page dimension, so the setting
        // form opens on pkId 81.
        assertTrue(list(J08Data.withSheet("model.json", "templates.json", "pagedim.json"), "select:billlistap=bcm_templateentity:81",
                "item:btn_dc_pagesetting").endsWith("showForm: bcm_templatepagemember {pkId=81, modelId=1}\n"));
    }

    /** btn_version's answer: the version picked in the version list (T02 V2, a financial template) opens in the template designer. */
    @Test
    void versionPickedInTheVersionListOpensInTheDesigner() throws Exception {
        // Template 83 is T02's second version, and the closed step answers the version list with
        // that id.
        String out = list(J08Data.model("templates.json", "tplversions.json", "finversion.json"), "select:billlistap=bcm_templateentity:83",
                "item:btn_version", "closed:btn_version=83");
        // The group stops at the first comma or brace, so it captures the whole serialized
        // template_model value.
        Matcher model = Pattern.compile("showForm: bcm_multiviewtemplate \\{.*isNew=true, KEY_MODEL_ID=1, template_model=([^,}]+)").matcher(out);
        assertTrue(model.find(), out);
        // Deserializing the captured text checks which template the designer received, not only
        // that the form opened.
        TemplateModel template = ObjectSerialUtil.deSerializedBytes(model.group(1));
        assertEquals("83 T02 Income V2", template.getId() + " " + template.getNumber() + " " + template.getName());
    }

    /** btn_distribution opens the organisation distribution on the ticked templates' numbers. */
    @Test
    void distributionOpensOnTheTickedTemplates() throws Exception {
        // Ticked ids 80 and 81 are handed on as their numbers T01 and T02, in that order.
        assertTrue(list(J08Data.model("templates.json"), "select:billlistap=bcm_templateentity:80,81", "item:btn_distribution")
                .endsWith("showForm: bcm_template_distribution {KEY_MODEL_ID=1, rows=[T01, T02]}\n"));
    }

    /** btn_modulelist: a model without disclosure management has no module list; with it (j08/dmmodel.json) the list opens in the parent page on it. */
    @Test
    void moduleListOpensOnTheModelsDisclosureModel() throws Exception {
        assertTrue(list(J08Data.model("templates.json"), "item:btn_modulelist").endsWith("showErrorNotification: 当前体系未启用披露管理功能无法查看组件列表\n"));
        // With dmmodel.json the model has disclosure management, and the section list opens on the
        // parent page rather than on the list.
        assertTrue(list(J08Data.model("templates.json", "dmmodel.json"), "field:modelbd=bcm_model", "item:btn_modulelist")
                .endsWith("parent.showForm: fidm_sectionlist {dmmodelid=1}\n"));
    }

    /**
     * A template's number clicked: T01, whose formula sync is running (j08/syncing.json), is not opened; T02, a non-financial template, opens in
     * its information page for editing, with its model.
     */
    @Test
    void templateOpenedFromItsRowUnlessItsFormulasSync() throws Exception {
        // Both hyperlink clicks run in one session: the first on T01, which syncing.json marks as
        // syncing, the second on T02.
        String out = list(J08Data.model("templates.json", "syncing.json"), "hyperlink:billlistap=number,bcm_templateentity:80",
                "hyperlink:billlistap=number,bcm_templateentity:81");
        assertTrue(out.contains("showTipNotification: 当前模板正在执行公式同步，请稍后再编辑模板。\n"), out);
        // Matches T02's information page: catalog 70, the non-financial flag, and the serialized
        // model captured up to the next comma or brace.
        Matcher model = Pattern.compile("showForm: bcm_templateentity \\{modelId=1, catalog=\\{\"name\":\"\",\"id\":\"70\"\\}, isnofinancial=yes, KEY_MODEL_ID=1, "
                + "template_model=([^,}]+)").matcher(out);
        assertTrue(model.find(), out);
        TemplateModel template = ObjectSerialUtil.deSerializedBytes(model.group(1));
        assertEquals("81 T02", template.getId() + " " + template.getNumber());
    }

    /** Another model picked (M02, j08/model2.json): the user's choice is stored and the catalog tree read again for M02, focused on its root. */
    @Test
    void modelSwitchedIsStoredAndItsCatalogTreeShown() throws Exception {
        Path data = J08Data.model("templates.json", "model2.json");
        // Declares modelbd as a bcm_model field, then sets it to model 2 as a user pick would.
        String out = list(data, "field:modelbd=bcm_model", "set:modelbd=2");
        assertTrue(out.contains("pageCache.put: KEY_MODEL_ID = 2\n"), out);
        // The catalog tree is cached as JSON holding only M02's root, and that root (75) becomes
        // the focused node.
        assertTrue(out.contains("pageCache.put: treelist = [{\"name\":\"All of M02\",\"number\":\"root\",\"id\":\"75\",\"parentid\":\"0\"}]\n"
                + "pageCache.put: focusnodeid = 75\n"), out);
        // The stored choice is checked in the data file: some bcm_userselect row must name model
        // 2.
        assertTrue(J08Data.read(data).getJSONArray("bcm_userselect").stream().anyMatch(r -> "2".equals(((JSONObject) r).getString("model"))));
    }

    /** The non-financial template dialog's answer (T03 renamed) is saved in place of the stored one, marked non-financial, with a blank version number. */
    @Test
    void nonFinancialTemplateHandedBackIsSavedInPlace() throws Exception {
        Path data = J08Data.model("templates.json");
        // The model handed back carries only id, number, name and model id, so the flags checked
        // below come from the save.
        TemplateModel template = new TemplateModel();
        template.setId(82L);
        template.setNumber("T03");
        template.setName("Staff numbers");
        template.setModelId(1L);
        // Only a closed step runs: the dialog's answer reaches the list as the serialized
        // template, with no button clicked first.
        list(data, "closed:nofinancialClose=object:" + ObjectSerialUtil.toByteSerialized(template));
        // Filtering by id 82 and expecting one row shows the answer replaced T03 rather than being
        // added beside it.
        List<Object> saved = J08Data.read(data).getJSONArray("bcm_templateentity").stream().filter(t -> ((JSONObject) t).getLongValue("id") == 82L)
                .collect(Collectors.toList());
        assertEquals(1, saved.size());
        JSONObject t03 = (JSONObject) saved.get(0);
        // The joined string is number, name, isfintemplate and versionnumber. The 0 marks it
        // non-financial, and the version number is a single blank.
        assertEquals("T03/Staff numbers/0/ ", t03.getString("number") + "/" + t03.getString("name") + "/" + t03.getString("isfintemplate") + "/"
                + t03.getString("versionnumber"));
    }
}
