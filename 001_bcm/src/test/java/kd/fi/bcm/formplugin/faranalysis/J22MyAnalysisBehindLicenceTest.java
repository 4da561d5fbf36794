/*
 * Tests the my analysis list behind its licence gate. A first launcher run is refused but loads
 * the store, then the list plug-in is wired by hand to a recording view and its events are called
 * directly. Tests capture what the view shows by overriding showForm or showTipNotification in an
 * anonymous view, and check stored results with QueryServiceHelper against the loaded store. The
 * base info dialog is then run on its own with the parameters the list handed on, to check saving
 * and the read-only refusal.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.j08.J08Data;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.launcher.Launcher;
import kd.bos.launcher.RecordingView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisBaseInfoPlugin;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;

/**
 * J22, "my analyses" (far_myanalysislist): the licence refuses it under its real form id (that run also loads the
 * store from the data file), so the test goes on behind the gate and calls the list's later events itself: a row
 * clicked and the base info of the selected analysis opened, read-only when the user may only read that analysis.
 */
public class J22MyAnalysisBehindLicenceTest {

    /**
     * A fresh copy per call, so a test that saves does not change the store another run reads.
     */
    private static Path data() throws Exception {
        return J22Files.copy("my_analysis_store.json");
    }

    /**
     * Behind the licence gate: the list refused under its real form id (that run also loads the store from data), then its plug-in on
     * the view newView makes of the list's page parameter and controls (folder tree "catalog", list "billlistap"), initialised and
     * registered, in analysis model 11.
     */
    public static MyAnalysisListPlugin behindTheGate(Path data, BiFunction<Map<String, Class<?>>, ListShowParameter, RecordingView> newView)
            throws Exception {
        // The refusal must come first: this run is what loads the store from data, which the
        // direct calls below then query.
        assertEquals("cancelOpen: No licence.", Launcher.run("form", "far_myanalysislist", MyAnalysisListPlugin.class.getName(), "data:" + data).trim());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("far_myanalysislist");
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("catalog", TreeView.class);
        controls.put("billlistap", BillList.class);
        // newView lets each test supply a view subclass that records the calls it cares about.
        RecordingView view = newView.apply(controls, parameter);
        MyAnalysisListPlugin plugin = new MyAnalysisListPlugin();
        // The view is set before initialize and registerListener, so that both run against this
        // page and its controls.
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        // Model 11 goes into the page cache under dmmodelid, where the list reads it.
        view.getPageCache().put("dmmodelid", "11");
        return plugin;
    }

    /** Clicks the row of an analysis in the list, then its base info button; answers the form the list opened. */
    private static FormShowParameter baseInfoOf(long analysisId) throws Exception {
        // A one-element array, so the anonymous view can hand the shown form back to this method.
        FormShowParameter[] shown = new FormShowParameter[1];
        MyAnalysisListPlugin plugin = behindTheGate(data(), (controls, parameter) -> new RecordingView(controls, parameter) {
                @Override
                public void showForm(FormShowParameter p) {
                    shown[0] = p;
                }
            });
        RecordingView view = (RecordingView) plugin.getView();
        // The cached tree holds only the root folder 300 under parent 0.
        view.getPageCache().put("treelist", "[{\"id\":\"300\",\"parentid\":\"0\",\"number\":\"root\",\"name\":\"My analyses\"}]");
        BillList list = view.getControl("billlistap");
        ListSelectedRow row = new ListSelectedRow(analysisId);
        // The row is added to the selection before the click event, which carries the same
        // selection list.
        list.getSelectedRows().add(row);
        plugin.listRowClick(new ListRowClickEvent(list, 0, row, list.getSelectedRows()));
        // The base info button is clicked with the row click already handled, so the list opens
        // the form for that row.
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_baseinfor", "btn_baseinfor"));
        assertNotNull(shown[0]);
        assertEquals("far_myanalysis_baseinfo", shown[0].getFormId());
        // Casting to Object picks the Object overload, so the Long 11 is compared with equals.
        assertEquals((Object) 11L, shown[0].getCustomParam("modelId"));
        assertEquals((Object) analysisId, shown[0].getCustomParam("analysis_id"));
        return shown[0];
    }

