package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J3 rate page rows refused while typed: a pair already in the grid, a target equal to its source; the target is put back.
 * A stored rate row cleared is dropped on saving; a rate plan the user may only read is not deleted;
 * a plan added in the plan editor is focused once it closes. */
class J03RatePageR11Test {
    @Test
    void j03ARowRepeatingAPairOrWithItsTargetEqualToItsSourceHasItsTargetPutBack() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        // row 0 USD to CNY; row 1 (its cell clicked) USD to CNY again, then CNY to CNY
        String out = J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "item:bar_addrow", "cellclick:entryentity=source,1",
                "set:entryentity.source[1]=bcm_processmembertree:9711", "set:entryentity.target[1]=bcm_currencymembertree:9712",
                "set:entryentity.source[1]=bcm_currencymembertree:9712", "set:entryentity.target[1]=bcm_currencymembertree:9712", "show:entryentity");
        String refused = "showMessage: ";
        assertTrue(out.contains(refused + "已存在相同的记录，请选择其他成员后重试。\n"), out);
        assertTrue(out.contains(refused + "原币和目标币不可相同，请选择其他成员后重试。\n"), out);
        String rows = out.substring(out.lastIndexOf("show: entryentity"));
        // row 0 keeps its target, row 1 has none
        assertTrue(rows.indexOf("target=bcm_currencymembertree{id=9712") < rows.indexOf("{seq=2") && rows.contains("target=null}]"), rows);
    }

    @Test
    void j03AStoredRateRowWithItsRatesClearedIsDroppedOnSaving() throws Exception {
        String data = J01Data.copyWithExtra("/j01r4/rates.json");
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_exchagerate").size());
        String out = J03RateEntryTest.page(data, "cellclick:entryentity=periodend,0", "set:entryentity.periodend[0]=0", "item:save");
        assertTrue(out.contains("showSuccessNotification: 保存成功，已略过部分空行。\n"), out);
        assertEquals(null, J01Data.store(data).getJSONArray("bcm_exchagerate"), out);
    }

    @Test
    void j03ARatePlanTheUserMayOnlyReadIsNotDeleted() throws Exception {
        // j01r10/rateperm.json with j01r11/planreadonly.json: RateBudget (9801, j01r7/rateplan.json) in the user's read-only permission class
        String data = J01Data.copyWithExtra("/j01r7/rateplan.json", "/j01r10/rateperm.json", "/j01r11/planreadonly.json");
        String out = J03RateEntryTest.page(data, "nodeclick:treeviewap=9801", "click:btndel");
        assertTrue(out.endsWith("showErrorNotification: 您无权删除。\n"), out);
        assertTrue(J01Data.store(data).getJSONArray("bcm_entitymembertree").toJSONString().contains("\"RateBudget\""));
    }

    @Test
    void j03APlanAddedInThePlanEditorIsFocusedOnceItCloses() throws Exception {
        // j01r7/rateplan.json: RateBudget (9801), the last rate plan by sequence, as the editor (not in the tree) leaves a plan it added
        String out = J03RateEntryTest.page(J01Data.copyWithExtra("/j01r7/rateplan.json"), "click:btnadd",
                "closed:bcm_exchangerateplan_edit=enum:kd.bos.bill.OperationStatus.ADDNEW");
        assertTrue(out.contains("showForm: bcm_exchangerateplan_edit {"), out);
        String closed = out.substring(out.lastIndexOf("showSuccessNotification: 保存成功。\n"));
        // before, the preset plan (opened first) was the focused one
        assertTrue(!out.substring(0, out.indexOf("showForm: bcm_exchangerateplan_edit")).contains("focusnodeid = 9801"), out);
        assertTrue(closed.contains("pageCache.put: focusnodeid = 9801\n"), closed);
    }
}
