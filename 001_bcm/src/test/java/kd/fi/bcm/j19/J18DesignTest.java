package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin;

/**
 * J18 (round 12) on the design page of template 11 of disclosure model 22 (j17/disclosure-j18.json; AbstractDesignPlugin and
 * AbstractChapterPlugin through WpsDesignPlugin): a chapter disabled and enabled again, and the committed chapters' tab.
 */
class J18DesignTest {
    private static String[] head(String data) {
        return new String[] {"form", "fidm_wpsdesign", WpsDesignPlugin.class.getName(), data, "app:fidm", "tab:tabap6=chapter_all", "param:templateID=11",
                "param:KEY_MODEL_ID=22", "param:fileName=Tmpl1", "control:customcontrolap=kd.bos.ext.form.control.CustomControl"};
    }

    @Test
    void aChapterIsDisabledOnceAndEnabledAgain() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = J17Data.run(head(data), "nodeclick:treechapterlist=501", "item:btn_disable_item", "item:btn_disable_item", "item:btn_enable_item",
                "item:btn_enable_item");
        assertTrue(out.endsWith("showSuccessNotification: 禁用成功。\nshowTipNotification: 该章节已禁用，不能再次禁用。\n"
                + "showSuccessNotification: 启用成功。\nshowTipNotification: 该章节已启用，不能再次启用。\n"), out);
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
        assertTrue(out.matches("(?s).*tree: tree_chapter_commit .*setValue: commitstatus = B\n.*"), out);
        assertTrue(out.contains("\"dataType\":\"DATA_INFO\",\"message\":\"请切换到已提交页签，选择章节打回后可显示待提交章节。\""), out);
        assertTrue(out.endsWith("tree: tree_chapter_notcommit [0 Tmpl1] focus=501\n"), out);
    }
}
