package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.BillList;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.formplugin.faranalysis.J22MyAnalysisBehindLicenceTest;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisPlugin;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J22), round 10, second wave: analysis model 11 of j22/far_analysis_store.json (data sets of j22/far_design.json, my analyses of j22/my_analysis_store.json). */
class J22ActionsR10bTest {

    /**
     * The design page (far_analysisdesign) deletes no data set the user may only read (DS1, a read-only permission class) nor one a library
     * component uses (DS2, component MOD2); both stay in the store (j22/dataset_guarded.json).
     */
    @Test
    void aReadOnlyOrUsedDataSetIsNotDeleted() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json", "../j22/far_design.json", "../j22/dataset_guarded.json");
        String readOnly = delete(data, 501);
        assertTrue(readOnly.endsWith("\nshowTipNotification: 当前数据集您仅有“只读”权限，不能删除。\n"), readOnly);
        String used = delete(data, 502);
        assertTrue(used.endsWith("\nshowTipNotification: 选中的数据集，已被引用，暂无法删除。\n"), used);
        assertEquals("[501, 502]", J08Data.read(data).getJSONArray("fidm_dataset").stream().map(d -> ((JSONObject) d).get("id")).collect(Collectors.toList()).toString());
    }

    private static String delete(Path data, long dataSet) {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "custom:customcontrolap=EVENT_DS_DELETE,{\"id\":\"" + dataSet + "\"}", "confirm:callbackid_delDataSet_confirm=Yes");
    }

    /** A stored theme (far_themeanalysis, opened for edit as the theme list opens it) edits the parameters of no board while none is chosen. */
    @Test
    void aThemesBoardParametersWaitForABoardChosen() throws Exception {
        String out = Launcher.run("form", "far_themeanalysis", ThemeAnalysisPlugin.class.getName(), "data:" + J22Files.copy("theme_store.json"),
                "param:dmmodelid=\"11\"", "param:operation=\"edit\"", "pk:400", "item:btn_param_edit");
        assertTrue(out.endsWith("请选中看板。\n") && !out.contains("showForm"), out);
    }

    /** A theme whose layout is open in another tab (opened by its list's edit) is not offered for deleting from its list (h-stubs 54bb1953). */
    @Test
    void aThemeOpenInAnotherTabIsNotDeleted() throws Exception {
        String out = Launcher.run("form", "far_themeanalysislist", ThemeAnalysisListPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json"),
                "app:far", "cache:dmmodelid=11", "child:far_themeanalysislayout=" + ThemeAnalysisLayoutPlugin.class.getName(),
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "select:billlistap=far_themeanalysis:400", "click:btn_edit", "item:btn_delete");
        assertTrue(out.contains("\nchild.setVisible: [btn_save, btn_refresh] = true\n") && !out.contains("showConfirm")
                && out.endsWith("\nshowTipNotification: 当前看板已在其他页签中打开，请先关闭主题看板【TA01】页签。\n"), out);
    }

    /** A disabled template whose design page is open in another tab (opened by its number in the design list) is not offered for deleting (h-stubs 54bb1953). */
    @Test
    void aTemplateOpenInAnotherTabIsNotDeleted() throws Exception {
        String out = Launcher.run("form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json"),
                "app:far", "cache:dmmodelid=11", "field:treecheckbox=boolean", "field:modelbd=fidm_model", "param:appId=\"far\"",
                "child:far_analysisdesign=" + AnalysisDesignPlugin.class.getName(), "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "control:dataset_basedata=kd.bos.form.field.BasedataEdit", "control:dataset_basedata_formula=kd.bos.form.field.BasedataEdit", "hyperlink:billlistap=number,fidm_template:102", "select:billlistap=fidm_template:102", "item:bar_delete");
        assertTrue(!out.contains("showConfirm") && out.endsWith("\nshowTipNotification: 当前看板已在其他页签中打开，请先关闭分析看板【T02】页签。\n"), out);
    }

    /** Behind the licence gate, the my-analysis list (far_myanalysislist) opens the base info of one analysis only: two rows chosen are refused. */
    @Test
    void theBaseInfoOfTwoAnalysesAtOnceIsRefused() throws Exception {
        String[] shown = new String[2];
        MyAnalysisListPlugin plugin = J22MyAnalysisBehindLicenceTest.behindTheGate(J22Files.copy("my_analysis_store.json"),
                (controls, parameter) -> new RecordingView(controls, parameter) {
                    @Override
                    public void showTipNotification(String msg) {
                        shown[0] = msg;
                    }

                    @Override
                    public void showForm(FormShowParameter p) {
                        shown[1] = p.getFormId();
                    }
                });
        RecordingView view = (RecordingView) plugin.getView();
        BillList list = view.getControl("billlistap");
        list.getSelectedRows().add(new ListSelectedRow(201L));
        list.getSelectedRows().add(new ListSelectedRow(202L));
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_baseinfor", "btn_baseinfor"));
        assertEquals("请勿多选。 null", shown[0] + " " + shown[1]);
    }
}
