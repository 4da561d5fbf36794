package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions past round 9, on the existing records and j19/ additions: the lists' row clicks on a record the user may only read
 * (readonly.json: data set 5001, template 11, component 9001 and chapter 501 in permission class 950, which gives user 1 read only, who
 * administers no disclosure model here); catalogs the user may only read (catalog-readonly.json, ids past the int range as the platform's
 * are, since the lists keep read-only ids as JSON); the model guide's financial model list (guide-rpt.json: models with the user's model
 * permission, a single, a shared and a consolidation one, and a single one without); lists of another model (model24.json: a model user
 * 1 does not administer, without template catalogs, with a data set, a permission class and a variable) and a user's model list
 * (userrole.json); the integration source list's filter (isng2.json: a second source); catalogs' permission classes (permclass22.json:
 * catalog 62 in class 950); the role list of a disclosure administrator (roles.json).
 */
class J19ActionsR10Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void aReadOnlyDataSetsRowDisablesTheListsButtonsAndItsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_dataset:5001", "rowclick:billlistap=0", "hyperlink:billlistap=number,fidm_dataset:5001");
        assertTrue(out.endsWith("pageCache.put: readonlydataset = [5001]\nsetEnable: [btn_copy] = false\nsetEnable: [btn_del] = false\n"
                + "setEnable: [btn_enable] = false\nsetEnable: [btn_disable] = false\npageCache.put: dataset = true\n"
                + "showForm: fidm_dataset_single_edit {dmmodelid=100, dataset_id=5001, scope=1, type=1, dataset=true, isCopy=false}\n"), out);
        String edit = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", "data:" + file, "app:fidm",
                "field:datasrcid=long", "status:EDIT", "param:dataset_id=\"5001\"", "param:dmmodelid=\"100\"", "param:type=\"1\"", "param:dataset=\"true\"",
                "set:name=Revenue2", "click:btn_ok");
        // the editor says so on opening and refuses the save
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能保存。\n";
        assertTrue(edit.indexOf(tip) < edit.lastIndexOf(tip) && edit.endsWith(tip), edit);
        assertTrue("Revenue".equals(J08Data.read(file).getJSONArray("fidm_dataset").getJSONObject(0).getString("name")));
    }

    @Test
    void aReadOnlyMultiValueDataSetsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // opened as the data set list opens a read-only multi-value set (dataset=true)
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "param:dataset=\"true\"", "set:entryentity.formulatext[1]=3*3",
                "click:btn_ok");
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能保存。\n";
        assertTrue(out.indexOf(tip) < out.lastIndexOf(tip) && out.endsWith(tip), out);
        assertTrue(!"3*3".equals(J08Data.read(file).getJSONArray("fidm_dataset_multivalue").getJSONObject(1).getString("formulatext")));
    }

    @Test
    void aReadOnlyDataSetOnTheDesignPageOpensReadOnlyAndIsNotDeleted() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_DS_EDIT,{\"id\":\"5001\"}", "custom:customcontrolap=EVENT_DS_DELETE,{\"id\":\"5001\"}");
        // the editor opens with dataset=true (it refuses the save); the delete is refused before its confirmation (the tip shown by both checks)
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能删除。\n";
        assertTrue(out.endsWith("pageCache.put: KEY_EVENT_DS_EDIT = {\"id\":\"5001\"}\n" + tip + "pageCache.put: chapterDataSetPerm = true\n"
                + "showForm: fidm_dataset_single_edit {dmmodelid=100, chapterid=0, dataset_id=5001, scope=2, type=1, dataset=true}\n"
                + "pageCache.put: KEY_EVENT_DS_DELETE = {\"id\":\"5001\"}\n" + tip + tip), out);
        assertTrue(J08Data.read(file).getJSONArray("fidm_dataset").size() == 1);
    }

    @Test
    void aReadOnlyTemplatesRowDisablesTheListsButtonsAndOpensItsDesignerReadOnly() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_template:11");
        // the catalog is writable (nodeperm 3), the template read only: copy, delete, enable and disable go, the designer gets catalogPerm=true
        assertTrue(out.endsWith("pageCache.put: nodeperm = 3\npageCache.put: template = false\nsetEnable: [bar_add, bar_copy, bar_delete, bar_enable, "
                + "bar_disable] = true\nsetEnable: [bar_copy, bar_delete, bar_enable, bar_disable] = false\npageCache.put: template = true\n"
                + "openUrl: fidm_webofficedesign?hideAddressBar=true&number=T1&fileName=Tmpl1&templateID=11&catalogPerm=true&KEY_MODEL_ID=100&appId=fidm\n"), out);
    }

    @Test
    void aReadOnlyComponentsRowDisablesTheLibraryButtonsAndItsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/component-100.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", "data:" + file, "app:fidm",
                "param:dmmodelid=100", "select:billlistap=fidm_modulerepository:9001", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_modulerepository:9001");
        // its catalog is writable: the buttons are enabled, then the read-only component takes delete, enable and disable away
        assertTrue(out.endsWith("setEnable: [bar_delete, bar_enable, bar_disable] = true\nsetEnable: [bar_delete, bar_enable, bar_disable] = false\n"
                + "showForm: fidm_modulerepository {isModelOnlyRead=true, moduleid=9001}\n"), out);
        String edit = Launcher.run("form", "fidm_modulerepository", PKG + "module.ModuleRepositityPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "param:moduleid=9001", "param:isModelOnlyRead=\"true\"", "pk:9001", "set:description=Changed", "op:save");
        String tip = "showTipNotification: 您没有该组件的读写权限,无法保存。\n";
        assertTrue(edit.indexOf(tip) < edit.lastIndexOf(tip) && edit.endsWith(tip + "operation: save cancelled\n"), edit);
    }

    @Test
    void aReadOnlyChaptersRowDisablesTheChapterLibraryButtons() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", "data:" + file, "app:fidm",
                "param:dmmodelid=100", "select:billlistap=fidm_chapter:501", "rowclick:billlistap=0");
        assertTrue(out.endsWith("setEnable: [bar_delete, bar_enable, bar_disable] = true\nsetEnable: [bar_delete, bar_enable, bar_disable] = false\n"), out);
    }

    @Test
    void aReadOnlyCatalogOfTheTemplateChapterOrComponentLibraryTakesNoNewCatalog() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/component-100.json", "../j19/readonly.json",
                "../j19/catalog-readonly.json");
        String templates = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "nodeclick:templatecatalog=7000000000063", "click:btn_addnew");
        assertTrue(templates.endsWith("pageCache.put: nodeperm = 2\npageCache.put: template = true\nsetEnable: [bar_add, bar_copy, bar_delete, bar_enable, "
                + "bar_disable] = false\nshowErrorNotification: 当前模板分类您仅有“只读”权限，不能进行此操作。\n"), templates);
        String chapters = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "nodeclick:catalog_tree=7000000000072", "click:btn_addnew");
        assertTrue(chapters.endsWith("pageCache.put: treenodeperm = true\nshowTipNotification: 当前章节分类您仅有“只读”权限，不能进行此操作。\n"), chapters);
        String components = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm",
                "param:dmmodelid=100", "nodeclick:catalog=7000000000086", "click:btn_addnew");
        assertTrue(components.endsWith("pageCache.put: treenodeperm = true\nshowTipNotification: 当前组件分类您仅有“只读”权限，不能进行此操作。\n"), components);
    }

    @Test
    void theComponentAndChapterLibrariesAreSearchedByNumberOrName() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/root-component.json");
        // components CP1 Comp1 and CP4 Comp4 of the focused catalog and its sub-catalogs: by name only, then by number or name
        String components = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "nodeclick:catalog=81", "search:searchap[name]=p1", "list:number", "search:searchap[number,name]=4", "list:number");
        assertTrue(components.endsWith("pageCache.put: searchMap = {\"name\":\"p1\"}\nrow: {id=601, number=CP1}\npageCache.put: searchMap = {\"all\":\"4\"}\n"
                + "row: {id=604, number=CP4}\n"), components);
        // chapters C1 and C2 (the list's entity learnt from a row ticked before): by number
        String chapters = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "select:billlistap=fidm_chapter:501", "search:searchap[number]=C2", "list@billlistap:number");
        assertTrue(chapters.endsWith("pageCache.put: searchMap = {\"number\":\"C2\"}\nrow: {id=502, number=C2}\n"), chapters);
    }

    @Test
    void theTemplateListSwitchedToAModelWithoutCatalogsGivesItItsRootCatalog() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/model24.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "field:modelbd=fidm_model", "set:modelbd=24");
        com.alibaba.fastjson.JSONObject root = J08Data.read(file).getJSONArray("fidm_tmplcatalog").getJSONObject(2);
        assertTrue(root.getLongValue("model") == 24 && "root".equals(root.getString("number")) && "1".equals(root.getString("catalogtype")), root.toJSONString());
        // the tree is built again on model 24: its root alone, focused
        assertTrue(out.endsWith("pageCache.put: treelist = [{\"number\":\"root\",\"name\":\"报告模板分类\",\"id\":\"" + root.getString("id")
                + "\",\"parentid\":\"0\"}]\npageCache.put: focusnodeid = " + root.getString("id") + "\n"), out);
    }

    @Test
    void aCatalogSavedFromTheTemplateListIsFocusedInItsRebuiltTree() throws Exception {
        // the catalog form hands back the saved catalog's id (63, Quarterly under the root 61)
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "closed:fidm_tmplcatalog=[63]");
        assertTrue(out.endsWith("\"id\":\"63\",\"parentid\":\"61\"}]\npageCache.put: focusnodeid = 61\npageCache.put: focusnodeid = 63\n"
                + "pageCache.put: parent = 61\n"), out);
    }

    @Test
    void aTemplateCatalogRenamedKeepsItsPermissionClass() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/permclass22.json");
        String out = Launcher.run("form", "fidm_tmplcatalog", PKG + "template.DiscTemplateCatalogEditPlugin", "data:" + file, "app:fidm", "param:model=22",
                "status:EDIT", "pk:62", "field:permclass=bcm_permissionclass", "set:name=Annual2", "op:save");
        // catalog 62's class (stored under its disclosure model, fidmmodel) is shown on opening and saved again, not dropped
        assertTrue(out.contains("setValue: permclass = 950\n") && out.endsWith("operation: save fidm_tmplcatalog 62\nreturnDataToParent: [62]\n"), out);
        com.alibaba.fastjson.JSONArray perms = J08Data.read(file).getJSONArray("bcm_permclass_entity");
        assertTrue(perms.size() == 1 && perms.getJSONObject(0).getLongValue("entityid") == 62
                && perms.getJSONObject(0).getJSONObject("permclass").getLongValue("id") == 950, perms.toJSONString());
    }

    @Test
    void theRootComponentCatalogSavesOnlyItsInstructionAndPermissionClass() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/permclass22.json");
        String out = Launcher.run("form", "fidm_modulecatalog", PKG + "module.ModuleCatalogEditPlugin", "data:" + file, "app:fidm", "param:model=22",
                "status:EDIT", "pk:81", "set:name=Other", "set:instruction=Top", "field:permclass=bcm_permissionclass", "set:permclass=950", "op:save");
        assertTrue(out.contains("setEnable: [name] = false\n") && out.endsWith("returnDataToParent: [81]\noperation: save cancelled\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        com.alibaba.fastjson.JSONObject root = records.getJSONArray("fidm_modulecatalog").getJSONObject(0);
        com.alibaba.fastjson.JSONObject perm = records.getJSONArray("bcm_permclass_entity").getJSONObject(1);
        assertTrue("Components".equals(root.getString("name")) && "Top".equals(root.getString("instruction")) && "C".equals(root.getString("status"))
                && perm.getLongValue("entityid") == 81 && "fidm_modulecatalog".equals(perm.getString("entityname"))
                && perm.getJSONObject("permclass").getLongValue("id") == 950, records.toJSONString());
    }

    @Test
    void theDesignerOfAReadOnlyTemplateOrChapterRefusesTheirChanges() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String[] open = {"form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
            "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100"};
        // opened as the template list opens a read-only template (catalogPerm=true): told on opening, no chapter added
        String template = J17Data.run(open, "param:catalogPerm=\"true\"", "click:btn_addchapter");
        assertTrue(template.contains("showTipNotification: 当前模板只有查询权限无法保存。\n")
                && template.endsWith("showTipNotification: 您没有该模板的读写权限。\n") && !template.contains("showForm"), template);
        // a writable template, chapter 501 read only: not committed
        String chapter = J17Data.run(open, "nodeclick:treechapterlist=501", "item:btn_commit_item");
        assertTrue(chapter.endsWith("showTipNotification: 您没有该章节的读写权限。\n") && !chapter.contains("提交成功"), chapter);
        assertTrue("A".equals(J08Data.read(file).getJSONArray("fidm_chapter").getJSONObject(0).getString("commitstatus")));
    }

    @Test
    void aReadOnlyChapterOfAReportIsNotSavedInTheEditorNorItsInformation() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save", "item:btn_chapter_info");
        // chapter 501 of report 33 is read only by its permission class: its document is not saved, its information opens with perm 2
        assertTrue(out.contains("pageCache.put: chapterperm = 2\n") && out.contains("showTipNotification: 您没有该章节的读写权限。\n")
                && out.endsWith("showForm: fidm_chapter {isReportChapterBaseInfo=1, perm=2}\n"), out);
        String info = Launcher.run("form", "fidm_chapter", PKG + "chapter.ChapterPlugin", "data:" + file, "app:fidm", "pk:501", "status:EDIT",
                "param:perm=\"2\"", "param:isReportChapterBaseInfo=\"1\"", "set:name=Chap2", "op:save");
        assertTrue(info.endsWith("showTipNotification: 您没有该章节的读写权限。\noperation: save cancelled\n"), info);
        assertTrue("Chap1".equals(J08Data.read(file).getJSONArray("fidm_chapter").getJSONObject(0).getString("name")));
    }

    @Test
    void theWpsReportEditorsSaveAsksTheOnlineEditorForItsDocument() throws Exception {
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save");
        // chapter 501 is writable and named: the editor is asked to hand its document back (EVENT_SAVE, which stores it)
        assertTrue(out.matches("(?s).*\nclient.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_SAVE\"}]\n"), out);
    }

    @Test
    void theVariableListSwitchedToAnotherModelListsItsVariables() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_disc_variablelist", "variable.VariableListPlugin", data, "param:dmmodelid=22", "fidm_disc_variable:701",
                "field:model=fidm_model", "set:model=24", "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=701, number=V1}\npageCache.put: DISC_MODEL_ID = 24\nrow: {id=7901, number=V9}\n"), out);
    }

    @Test
    void theDataSetListSwitchedToAnotherModelListsItsDataSets() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_datasetlist", "dataconfig.DatasetListPlugin", data, "param:dmmodelid=100", "fidm_dataset:5001", "field:dmmodel=fidm_model",
                "set:dmmodel=24", "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=5001, number=DS1}\npageCache.put: dmmodelid = 24\nrow: {id=5901, number=DS9}\n"), out);
    }

    @Test
    void anIntegrationSourceListFilteredByItsFilterContainer() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/isng2.json");
        // the list's entity learnt from a row ticked before; the search ands the common and the fast filters on the list
        String out = listed("fidm_isngmodellist", "dataconfig.ISNgModelListPlugin", data, "param:dmmodelid=100", "bcm_isngmodel:5",
                "filtersearch:filtercontainerap={\"common\": [[\"apptype\", \"=\", \"2\"]], \"fast\": [[\"number\", \"like\", \"NG%\"]]}",
                "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=5, number=NG1}\nrow: {id=6, number=NG2}\nrow: {id=6, number=NG2}\n"), out);
    }

    @Test
    void theCurrentModelAndAnEnabledOneAreNotDeleted() throws Exception {
        String data = J17Data.copy();
        String[] delete = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "select:billlistap=fidm_model:22", "item:btn_delete"};
        // model 22 (enabled) is the page's current model, then another one is
        assertTrue(J17Data.run(delete, "param:dmmodelid=22").endsWith("showTipNotification: 当前模型不可删除。\n"));
        String out = J17Data.run(delete, "param:dmmodelid=23");
        assertTrue(out.endsWith("showTipNotification: 已启用的体系不可删除。\n") && !out.contains("showConfirm"), out);
        assertTrue(J17Data.stored(data).contains("\"fidm_model\":[{\"id\":22,"), J17Data.stored(data));
    }

    @Test
    void theModelListOpenedFromAnAuthorisationPageOffersOnlyTheModelsTheUserAdministers() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        // the list's entity learnt from a row ticked before, as for the guide; user 1 administers model 22, not 24
        String[] list = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_model:22",
            "list@billlistap:number"};
        assertTrue(J17Data.run(list, "parentform:fidm_auth").endsWith("pageCache.put: dmmodelid = 22\nrow: {id=22, number=DM1}\n"));
        assertTrue(J17Data.run(list).endsWith("row: {id=22, number=DM1}\nrow: {id=24, number=DM4}\n"));
    }

    @Test
    void aUsersModelListOffersTheModelsARoleIsAssignedOn() throws Exception {
        // user 1 holds a role on model 24 only (the platform's user roles by model), another user one on model 22
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json", "../j19/userrole.json");
        String out = listed("fidm_modellist", "model.DiscModelListPlugin", data, "param:dmmodelid=22", "fidm_model:22");
        assertTrue(out.endsWith("pageCache.put: dmmodelid = 22\nrow: {id=24, number=DM4}\n"), out);
    }

    @Test
    void modelGuidesFinancialModelListOffersThePermittedModelsButConsolidationOnes() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/guide-rpt.json");
        // the list's entity (bcm_model, as the form's metadata gives it) is learnt from a row ticked before; the model type's change refreshes it
        String out = Launcher.run("form", "fidm_modelguide", PKG + "model.DiscModelGuide", data, "app:fidm", "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2",
                "tab:guidecontent=tabpageap1", "init:modelfrom=\"1\"", "select:billlistap1=bcm_model:100", "set:existmodel=3", "list@billlistap1:number");
        // M1 (consolidation) is left out, R2 has no model permission of the user
        assertTrue(out.endsWith("setVisible: [billlistap2] = false\nrow: {id=102, number=R1}\nrow: {id=103, number=P1}\n"), out);
    }

    @Test
    void thePermissionClassListSwitchedToAnotherModelListsItsClasses() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_permclasslist", "perm.FIDMPermissionClassList", data, "param:dmmodelid=22", "bcm_permissionclass:950",
                "field:model=fidm_model", "set:model=24", "list@billlistap:number");
        assertTrue(out.endsWith("row: {id=950, number=PCA}\nrow: {id=952, number=PC4}\n"), out);
    }

    @Test
    void aDisclosureAdministratorManagesTheDisclosureRoles() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/roles.json");
        // user 1 administers disclosure model 22: the role list opens on the disclosure roles, not the consolidation ones
        String out = Launcher.run("form", "fidm_perm_rolemanage", PKG + "perm.FidmRoleManagementListPlugin", data, "app:fidm", "list:number,name");
        assertTrue(out.equals("row: {id=801, number=R01, name=Reviewer}\n"), out);
    }

    /** A list opened with one row ticked (the list control learns its entity from it, as the form's metadata would give it) and listed. */
    private static String listed(String form, String plugin, String data, String param, String row, String... steps) {
        return J17Data.run(new String[] {"form", form, PKG + plugin, data, "app:fidm", param, "select:billlistap=" + row, "list@billlistap:number"}, steps);
    }
}
