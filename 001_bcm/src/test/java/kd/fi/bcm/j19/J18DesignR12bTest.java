package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin;

/**
 * J18 (round 12, second wave) on the design page of template 11 of disclosure model 22 (j17/disclosure-j18.json; AbstractDesignPlugin
 * through WpsDesignPlugin): refusals of the preview, the data set filter and the empty committed tab.
 */
class J18DesignR12bTest {
    private static String[] head(String data) {
        return new String[] {"form", "fidm_wpsdesign", WpsDesignPlugin.class.getName(), data, "app:fidm", "tab:tabap6=chapter_all", "param:templateID=11",
                "param:KEY_MODEL_ID=22", "param:fileName=Tmpl1", "control:customcontrolap=kd.bos.ext.form.control.CustomControl"};
    }

    @Test
    void aChapterNeverSavedIsNotPreviewedAndTheCommittedTabSaysWhereChaptersComeFrom() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // chapter 501 has no document (url) yet
        String out = J17Data.run(head(data), "nodeclick:treechapterlist=501", "item:btn_preview");
        assertTrue(out.endsWith("showTipNotification: 章节内容为空，请先保存章节。\n") && !out.contains("fidm_report_preview"), out);
        out = J17Data.run(head(data), "tabselect:tabap6=chapter_commit");
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请切换到待提交页签，选择章节提交后可显示已提交章节。\""), out);
    }

    @Test
    void aDataSetFilterWithoutADataSetAsksForOne() throws Exception {
        String out = J17Data.run(head(J17Data.copy("/j17/disclosure-j18.json")), "custom:customcontrolap=EVENT_DS_FILTER,{\"dsId\":\"\"}");
        assertTrue(out.endsWith("showTipNotification: 请先选择“数据集”。\n"), out);
    }

    @Test
    void inATemplateWithoutChaptersNoneIsEditedMovedSavedAsOrDeleted() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j08.J08Data.read(file);
        records.remove("fidm_chapter");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String out = J17Data.run(head(data), "click:btn_editchapter", "click:btn_up",
                "click:btn_saveaschapter", "click:btn_delchapter");
        assertTrue(out.endsWith("showTipNotification: 请选择章节。\nshowTipNotification: 请选择需要移动的章节。\nshowTipNotification: 请选择章节。\n"
                + "showTipNotification: 请选择需要删除的章节。\n"), out);
    }
}