    /** ... and the dialog, opened with what the list hands it, saves the new name. */
    @Test
    void baseInfoOfAnAnalysisTheUserMayChange() throws Exception {
        // Analysis 202 gets no analysisperm at all, so the dialog below opens without a read-only
        // flag.
        assertNull(baseInfoOf(202L).getCustomParam("analysisperm"));
        Path data = data();
        // The dialog runs on its own fresh store, as the list run only captured the parameters.
        String out = Launcher.run("form", "far_myanalysis_baseinfo", MyAnalysisBaseInfoPlugin.class.getName(), "data:" + data,
                "param:modelId=11", "param:analysis_id=202", "set:name=Cash 2026", "click:btnok");
        assertTrue(out.endsWith("returnDataToParent: 202\n"), out);
        // The second far_myanalysis record is analysis 202, the one renamed.
        assertEquals("Cash 2026", com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(data), "UTF-8"))
                .getJSONArray("far_myanalysis").getJSONObject(1).getString("name"));
    }

    /** The list hands "read-only" on to the base info dialog, which then refuses to save. */
    @Test
    void baseInfoOfAReadOnlyAnalysisCannotBeSaved() throws Exception {
        // The read-only permission is handed on as the string "2".
        assertEquals("2", baseInfoOf(201L).getCustomParam("analysisperm"));
        String out = Launcher.run("form", "far_myanalysis_baseinfo", MyAnalysisBaseInfoPlugin.class.getName(), "data:" + data(),
                "param:modelId=11", "param:analysis_id=201", "param:analysisperm=\"2\"", "set:name=Profit 2026", "click:btnok");
        // Only the text from the last tip onward is compared, so earlier output of the run does
        // not matter.
        assertEquals("showTipNotification: 当前我的分析为只读权限，无法保存。", out.substring(out.lastIndexOf("showTip")).trim());
    }

    /** A read-only analysis clicked first leaves no read-only flag behind for the analysis the user may change, clicked next. */
    @Test
    void aReadOnlyRowClickedBeforeDoesNotMakeTheNextRowReadOnly() throws Exception {
        FormShowParameter[] shown = new FormShowParameter[1];
        MyAnalysisListPlugin plugin = behindTheGate(data(), (controls, parameter) -> new RecordingView(controls, parameter) {
                @Override
                public void showForm(FormShowParameter p) {
                    shown[0] = p;
                }
            });
        RecordingView view = (RecordingView) plugin.getView();
        view.getPageCache().put("treelist", "[{\"id\":\"300\",\"parentid\":\"0\",\"number\":\"root\",\"name\":\"My analyses\"}]");
        BillList list = view.getControl("billlistap");
        // 201 then 202 are clicked in turn, the selection cleared each time so it holds only the
        // clicked row.
        for (long id : new long[] {201L, 202L}) {
            ListSelectedRow row = new ListSelectedRow(id);
            list.getSelectedRows().clear();
            list.getSelectedRows().add(row);
            plugin.listRowClick(new ListRowClickEvent(list, 0, row, list.getSelectedRows()));
        }
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_baseinfor", "btn_baseinfor"));
        assertEquals((Object) 202L, shown[0].getCustomParam("analysis_id"));
        // 202 carries no analysisperm, so a flag kept from the click on 201 would show here.
        assertNull(shown[0].getCustomParam("analysisperm"));
    }

    /** The catalog tree of the list: a folder added under the focused one opens the catalog dialog with its parent; the root can't be deleted. */
    @Test
    void foldersAreAddedUnderTheFocusedOneAndTheRootIsKept() throws Exception {
        FormShowParameter[] shown = new FormShowParameter[1];
        String[] tip = new String[1];
        MyAnalysisListPlugin plugin = behindTheGate(data(), (controls, parameter) -> new RecordingView(controls, parameter) {
                @Override
                public void showForm(FormShowParameter p) {
                    shown[0] = p;
                }

                @Override
                public void showTipNotification(String text) {
                    tip[0] = text;
                }
            });
        RecordingView view = (RecordingView) plugin.getView();
        // headnodeid marks 300 as the root folder, the one the delete must refuse.
        view.getPageCache().put("headnodeid", "300");
        view.getPageCache().put("treelist", "[{\"id\":\"300\",\"parentid\":\"0\",\"number\":\"root\",\"name\":\"My analyses\"}]");
        // Clicking node 300 under parent 0 makes it the focused folder that the new one is added
        // under.
        view.<TreeView>getControl("catalog").treeNodeClick("0", "300");
        plugin.click(new EventObject(view.getControl("btn_addnew")));
        assertEquals("far_myanalysiscatalog", shown[0].getFormId());
        assertEquals((Object) 300L, shown[0].getCustomParam("parent"));
        // The model arrives as the string "11" from the page cache, unlike the Long modelId handed
        // to base info.
        assertEquals("11", shown[0].getCustomParam("model"));
        assertEquals("add", shown[0].getCustomParam("type"));
        plugin.click(new EventObject(view.getControl("btn_delete")));
        assertEquals("根文件夹不能删除。", tip[0]);
    }

    /**
     * Behind the gate (j22/my_catalog.json: folders 301 and 302 under the root, MA02 in 301): 302 moved up takes 301's place;
     * a deleted folder hands its analyses to its parent and leaves the store.
     */
    @Test
    void foldersMoveUpAndADeletedFolderHandsItsAnalysesToItsParent() throws Exception {
        // The catalog patch adds folders 301 and 302 to the analysis store, joined into one data
        // file.
        Path data = J08Data.join("../j22/my_analysis_store.json", "../j22/my_catalog.json");
        MyAnalysisListPlugin plugin = behindTheGate(data, (controls, parameter) -> new RecordingView(controls, parameter));
        RecordingView view = (RecordingView) plugin.getView();
        // The tree is refreshed first, as no treelist is cached here for the node clicks to find.
        plugin.refrushTree();
        view.<TreeView>getControl("catalog").treeNodeClick("300", "302");
        plugin.click(new EventObject(view.getControl("btn_up")));
        // Moving 302 up swaps the sequences: 302 takes 1 and 301 moves to 2.
        assertEquals(1, QueryServiceHelper.queryOne("far_myanalysiscatalog", "sequence", new QFilter("id", "=", 302L).toArray()).getInt("sequence"));
        assertEquals(2, QueryServiceHelper.queryOne("far_myanalysiscatalog", "sequence", new QFilter("id", "=", 301L).toArray()).getInt("sequence"));
        view.<TreeView>getControl("catalog").treeNodeClick("300", "301");
        plugin.click(new EventObject(view.getControl("btn_delete")));
        // The delete only asks for confirmation; answering Yes to the deletecatalog_comfirm box is
        // what removes the folder.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "deletecatalog_comfirm", MessageBoxResult.Yes.getValue()));
        // MA02, analysis 202, was in 301 and now belongs to the root 300.
        assertEquals(300L, QueryServiceHelper.queryOne("far_myanalysis", "catalog", new QFilter("id", "=", 202L).toArray()).getLong("catalog"));
        assertFalse(QueryServiceHelper.exists("far_myanalysiscatalog", new QFilter("id", "=", 301L).toArray()));
    }
}
