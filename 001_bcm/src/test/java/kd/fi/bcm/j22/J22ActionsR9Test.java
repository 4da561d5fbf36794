package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22), round 9: analysis model 11 of j22r3/far_templates.json. */
class J22ActionsR9Test {

    /**
     * A component of a chapter's data set (DS3, scope 2, j22r9/far_chapter_dataset.json) is not saved to the component library
     * (far_module_reportity_bak, as the design page opens it): only components of global data sets are.
     */
    @Test
    void aComponentOfAChaptersDataSetIsNotSavedToTheLibrary() throws Exception {
        Path data = J08Data.join("../j22r3/far_templates.json", "../j22r9/far_chapter_dataset.json");
        String item = JSON.toJSONString("{\"item\":{\"name\":\"Profit bar\",\"type\":\"bar\",\"id\":\"i1\",\"dataset\":{\"id\":503}}}");
        String out = Launcher.run("form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:itemJsonData=" + item, "field:catalog=fidm_modulecatalog", "set:catalog=910", "set:number=MOD1", "click:btnok");
        assertTrue(out.endsWith("showTipNotification: 仅全局数据集组件可另存\n") && J08Data.read(data).get("fidm_modulerepository") == null, out);
    }
}
