/*
 * Opens the offset entry list with j13/userselect.json, clicks btn_changeliststyle, and checks
 * both the page cache write and the stored user selection.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;

/**
 * J13: the licensed list of offset entries as J13RptAdjustListLinkageTest opens it; in a class of its own, so that the user's selection row is
 * first typed by this run's data (its model a record).
 */
class J13AdjustListStyleTest {

    /**
     * Opening, the page writes the user's selection of M01 (audited, the row's model a record: j13/userselect.json); the flat list
     * style chosen in a later request is saved into that row.
     */
    @Test
    void listStyleChosenIsSavedIntoTheUsersSelection() throws Exception {
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        String shown = J13RptAdjustListLinkageTest.click(plugin, J13RptAdjustListLinkageTest.open(plugin, "userselect.json"), "btn_changeliststyle");
        // startsWith requires the page cache write to be the first thing the click prints.
        assertTrue(shown.startsWith("pageCache.put: adjustListStype = 1\n"), shown);
        // With no filter, the query takes the single user selection row. The joined string checks
        // the model, the list style flag and onlymodel at once.
        DynamicObject selection = QueryServiceHelper.queryOne("bcm_userselect", "model.number,isadjustlisttype,onlymodel", null);
        assertEquals("M01/true/false", selection.getString("model.number") + "/" + selection.getBoolean("isadjustlisttype") + "/"
                + selection.getBoolean("onlymodel"));
    }
}
