package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.baseinfo.AnalysisTemplateInfoPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22), round 10: analysis model 11 of j22r3/far_templates.json, template T01 and theme TA01 in a permission class the user may only read. */
class J22ActionsR10Test {

    private static Path data() throws Exception {
        return J08Data.join("../j22r3/far_templates.json", "../j22r10/readonly_template.json");
    }

    /**
     * Template T01 (j22r10/readonly_template.json): its row clicked in the design list
     * (far_analysis_list) disables copying and deleting and opens its design page read-only (template=true); there saving is refused, as it is
     * in its base info dialog.
     */
    @Test
    void aTemplateTheUserMayOnlyReadOpensReadOnlyAndIsNotSaved() throws Exception {
        Path data = data();
        String list = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model", "param:appId=\"far\"", "list", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_template:101");
        assertTrue(list.contains("\nsetEnable: [bar_copy, bar_delete, bar_enable, bar_disable] = false\npageCache.put: template = true\n")
                && list.contains("\nparent.showForm: far_analysisdesign {template=true, number=T01, "), list);
        String design = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:appId=\"far\"",
                "param:templateID=101", "param:number=\"T01\"", "param:dmmodelid=11", "param:template=\"true\"", "item:btn_save");
        assertTrue(design.endsWith("\nshowTipNotification: 您没有该模板的读写权限。\n") && !design.contains("DATA_SAVE"), design.substring(design.length() - 300));
        String info = Launcher.run("form", "far_analysis_baseinfo", AnalysisTemplateInfoPlugin.class.getName(), "data:" + data, "param:analysis_id=101",
                "param:model=11", "param:template=\"true\"", "set:name=Profit 2", "click:btnok");
        assertTrue(info.endsWith("\nshowTipNotification: 您没有该模板的读写权限。\n"), info);
    }

    /** Theme TA01: its row clicked in the theme list disables deleting and copying, and its layout is opened read-only (perm=2). */
    @Test
    void aThemeTheUserMayOnlyReadIsLaidOutReadOnly() throws Exception {
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + data(), "app:far", "cache:dmmodelid=11",
                "select:billlistap=far_themeanalysis:400", "rowclick:billlistap=0", "item:btn_edit_item");
        assertTrue(out.endsWith("\nsetEnable: [btn_delete, btn_copy] = false\nparent.showForm: far_themeanalysislayout {number=TA01, fileName=Theme, perm=2, "
                + "themeAnalysisId=400, dmmodelid=11, appId=far}\n"), out);
    }

    /**
     * On the design page of T01 (its chapter 1101 of j22r7/far_r7.json), the variable and data set editors, opened from the designer and closed,
     * have the page send the chapter's variables and data sets again (V03 and DS4 of j22r10/chapter_added.json) under the designer's key.
     */
    @Test
    void theChaptersVariablesAndDataSetsAreSentAgainWhenTheirEditorsClose() throws Exception {
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22r3/far_templates.json",
                "../j22r7/far_r7.json", "../j22r10/chapter_added.json"), "param:appId=\"far\"", "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "custom:customcontrolap=EVENT_VAR_ADD,{\"primaryKey\":\"p1\"}", "closed:dm_disc_variable_close=true",
                "custom:customcontrolap=EVENT_DS_ADD,{\"primaryKey\":\"p2\"}", "closed:closedcallback_add_dataset=true");
        String variables = out.substring(out.indexOf("showForm: fidm_disc_variable {"), out.indexOf("showForm: fidm_selectaddchaptertype {"));
        String dataSets = out.substring(out.indexOf("showForm: fidm_selectaddchaptertype {"));
        assertTrue(variables.contains("setData[{\"data\":[{\"valuetype\":\"1\",\"number\":\"V03\",\"vartype\":\"2\",\"name\":\"Margin\",")
                && variables.contains("\"dataType\":\"DATA_VAR_REFRESH\",\"primaryKey\":\"p1\"}]\n")
                && dataSets.contains("setData[{\"data\":[{\"number\":\"DS4\",\"name\":\"Chapter sales\",\"id\":\"504\",")
                && dataSets.contains("\"dataType\":\"DATA_DS_REFRESH\",\"primaryKey\":\"p2\"}]\n"), out);
    }

    /**
     * T01's design page while Li Lei edits it (j22r10/design_locked.json, a lock of the host's lock table) opens for viewing only, also on
     * refresh; a page that took the lock itself gives it up when closed (the lock table is left empty).
     */
    @Test
    void aDesignAnotherUserEditsOpensForViewingOnlyAndOnesOwnLockGoesWithThePage() throws Exception {
        String[] design = {"form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "", "param:appId=\"far\"", "param:templateID=101",
            "param:number=\"T01\"", "param:dmmodelid=11", "item:btn_refresh"};
        design[3] = "data:" + J08Data.join("../j22r3/far_templates.json", "../j22r10/design_locked.json");
        String viewed = Launcher.run(design).replaceAll("(?m)^(pageCache|client).*\n", "");
        assertTrue(viewed.endsWith("\nshowTipNotification: Li Lei 正在编辑该分析看板，当前仅为查看。\nsetEnable: [btn_save, btn_clear, btn_baseinfo, bar_publish, btn_preview] = false\n"
                + "showTipNotification: Li Lei 正在编辑该分析看板，当前仅为查看。\nsetEnable: [btn_save, btn_clear, btn_baseinfo, bar_publish, btn_preview] = false\n"), viewed);
        Path data = J22Files.copy("j22r3", "far_templates.json");
        design[3] = "data:" + data;
        design[design.length - 1] = "close";
        assertTrue(Launcher.run(design).endsWith("\npageCache.remove: ISLOCKED\n"));
        assertNull(J08Data.read(data).get("bos_datalock"));
    }
}
