/*
 * Checks rate-plan permission classes from two sides: the plan tree and edit form of the rate
 * page, and the import plugin. Each test copies the base data with extra fixtures into a fresh
 * store, runs the launcher, and reads back both the captured output and the store.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin;

/** J3 rate page and import for a user who manages no model: the rate plans by the user's permission classes (j01/rateperm.json). */
class J03RatePermTest {
    @Test
    void j03APlanWithoutPermissionIsLeftOutAndAReadOnlyPlanOpensReadOnly() throws Exception {
        // j01/rateperm.json: RateBudget (j01/rateplan.json) in a class the user has no permission on, the preset plan in a read-only one
        String data = J01Data.copyWithExtra("/j01/rateplan.json", "/j01/rateperm.json");
        String out = J03RateEntryTest.page(data, "click:btnedit");
        // The last cachetree put is taken, so the tree checked is the one the page held after the
        // edit click.
        String cached = out.substring(out.lastIndexOf("pageCache.put: cachetree = ") + "pageCache.put: cachetree = ".length());
        // The serialized tree runs to the end of its output line and is turned back into the
        // page's tree model here.
        TreeModel<?> tree = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(cached.substring(0, cached.indexOf('\n')));
        assertNotNull(tree.searchByNodeId("7360877437104267"), out);
        assertNull(tree.searchByNodeId("9801"), out);
        // The preset plan must open in the edit form marked readOnly=1.
        assertTrue(out.contains("showForm: bcm_exchangerateplan_edit {") && out.contains(", ids=7360877437104267, readOnly=1, KEY_MODEL_ID=7101, type=1}\n"), out);
    }

    @Test
    void j03NoRateIsImportedIntoAReadOnlyPlan() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rateperm.json");
        String out = Launcher.run(data, "import", ExchangeRateMaintainImportPlugin.class.getName(), "bcm_exchagerate",
                "[" + J01ActionsTest.rate("USD", "CNY", 7.1) + "]");
        assertTrue(out.contains("row 0: [您无权操作该汇率方案。]"), out);
        // The rejected row leaves the store with no rate array at all.
        assertNull(J01Data.store(data).getJSONArray("bcm_exchagerate"), out);
    }
}
