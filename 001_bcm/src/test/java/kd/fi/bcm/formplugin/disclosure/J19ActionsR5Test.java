package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.log.api.ILogService;
import kd.fi.bcm.formplugin.disclosure.perm.FidmRoleEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEditPlugin;

/**
 * J18, J20, J21 actions past round 4 (records j17/disclosure.json, j19/disclosure.json): the template's report-name rule rows and catalog picker,
 * the report flow through audit and archive, the design page's save-as-chapter, the disclosure role editor.
 */
class J19ActionsR5Test {

    @Test
    void disclosureRoleIsSavedWithoutAPermissionLog() throws Exception {
        String data = J17Data.copy();
        String out = Launcher.run("form", "fidm_perm_role", FidmRoleEditPlugin.class.getName(), data, "app:fidm", "set:number=R9", "set:name=Viewer", "op:save");
        assertTrue(out.startsWith("operation: save fidm_perm_role ") && J17Data.stored(data).contains("\"number\":\"R9\""), out);
        assertTrue(ILogService.Local.LOGS.isEmpty());
    }

    @Test
    void reportNameRulesEnableTheirCellsByFieldMoveAndTakeTheChosenValueType() throws Exception {
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), J17Data.copy(), "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "field:reportnamedefined.fieldname=text", "item:addnew", "item:addnew", "select:reportnamedefined=0", "item:moveup",
                "set:reportnamedefined.fieldname[0]=val", "select:reportnamedefined=1", "set:reportnamedefined.fieldname[1]=dat", "click:valuetype",
                "closed:value_type_edit=\"3\"", "item:movedown", "item:moveup", "show:reportnamedefined", "select:reportnamedefined=1",
                "set:reportnamedefined.fieldname[1]=", "click:valuetype", "f7:templatecatalog", "closed:fidm_tmplcatalogselect={\"id\":\"61\"}");
        assertTrue(out.contains("showTipNotification: 该行已经是第一行，不能上移。\n") && out.contains("showTipNotification: 该行已经是最后一行，不能下移。\n"), out);
        assertTrue(out.contains("setEnable: [value][0] = true\nsetEnable: [valuetype][0] = false\n"), out);
        assertTrue(out.contains("showForm: fidm_comboitem {nametype=dat}\nsetValue: valuetype[1] = 3\n"), out);
        assertTrue(out.matches("(?s).*show: reportnamedefined = \\[\\{(seq=1, )?fieldname=dat, valuetype=3}, \\{(seq=2, )?fieldname=val}]\n.*"), out);
        assertTrue(out.contains("showTipNotification: 请先选择字段名称。\nshowForm: fidm_tmplcatalogselect {focusnodeid=62, modelId=22}\n"), out);
        assertTrue(out.endsWith("setValue: templatecatalog = 61\n"), out);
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
}
