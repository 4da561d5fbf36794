package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.log.api.ILogService;
import kd.fi.bcm.formplugin.disclosure.perm.FidmRoleEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEditPlugin;

/**
 * J18..J21 actions past round 4 (records j17/disclosure.json, j19/disclosure.json, j17/disclosure-j18.json): the template's report-name rule
 * rows and catalog picker, the report flow through audit and archive, my-report list after generation, the design page's save-as-chapter and
 * data set filter, an enum variable's default row, the data set guide's member list, a multi-value data set's row formula, a component
 * published to the home page, the disclosure role editor.
 */
class J19ActionsTest {

    @Test
    void disclosureRoleIsSavedWithoutAPermissionLog() throws Exception {
        String data = J17Data.copy();
        String out = Launcher.run("form", "fidm_perm_role", FidmRoleEditPlugin.class.getName(), data, "app:fidm", "set:number=R9", "set:name=Viewer", "op:save");
        assertTrue(out.startsWith("operation: save fidm_perm_role ") && J17Data.stored(data).contains("\"number\":\"R9\""), out);
        assertTrue(ILogService.Local.LOGS.stream().noneMatch(log -> "fidm_perm_role".equals(log.getBizObjID())));
    }

    @Test
    void reportNameRulesEnableTheirCellsByFieldTellTheRowEndsAndPickTheCatalog() throws Exception {
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), J17Data.copy(), "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "field:reportnamedefined.fieldname=text", "item:addnew", "item:addnew", "select:reportnamedefined=0", "item:moveup",
                "set:reportnamedefined.fieldname[0]=val", "select:reportnamedefined=1", "item:movedown", "set:reportnamedefined.fieldname[1]=dat",
                "set:reportnamedefined.fieldname[1]=", "click:valuetype", "f7:templatecatalog", "closed:fidm_tmplcatalogselect={\"id\":\"61\"}");
        assertTrue(out.contains("showTipNotification: 该行已经是第一行，不能上移。\n") && out.contains("showTipNotification: 该行已经是最后一行，不能下移。\n"), out);
        assertTrue(out.contains("setEnable: [value][0] = true\nsetEnable: [valuetype][0] = false\n"), out);
        assertTrue(out.contains("setEnable: [value][1] = false\nsetEnable: [valuetype][1] = true\n"), out);
        assertTrue(out.contains("showTipNotification: 请先选择字段名称。\nshowForm: fidm_tmplcatalogselect {focusnodeid=62, modelId=22}\n"), out);
        assertTrue(out.contains("setValue: templatecatalog = 61\n"), out);
    }

    @Test
    void auditedReportIsArchivedAndMustBeUnarchivedBeforeItIsUnaudited() throws Exception {
        String data = J17Data.copy();
        java.util.List<String> steps = new java.util.ArrayList<>(java.util.Arrays.asList("form", "fidm_myreport",
                kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin.class.getName(), data, "app:fidm", "field:model=fidm_model", "param:model=22"));
        for (String op : "submit A,audit C,archiver E,unaudit D,cancelarchiver F,unaudit D".split(",")) {
            steps.addAll(java.util.Arrays.asList("select:billlistap=fidm_report:33", "item:btn_" + op.split(" ")[0],
                    "closed:updateReportStatuscallBackId_" + op.split(" ")[1] + "={}"));
        }
        String out = Launcher.run(steps.toArray(new String[0]));
        assertTrue(out.contains("showMessage: 报告 Report1 反审核失败，反审核只能操作已审核状态且未归档的报告。\n"), out);
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(java.nio.file.Paths.get(data.substring(5)));
        StringBuilder log = new StringBuilder();
        records.getJSONArray("fidm_fieldchangelog").forEach(r -> log.append(((com.alibaba.fastjson.JSONObject) r).getString("operation"))
                .append(((com.alibaba.fastjson.JSONObject) r).getString("newvalue")).append(' '));
        assertEquals("A已提交 C已审核 E是 F否 D已提交 ", log.toString());
        assertEquals("2", records.getJSONArray("fidm_report").getJSONObject(0).getString("status"));
    }

    @Test
    void designPageOpensTheChapterForSavingIntoTheRepository() throws Exception {
        String out = Launcher.run("form", "fidm_wpsdesign", kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "nodeclick:treechapterlist=501", "click:btn_saveaschapter", "closed:chapter_save_as=601");
        assertTrue(out.endsWith("showForm: fidm_chapter {chapterId=501, dmmodelid=100, KEY_MODEL_ID=100, chapter_operate=saveas}\nshowSuccessNotification: 保存成功。\n"), out);
    }

    @Test
    void enumVariableKeepsOneDefaultRowAndRefusesARepeatedNumber() throws Exception {
        String data = J17Data.copy();
        String out = Launcher.run("form", "fidm_disc_variable", kd.fi.bcm.formplugin.disclosure.variable.VariableEditPlugin.class.getName(), data, "app:fidm",
                "param:DISC_MODEL_ID=\"22\"", "field:entryentity.isdefault=boolean", "set:number=V5", "set:name=Kind", "set:valuetype=5",
                "set:entryentity.enum_number[0]=A", "set:entryentity.enum_name[0]=Alpha", "set:entryentity.enum_number[1]=A", "set:entryentity.enum_name[1]=Beta",
                "set:entryentity.isdefault[0]=true", "item:btn_save", "set:entryentity.enum_number[1]=B", "set:entryentity.isdefault[1]=true", "show:entryentity",
                "item:btn_save");
        assertTrue(out.contains("showErrorNotification: 枚举项编码重复。\n") && out.endsWith("returnDataToParent: OK\n"), out);
        assertTrue(out.contains("show: entryentity = [{enum_number=A, enum_name=Alpha, isdefault=false}, {enum_number=B, enum_name=Beta, isdefault=true}]\n"), out);
        String stored = J17Data.stored(data);
        assertTrue(stored.matches(".*\"number\":\"V5\"[^]]*\"defaultvalue\":\"B\".*"), stored);
    }

    @Test
    void dataSetGuideAddsAndRemovesMembersAndStepsThroughSearchHits() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_dim_guide", kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetDimGuidePlugin.class.getName(),
                J19Data.copy(), "app:fidm", "param:modelId=100", "init:viewcombo=\"self\"", "click:addoneb", "click:imagedown", "search:searchap=e",
                "click:imageup", "click:imagedown", "click:imagedown", "focus:membertreeap=2001", "click:addoneb", "click:addallb", "select:entryentity=0",
                "click:deloneb", "click:delallb");
        assertTrue(out.contains("showTipNotification: 请先选择操作数据行。\nshowTipNotification: 请先搜索需要的内容。\n"), out);
        assertTrue(out.contains("showTipNotification: 当前选中的是第一条内容。\n") && out.contains("showTipNotification: 当前选中的是最后一条内容。\n"), out);
        StringBuilder expressions = new StringBuilder();
        for (String line : out.split("\n")) {
            expressions.append(line.startsWith("setValue: dimexpresssion = ") ? line.substring(27) + "|" : "");
        }
        assertEquals("E.E01|E.{E01;Entity}|E.Entity||", expressions.toString());
    }

    @Test
    void typedFormulaOfASingleValueRowIsUndoneAndItsTypeChangeClearsThePickedDataSet() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", kd.fi.bcm.formplugin.disclosure.dataconfig.DateSetMultiValueEditPlugin.class.getName(),
                J19Data.copy(), "app:fidm", "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:entryentity.formulatype[0]=1", "row:entryentity=0",
                "set:entryentity.formulatext[0]=abc", "show:entryentity", "closed:fidm_dataset_single_0=rows:fidm_dataset_single:5002",
                "set:entryentity.formulatype[0]=2", "show:entryentity");
        assertTrue(out.contains("showForm: bos_listf7\nshow: entryentity = [{formulatype=1, formulatext=, single=0}]\n"), out);
        assertTrue(out.contains("setValue: formulatext[0] = DS1\n") && out.endsWith("show: entryentity = [{formulatype=2, formulatext=, single=0}]\n"), out);
    }

    @Test
    void designPageFiltersAMultiRowDataSetAndShowsTheFilterAsText() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j19", "disclosure.json");
        String single = filter("data:" + file);
        assertTrue(single.contains("showTipNotification: 选择的“数据集”必须是多行。\n"), single);
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        records.getJSONArray("fidm_dataset").getJSONObject(0).put("type", "2");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String out = filter("data:" + file, "closed:fidm_dsfilter_entry=\"[{\\\"link\\\":\\\"and\\\",\\\"dimensionId\\\":3000000001001,"
                + "\\\"dimensionNumber\\\":\\\"Entity\\\",\\\"condition\\\":\\\"=\\\",\\\"memberNumber\\\":\\\"E01\\\"}]\"");
        assertTrue(out.contains("showForm: fidm_dsfilter_entry {filter=[], dmmodelid=100, datasetId=5001, KEY_MODEL_ID=100}\n"), out);
        assertTrue(out.contains("\"datesetFilterItemsStr\":\"Entity 等于 North\",\"dsId\":\"5001\"},") && out.contains("\"dataType\":\"DATA_DS_FILTER_RESULT\""), out);
    }

    private static String filter(String data, String... more) {
        return J17Data.run(new String[] {"form", "fidm_wpsdesign", kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin.class.getName(), data, "app:fidm",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "custom:customcontrolap=EVENT_DS_FILTER,{\"primaryKey\":\"k1\",\"itemId\":\"i1\",\"dsId\":\"5001\"}"}, more);
    }

    @Test
    void myReportListTakesTheMembersOfTheReportJustGenerated() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin.class.getName(), J19Data.copy(),
                "app:fidm", "field:model=fidm_model", "param:model=100", "nodeclick:treeview=11",
                "closed:close_generate_page={\"f7Info\":\"{\\\"year\\\":3001,\\\"period\\\":4001,\\\"entity\\\":2001}\"}", "show:entity");
        assertTrue(out.contains("setValue: year = 3001\n") && out.contains("setValue: period = 4001\n"), out);
        assertTrue(out.contains("show: entity = bcm_entitymembertree{id=2001, number=E01, name=North,"), out);
    }

    @Test
    void oneComponentIsPublishedToTheHomePage() throws Exception {
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j17", "disclosure-j18.json");
        String out = Launcher.run("form", "fidm_modulerepositorylist", kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin.class.getName(), data,
                "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_modulerepository:601,602", "item:publishapphome",
                "select:billlistap=fidm_modulerepository:602", "item:publishapphome");
        assertTrue(out.contains("showTipNotification: 只能选择单个组件发布到首页\n"), out);
        String stored = J17Data.stored(data);
        assertTrue(stored.contains("\"description\":\"d\"},{\"id\":602,") && stored.contains("\"publishapphome\":1}]"), stored);
    }
}
