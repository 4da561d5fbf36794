package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.TreeView;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.J22MyAnalysisBehindLicenceTest;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22), round 9: analysis model 11 of j22/far_analysis_store.json and j22/my_analysis_store.json. */
class J22ActionsR9Test {

    private static int sequence(long folder) {
        return QueryServiceHelper.queryOne("far_myanalysiscatalog", "sequence", new QFilter("id", "=", folder).toArray()).getInt("sequence");
    }

    /**
     * Behind the licence gate (the list's form id is refused, as J22MyAnalysisBehindLicenceTest shows), the list's folder tree (301 Sub, 302 Other of
     * j22/my_catalog.json): Sub moved down (btn_down) takes Other's place; moved down again, as the last folder, it stays and the list tells so.
     */
    @Test
    void aFolderMovedDownTakesTheNextOnesPlaceAndTheLastStays() throws Exception {
        Path data = J08Data.join("../j22/my_analysis_store.json", "../j22/my_catalog.json");
        String[] tip = new String[1];
        MyAnalysisListPlugin plugin = J22MyAnalysisBehindLicenceTest.behindTheGate(data, (controls, parameter) -> new RecordingView(controls, parameter) {
            @Override
            public void showTipNotification(String text) {
                tip[0] = text;
            }
        });
        RecordingView view = (RecordingView) plugin.getView();
        plugin.refrushTree();
        view.<TreeView>getControl("catalog").treeNodeClick("300", "301");
        plugin.click(new EventObject(view.getControl("btn_down")));
        assertEquals("2 1", sequence(301) + " " + sequence(302));
        plugin.click(new EventObject(view.getControl("btn_down")));
        assertEquals("2 1 该文件夹已是当前父节点的最底层，不能下移。", sequence(301) + " " + sequence(302) + " " + tip[0]);
    }

    /**
     * A component of a chapter's data set (DS3, scope 2, j22/far_chapter_dataset.json) is not saved to the component library
     * (far_module_reportity_bak, as the design page opens it): only components of global data sets are.
     */
    @Test
    void aComponentOfAChaptersDataSetIsNotSavedToTheLibrary() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_chapter_dataset.json");
        String item = JSON.toJSONString("{\"item\":{\"name\":\"Profit bar\",\"type\":\"bar\",\"id\":\"i1\",\"dataset\":{\"id\":503}}}");
        String out = Launcher.run("form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "param:itemJsonData=" + item, "field:catalog=fidm_modulecatalog", "set:catalog=910", "set:number=MOD1", "click:btnok");
        assertTrue(out.endsWith("showTipNotification: 仅全局数据集组件可另存\n") && J08Data.read(data).get("fidm_modulerepository") == null, out);
    }
}
