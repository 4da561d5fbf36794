/*
 * Exercises the adjustment pages of the bcm app: elimination settings, the entry catalog tree, the
 * share search list, the annual-account import, the offset template trees, the adjustment list,
 * the offset draft and the adjustment template dialog. Most tests pass Launcher.run a form id, a
 * plugin class, a JSON data file and scripted steps, then read the returned transcript of view
 * calls. Tests that check saving then read the data file back with J08Data.read. Two list tests
 * drive RptAdjustdListPlugin directly on a RecordingView, with no scripted run. Shared argument
 * builders fix the form parameters, and each test appends its own steps after them.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.AdjReportCatalogPlugin;
import kd.fi.bcm.formplugin.adjust.report.AdjustShareSearchListPlugin;
import kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin;
import kd.fi.bcm.formplugin.adjust.report.ListDataProviderExt4Adjust;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustBasicInfoPlugin;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.formplugin.adjust.template.AdjustTemplateTreeBottomPlugin;
import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin;
import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingListPlugin;

/** J13: elimination settings edited and saved, the entry catalog tree, the share search list, the adjustment list's data provider, a new adjustment's currencies. */
class J13AdjustmentsTest {

    /**
     * Fixed arguments come first and the test's steps are appended in order. The form therefore
     * always opens on model "1" and template 6001/AT01 before any pk:, set: or item: step runs.
     */
    private static String setting(Path data, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjsetting", AdjSettingEditPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1\"", "param:templateid=\"6001\"", "param:templatenumber=AT01"));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    @Test
    void settingSavedWithItsBalanceRowAndTemplateStamped() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        // pk:6101 loads the existing setting, so btn_confirm saves an edit rather than a new
        // record.
        String out = setting(data, "pk:6101", "set:name=Renamed", "item:btn_confirm");
        // A successful save reports through the parent view: the saved id goes into the parent's
        // page cache as the focus node, and a success notification comes last.
        assertTrue(out.endsWith("parent.pageCache.put: focusnodeid = 6101\nparent.showSuccessNotification: 保存成功。\n"), out);
        // Reading the file back proves the rename was persisted and that saving stamped a modify
        // time on the owning paper template.
        JSONObject saved = J08Data.read(data);
        assertEquals("Renamed", saved.getJSONArray("bcm_adjsetting").getJSONObject(0).getString("name"));
        assertNotNull(saved.getJSONArray("bcm_papertemplate").getJSONObject(0).get("modifytime"));
    }

    @Test
    void newSettingNumberedAfterTheTemplatesLastAndRowsChecked() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        // Without pk: the form creates a new setting, so the plugin fills in a number and a
        // process before validating the entry rows.
        String out = setting(data, "set:name=New", "set:businesstype=ARAP", "item:btn_confirm");
        // The new number follows on from the template's last one (AT01_0002), and process 273 is
        // filled in on the same pass.
        assertTrue(out.contains("setValue: number = AT01_0002\nsetValue: process = 273\n"), out);
        // A new setting with no entry rows is refused at confirm, and the transcript ends with
        // that error.
        assertTrue(out.endsWith("parent.showErrorNotification: 请至少填写一行分录明细。\n"), out);
        // a credit typed on the balance row clears its debit: no balance row is left
        out = setting(data, "pk:6101", "set:entryentity.credit[0]=X", "item:btn_confirm");
        // The credit typed on row 0 is followed by the debit of the same row being set to empty.
        assertTrue(out.contains("setValue: debit[0] = \n"), out);
        assertTrue(out.endsWith("parent.showErrorNotification: 请设置一行平衡数分录明细。\n"), out);
    }

    /** The settings list of a template (j13's data): the focused setting is enabled again, then deleted after confirming. */
    @Test
    void focusedSettingEnabledAndDeleted() throws Exception {
        // The data comes from the j13 folder rather than the j08 model files, with model 1001 as
        // that data's model.
        Path data = J08Data.join("../j13/adjsetting.json");
        // Disable, enable and delete run in that order on the focused setting, and the delete only
        // proceeds because the scripted confirm answers Yes.
        String out = Launcher.run("form", "bcm_adjsettinglist", AdjSettingListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=\"1001\"",
                "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_disable", "item:btn_enable", "item:btn_del",
                "confirm:callbackid_del_confirm=Yes");
        assertTrue(out.contains("showSuccessNotification: 禁用成功。"), out);
        assertTrue(out.contains("showSuccessNotification: 启用成功。"), out);
        assertTrue(out.contains("showConfirm: 确认是否删除？ [callbackid_del_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        // Deleting the last setting may either drop the entity's key from the file or leave an
        // empty array, so both count as deleted.
        assertTrue(!J08Data.read(data).containsKey("bcm_adjsetting") || J08Data.read(data).getJSONArray("bcm_adjsetting").isEmpty(), out);
    }

    @Test
    void entryCatalogDeletedOnlyWhenEmpty() throws Exception {
        Path data = J08Data.model("adjcatalog.json");
        // Steps are joined with spaces and later split on " ", so no argument built this way may
        // contain a space.
        String catalog = "form bcm_adjreportcatalog " + AdjReportCatalogPlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1 ";
        // Catalog 72 still has children or records, so the delete is refused even after Yes; the
        // following add then opens the catalog dialog with 72 as the parent.
        String out = Launcher.run((catalog + "focus:templatecatalog=72 item:btn_delcatalog confirm:deletecatalog_comfirm=Yes item:btn_addcatalog").split(" "));
        assertTrue(out.contains("showTipNotification: 分类下存在下级分类或记录，不能删除。\nshowForm: bcm_templatecatalog {catalogtype=3, KEY_MODEL_ID=1, parentid=72}"), out);
        // Catalog 71 is empty, so after the confirm nothing else is shown; the transcript ends
        // with the confirm prompt itself.
        out = Launcher.run((catalog + "focus:templatecatalog=71 item:btn_delcatalog confirm:deletecatalog_comfirm=Yes").split(" "));
        assertTrue(out.endsWith("showConfirm: 确认删除所选分类？ [deletecatalog_comfirm]\n"), out);
        // The remaining ids are joined with commas and bracketed. Only 71 has gone, and 72
        // survived its refused delete.
        assertEquals("[70,72,73]", J08Data.read(data).getJSONArray("bcm_templatecatalog").stream()
                .map(c -> ((JSONObject) c).getString("id")).reduce((a, b) -> a + "," + b).map(s -> "[" + s + "]").get());
    }

    @Test
    void shareSearchHandsTheChosenAdjustmentBack() throws Exception {
        Path data = J08Data.model("adjcatalog.json");
        // The hyperlink step names the list control, the clicked field and the row key; "8001" is
        // a header row of bcm_rptadjust.
        String out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=number,bcm_rptadjust:8001");
        // startsWith shows that handing the id back is the first thing the click does.
        assertTrue(out.startsWith("returnDataToParent: 8001\n"), out);
        // a share row's link hands back that row's share adjustment
        out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8011");
        assertTrue(out.startsWith("returnDataToParent: 8002\n"), out);
        // a share row whose organisation is gone
        out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8012");
        // When the share row's organisation no longer exists, nothing is handed back and the page
        // ends with a tip that the document is missing.
        assertTrue(out.endsWith("showTipNotification: 相关单据不存在，请重新操作\n"), out);
    }

    /** Annual-account (loss carry) import: open schemes of other before-members are kept; the same combination twice saves nothing. */
    @Test
    void annualAccountSchemesImportedUnlessTheirCombinationRepeats() throws Exception {
        Path data = J08Data.model("annual.json");
        String annual = InvAnnualAccountImportPlugin.class.getName();
        // Import mode takes the import plugin, the target entity, a file of rows and the data
        // file; the result is printed as JSON.
        String out = Launcher.run("import", annual, "bcm_annualaccount", "src/test/resources/j08/annual-rows.json", "data:" + data);
        // The last row's result and the overall result must both report success.
        assertTrue(out.endsWith("\"success\":true}],\"success\":true}\n"), out);
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_annualaccount").size());
        out = Launcher.run("import", annual, "bcm_annualaccount", "src/test/resources/j08/annual-repeat-rows.json", "data:" + data);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // duplicate-combination message exactly. For example, "a M b M" splits into 3 pieces,
        // which means 2 messages, one for each repeated row.
        assertEquals(2, out.split("存在重复的维度组合，不能保存。", -1).length - 1, out);
        // The refused rows leave the count at the 2 records saved by the first import.
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_annualaccount").size());
    }

    /** The trees under the offset template page (bcm_adjusttree_bottom, opened by RptAdjustOffsetTemplatePlugin with its own params). */
    @Test
    void offsetTemplateTreesShowTheChosenOrgBranchAndTheEntryTemplates() throws Exception {
        Path data = J08Data.model("adjtree.json");
        // The argument string ends with "selectOrgId=" so the org id appended next becomes its
        // value; it is split on spaces like the catalog tests.
        String tree = "form bcm_adjusttree_bottom " + AdjustTemplateTreeBottomPlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1"
                + " param:cslscheme=3 param:scenarioId=221 param:yearId=231 param:perioId=241 param:bussinessType=ERAdj param:selectOrgId=";
        // With org 101 selected and template node 80 clicked, the transcript holds both trees as
        // JSON in the page cache.
        String out = Launcher.run((tree + "101 nodeclick:treeview_template=80").split(" "));
        // The org tree cached under myorg_tree holds 102 as a non-leaf child of the selected 101.
        assertTrue(out.contains("pageCache.put: myorg_tree = {\"children\":[{\"disabled\":false,\"expend\":false,\"id\":\"102\",\"isOpened\":true,"
                + "\"leaf\":false,\"parentid\":\"101\",\"text\":\"C01 Company A Yuan\"}],"), out);
        // templates for entries (usage 1) of the year's version, under their catalog; T02 (usage 0) left out
        assertTrue(out.contains("\"children\":[{\"disabled\":false,\"expend\":false,\"id\":\"80\",\"isOpened\":false,\"leaf\":false,"
                + "\"parentid\":\"71\",\"text\":\"T01 Balance\"}]"), out);
        // The clicked template node is remembered in the page cache as the last step of the click.
        assertTrue(!out.contains("T02") && out.endsWith("pageCache.put: templateselectedNodeId = 80\n"), out);
        // Org 104 yields no usable organisation, so the page only shows a tip.
        assertTrue(Launcher.run((tree + "104").split(" ")).contains("showTipNotification: 无任何可用组织。\n"));

        // the offset template page opens those trees in its split panel with its own parameters
        out = Launcher.run("form", "bcm_adjustoffset_template", RptAdjustOffsetTemplatePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1\"", "param:model=1", "param:cslscheme=3", "param:scenarioId=221", "param:yearId=231", "param:perioId=241", "param:selectOrgId=101",
                "param:bussinessType=ERAdj");
        // The parameters printed for the tree page are those the offset template page received, so
        // the trees see the same scenario, year, period, org and business type.
        assertTrue(out.endsWith("showForm: bcm_adjusttree_bottom {cslscheme=3, bussinessType=ERAdj, perioId=241, selectOrgId=101, model=1, KEY_MODEL_ID=1, "
                + "scenarioId=221, yearId=231}\n"), out);
    }

    /** Behind the licence gate (bcm_rptadjustentry_* are licensed): the list's ListDataProviderExt4Adjust gives the entry fields their own properties. */
    @Test
    void detailListPagesCarryTheEntryFieldsTheProviderKept() {
        // No Launcher here: the list plugin is driven by hand on a RecordingView with no controls,
        // with the form id of the offset entry list and model 1.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setCustomParam("KEY_MODEL_ID", 1L);
        RecordingView view = new RecordingView(new HashMap<>(), parameter);
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        // The plugin is registered with the view's plugin proxy and then bound to the view, so
        // calls the plugin makes back on its view resolve against this RecordingView.
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        // The plugin installs its own list data provider on the event arguments.
        plugin.beforeCreateListDataProvider(args);
        assertTrue(args.getListDataProvider() instanceof ListDataProviderExt4Adjust);

        // The fields are copied into an ArrayList because the list Arrays.asList returns is
        // fixed-size and cannot grow or shrink.
        List<ListField> fields = new ArrayList<>(Arrays.asList(new ListField("number"), new ListField("adjustdata.debit")));
        args.getListDataProvider().setListFields(fields);
        // Without a display flag the list is in header mode, and the provider drops every
        // adjustdata.* field it is given.
        assertFalse(args.getListDataProvider().getListFields().stream().anyMatch(f -> f.getFieldName().startsWith("adjustdata.")), "header mode: entry fields left out");

        // The "detail" flag in the page cache switches the provider to detail mode, so a fresh
        // field list is set after it.
        view.getPageCache().put("display_flag", "detail");
        args.getListDataProvider().setListFields(new ArrayList<>(Arrays.asList(new ListField("number"), new ListField("adjustdata.debit"))));
        // An empty page typed as bcm_rptadjust lets the test see which properties packaging adds
        // to the type.
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType("bcm_rptadjust"), null);
        plugin.beforePackageData(new BeforePackageDataEvent(view, page));
        // After packaging, the page's type carries the entry field as a property of its own, which
        // detail rows need.
        assertNotNull(page.getDynamicObjectType().getProperty("adjustdata.debit"));
    }

    /**
     * Behind the licence gate: the basic-info dialog of a new adjustment closes ("newPage") and the list (AbstractAdjustBaseListPlugin)
     * opens the offset entry draft with the adjustment model and the dimensions chosen on the list.
     */
    @Test
    void newAdjustmentOpensTheOffsetDraftWithItsModel() throws Exception {
        // Its transcript is discarded; the call only runs BCMToFSAMsService.getModelNumber for
        // model 1 against the default model data before the view is built.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "1", "data:" + J08Data.model());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setCustomParam("KEY_MODEL_ID", 1L);
        List<FormShowParameter> shown = new ArrayList<>();
        java.util.Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", kd.bos.list.BillList.class);
        controls.put("treeview_entity", kd.bos.form.control.TreeView.class);
        // The draft is opened through the parent view, so this parent records every showForm
        // instead of displaying anything.
        RecordingView main = new RecordingView(new HashMap<>(), new FormShowParameter()) {
            @Override
            public void showForm(FormShowParameter p) {
                shown.add(p);
            }
        };
        // The list view declares the bill list and entity tree controls the plugin looks up, and
        // reports the recording parent as its parent.
        RecordingView view = new RecordingView(controls, parameter) {
            @Override
            public kd.bos.form.IFormView getParentView() {
                return main;
            }
        };
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        // The model id is put in the page cache as text, next to the Long custom parameter set
        // above.
        view.getPageCache().put("KEY_MODEL_ID", "1");
        ((kd.bos.list.BillList) view.getControl("billlistap")).setBillFormId("bcm_rptadjust");
        // The list's header holds the model, scenario, year and period as loaded records; the
        // draft's year is later taken from here.
        view.getModel().getDataEntity().set("model", BusinessDataServiceHelper.loadSingle(1L, "bcm_model"));
        view.getModel().getDataEntity().set("scenario", BusinessDataServiceHelper.loadSingle(221L, "bcm_scenemembertree"));
        view.getModel().getDataEntity().set("year", BusinessDataServiceHelper.loadSingle(231L, "bcm_fymembertree"));
        view.getModel().getDataEntity().set("period", BusinessDataServiceHelper.loadSingle(241L, "bcm_periodmembertree"));
        // These values stand for the result map the basic-info dialog hands back; merge is the org
        // node and journaltype is a string.
        java.util.Map<String, Object> basicInfo = new HashMap<>();
        basicInfo.put("bussnesstype", "ERAdj");
        basicInfo.put("number", "ADJ01");
        basicInfo.put("name", "Elimination");
        basicInfo.put("merge", 101L);
        basicInfo.put("journaltype", "1");
        basicInfo.put("balancetype", 1);
        basicInfo.put("template", 0L);
        // The "newPage" action id is what makes the list treat the closed dialog as a new
        // adjustment.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "newPage", basicInfo));

        // Exactly one form must be opened, the offset entry draft, in addNew mode.
        assertEquals(1, shown.size());
        FormShowParameter draft = shown.get(0);
        assertEquals("bcm_adjustoffset_entry", draft.getFormId());
        assertEquals("ERAdj", draft.getCustomParam("process"));
        assertEquals("addNew", draft.getCustomParam("loadType"));
        // yearId is the id of the year loaded onto the list, while mergeid is the merge value from
        // the dialog's result.
        assertEquals((Object) 231L, draft.getCustomParam("yearId"));
        assertEquals((Object) 101L, draft.getCustomParam("mergeid"));
        // The adjustment model travels as a serialized string; once deserialized, its process
        // matches the dialog's business type and its journal type "1" has become the int 1.
        AdjustModel adjust = (AdjustModel) ObjectSerialUtil.deSerializedBytes((String) draft.getCustomParam("adjust_model"));
        assertEquals("ERAdj", adjust.getProcess());
        assertEquals(1, adjust.getJournaltype());
    }

    /** The basic information of a new adjustment in several currencies takes the foreign currency of the organisation picked on the list (C01: CNY); one currency clears it. */
    @Test
    void multipleCurrencyTakesTheListsOrganisationsCurrency() throws Exception {
        // parentcache: puts node 102 in the parent list's cache as the picked organisation. The
        // field: steps declare the two fields' types, and multiplecurrency is set to 1 and then
        // back to 0.
        String out = Launcher.run("form", "bcm_adjust_basicinfo", RptAdjustBasicInfoPlugin.class.getName(), "data:" + J08Data.model("cslscheme.json"),
                "param:model=1", "param:cslscheme=3", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false", "param:scenario=221",
                "param:year=231", "param:period=241", "parentform:bcm_rptadjust", "parentcache:selectedNodeId=102", "field:multiplecurrency=text",
                "field:foreigncurrency=bcm_currencymembertree", "set:multiplecurrency=1", "set:multiplecurrency=0");
        // Turning multiple currency on shows the foreign-currency field and fills it with the
        // picked organisation's currency record (id 263, CNY).
        assertTrue(out.contains("setVisible: [foreigncurrency] = true\nsetValue: foreigncurrency = bcm_currencymembertree{id=263, number=CNY,"), out);
        // Turning it off hides the field again and clears its value to null, and this is the last
        // thing the page does.
        assertTrue(out.endsWith("setVisible: [foreigncurrency] = false\nsetValue: foreigncurrency = null\n"), out);
    }

    // J13: the offset draft's sort and save-as-template, the adjustment template's basic information.
    private static final String CREDIT_ROW = "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":10,\"v\":100}]}";

    /**
     * The same cells on row 2, but with 100 in column 9, the debit column.
     */
    private static final String DEBIT_ROW = "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"E02\"},{\"r\":2,\"c\":4,\"v\":\"1001\"},{\"r\":2,\"c\":9,\"v\":100}]}";

    /** dcsort (debit first): a credit row typed above a debit row is written back below it; the rows already in order are left with a note. */
    @Test
    void debitFirstSortMovesTheDebitRowAboveTheCreditRow() throws Exception {
        // The credit row is typed on row 1 above the debit row on row 2, and dcsort is pressed
        // twice.
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, DEBIT_ROW, "item:dcsort", "item:dcsort");
        // lastIndexOf picks the final write-back that starts at row 1, column 0, which is the one
        // the first sort made.
        String sorted = out.substring(out.lastIndexOf("adjustreport.updataValue[[{r=1, c=0"));
        // After sorting, row 1 holds the debit (column 9 = 100, column 10 empty) and column 11 is
        // -100.00. Row 2 holds the credit, with 100.00 in column 11.
        assertTrue(sorted.contains("{r=1, c=9, v=100}, {r=1, c=10, v=null}, {r=1, c=11, v=-100.00}"), sorted);
        assertTrue(sorted.contains("{r=2, c=9, v=null}, {r=2, c=10, v=100}, {r=2, c=11, v=100.00}"), sorted);
        // The second press finds the rows already debit-first and only shows a note, which ends
        // the transcript.
        assertTrue(out.endsWith("showSuccessNotification: 分录数据已经按照先借后贷排序了，不需要再排序。\n"), out);
    }

    /** btn_saveastmp opens the adjustment template dialog with the draft's types; the template picked there opens the common entry page with it and the draft's sheet. */
    @Test
    void savedAsTemplateTheDraftOpensTheCommonEntryPageWithThePickedTemplate() throws Exception {
        // The draft's data joins the adjustment stubs with the offset and adjustment-template
        // files, so template record 8821 exists.
        Path data = J08Data.join("../stubs/adjust.json", "offset.json", "adjtmpl.json");
        // The closed step hands record 8821 back from the template dialog, as if the user had
        // picked it.
        String out = J13OffsetSheetsTest.offsetDraft(data, CREDIT_ROW, "item:btn_saveastmp", "closed:saveAsTmp=record:bcm_adjusttemplate:8821");
        assertTrue(out.contains("showForm: bcm_adjusttemplate {cslscheme=1101, balancetype=1, journaltype=1, bussnesstype=ERAdj, KEY_MODEL_ID=1001}\n"), out);
        // The group captures adjusttmp_model's value up to the next ", " in the common page's
        // parameters.
        Matcher common = Pattern.compile("showForm: bcm_adjustoffset_common \\{.*adjusttmp_model=(\\S+), .*KEY_MODEL_ID=1001.*}\n").matcher(out);
        assertTrue(common.find(), out);
        // The common page is opened with maxgroup=0, since the draft holds no grouped rows.
        assertTrue(out.substring(common.start()).contains("maxgroup=0"), out);
        // The captured value deserializes to a bcm_adjusttemplate object whose number is AT02, the
        // picked record's number.
        assertEquals("AT02", ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate", common.group(1)).getString("number"));
    }

    /**
     * click:btn_ok must stay the last element: the scenario-set test overwrites that slot and
     * appends its own steps after it.
     */
    private static String[] adjustTemplate(Path data, String number) {
        return new String[] {"form", "bcm_adjusttemplate", "kd.fi.bcm.formplugin.adjust.template.AdjustPaperTemplatePlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=221", "param:templatecatalog=8801", "set:number=" + number, "set:name=Elimination", "click:btn_ok"};
    }

    /** The adjustment template's basic information: a number the model's adjustment templates hold is refused; a new one is handed back with its catalog and the last execution order. */
    @SuppressWarnings("unchecked")
    @Test
    void adjustmentTemplateBasicInfoHandedBackUnlessItsNumberIsTaken() throws Exception {
        Path data = J08Data.model("adjtmpl.json");
        String out = Launcher.run(adjustTemplate(data, "AT01"));
        // AT01 is already an adjustment template of model 1, so btn_ok ends with a tip and hands
        // nothing back.
        assertTrue(out.endsWith("showTipNotification: 编码“AT01”已存在。\n"), out);
        out = Launcher.run(adjustTemplate(data, "AT09"));
        Matcher back = Pattern.compile("returnDataToParent: (\\S+)\n").matcher(out);
        assertTrue(back.find(), out);
        // The handed-back map is serialized; after it is deserialized, each value is read by key.
        Map<String, Object> info = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(back.group(1));
        // The joined string checks the entered number and name, the catalog and scenario
        // parameters, the model, the business type and the execution order in one assertion.
        assertEquals("AT09/Elimination/8801/1/221/ERAdj/99999", info.get("number") + "/" + info.get("name") + "/" + info.get("templatecatalog") + "/"
                + info.get("KEY_MODEL_ID") + "/" + info.get("scenario") + "/" + info.get("bussnesstype") + "/" + info.get("executeorder"));
    }

    /**
     * The steps follow the fixed arguments, so the form's parameters and field declarations are in
     * place before any step runs.
     */
    private static String basicInfo(String... steps) throws Exception {
        String[] args = {"form", "bcm_adjust_basicinfo", "kd.fi.bcm.formplugin.adjust.report.RptAdjustBasicInfoPlugin", "data:" + J08Data.model("cslscheme.json", "adjcatalog.json"),
                "param:model=1", "param:cslscheme=3", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false", "param:scenario=221",
                "param:year=231", "param:period=241", "parentform:bcm_rptadjust", "field:templatecatalog=bcm_templatecatalog", "field:foreigncurrency=bcm_currencymembertree"};
        // copyOf pads the array with nulls up to the combined length, and arraycopy then fills
        // those slots with the steps. For example, 2 steps give 18 slots.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** The new adjustment's catalog list offers the model's entry catalogs the user may see; its foreign currencies only the model's concrete leaf currencies. */
    @Test
    void catalogAndForeignCurrencyListsAreNarrowedToTheModel() throws Exception {
        String out = basicInfo("f7:templatecatalog", "f7:foreigncurrency");
        // Catalogs are limited to model 1, to type 3 or to the roots, and then to the ids 72, 70
        // and 71 this user may see.
        assertTrue(out.contains("f7: templatecatalog bcm_templatecatalog {} [] [model in 1 and (catalogtype = 3 or (parent.id = 0)) and (id in [72, 70, 71])]\n"), out);
        // Currencies are limited to model 1's leaf members, with each of the listed numbers
        // excluded one by one.
        assertTrue(out.contains("f7: foreigncurrency bcm_currencymembertree {} [] [model = 1 and (isleaf = true) and (number <> EC) and (number <> DC) and (number <> PC)"
                + " and (number <> OC) and (number <> CNone)]\n"), out);
    }

    /** btn_ok: a number holding a space is refused with the number rule's tip and nothing is handed back. */
    @Test
    void numberWithASpaceIsRefused() throws Exception {
        // Name and update cycle are filled, so the only rule btn_ok can fail is the number rule.
        String out = basicInfo("set:number=AD J", "set:name=Elimination", "set:updatecycle=1", "click:btn_ok");
        // The tip ends the transcript, which means no returnDataToParent follows the refusal.
        assertTrue(out.endsWith("showTipNotification: 模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，"
                + "小数点之间必须有其他字符，请修改后重试。\n"), out);
    }

    /** btn_layout opens the page layout dialog with the draft's model, year, period, business type and merge node; btn_sharesetting refuses an unaudited draft. */
    @Test
    void layoutDialogOpensOnTheDraftAndSharingWantsAnAuditedOne() throws Exception {
        // Both buttons are pressed on the same unsaved draft of model 1001, layout first.
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "item:btn_layout", "item:btn_sharesetting");
        String shown = out.substring(out.indexOf("showForm: bcm_adjust_layout {"));
        // The layout dialog receives the draft's period, business type, year number and merge
        // node, plus the serialized adjustment model.
        assertTrue(shown.contains("periodId=1401") && shown.contains("bussinessType=ERAdj") && shown.contains("yearNum=FY2026") && shown.contains("merge=1501")
                && shown.contains("adjust_model="), shown);
        // Sharing is refused because the draft has not been audited.
        assertTrue(out.endsWith("showTipNotification: 单据未审核不允许进行共享操作。\n"), out);
    }

    /** btn_autogroup: a credit and a debit row of 100 that balance are put in one group (G1) and numbered 01, 02; btn_cleargroup takes the selected row out of it. */
    @Test
    void balancingRowsAreGroupedTogether() throws Exception {
        // After grouping, the CELL_SELECT step selects row 2 alone before clear group is pressed.
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, DEBIT_ROW, "item:btn_autogroup",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[3]}", "item:btn_cleargroup");
        // Grouping writes G1 into column 0 of both rows and the numbers 01 and 02 into column 1 in
        // a single update.
        String grouped = out.substring(out.indexOf("client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=0, v=G1}, {r=2, c=0, v=G1}, {r=1, c=1, v=01}, {r=2, c=1, v=02}]]\n"));
        assertTrue(grouped.contains("showSuccessNotification: 分组完成。\n"), out);
        // The clear is searched for after the grouping, which enforces the order. Only row 2's
        // group cell is set to null, and row 1 keeps G1.
        String cleared = grouped.substring(grouped.indexOf("client.invokeControlMethod: adjustreport.updataValue[[{r=2, c=0, v=null}]]\n"));
        assertTrue(cleared.contains("showSuccessNotification: 清除分组完成。\n"), out);
    }

    /** btn_normal_to_period: an entry never saved can't be turned into a periodic one. */
    @Test
    void unsavedEntryIsNotTurnedPeriodic() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, "item:btn_normal_to_period");
        // The refusal is thrown as a KDBizException naming the draft's number ADJ01, and it
        // appears as the last line of the transcript.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 编码为ADJ01的分录已不存在或者未保存，请先进行保存操作。\n"), out);
    }

    /** btn_viewcheckrecord: a draft no check record was eliminated into has no check report to show. */
    @Test
    void draftWithoutACheckRecordHasNoReportToView() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "item:btn_viewcheckrecord");
        // With no rows typed and no check record behind the draft, the button only shows a tip.
        assertTrue(out.endsWith("showTipNotification: 当前分录不存在对账报告。\n"), out);
    }

    /**
     * scenarioset: the scenario-set dialog opens on the model; the set it hands back is named on the page and handed back with the
     * template's basic information.
     */
    @SuppressWarnings("unchecked")
    @Test
    void scenarioSetFromItsDialogIsHandedBackWithTheBasicInfo() throws Exception {
        // The scene map mimics what the scenario-set dialog hands back: a name and a list holding
        // one item with id 221.
        Map<String, Object> scene = new java.util.HashMap<>();
        scene.put("name", "Actual only");
        scene.put("items", new java.util.ArrayList<>(java.util.Collections.singletonList(java.util.Collections.singletonMap("id", 221L))));
        String serial = ObjectSerialUtil.toByteSerialized(scene);
        // base holds 11 elements and args gets 2 more. Slot 10 (click:btn_ok) becomes
        // click:scenarioset, slot 11 closes the dialog with the serialized set, and slot 12 clicks
        // btn_ok again.
        String[] base = adjustTemplate(J08Data.model("adjtmpl.json"), "AT09");
        String[] args = java.util.Arrays.copyOf(base, base.length + 2);
        args[base.length - 1] = "click:scenarioset";
        args[base.length] = "closed:scenarioset=\"" + serial + "\"";
        args[base.length + 1] = "click:btn_ok";
        String out = Launcher.run(args);
        // The dialog opens with selecteditems=null because no set was chosen before, and the
        // returned set's name is shown in the scenarioset field.
        assertTrue(out.contains("showForm: bcm_templatemutiscenceset {model=1, selecteditems=null}\nsetValue: scenarioset = Actual only\n"), out);
        Matcher back = Pattern.compile("returnDataToParent: (\\S+)\n").matcher(out);
        assertTrue(back.find(), out);
        // The returned basic information carries the dialog's serialized set unchanged under
        // tmpl_scene_cache.
        assertEquals(serial, ((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(back.group(1))).get("tmpl_scene_cache"));
    }
}
