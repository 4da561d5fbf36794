/*
 * Drives the check report list plugin twice. First it runs through the launcher, whose output must
 * show the licence refusal. Then it runs by hand: initialize, registerListener, afterCreateNewData
 * and beforeBindData are fired on a RecordingView in the host's order, followed by a note link
 * click and the note dialog's close. The assertions read the list control's filters, the view's
 * recorded output and the list's selection.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.report.CheckReportListPlugin;

/**
 * J9: the check report list (bcm_checkrecordlist, licensed) is refused under its id; behind the gate it lists the failed
 * checks of the report (result types 2 and 3 unless the tab chose others) within the filter it is handed, and the note
 * link opens the note dialog on the row with that same filter; its closing lets the row go.
 */
class J09CheckReportListGateTest {

    @Test
    void refusedUnderItsIdAndBehindTheGateTheNoteLinkOpensTheNoteDialogOnTheRow() throws Exception {
        String out = Launcher.run("form", "bcm_checkrecordlist", CheckReportListPlugin.class.getName(), "app:bcm");
        assertTrue(out.contains("cancelOpen: No licence."), out);

        // Behind the gate: the list's later events, as the host fires them once the licence passed.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_checkrecordlist");
        parameter.setAppId("bcm");
        parameter.setCustomParam("modelid", 1L);
        parameter.setCustomParam("currrentreport", "k3tab");
        parameter.setCustomParam("qfilter", JSON.parseArray("[{\"property\":\"model\",\"cp\":\"=\",\"value\":1}]"));
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", BillList.class);
        RecordingView view = new RecordingView(controls, parameter);
        // Set before the events fire. With "false", the filter expected below holds result types 2
        // and 3; the other J09 test shows "true" giving all four.
        view.getParentView().getFormShowParameter().setCustomParam("isonlyquery", "false");
        CheckReportListPlugin plugin = new CheckReportListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.beforeBindData(new EventObject(view));
        BillList list = view.getControl("billlistap");
        // Joins the plain filter and the QFilter list into one string, so the assertion finds each
        // condition whichever of the two the plugin used.
        String filters = String.valueOf(list.getFilterParameter().getFilter()) + " " + list.getFilterParameter().getQFilters();
        assertTrue(filters.contains("model = 1") && filters.contains("chkresulttype in [2, 3]"), filters);

        // The note link acts on the selected row, so row 501 is selected before the click. The
        // expected output then carries id=501 and model id 1 from the custom parameters.
        list.getSelectedRows().add(new ListSelectedRow(501L));
        plugin.hyperLinkClick(new HyperLinkClickEvent(list, "note", 0));
        String shown = view.out.toString();
        assertTrue(shown.contains("showForm: bcm_chknoteedit"), shown);
        assertTrue(shown.contains("id=501") && shown.contains("KEY_MODEL_ID=1"), shown);

        // the note dialog closed: the row is let go and the list read again
        plugin.closedCallBack(new ClosedCallBackEvent(view, "bcm_chknoteedit", null));
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
