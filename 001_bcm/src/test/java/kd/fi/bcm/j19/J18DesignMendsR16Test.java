package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J18 (round 16): a read-only catalog that the tree focuses by itself, with no click, takes no new catalog either. */
class J18DesignMendsR16Test {

    @Test
    void aReadOnlyRootFocusedOnOpeningTakesNoNewCatalog() throws Exception {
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
        String chapters = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:dmmodelid=100", "click:btn_addnew");
        assertTrue(chapters.endsWith("showTipNotification: 当前章节分类您仅有“只读”权限，不能进行此操作。\n"), chapters);
        String components = Launcher.run("form", "fidm_modulerepositorylist", ModuleRepositoryListPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:dmmodelid=100", "click:btn_addnew");
        assertTrue(components.endsWith("showTipNotification: 当前组件分类您仅有“只读”权限，不能进行此操作。\n"), components);
    }
}
