/*
 * Runs the template list and the template copy dialog on copies of the j18 data. list fixes the
 * opening steps, with catalog 62 clicked and template 11 selected, then appends each test's steps.
 * Repeated list calls on one copy see what earlier calls saved, so a test can set a status and
 * then meet it again. Tests that move or delete catalogs build their own step lists, and several
 * read the stored JSON after the run.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateListPlugin;

/**
 * J18 on disclosure model 22 (j17/disclosure-j18.json): the template list's status buttons, preview refusal and
 * catalog moves at the ends (AbstractDiscTemplateTreePlugin), and the template copy dialog's input checks (DiscTemplateEdit4Copy).
 */
class J18TemplateListTest {

    /**
     * Rows are selected by an entity-qualified key, fidm_template:11, rather than by the bare id
     * the model list uses.
     */
    private static String list(String data, String... steps) {
        return J17Data.run(new String[] {"form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
            "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11"}, steps);
    }

    @Test
    void aTemplateIsDisabledOnlyAfterTheConfirmAndNeitherStatusIsSetTwice() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Prefix of template 11's stored record up to its status value, so contains checks the
        // quoted status: 0 after disable and 1 after enable.
        String tmpl = "{\"id\":11,\"number\":\"T1\",\"name\":\"Tmpl1\",\"status\":";
        assertTrue(list(data, "item:bar_enable").endsWith("showTipNotification: 该模板已经是启用状态。\n"));
        // The confirm step answers Yes, and the expected tail puts the prompt before the success,
        // so the status changes only after the answer.
        String out = list(data, "item:bar_disable", "confirm:disableTempalte_comfirm=Yes");
        assertTrue(out.endsWith("showConfirm: 您正在禁用名称为“Tmpl1”的报告模板，禁用后模板将不能生成报告，是否继续？ [disableTempalte_comfirm]\n"
                + "showSuccessNotification: 禁用成功。\n") && J17Data.stored(data).contains(tmpl + "\"0\""), out);
        assertTrue(list(data, "item:bar_disable").endsWith("showTipNotification: 该模板已经是禁用状态。\n"));
        assertTrue(list(data, "item:bar_enable").endsWith("showSuccessNotification: 启用成功。\n") && J17Data.stored(data).contains(tmpl + "\"1\""));
    }

    @Test
    void aTemplateWithoutChaptersIsNotPreviewed() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Strips the data: prefix and removes every chapter, leaving template 11 with none before
        // the preview is asked for.
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j08.J08Data.read(file);
        records.remove("fidm_chapter");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String out = list(data, "item:bar_preview");
        assertTrue(out.endsWith("showTipNotification: 请先进入模板编辑页面，新增章节后再进行预览。\n") && !out.contains("showForm"), out);
    }

    @Test
    void aTemplateCatalogMovesNeitherAboveTheFirstNorBelowTheLastSibling() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Up on 62 is refused because 62 is first, and down on 63 is refused because 63 is last;
        // the final up on 63 succeeds and swaps the two sequences.
        String out = J17Data.run(new String[] {"form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
            "init:treecheckbox=false"}, "nodeclick:templatecatalog=62", "click:btn_up", "nodeclick:templatecatalog=63", "click:btn_down", "click:btn_up");
        assertTrue(out.contains("showTipNotification: 该模板目录已是当前父节点的最顶层，不能上移。\n")
                && out.contains("showTipNotification: 该模板目录已是当前父节点的最底层，不能下移。\n"), out);
        // TC2 (63) moved above TC1 (62)
        String stored = J17Data.stored(data);
        // [^}]* keeps each match inside a single record, so the sequence checked belongs to the
        // catalog with that id.
        assertTrue(stored.matches("(?s).*\"id\":62,\"number\":\"TC1\",[^}]*\"sequence\":2[,}].*")
                && stored.matches("(?s).*\"id\":63,\"number\":\"TC2\",[^}]*\"sequence\":1[,}].*"), stored);
    }

    @Test
    void aDeletedTemplateCatalogTakesAlongTheChildCatalogTheUserCannotSee() throws Exception {
        // The extra data adds catalog 64 below 62, hidden from the user; deleting 62 must remove
        // both.
        java.nio.file.Path file = kd.fi.bcm.j08.J08Data.join("../j17/disclosure-j18.json", "../j18/catalog-hidden-child.json");
        String out = J17Data.run(new String[] {"form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), "data:" + file, "app:fidm",
            "param:dmmodelid=22", "init:treecheckbox=false"}, "nodeclick:templatecatalog=62", "click:btn_delete", "confirm:deletecatalog_comfirm=Yes");
        assertTrue(out.contains("showSuccessNotification: 删除成功。\n"), out);
        // The file is read again after the run, because the delete writes straight to it.
        String catalogs = kd.fi.bcm.j08.J08Data.read(file).getJSONArray("fidm_tmplcatalog").toJSONString();
        assertTrue(!catalogs.contains("\"id\":62") && !catalogs.contains("\"id\":64"), catalogs);
    }

    @Test
    void aTemplateCopyWantsANumberAndNameAndANumberOfTheRule() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String[] copy = {"form", "fidm_templatecopy", kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEdit4Copy.class.getName(), data, "app:fidm",
            "param:modelId=22", "param:templateId=11", "param:classname=" + DiscTemplateListPlugin.class.getName(), "set:number=T9", "set:name=Copy9"};
        // The empty name is refused first. The number with two dots in a row is then refused by
        // the number rule, whose full text the pattern leaves open.
        String out = J17Data.run(copy, "set:name=", "click:btnok", "set:name=Copy9", "set:number=T..9", "click:btnok");
        assertTrue(out.matches("(?s).*showTipNotification: 请输入编码和名称。\n.*showTipNotification: 编码只可包含[^\n]*\n"), out);
        // Neither refused attempt may store the copy.
        assertTrue(!J17Data.stored(data).contains("Copy9"), J17Data.stored(data));
    }
}
