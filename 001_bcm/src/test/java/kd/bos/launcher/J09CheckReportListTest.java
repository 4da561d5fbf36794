/*
 * Covers the check report list's hyperlinks on shared data. The @BeforeEach method loads the
 * joined data files through the launcher, checks the licence refusal and builds a RecordingView
 * for model 1001 and entity E01. Each test then calls open to fire the host's events and select
 * row 501 before clicking a link. Assertions parse the view's recorded output, deserialising the
 * report postman that the grandparent view is asked to show.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.CheckReportListPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.j08.J08Data;

/**
 * J9: the licensed check report list (bcm_checkrecordlist) refused under its id by the launcher, then, as the host fires the
 * list's events once the licence passed, on the report of E01 (data: j08/gateadjust.json, j13/adjlist.json and
 * j13/chkreport.json: check result 501 of E01 whose left formula takes T01's cell of E02).
 */
class J09CheckReportListTest {

    private RecordingView view;
    private CheckReportListPlugin plugin;
    private BillList list;

    @BeforeEach
    void behindTheGate() throws Exception {
        // The three files are joined into one data argument, in the order given.
        String data = String.valueOf(J08Data.join("../j08/gateadjust.json", "../j13/adjlist.json", "../j13/chkreport.json"));
        String out = Launcher.run("form", "bcm_checkrecordlist", CheckReportListPlugin.class.getName(), "data:" + data, "app:bcm");
        assertTrue(out.contains("cancelOpen: No licence."), out);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_checkrecordlist");
        parameter.setAppId("bcm");
        parameter.setCustomParam("modelid", 1001L);
        parameter.setCustomParam("currrentreport", "r9tab");
        parameter.setCustomParam("report_entity", "E01");
        parameter.setCustomParam("qfilter", JSON.parseArray("[{\"property\":\"model\",\"cp\":\"=\",\"value\":1001}]"));
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", BillList.class);
        view = new RecordingView(controls, parameter);
        plugin = new CheckReportListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        list = view.getControl("billlistap");
    }

    /**
     * Sets the mode before the events fire, then selects check result 501 and empties the recorded
     * output, so a test's assertions see only what its own click prints.
     */
    private void open(boolean onlyQuery) {
        view.getParentView().getFormShowParameter().setCustomParam("isonlyquery", String.valueOf(onlyQuery));
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.beforeBindData(new EventObject(view));
        list.getSelectedRows().add(new ListSelectedRow(501L));
        view.out.setLength(0);
    }

    @Test
    void inQueryModeTheNoteDialogGetsEveryResultType() {
        open(true);
        plugin.hyperLinkClick(new HyperLinkClickEvent(list, "note", 0));
        String shown = view.out.toString();
        // In query mode the result types widen to all four, and the note dialog receives that same
        // filter.
        assertTrue(shown.contains("showForm: bcm_chknoteedit {filter=[model = 1001 and (chkresulttype in [1, 2, 3, 4])]"), shown);
    }

    /** The list sits in E01's report page, itself in the home page: the formula's cell of E02 opens E02's T01 report there. */
    @Test
    void referenceLinkOpensTheLinkedOrganisationsReport() {
        open(false);
        ((RecordingView) view.getParentView()).grandparent("bcm_home");
        plugin.hyperLinkClick(new ListHyperLinkClickEvent(list, "fulllformula", 0, "A", "lformula", 0));
        String shown = view.out.toString();
        String opened = "grandparent.showForm: bcm_multireportprocess {reportpostman=";
        assertTrue(shown.contains(opened), shown);
        assertTrue(shown.contains("numtomems={Period=M12, Scenario=FY, Year=FY2026, Currency=CNY, Entity=E02}"), shown);
        // The postman's serialised text runs from just after reportpostman= up to the next comma,
        // so this parse relies on that text holding no comma.
        int at = shown.indexOf(opened) + opened.length();
        AbstractReportPostman postman = ObjectSerialUtil.deSerializedBytes(shown.substring(at, shown.indexOf(',', at)));
        // The tab key is compared as the exact string the postman builds from its first pair.
        assertEquals("7001|1502", postman.getTabKey(postman.getPairs().get(0)));
    }

    /** A formula of the report's previous year (LastYear; j13/chklastyear.json) opens E02's T01 report of FY2025, not of the report's FY2026. */
    @Test
    void lastYearLinkOpensThePreviousYearsReport() throws Exception {
        // Loads the data again with chklastyear.json added. The view and plugin built in
        // @BeforeEach are reused; only the data changes.
        Launcher.run("form", "bcm_checkrecordlist", CheckReportListPlugin.class.getName(), "app:bcm", "data:"
                + J08Data.join("../j08/gateadjust.json", "../j13/adjlist.json", "../j13/chkreport.json", "../j13/chklastyear.json"));
        // The report's year is set as id 1301 and number FY2026 on the list's own parameters
        // before open fires initialize.
        view.getFormShowParameter().setCustomParam("report_year_id", 1301L);
        view.getFormShowParameter().setCustomParam("report_year_number", "FY2026");
        open(false);
        ((RecordingView) view.getParentView()).grandparent("bcm_home");
        plugin.hyperLinkClick(new ListHyperLinkClickEvent(list, "fulllformula", 0, "A", "lformula", 0));
        String shown = view.out.toString();
        String opened = "grandparent.showForm: bcm_multireportprocess {reportpostman=";
        assertTrue(shown.contains(opened), shown);
        int at = shown.indexOf(opened) + opened.length();
        AbstractReportPostman postman = ObjectSerialUtil.deSerializedBytes(shown.substring(at, shown.indexOf(',', at)));
        // The year is checked by id: 1302, not the report's 1301.
        assertEquals("1302", String.valueOf(postman.getYearPK()));
    }
}
