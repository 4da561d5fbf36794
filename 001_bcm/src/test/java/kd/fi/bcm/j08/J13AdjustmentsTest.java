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

    private static String setting(Path data, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_adjsetting", AdjSettingEditPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1\"", "param:templateid=\"6001\"", "param:templatenumber=AT01"));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    @Test
    void settingSavedWithItsBalanceRowAndTemplateStamped() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        String out = setting(data, "pk:6101", "set:name=Renamed", "item:btn_confirm");
        assertTrue(out.endsWith("parent.pageCache.put: focusnodeid = 6101\nparent.showSuccessNotification: 保存成功。\n"), out);
        JSONObject saved = J08Data.read(data);
        assertEquals("Renamed", saved.getJSONArray("bcm_adjsetting").getJSONObject(0).getString("name"));
        assertNotNull(saved.getJSONArray("bcm_papertemplate").getJSONObject(0).get("modifytime"));
    }

    @Test
    void newSettingNumberedAfterTheTemplatesLastAndRowsChecked() throws Exception {
        Path data = J08Data.model("adjsetting.json");
        String out = setting(data, "set:name=New", "set:businesstype=ARAP", "item:btn_confirm");
        assertTrue(out.contains("setValue: number = AT01_0002\nsetValue: process = 273\n"), out);
        assertTrue(out.endsWith("parent.showErrorNotification: 请至少填写一行分录明细。\n"), out);
        // a credit typed on the balance row clears its debit: no balance row is left
        out = setting(data, "pk:6101", "set:entryentity.credit[0]=X", "item:btn_confirm");
        assertTrue(out.contains("setValue: debit[0] = \n"), out);
        assertTrue(out.endsWith("parent.showErrorNotification: 请设置一行平衡数分录明细。\n"), out);
    }

    /** The settings list of a template (j13's data): the focused setting is enabled again, then deleted after confirming. */
    @Test
    void focusedSettingEnabledAndDeleted() throws Exception {
        Path data = J08Data.join("../j13/adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsettinglist", AdjSettingListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=\"1001\"",
                "param:templateid=\"6001\"", "param:templatenumber=\"AT01\"", "item:btn_disable", "item:btn_enable", "item:btn_del",
                "confirm:callbackid_del_confirm=Yes");
        assertTrue(out.contains("showSuccessNotification: 禁用成功。"), out);
        assertTrue(out.contains("showSuccessNotification: 启用成功。"), out);
        assertTrue(out.contains("showConfirm: 确认是否删除？ [callbackid_del_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        assertTrue(!J08Data.read(data).containsKey("bcm_adjsetting") || J08Data.read(data).getJSONArray("bcm_adjsetting").isEmpty(), out);
    }

    @Test
    void entryCatalogDeletedOnlyWhenEmpty() throws Exception {
        Path data = J08Data.model("adjcatalog.json");
        String catalog = "form bcm_adjreportcatalog " + AdjReportCatalogPlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1 ";
        String out = Launcher.run((catalog + "focus:templatecatalog=72 item:btn_delcatalog confirm:deletecatalog_comfirm=Yes item:btn_addcatalog").split(" "));
        assertTrue(out.contains("showTipNotification: 分类下存在下级分类或记录，不能删除。\nshowForm: bcm_templatecatalog {catalogtype=3, KEY_MODEL_ID=1, parentid=72}"), out);
        out = Launcher.run((catalog + "focus:templatecatalog=71 item:btn_delcatalog confirm:deletecatalog_comfirm=Yes").split(" "));
        assertTrue(out.endsWith("showConfirm: 确认删除所选分类？ [deletecatalog_comfirm]\n"), out);
        assertEquals("[70,72,73]", J08Data.read(data).getJSONArray("bcm_templatecatalog").stream()
                .map(c -> ((JSONObject) c).getString("id")).reduce((a, b) -> a + "," + b).map(s -> "[" + s + "]").get());
    }

    @Test
    void shareSearchHandsTheChosenAdjustmentBack() throws Exception {
        Path data = J08Data.model("adjcatalog.json");
        String out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=number,bcm_rptadjust:8001");
        assertTrue(out.startsWith("returnDataToParent: 8001\n"), out);
        // a share row's link hands back that row's share adjustment
        out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8011");
        assertTrue(out.startsWith("returnDataToParent: 8002\n"), out);
        // a share row whose organisation is gone
        out = Launcher.run("form", "bcm_adjustsharesearch", AdjustShareSearchListPlugin.class.getName(), "data:" + data, "app:bcm",
                "hyperlink:billlistap=shareorg.name,bcm_rptadjust:8001/8012");
        assertTrue(out.endsWith("showTipNotification: 相关单据不存在，请重新操作\n"), out);
    }

    /** Annual-account (loss carry) import: open schemes of other before-members are kept; the same combination twice saves nothing. */
    @Test
    void annualAccountSchemesImportedUnlessTheirCombinationRepeats() throws Exception {
        Path data = J08Data.model("annual.json");
        String annual = InvAnnualAccountImportPlugin.class.getName();
        String out = Launcher.run("import", annual, "bcm_annualaccount", "src/test/resources/j08/annual-rows.json", "data:" + data);
        assertTrue(out.endsWith("\"success\":true}],\"success\":true}\n"), out);
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_annualaccount").size());
        out = Launcher.run("import", annual, "bcm_annualaccount", "src/test/resources/j08/annual-repeat-rows.json", "data:" + data);
        assertEquals(2, out.split("存在重复的维度组合，不能保存。", -1).length - 1, out);
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_annualaccount").size());
    }

    /** The trees under the offset template page (bcm_adjusttree_bottom, opened by RptAdjustOffsetTemplatePlugin with its own params). */
    @Test
    void offsetTemplateTreesShowTheChosenOrgBranchAndTheEntryTemplates() throws Exception {
        Path data = J08Data.model("adjtree.json");
        String tree = "form bcm_adjusttree_bottom " + AdjustTemplateTreeBottomPlugin.class.getName() + " data:" + data + " app:bcm param:KEY_MODEL_ID=1"
                + " param:cslscheme=3 param:scenarioId=221 param:yearId=231 param:perioId=241 param:bussinessType=ERAdj param:selectOrgId=";
        String out = Launcher.run((tree + "101 nodeclick:treeview_template=80").split(" "));
        assertTrue(out.contains("pageCache.put: myorg_tree = {\"children\":[{\"disabled\":false,\"expend\":false,\"id\":\"102\",\"isOpened\":true,"
                + "\"leaf\":false,\"parentid\":\"101\",\"text\":\"C01 Company A Yuan\"}],"), out);
        // templates for entries (usage 1) of the year's version, under their catalog; T02 (usage 0) left out
        assertTrue(out.contains("\"children\":[{\"disabled\":false,\"expend\":false,\"id\":\"80\",\"isOpened\":false,\"leaf\":false,"
                + "\"parentid\":\"71\",\"text\":\"T01 Balance\"}]"), out);
        assertTrue(!out.contains("T02") && out.endsWith("pageCache.put: templateselectedNodeId = 80\n"), out);
        assertTrue(Launcher.run((tree + "104").split(" ")).contains("showTipNotification: 无任何可用组织。\n"));

        // the offset template page opens those trees in its split panel with its own parameters
        out = Launcher.run("form", "bcm_adjustoffset_template", RptAdjustOffsetTemplatePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1\"", "param:model=1", "param:cslscheme=3", "param:scenarioId=221", "param:yearId=231", "param:perioId=241", "param:selectOrgId=101",
                "param:bussinessType=ERAdj");
        assertTrue(out.endsWith("showForm: bcm_adjusttree_bottom {cslscheme=3, bussinessType=ERAdj, perioId=241, selectOrgId=101, model=1, KEY_MODEL_ID=1, "
                + "scenarioId=221, yearId=231}\n"), out);
    }

    /** Behind the licence gate (bcm_rptadjustentry_* are licensed): the list's ListDataProviderExt4Adjust gives the entry fields their own properties. */
    @Test
    void detailListPagesCarryTheEntryFieldsTheProviderKept() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setCustomParam("KEY_MODEL_ID", 1L);
        RecordingView view = new RecordingView(new HashMap<>(), parameter);
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        plugin.beforeCreateListDataProvider(args);
        assertTrue(args.getListDataProvider() instanceof ListDataProviderExt4Adjust);

        List<ListField> fields = new ArrayList<>(Arrays.asList(new ListField("number"), new ListField("adjustdata.debit")));
        args.getListDataProvider().setListFields(fields);
        assertFalse(args.getListDataProvider().getListFields().stream().anyMatch(f -> f.getFieldName().startsWith("adjustdata.")), "header mode: entry fields left out");

        view.getPageCache().put("display_flag", "detail");
        args.getListDataProvider().setListFields(new ArrayList<>(Arrays.asList(new ListField("number"), new ListField("adjustdata.debit"))));
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType("bcm_rptadjust"), null);
        plugin.beforePackageData(new BeforePackageDataEvent(view, page));
        assertNotNull(page.getDynamicObjectType().getProperty("adjustdata.debit"));
    }

    /**
     * Behind the licence gate: the basic-info dialog of a new adjustment closes ("newPage") and the list (AbstractAdjustBaseListPlugin)
     * opens the offset entry draft with the adjustment model and the dimensions chosen on the list.
     */
    @Test
    void newAdjustmentOpensTheOffsetDraftWithItsModel() throws Exception {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "1", "data:" + J08Data.model());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setCustomParam("KEY_MODEL_ID", 1L);
        List<FormShowParameter> shown = new ArrayList<>();
        java.util.Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", kd.bos.list.BillList.class);
        controls.put("treeview_entity", kd.bos.form.control.TreeView.class);
        RecordingView main = new RecordingView(new HashMap<>(), new FormShowParameter()) {
            @Override
            public void showForm(FormShowParameter p) {
                shown.add(p);
            }
        };
        RecordingView view = new RecordingView(controls, parameter) {
            @Override
            public kd.bos.form.IFormView getParentView() {
                return main;
            }
        };
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        view.getPageCache().put("KEY_MODEL_ID", "1");
        ((kd.bos.list.BillList) view.getControl("billlistap")).setBillFormId("bcm_rptadjust");
        view.getModel().getDataEntity().set("model", BusinessDataServiceHelper.loadSingle(1L, "bcm_model"));
        view.getModel().getDataEntity().set("scenario", BusinessDataServiceHelper.loadSingle(221L, "bcm_scenemembertree"));
        view.getModel().getDataEntity().set("year", BusinessDataServiceHelper.loadSingle(231L, "bcm_fymembertree"));
        view.getModel().getDataEntity().set("period", BusinessDataServiceHelper.loadSingle(241L, "bcm_periodmembertree"));
        java.util.Map<String, Object> basicInfo = new HashMap<>();
        basicInfo.put("bussnesstype", "ERAdj");
        basicInfo.put("number", "ADJ01");
        basicInfo.put("name", "Elimination");
        basicInfo.put("merge", 101L);
        basicInfo.put("journaltype", "1");
        basicInfo.put("balancetype", 1);
        basicInfo.put("template", 0L);
        plugin.closedCallBack(new ClosedCallBackEvent(view, "newPage", basicInfo));

        assertEquals(1, shown.size());
        FormShowParameter draft = shown.get(0);
        assertEquals("bcm_adjustoffset_entry", draft.getFormId());
        assertEquals("ERAdj", draft.getCustomParam("process"));
        assertEquals("addNew", draft.getCustomParam("loadType"));
        assertEquals((Object) 231L, draft.getCustomParam("yearId"));
        assertEquals((Object) 101L, draft.getCustomParam("mergeid"));
        AdjustModel adjust = (AdjustModel) ObjectSerialUtil.deSerializedBytes((String) draft.getCustomParam("adjust_model"));
        assertEquals("ERAdj", adjust.getProcess());
        assertEquals(1, adjust.getJournaltype());
    }

    /** The basic information of a new adjustment in several currencies takes the foreign currency of the organisation picked on the list (C01: CNY); one currency clears it. */
    @Test
    void multipleCurrencyTakesTheListsOrganisationsCurrency() throws Exception {
        String out = Launcher.run("form", "bcm_adjust_basicinfo", RptAdjustBasicInfoPlugin.class.getName(), "data:" + J08Data.model("cslscheme.json"),
                "param:model=1", "param:cslscheme=3", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false", "param:scenario=221",
                "param:year=231", "param:period=241", "parentform:bcm_rptadjust", "parentcache:selectedNodeId=102", "field:multiplecurrency=text",
                "field:foreigncurrency=bcm_currencymembertree", "set:multiplecurrency=1", "set:multiplecurrency=0");
        assertTrue(out.contains("setVisible: [foreigncurrency] = true\nsetValue: foreigncurrency = bcm_currencymembertree{id=263, number=CNY,"), out);
        assertTrue(out.endsWith("setVisible: [foreigncurrency] = false\nsetValue: foreigncurrency = null\n"), out);
    }
}
