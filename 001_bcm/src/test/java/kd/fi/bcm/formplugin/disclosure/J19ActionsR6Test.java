package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J17..J21 actions past round 5, on the existing records (j17/disclosure.json, j19/disclosure.json, j19/disclosure-cube.json,
 * j17/disclosure-j18.json, j17/model100.json): data set details, searches that step through hits, the model list and guide,
 * my-report links, variables (member default, refusals, copies), design page editor events, report editor reset/refresh,
 * generation pickers and ranges, template copies, the read-only report view, the permission cache log, the WPS middle page.
 */
class J19ActionsR6Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void typedDetailsOfAMultiRowDataSetFillItsFieldsAndAShortOneIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", J19Data.copy(), "app:fidm",
                "field:datasrcid=long", "field:showdetails=boolean", "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:showdetails=true",
                "set:datasrctype=1", "set:datasrcid=100",
                "set:details=维度组合='E.E01', 度量值='FMONEY', 分组字段='Entity', 排序字段='Entity', 前几数据='5'", "set:details=维度组合='E.E01'");
        // a multi-row data set's details show its group, order and top fields, not the default value
        assertTrue(out.contains("setVisible: [expression, mulvalue, groupby, orderby, top, radioasc, radiodesc] = true\nsetVisible: [defvalue] = false\n"), out);
        for (String value : new String[] {"expression = E.E01", "groupby = Entity", "orderby = Entity", "top = 5"}) {
            assertTrue(out.contains("setValue: " + value + "\n"), out);
        }
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 取数表达式中参数数量与应有数量不符，请检查取数表达式设置。\n"), out);
    }

    @Test
    void templateCatalogPickerStepsThroughTheSearchHitsAndConfirmsTheFocusedOne() throws Exception {
        String out = Launcher.run("form", "fidm_tmplcatalogselect", PKG + "template.DiscTemplateCatalogSelectPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:modelId=22", "param:focusnodeid=\"62\"", "click:searchnext", "search:searchap=A", "click:searchnext", "click:searchnext",
                "click:searchnext", "click:searchbefore", "click:btn_confirm");
        assertTrue(out.contains("showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
        assertTrue(out.contains("focus = 2\n") && out.contains("showTipNotification: 当前选中的是最后一条内容。\n"), out);
        assertTrue(out.endsWith("returnDataToParent: {id=62, text=Annual, parentid=61}\n"), out);
    }

    @Test
    void modelListOpensTheGuideAndActsOnExactlyOneModel() throws Exception {
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", J17Data.copy(), "app:fidm", "param:dmmodelid=22",
                "item:btn_addnew", "item:btn_enable", "select:billlistap=fidm_model:22,fidm_model:23", "item:btn_enable");
        assertTrue(out.endsWith("showForm: fidm_modelguide\nshowErrorNotification: 请选择具体行。\nshowErrorNotification: 只能选中一个体系。\n"), out);
    }

    @Test
    void myReportLinksOpenTheFlowLogTheUploadPageAndTheReport() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J17Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=22", "hyperlink:billlistap=status,fidm_report:33", "hyperlink:billlistap=attachmentflag,fidm_report:33",
                "hyperlink:billlistap=name,fidm_report:33", "select:billlistap=fidm_report:33", "item:report_cat");
        assertTrue(out.contains("showForm: fidm_fieldchangelog_list\nshowForm: fidm_report_upload {pkId=33}\n"), out);
        assertTrue(out.contains("openUrl: fidm_cat_report?hideAddressBar=true&KEY_MODEL_ID=22&report_id=33&dmmodelid=22&appId=fidm"), out);
        assertTrue(out.contains("openUrl: fidm_report_edit?hideAddressBar=true&KEY_MODEL_ID=22&report_id=33&dmmodelid=22&appId=fidm"), out);
    }

    @Test
    void memberVariableIsSavedWithThePickedMemberAsDefaultBeforeANewOneStarts() throws Exception {
        String data = J19Data.copy();
        String out = Launcher.run("form", "fidm_disc_variable", PKG + "variable.VariableEditPlugin", data, "app:fidm", "param:DISC_MODEL_ID=\"100\"",
                "field:membervalue=bcm_entitymembertree", "field:disc_dim=text", "control:membervalue=plugin", "set:number=V7", "set:name=Unit",
                "set:valuetype=4", "set:disc_dim=3000000001001", "f7:membervalue", "set:membervalue=bcm_entitymembertree:2001", "item:btn_addnew");
        assertTrue(out.contains("setValue: dimmembertype = bcm_entitymembertree\nf7: membervalue bcm_entitymembertree {} [model = 100] []\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n") && out.endsWith("pageCache.put: isNew = true\n"), out);
        assertTrue(J19Data.stored(data).contains("\"number\":\"V7\",\"name\":\"Unit\",\"valuetype\":\"4\",\"defaultvalue\":\"2001\""), J19Data.stored(data));
    }

    @Test
    void dimensionMemberSearchStepsThroughItsHitsAndTellsTheEnds() throws Exception {
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", "data:" + kd.fi.bcm.j13.J13Data.copy("j17", "model100.json"),
                "app:fidm", "param:dmmodelid=22", "field:dmmodel=fidm_model", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean",
                "set:dmmodel=22", "nodeclick:treeviewap=301", "click:imagedown", "row:treeentryentity=0", "search:searchap=a", "click:imagedown",
                "click:imagedown", "click:imageup", "click:imageup");
        assertTrue(out.contains("showTipNotification: 请输入编码或名称后按回车键。\npageCache.put: search = {\"searchFields\":[],\"text\":\"a\"}\n"), out);
        String steps = out.substring(out.indexOf("\"text\":\"a\""));
        assertTrue(steps.indexOf("showTipNotification: 当前选中的是最后一条内容。\n") > steps.indexOf("pageCache.put: dimensionChange = false\n"), out);
        assertTrue(steps.endsWith("pageCache.put: dimensionChange = false\nshowTipNotification: 当前选中的是第一条内容。\n"), out);
    }

    @Test
    void batchGenerationOverAMemberAndAllBelowMakesOneReportForEach() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j19", "disclosure-cube.json");
        Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean", "param:modelId=100",
                "param:templateId=11", "param:type=\"batchgenerate\"", "control:entity=plugin", "click:entity",
                "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":3000000002000,\\\"mname1\\\":\\\"Entity\\\",\\\"filltypevalue1\\\":50}]\"}",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        String stored = J19Data.stored(data);
        assertTrue(stored.contains("\"name\":\"North-Tmpl1-1\"") && stored.contains("\"name\":\"Entity-Tmpl1-1\""), stored);
    }

    @Test
    void aNewChapterTakesTheVariablesOfTheLibraryChapterItImports() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = Launcher.run("form", "fidm_chapter", PKG + "chapter.ChapterPlugin", data, "app:fidm", "param:KEY_MODEL_ID=22", "param:templateId=11",
                "field:ctl_import_chapter=fidm_chapter", "f7:ctl_import_chapter", "set:number=C3", "set:name=Chap3",
                "set:ctl_import_chapter=fidm_chapter:501", "op:save");
        assertTrue(out.contains("f7: ctl_import_chapter fidm_chapter {} [model = 22, template = 0, group != 0] []\n"), out);
        String id = out.substring(out.lastIndexOf("returnDataToParent: ") + 20).trim();
        assertTrue(J17Data.stored(data).contains("\"number\":\"V3\",\"name\":\"Var3\",\"scope\":\"2\",\"valuetype\":\"1\",\"defaultvalue\":\"z\",\"chapterid\":" + id),
                J17Data.stored(data));
    }

    @Test
    void aSecondTemplateCopyAsksForANewNumberAndASavedTemplateOpensItsDesigner() throws Exception {
        String select = "select:billlistap=fidm_template:11";
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", select, "item:bar_copy", select, "item:bar_copy", "confirm:copyTempalte_comfirm=Yes",
                "closed:fidm_data_copy=true", "closed:fidm_template=11");
        assertTrue(out.contains("showConfirm: 您复制生成的报告模板编码已存在，是否继续？ [copyTempalte_comfirm]\nshowForm: fidm_data_copy {copyId=11, copyType=2, "), out);
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\nopenUrl: fidm_webofficedesign?hideAddressBar=true&number=T1&fileName=Tmpl1&templateID=11"
                + "&catalogPerm=null&KEY_MODEL_ID=22&appId=fidm\n"), out);
        // the copy dialog copies the template with its chapter under the typed number
        Launcher.run("form", "fidm_data_copy", PKG + "base.DisclosureDataCopy", data, "app:fidm", "param:dmmodelid=22", "param:copyId=11",
                "param:copyType=\"2\"", "set:number=T5", "set:name=Tmpl5", "click:btnok");
        assertTrue(J17Data.stored(data).matches(".*\"number\":\"C1\",\"name\":\"Chap1\".*\"template\":\\{[^}]*\"number\":\"T5\".*"), J17Data.stored(data));
    }

    @Test
    void aSecondVariableCopyAsksForANewNumber() throws Exception {
        String select = "select:billlistap=fidm_disc_variable:701";
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:dmmodelid=22", select, "item:btn_copy", select, "item:btn_copy", "confirm:callbackid_copyval=Yes", "closed:fidm_data_copy=true");
        assertTrue(out.endsWith("showConfirm: 您复制生成的全局变量编码已存在，是否继续？ [callbackid_copyval]\n"
                + "showForm: fidm_data_copy {copyId=701, copyType=1, dmmodelid=22}\nshowSuccessNotification: 复制成功。\n"), out);
    }

    @Test
    void aReadOnlyReportViewRefusesFlowActionsButOpensItsBaseInfo() throws Exception {
        String out = Launcher.run("form", "fidm_webofficereport_view", PKG + "weboffice.WebOfficeReportViewPlugin", J19Data.copy(), "app:fidm",
                "param:report_id=33", "param:KEY_MODEL_ID=100", "param:reportperm=\"2\"", "item:btn_submit", "item:btn_baseinfo",
                "closed:report_baseinfor_closed=true");
        assertTrue(out.endsWith("showTipNotification: 您没有该报告的读写权限。\nshowTipNotification: 您没有该报告的读写权限。\n"
                + "showForm: fidm_report_baseinfo {modelId=100, report_id=33, reportperm=2}\nshowSuccessNotification: 修改成功。\n"), out);
    }

    @Test
    void clearingTheDisclosurePermissionCacheIsLogged() throws Exception {
        Launcher.run("form", "fidm_usergroup_user", PKG + "perm.FidmUserGroupTreeListPlugin", J19Data.copy(), "app:fidm", "item:btn_clearcache");
        assertTrue(kd.bos.log.api.ILogService.Local.LOGS.stream().anyMatch(log -> "fidm_usergroup_user".equals(log.getBizObjID())
                && kd.fi.bcm.common.enums.log.OpItemEnum.CLEARPERMCACHE.getName().equals(log.getOpName())));
    }

    @Test
    void modelGuideRefusesASimpleModelAndAsksToLeaveAtItsLastStep() throws Exception {
        String[] guide = {"form", "fidm_modelguide", PKG + "model.DiscModelGuide", J17Data.copy(), "app:fidm",
                "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2"};
        String simple = J17Data.run(guide, "tab:guidecontent=tabpageap", "set:modelfrom=2", "click:btnnext");
        assertTrue(simple.startsWith("setVisible: [billlistap1] = false\nsetVisible: [billlistap2] = true\n"), simple);
        assertTrue(simple.endsWith("exception: kd.bos.exception.KDBizException: 该功能目前不支持，敬请期待。\n"), simple);
        assertTrue(J17Data.run(guide, "tab:guidecontent=tabpageap2", "click:btnnext").equals("showConfirm: 向导已完成，是否退出本页? [exitGuideCallBack]\n"));
    }

    @Test
    void designPageOpensTheChaptersVariableAndDataSetInsertsAComponentAndDeletesTheVariable() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j17", "disclosure-j18.json");
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        records.getJSONArray("fidm_modulerepository").getJSONObject(0).put("properties", "{\"type\":\"1\",\"text\":\"x\"}");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String event = "custom:customcontrolap=";
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm", "tab:tabap6=chapter_all",
                "param:templateID=11", "param:KEY_MODEL_ID=22", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "nodeclick:treechapterlist=501", event + "EVENT_VAR_EDIT,{\"id\":\"703\"}", event + "EVENT_DS_EDIT,{\"id\":\"5001\"}",
                event + "EVENT_DATASET_VIEW,{\"id\":\"5001\"}", event + "EVENT_MODULE_ADDITEM,{\"id\":\"601\",\"name\":\"Box\",\"primaryKey\":\"p\"}",
                event + "EVENT_VAR_DELETE,{\"id\":\"703\"}", "confirm:callbackid_delVar_confirm=Yes");
        assertTrue(out.contains("showForm: fidm_disc_variable {formId=fidm_disc_variable, DISC_MODEL_ID=22, varscop=2, pkId=703, chapterid=501, dmmodelid=22}\n"), out);
        assertTrue(out.contains("showForm: fidm_dataset_multivalue_n {dmmodelid=22, chapterid=0, dataset_id=5001, scope=2,")
                && out.contains("showForm: fidm_previewds {dmmodelid=22, dataset_id=5001}\n"), out);
        assertTrue(out.matches("(?s).*\\{\"data\":\\{\"name\":\"Box\",\"text\":\"x\",\"id\":\"\\d+\",\"type\":\"1\",\"copyfrom\":\\{\"id\":\"601\",.*"), out);
        assertTrue(out.contains("showConfirm: 您正在删除编码为“V3”，名称为“Var3”的章节变量，是否继续？ [callbackid_delVar_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        assertTrue(!kd.fi.bcm.j13.J13Data.read(file).toJSONString().contains("\"number\":\"V3\""));
    }

    @Test
    void aResetReportChapterReopensInTheEditorOnTheDocumentTheEditorSendsBack() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        String upload = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("Chap1.docx",
                kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream("j19/chap1.docx"), 60);
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_reset", "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes",
                "custom:customcontrolap=EVENT_MODULEDATARESET,{\"pageConfig\":{\"saveUploadUrl\":\"" + upload + "\"}}");
        assertTrue(out.contains("\"data\":{\"id\":501},") && out.contains("\"dataType\":\"DATA_MODULEDATARESET\""), out);
        String reloaded = out.substring(out.indexOf("KEY_EVENT_MODULEDATARESET"));
        assertTrue(reloaded.contains("\"wpsUrl\":\"" + upload + "\"") && reloaded.contains("\"dataType\":\"DATA_PREVIEW_CHAPTER\"")
                && !out.contains("\"error\""), out);
    }

    @Test
    void wpsMiddlePageHandsTheClientTheUrlOfTheDocumentFormWithItsFields() throws Exception {
        String out = Launcher.run("form", "fidm_wpsplugin_middle", PKG + "wpsplugin.WpsPluginMiddlePlugin", "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "param:documentFormType=\"4\"",
                "param:documentFormId=\"fidm_wpspluginreport_edit\"", "param:middlePagefields=\"report_id,documentFormType\"", "param:report_id=\"33\"");
        assertTrue(out.contains("\"url\":\"http://localhost:8080/ierp/?formId=fidm_wpspluginreport_edit#/dform?formId=fidm_wpspluginreport_edit"
                + "&customParams=%7B%22documentFormType%22%3A%224%22%2C%22report_id%22%3A%2233%22%7D\"}") && out.contains("\"dataType\":\"DATA_MIDDLE\""), out);
    }

    @Test
    void reportEditorRefreshesAnUnchangedChapterAtOnceAndAsksBeforeLosingChanges() throws Exception {
        String changed = "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":";
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_refresh", changed + "false}", "item:btn_refresh", changed + "true}", "item:btn_exit", changed + "true}");
        String asked = "showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ [callbackid_";
        assertTrue(out.contains("showSuccessNotification: 刷新成功。\n") && out.contains(asked + "report_refresh]\n"), out);
        assertTrue(out.endsWith(asked + "chapter_close]\n"), out);
    }

    @Test
    void generatePageOffersConcreteYearsAndPeriodsOfTheTemplateTheUserMayWrite() throws Exception {
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", J19Data.copy(), "app:fidm", "field:isedit=boolean",
                "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "control:year=plugin", "control:period=plugin",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "f7:year", "f7:period");
        assertTrue(out.endsWith("f7: year bcm_fymembertree {} [model = 100 and (dimension = 3000000001002), number != LastYear and (number != CurrentYear), id in [3001]] []\n"
                + "f7: period bcm_periodmembertree {} [model = 100 and (dimension = 3000000001003), number != LastPeriod and (number != CurrentPeriod), "
                + "id in [4001]] []\n"), out);
    }

    @Test
    void variableEditorRefusesACurrentMarkerInTextAMemberWithoutDimensionAndAnEmptyDefault() throws Exception {
        String[] open = {"form", "fidm_disc_variable", PKG + "variable.VariableEditPlugin", J17Data.copy(), "app:fidm", "param:DISC_MODEL_ID=\"22\"",
                "set:number=V10", "set:name=Unit"};
        assertTrue(J17Data.run(open, "set:valuetype=1", "set:textareavalue=Year $CUR", "item:btn_save").endsWith("showErrorNotification: 文本类型变量的默认值不能含有$符。\n"));
        assertTrue(J17Data.run(open, "set:valuetype=4", "item:btn_save").endsWith("showErrorNotification: 请输入维度。\n"));
        assertTrue(J17Data.run(open, "set:valuetype=2", "item:btn_save").endsWith("showErrorNotification: 请输入默认值。\n"));
    }

    @Test
    void permissionClassesAreExportedToAWorkbookOfferedForImportAndDeletedOnceConfirmed() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j19", "disclosure.json");
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        records.put("bos_importtemplate", com.alibaba.fastjson.JSON.parseArray("[{\"id\":43,\"templatetype\":\"IMPT\",\"bizobject\":"
                + "{\"_entity\":\"bos_entityobject\",\"id\":\"bcm_permissionclass\",\"number\":\"bcm_permissionclass\",\"name\":\"Classes\"}}]"));
        // The host's metadata service answers the template's export layout; here the data file's answer.
        records.put("_services", com.alibaba.fastjson.JSON.parseObject("{\"fidm/MetadataService/getExportWriter\":"
                + "\"{\\\"name\\\":\\\"PermClass\\\",\\\"fields\\\":[\\\"number\\\",\\\"name\\\"]}\"}"));
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String select = "select:billlistap=bcm_permissionclass:950";
        String out = Launcher.run("form", "fidm_permclasslist", PKG + "perm.FIDMPermissionClassList", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "item:btn_delete", select, "item:btn_export", "item:btn_import", "item:btn_delete", "confirm:forceDelete=Yes");
        String download = "client.addAction: download ";
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Row row = book.getSheetAt(0).getRow(4);
            assertTrue("PCA/Class A".equals(row.getCell(0) + "/" + row.getCell(1)), row.getCell(0) + "/" + row.getCell(1));
        }
        assertTrue(out.contains("showForm: bos_importstart {BillFormId=bcm_permissionclass, ListName=权限类, modelid=100, plugins=[{Type=0, _Type_=Plugin, "
                + "ClassName=" + PKG + "perm.FidmPermissionClassImport,"), out);
        assertTrue(out.contains("showTipNotification: 请选中操作行。\n"), out);
        assertTrue(out.endsWith("showConfirm: 您确认删除该权限类吗？ [forceDelete]\nshowSuccessNotification: 删除成功。\n"), out);
        assertTrue(!kd.fi.bcm.j13.J13Data.read(file).toJSONString().contains("\"PCA\""));
    }

    @Test
    void integrationSourceListOpensTheClickedSource() throws Exception {
        String out = Launcher.run("form", "fidm_isngmodellist", PKG + "dataconfig.ISNgModelListPlugin", J19Data.copy(), "app:fidm",
                "hyperlink:billlistap=number,bcm_isngmodel:5");
        assertTrue(out.endsWith("showForm: bcm_isngmodel {id=5}\n"), out);
    }

    @Test
    void aTemplateNameRuleRowIsDeletedOnlyOnceOneIsSelected() throws Exception {
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", J17Data.copy(), "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "field:reportnamedefined.fieldname=text", "item:delete", "item:addnew", "item:addnew", "select:reportnamedefined=0",
                "set:reportnamedefined.fieldname[0]=tnmname", "select:reportnamedefined=1", "set:reportnamedefined.fieldname[1]=dsqnum",
                "select:reportnamedefined=0", "item:delete", "show:reportnamedefined");
        assertTrue(out.contains("showTipNotification: 请选择一行。\n"), out);
        String rows = out.substring(out.lastIndexOf("show: reportnamedefined = "));
        assertTrue(rows.endsWith("fieldname=dsqnum}]\n") && !rows.contains("tnmname"), out);
    }

    @Test
    void templateListShowsTheTemplatesOfSubCatalogsOnlyWhenTicked() throws Exception {
        String[] open = {"form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:templatecatalog=61"};
        assertTrue(!J17Data.run(open, "list@billlistap:number").contains("row: "));
        assertTrue(J17Data.run(open, "set:treecheckbox=true", "list@billlistap:number").endsWith("row: {id=11, number=T1}\n"));
    }

    @Test
    void aMultiValueDataSetRefusesARepeatedFormulaNumberAndOnceSavedOpensItsPreview() throws Exception {
        String[] open = {"form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", J19Data.copy(), "app:fidm",
                "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=MV1", "set:name=Totals", "set:entryentity.formulanumber[0]=F1",
                "set:entryentity.formulaname[0]=Sum", "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=1+1"};
        String twice = J17Data.run(open, "set:entryentity.formulanumber[1]=F1", "set:entryentity.formulaname[1]=Sum2", "set:entryentity.formulatype[1]=2",
                "set:entryentity.formulatext[1]=2+2", "click:btn_ok");
        assertTrue(twice.endsWith("exception: kd.bos.exception.KDBizException: 编码 F1 存在重复。\n"), twice);
        String preview = J17Data.run(open, "click:btn_ok", "click:preview");
        assertTrue(preview.matches("(?s).*setEnable: \\[number] = false\n.*showForm: fidm_previewds \\{dmmodelid=100, dataset_id=\\d+}\n"), preview);
    }

    @Test
    void aDimensionDroppedOnTheParameterPanelIsSavedAsATemplateParameter() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j17", "model100.json");
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", "data:" + file, "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22",
                "control:internalcompany_f7=plugin", "field:internalcompany_f7=bcm_icmembertree", "f7:internalcompany_f7",
                "custom:defdimpanel=drop,[\"parampanel\",\"scenario_f7\"]", "closed:internalcompany_f7=record:bcm_icmembertree:3033",
                "set:number=T7", "set:name=Seven", "op:save=" + PKG + "template.DiscTemplateSaveOp");
        assertTrue(out.contains("f7: internalcompany_f7 bcm_icmembertree {} [model = 100 and (dimension = 303)] []\n"), out);
        assertTrue(out.contains("setEnable: [scenario_f7] = false\n") && out.contains("operation: save fidm_template "), out);
        String stored = J19Data.stored("data:" + file);
        String params = stored.substring(stored.indexOf("\"parammembentry\""), stored.indexOf("\"reportnamedefined\""));
        assertTrue(stored.contains("\"defdimension\":303,\"defmemberid\":3033") && params.matches(".*\"paramdimension\":(\\{[^}]*\"id\":)?301\\b.*")
                && params.matches(".*\"paramdimension\":(\\{[^}]*\"id\":)?302\\b.*"), stored);
    }

    @Test
    void dataSetGuideTakesTheCurrentAndAllMemberVariablesFromItsVariableTab() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", J19Data.copy(), "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "tabselect:tabap=variabletab", "focus:variabletreeap=30", "click:addoneb", "focus:variabletreeap=20",
                "click:addoneb", "click:btnok");
        assertTrue(out.endsWith("setValue: dimexpresssion = E.{$Cur;$All}\nreturnDataToParent: E.{$Cur;$All}\n"), out);
    }

    @Test
    void aTemplateCatalogMovedDownAndDeletedHandsItsTemplatesToItsParent() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "click:btn_down", "click:btn_delete", "confirm:deletecatalog_comfirm=Yes",
                "nodeclick:templatecatalog=61", "click:btn_delete");
        assertTrue(out.endsWith("showTipNotification: 根节点不能删除。\n") && out.contains("showSuccessNotification: 删除成功。\n"), out);
        String stored = J17Data.stored(data);
        assertTrue(!stored.contains("{\"id\":62,\"number\":\"TC1\"") && stored.matches(".*\"number\":\"TC2\",[^}]*\"sequence\":1[,}].*")
                && stored.matches(".*\"number\":\"T1\",.*\"templatecatalog\":\"?61\"?[,}].*"), stored);
    }

    @Test
    void variableListSearchMatchesNameOrNumberAmongModelVariablesOnly() throws Exception {
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_disc_variable:701", "search:searchap=Var", "list@billlistap:number",
                "search:searchap=zz", "list@billlistap:number");
        // V3 (Var3) belongs to a chapter and is not listed; nothing matches zz
        assertTrue(out.endsWith("pageCache.put: search_list_temp = Var\nrow: {id=701, number=V1}\npageCache.put: search_list_temp = zz\n"), out);
    }

    @Test
    void reportBaseInfoKeepsThePermissionClassAndRefusesSavingAReadOnlyReport() throws Exception {
        String[] open = {"form", "fidm_reportbaseinfo", PKG + "report.ReportBaseInforPlugin", J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:report_id=33", "field:permclass=bcm_permissionclass"};
        assertTrue(J17Data.run(open, "set:permclass=950", "click:btnok").endsWith("returnDataToParent: success\n"));
        assertTrue(J17Data.run(open).endsWith("setValue: report_name = Report1\nsetValue: permclass = 950\n"));
        String readOnly = J17Data.run(open, "param:reportperm=\"2\"", "set:report_name=Other", "click:btnok");
        assertTrue(readOnly.startsWith("showTipNotification: 您没有该报告的读写权限。\n") && readOnly.endsWith("showTipNotification: 您没有该报告的读写权限。\n"), readOnly);
    }

    @Test
    void myReportListOffersConcreteYearsAndListsOnlyTheReportsOfThePickedYear() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "nodeclick:treeview=11", "control:year=plugin", "field:year=bcm_fymembertree", "f7:year", "list@billlistap:name",
                "set:year=bcm_fymembertree:3001", "list@billlistap:name");
        // Report1 was made for no year, so it is not listed once a year is picked
        assertTrue(out.contains("f7: year bcm_fymembertree {} [model = 100 and (dimension = 3000000001002), number != LastYear and (number != CurrentYear), "
                + "id in [3001]] []\n"), out);
        assertTrue(out.endsWith("row: {id=33, name=Report1}\npageCache.put: reportList = [33]\n"), out);
    }
}
