package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.faranalysis.baseinfo.AnalysisTemplateInfoPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisCatalogPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisParamEditPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * Issue 20 (J22), round 8: analysis model 11 of j22r3/far_templates.json with j22r8/far_r8.json (catalog C01 under the root catalog of my
 * analyses, the Entity dimension's member form and default permission).
 */
class J22ActionsR8Test {

    private static Path data() throws Exception {
        return J08Data.join("../j22r3/far_templates.json", "../j22r8/far_r8.json");
    }

    /** The template's base info (far_analysis_baseinfo, as the design list opens it) refuses another template's number, a malformed number and an empty name. */
    @Test
    void theTemplateBaseInfoRefusesAWrongNumberOrName() throws Exception {
        Path data = J22Files.copy("far_templates.json");
        String[] refused = {"set:number=T02", "编码重复。", "set:number=-T9", "编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
            "set:name=", "名称不能为空。"};
        for (int i = 0; i < refused.length; i += 2) {
            String out = Launcher.run("form", "far_analysis_baseinfo", AnalysisTemplateInfoPlugin.class.getName(), "data:" + data, "param:analysis_id=101",
                    "param:model=11", "app:far", refused[i], "click:btnok");
            assertTrue(out.endsWith("showTipNotification: " + refused[i + 1] + "\n") && !out.contains("returnDataToParent"), out);
        }
    }

    /** The root catalog of my analyses opened for editing keeps its name and number locked; a catalog under it leaves them open. */
    @Test
    void theRootCatalogOpenedForEditingKeepsItsNameAndNumber() throws Exception {
        Path data = data();
        String root = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:300");
        assertTrue(root.endsWith("setEnable: [name] = false\nsetEnable: [number] = false\n"), root);
        String child = Launcher.run("form", "far_myanalysiscatalog", MyAnalysisCatalogPlugin.class.getName(), "data:" + data, "app:far", "param:model=11", "pk:301");
        assertFalse(child.contains("setEnable"), child);
    }

    /** The member picker of a board parameter (far_param_edit) lists the analysis model's members of that dimension, which the user may read. */
    @Test
    void aBoardParametersMemberPickerListsTheModelsMembersOfItsDimension() throws Exception {
        String out = Launcher.run("form", "far_param_edit", ThemeAnalysisParamEditPlugin.class.getName(), "data:" + data(), "param:param_edit={}",
                "param:model_type=\"1\"", "param:boardid=101", "param:dmmodelid=11", "f7:entity");
        assertTrue(out.endsWith("f7: entity bcm_entitymembertree {} [model = 11 and (dimension = 31), 1 = 1] []\n"), out);
    }
}
