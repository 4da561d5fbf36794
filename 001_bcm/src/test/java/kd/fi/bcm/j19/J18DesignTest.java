/*
 * Exercises the chapter design page of template 11 through a shared head of launcher steps; each
 * test appends its own clicks and reads the transcript that J17Data.run returns. Most tests work
 * on a fresh copy of the j18 disclosure data. Some edit that copy before launching, by removing
 * every chapter or by rewriting permission rows so the root catalogs become read-only. Assertions
 * check the order of notifications in the transcript and, where a status is saved, the stored
 * JSON.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J18 on the design page of template 11 of disclosure model 22 (j17/disclosure-j18.json; AbstractDesignPlugin and
 * AbstractChapterPlugin through WpsDesignPlugin): a chapter disabled and enabled again, and the committed chapters' tab;
 * refusals of the preview, the data set filter and the empty committed tab.
 * Also: a read-only catalog that the tree focuses by itself, with no click, takes no new catalog either.
 */
class J18DesignTest {
    /**
     * Common opening steps: the design form and plugin, the data file, the all-chapters tab
     * preselected, template 11 and model 22 as parameters, and the custom control bound to the
     * platform CustomControl class; callers add their steps after these.
     */
    private static String[] head(String data) {
        return new String[] {"form", "fidm_wpsdesign", WpsDesignPlugin.class.getName(), data, "app:fidm", "tab:tabap6=chapter_all", "param:templateID=11",
                "param:KEY_MODEL_ID=22", "param:fileName=Tmpl1", "control:customcontrolap=kd.bos.ext.form.control.CustomControl"};
    }

    @Test
    void aChapterIsDisabledOnceAndEnabledAgain() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Each button is pressed twice, so the second press of each pair meets the status the
        // first one set: success then refusal, for disable and again for enable.
        String out = J17Data.run(head(data), "nodeclick:treechapterlist=501", "item:btn_disable_item", "item:btn_disable_item", "item:btn_enable_item",
                "item:btn_enable_item");
        assertTrue(out.endsWith("showSuccessNotification: 禁用成功。\nshowTipNotification: 该章节已禁用，不能再次禁用。\n"
                + "showSuccessNotification: 启用成功。\nshowTipNotification: 该章节已启用，不能再次启用。\n"), out);
        // The first stored chapter must be 501 and carry enable 1, showing that the last
        // successful enable reached storage.
        JSONObject chapter = JSON.parseObject(J17Data.stored(data)).getJSONArray("fidm_chapter").getJSONObject(0);
        assertEquals("501/1", chapter.getString("id") + "/" + chapter.getString("enable"));
    }

    @Test
    void theCommittedTabListsOnlyCommittedChapters() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = J17Data.run(head(data), "nodeclick:treechapterlist=501", "item:btn_commit_item", "tabselect:tabap6=chapter_commit", "tree:tree_chapter_commit",
                "nodeclick:tree_chapter_commit=501", "tabselect:tabap6=chapter_notcommit", "tree:tree_chapter_notcommit");
        // committed, chapter 501 leaves the not-committed tab's tree for the committed tab's, where a click shows it committed;
        // the emptied tab tells where the chapters went
        assertTrue(out.contains("showSuccessNotification: 提交成功。\n"), out);
        assertTrue(out.contains("tree: tree_chapter_commit [0 Tmpl1 [501 #1 C1.Chap1]] focus=501\n"), out);
        // The pattern only needs a commitstatus of B to be set somewhere after the committed tree
        // is drawn, that is, by the click on 501 in that tree.
        assertTrue(out.matches("(?s).*tree: tree_chapter_commit .*setValue: commitstatus = B\n.*"), out);
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请切换到已提交页签，选择章节打回后可显示待提交章节。\""), out);
        assertTrue(out.endsWith("tree: tree_chapter_notcommit [0 Tmpl1] focus=501\n"), out);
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
        // The custom event carries a JSON payload whose dsId is empty, so no data set is chosen
        // when the filter is asked for.
        String out = J17Data.run(head(J17Data.copy("/j17/disclosure-j18.json")), "custom:customcontrolap=EVENT_DS_FILTER,{\"dsId\":\"\"}");
        assertTrue(out.endsWith("showTipNotification: 请先选择“数据集”。\n"), out);
    }

    @Test
    void inATemplateWithoutChaptersNoneIsEditedMovedSavedAsOrDeleted() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // data carries the launcher's data: prefix; stripping it gives the path of the file to
        // edit before the run.
        java.nio.file.Path file = java.nio.file.Paths.get(data.substring("data:".length()));
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j08.J08Data.read(file);
        records.remove("fidm_chapter");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        // With no chapter in the tree none is focused, so each of the four buttons is refused; the
        // expected tail lists their tips in click order.
        String out = J17Data.run(head(data), "click:btn_editchapter", "click:btn_up",
                "click:btn_saveaschapter", "click:btn_delchapter");
        assertTrue(out.endsWith("showTipNotification: 请选择章节。\nshowTipNotification: 请选择需要移动的章节。\nshowTipNotification: 请选择章节。\n"
                + "showTipNotification: 请选择需要删除的章节。\n"), out);
    }

    @Test
    void aReadOnlyRootFocusedOnOpeningTakesNoNewCatalog() throws Exception {
        // Four data files for model 100 are joined into one; unlike the other tests this one does
        // not go through J17Data.copy.
        Path file = J08Data.join("../j19/disclosure.json", "../j19/component-100.json", "../j19/readonly.json", "../j19/catalog-readonly.json");
        JSONObject records = J08Data.read(file);
        // the roots (chapters 71, components 85) are the read-only catalogs
        records.getJSONArray("bcm_permclass_entity").stream().map(JSONObject.class::cast).forEach(r -> {
            if (r.getLongValue("entityid") == 7000000000072L) {
                r.put("entityid", 71);
            } else if (r.getLongValue("entityid") == 7000000000086L) {
                r.put("entityid", 85);
            }
        });
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        // No nodeclick step comes before the add, so the refusal depends only on the focus the
        // tree sets when it opens.
        String chapters = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:dmmodelid=100", "click:btn_addnew");
        assertTrue(chapters.endsWith("showTipNotification: 当前章节分类您仅有“只读”权限，不能进行此操作。\n"), chapters);
        String components = Launcher.run("form", "fidm_modulerepositorylist", ModuleRepositoryListPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:dmmodelid=100", "click:btn_addnew");
        assertTrue(components.endsWith("showTipNotification: 当前组件分类您仅有“只读”权限，不能进行此操作。\n"), components);
    }
}
