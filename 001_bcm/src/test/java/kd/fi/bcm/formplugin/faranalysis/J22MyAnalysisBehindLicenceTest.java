package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;

/**
 * J22, "my analyses" (far_myanalysislist): the licence refuses it under its real form id, so this test begins behind the
 * gate and calls the list's later events itself: the base info of the selected analysis is opened for the list's model.
 */
class J22MyAnalysisBehindLicenceTest {

    @Test
    void baseInfoOpensForTheSelectedAnalysis() {
        assertEquals("cancelOpen: No licence.", Launcher.run("form", "far_myanalysislist", MyAnalysisListPlugin.class.getName()).trim());

        FormShowParameter[] shown = new FormShowParameter[1];
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("far_myanalysislist");
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("catalog", TreeView.class);
        controls.put("billlistap", BillList.class);
        RecordingView view = new RecordingView(controls, parameter) {
            @Override
            public void showForm(FormShowParameter p) {
                shown[0] = p;
            }
        };
        MyAnalysisListPlugin plugin = new MyAnalysisListPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        view.getPageCache().put("dmmodelid", "11");
        view.getPageCache().put("analysisperm", "2");
        BillList list = view.getControl("billlistap");
        list.getSelectedRows().add(new ListSelectedRow(201L));
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_baseinfor", "btn_baseinfor"));

        assertNotNull(shown[0]);
        assertEquals("far_myanalysis_baseinfo", shown[0].getFormId());
        assertEquals((Object) 11L, shown[0].getCustomParam("modelId"));
        assertEquals((Object) 201L, shown[0].getCustomParam("analysis_id"));
        assertEquals("2", shown[0].getCustomParam("analysisperm"));
    }
}
