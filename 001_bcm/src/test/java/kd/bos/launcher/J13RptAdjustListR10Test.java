package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J13: the licensed list of offset entries, set up as J13RptAdjustListR9Test does (j08r8/gateadjust.json, j13r9/adjlist.json), with
 * model M01 audited and the user's selection row holding its model as a record (j13r10/userselect.json).
 */
class J13RptAdjustListR10Test {

    /** Opening, the page writes the user's selection of M01; the flat list style chosen in a later request (own thread cache) is saved into that row. */
    @Test
    void listStyleChosenIsSavedIntoTheUsersSelection() throws Exception {
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        RecordingView view = J13RptAdjustListGateTest.behindTheGate(J08Data.join("../j08r8/gateadjust.json", "../j13r9/adjlist.json",
                "../j13r10/userselect.json"), plugin);
        view.getModel().getDataEntity().set("scenario", BusinessDataServiceHelper.loadSingle(1201L, "bcm_scenemembertree"));
        view.getModel().getDataEntity().set("year", BusinessDataServiceHelper.loadSingle(1301L, "bcm_fymembertree"));
        view.getModel().getDataEntity().set("period", BusinessDataServiceHelper.loadSingle(1401L, "bcm_periodmembertree"));
        view.getModel().getDataEntity().set("cslscheme", BusinessDataServiceHelper.loadSingle(1101L, "bcm_cslscheme"));
        view.out.setLength(0);
        ThreadCache.clear();
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_changeliststyle", "btn_changeliststyle"));
        assertTrue(view.out.toString().startsWith("pageCache.put: adjustListStype = 1\n"), view.out.toString());
        DynamicObject selection = QueryServiceHelper.queryOne("bcm_userselect", "model.number,isadjustlisttype,onlymodel", null);
        assertEquals("M01/true/false", selection.getString("model.number") + "/" + selection.getBoolean("isadjustlisttype") + "/"
                + selection.getBoolean("onlymodel"));
    }
}
