package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J13: the licensed list of offset entries started as J13RptAdjustListGateTest starts it, on j08r8/gateadjust.json and j13r9/adjlist.json
 * (ADJ-001 a normal entry of December with one line of E01), December of FY2026 picked as J13RptAdjustListR9Test picks it.
 */
class J13RptAdjustListR10Test {

    private final RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();

    /** The page behind the gate on the data and the files of j13r10/ given; each click after it is a request of its own (own thread cache). */
    private RecordingView open(String... files) throws Exception {
        String[] all = new String[files.length + 2];
        all[0] = "../j08r8/gateadjust.json";
        all[1] = "../j13r9/adjlist.json";
        for (int i = 0; i < files.length; i++) {
            all[i + 2] = "../j13r10/" + files[i];
        }
        RecordingView view = J13RptAdjustListGateTest.behindTheGate(J08Data.join(all), plugin);
        view.getModel().getDataEntity().set("scenario", BusinessDataServiceHelper.loadSingle(1201L, "bcm_scenemembertree"));
        view.getModel().getDataEntity().set("year", BusinessDataServiceHelper.loadSingle(1301L, "bcm_fymembertree"));
        view.getModel().getDataEntity().set("period", BusinessDataServiceHelper.loadSingle(1401L, "bcm_periodmembertree"));
        view.getModel().getDataEntity().set("cslscheme", BusinessDataServiceHelper.loadSingle(1101L, "bcm_cslscheme"));
        return view;
    }

    private String click(RecordingView view, String item, Long... rows) {
        BillList list = view.getControl("billlistap");
        list.getSelectedRows().clear();
        for (Long row : rows) {
            list.getSelectedRows().add(new ListSelectedRow(row));
        }
        view.out.setLength(0);
        ThreadCache.clear();
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), item, item));
        return view.out.toString();
    }

    /** Opening, the page writes the user's selection of M01 (audited, its row holding the model as a record: userselect.json); the flat list style chosen later is saved into that row. */
    @Test
    void listStyleChosenIsSavedIntoTheUsersSelection() throws Exception {
        String shown = click(open("userselect.json"), "btn_changeliststyle");
        assertTrue(shown.startsWith("pageCache.put: adjustListStype = 1\n"), shown);
        DynamicObject selection = QueryServiceHelper.queryOne("bcm_userselect", "model.number,isadjustlisttype,onlymodel", null);
        assertEquals("M01/true/false", selection.getString("model.number") + "/" + selection.getBoolean("isadjustlisttype") + "/"
                + selection.getBoolean("onlymodel"));
    }

    /**
     * ADJ-001's line on receivables 1122 / change type CT01 (linkage.json: the model's Account and ChangeType dimensions) falls in the target
     * row of enabled linkage LM01: the repeat check, run in the adjustment thread, warns of it in its progress record.
     */
    @Test
    void linkageRepeatCheckWarnsOfALineInATargetOfTheLinkage() throws Exception {
        assertTrue(click(open("linkage.json"), "btn_checkTarLinkRepeat", 2001L).contains("operationtype=9"));
        QFilter told = new QFilter("failedlog", "like", "%联动设置%");
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", told.toArray()); i++) {
            Thread.sleep(50);
        }
        assertEquals("ADJ-001 : 分组号为1序号为1的分录在主附联动设置[LM01组1序号1]的目标联动类型中。",
                QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", told.toArray()).getString("failedlog"));
    }
}
