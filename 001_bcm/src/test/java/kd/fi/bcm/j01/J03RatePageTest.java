/*
 * Drives the rate maintenance page through its buttons, cell clicks, tree clicks and confirms, and
 * checks both the transcript and the rates left in the store. Most tests first open January's data
 * period with J03RateEntryTest.openPeriod and then run one or more page sessions on the same data
 * through J03RateEntryTest.page, so a later session sees what an earlier one saved. saveUsdCnyRate
 * is the shared set-up for tests that need one stored rate. Confirms are answered by steps naming
 * their key, in the order the page asks them.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.prepare.PeriodSettingPlugin;

/**
 * J3 rate page actions: the mutual tick computes the reverse rate into a row of its own; the ticked rate exported; the rate formulas computed.
 * <p>
 * J3 rate page actions: a rate plan deleted (the preset one kept); rates typed and not saved are saved on refresh, or on a period switch, when asked; a hand-typed reverse rate replaced by the mutual one; rates saved to their plan when another is clicked, whose editor then opens; the copy and formula pages opened on the page's period and plan.
 * <p>
 * J3 rate page actions: a period without rates chosen takes the previous period's rates and saves them; the cells of a
 * mutual pair and a row without currencies refuse their edits.
 * <p>
 * J3 rate page rules.
 * <p>
 * J3 rate page rows refused while typed: a pair already in the grid, a target equal to its source; the target is put back.
 * A stored rate row cleared is dropped on saving; a rate plan the user may only read is not deleted;
 * a plan added in the plan editor is focused once it closes.
 * <p>
 * J3 rate page: a period cleared on the page is put back, and the next period chosen is taken.
 */
class J03RatePageTest {
    @Test
    void j03AMutualTickOnThePageAddsTheReverseRate() throws Exception {
        // triangle.json is loaded so the reverse pair has its currency members.
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/triangle.json");
        J03RateEntryTest.openPeriod(data);
        // The mutual field is declared as boolean so its tick can be set; ticking row 0 and saving
        // writes a second row.
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow",
                "set:entryentity.source[0]=bcm_processmembertree:9711", "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8", "set:entryentity.mutual[0]=true", "item:save");
        assertTrue(out.contains("showSuccessNotification: 保存成功"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        // The typed rate and its computed reverse, in that order.
        assertEquals(2, rates.size(), out);
        JSONObject reverse = rates.getJSONObject(1);
        assertEquals("CNY", reverse.getJSONObject("source").getString("number"));
        assertEquals("USD", reverse.getJSONObject("target").getString("number"));
        // The reverse of a closing rate of 8 is 1/8 = 0.125.
        assertEquals(0.125, reverse.getDoubleValue("periodend"));
        // fromid links the computed reverse to the id of the stored rate it came from.
        assertEquals(rates.getJSONObject(0).getLongValue("id"), reverse.getLongValue("fromid"));
    }

    @Test
    void j03TheTickedRateIsExportedThroughTheRateTemplate() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/ratetpl.json");
        // A stored rate gives the grid a row to select and export.
        saveUsdCnyRate(data);
        // app: the metadata service of the page's app lays out the sheet
        String out = J01Data.exported(J03RateEntryTest.page(data, "app:bcm", "item:btn_export", "select:entryentity=0", "item:btn_export"), 3);
        // The first export, with no row selected, gives the tip asking for a record; the second
        // exports the selected row 0.
        assertTrue(out.contains("showTipNotification: 请选择记录\n"), out);
        // the header block (rows 0-3), then the rate with its currencies' numbers
        assertTrue(out.contains("0:bcm_exchagerate,"), out);
        // The rate's row in the sheet holds source and target by number and the closing rate.
        assertTrue(out.endsWith(" 4:USD,CNY,7.1 "), out);
    }

    @Test
    void j03TheModelsRateFormulaRecomputesTheClosingRate() throws Exception {
        // j01/rateformula.json: an enabled formula (7.1+0.2)*2 for the ClosingRate account, no org: every open rate org
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/rateformula.json");
        // The formula runs over a stored closing rate of 7.1.
        saveUsdCnyRate(data);
        String out = J03RateEntryTest.page(data, "item:btn_calculateformula");
        assertTrue(out.contains("showSuccessNotification: 汇率公式计算已完成。"), out);
        // (7.1+0.2)*2 = 7.3*2 = 14.6 replaces the saved 7.1.
        assertEquals(14.6, J01Data.store(data).getJSONArray("bcm_exchagerate").getJSONObject(0).getDoubleValue("periodend"));
    }

    /** A USD to CNY rate of 7.1 saved on the page for the open period. */
    private static void saveUsdCnyRate(String data) throws Exception {
        // The period is opened first so the page accepts the row; the second session types the
        // rate on row 0 and saves it.
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
    }

    @Test
    void j03AnUnusedRatePlanIsDeletedThePresetOneIsKept() throws Exception {
        // j01/rateplan.json: the plan RateBudget (9801) beside the preset one the page focuses first
        String data = J01Data.copyWithExtra("/j01/rateplan.json");
        // The first delete hits the preset plan the page focuses on opening; only after 9801 is
        // clicked does the delete ask to confirm, answered Yes.
        String out = J03RateEntryTest.page(data, "click:btndel", "nodeclick:treeviewap=9801", "click:btndel", "confirm:deleterate_confirm=Yes");
        assertTrue(out.contains("showTipNotification: 预置的汇率方案不允许删除。"), out);
        // The confirm and the success notice come back to back, with nothing in between.
        assertTrue(out.contains("showConfirm: 确认删除当前汇率方案？ [deleterate_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        String store = J01Data.store(data).toJSONString();
        // The whole store is searched, so no trace of RateBudget may remain.
        assertFalse(store.contains("RateBudget"), out);
        // The preset plan's member is still there, found by its long number.
        assertTrue(store.contains("\"longnumber\":\"Entity!RateEntity!RatePreset\""), out);
    }

    @Test
    void j03TypedRatesAreSavedOnRefreshWhenAskedAndLeftOnCloseWhenNot() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        // app: the save checks the user's permission in the page's app
        String out = J03RateEntryTest.page(data, "app:bcm", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "item:reflesh", "confirm:refresh_save_confirm=Yes", "set:entryentity.periodend[0]=7.3", "item:close", "confirm:close_save_confirm=No");
        assertTrue(out.contains("[refresh_save_confirm]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功，已重新计算三角汇率。"), out);
        // The close confirm is the last output: answering No neither saves nor notifies.
        assertTrue(out.endsWith("[close_save_confirm]\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(1, rates.size(), out);
        // Only the 7.1 saved on refresh is stored; 7.3 was never written.
        assertEquals(7.1, rates.getJSONObject(0).getDoubleValue("periodend"));
    }

    @Test
    void j03RatesTypedForOneMonthAreSavedToItWhenThePeriodIsSwitchedAndTheSaveConfirmed() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        long january = J01Data.id("bcm_periodmembertree", "M_M01");
        // Switching to February with an unsaved row asks to save first; answering Yes saves it.
        String out = J03RateEntryTest.page(data, "app:bcm", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M02"), "confirm:propertyChanged_save_confirm=Yes");
        // The old period number M_M01 is cached before the confirm is shown.
        assertTrue(out.contains("pageCache.put: oldValue_number = M_M01\nshowConfirm: 当前页面汇率数据已经发生变化，是否需要保存？ [propertyChanged_save_confirm]"), out);
        // February, not opened, then shows no rates
        assertTrue(out.contains("showTipNotification: 当前组织数据期间已关闭或未开启"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(1, rates.size(), out);
        // The saved rate carries January's period id although the page had moved on to February.
        assertEquals(january, rates.getJSONObject(0).getLongValue("period"));
    }

    @Test
    void j03AReverseRateTypedByHandIsReplacedByTheMutualOneWhenConfirmed() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/triangle.json");
        J03RateEntryTest.openPeriod(data);
        // row 0 USD to CNY 8; row 1 CNY (process 9721) to USD (9723) 0.2 typed; then row 0 ticked mutual
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow",
                "set:entryentity.source[0]=bcm_processmembertree:9711", "set:entryentity.target[0]=bcm_currencymembertree:9712",
                "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8", "item:bar_addrow",
                "set:entryentity.source[1]=bcm_processmembertree:9721", "set:entryentity.target[1]=bcm_currencymembertree:9723",
                "set:entryentity.precision[1]=4", "set:entryentity.periodend[1]=0.2", "set:entryentity.mutual[0]=true",
                "confirm:mutualcover_confirm=Yes", "item:save");
        // Row 1, a hand-typed CNY to USD rate, already exists, so ticking row 0 mutual asks before
        // overwriting it.
        assertTrue(out.contains("showConfirm: 将目标币对原币的汇率替换为互算得到的汇率，是否继续？ [mutualcover_confirm]"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        // Still two rates: row 1 was replaced, not joined by a third.
        assertEquals(2, rates.size(), out);
        // The replaced rate is 1/8 = 0.125 instead of the typed 0.2, and it is linked to row 0 by
        // fromid.
        assertEquals(0.125, rates.getJSONObject(1).getDoubleValue("periodend"));
        assertEquals(rates.getJSONObject(0).getLongValue("id"), rates.getJSONObject(1).getLongValue("fromid"));
    }

    @Test
    void j03RatesTypedUnderOnePlanAreSavedToItWhenAnotherIsClickedAndTheEditorOpensOnTheOther() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/rateplan.json");
        J03RateEntryTest.openPeriod(data);
        // Clicking plan 9801 with an unsaved row asks to save, and Yes saves it; the edit button
        // then acts on the plan now focused, and the grid is printed last.
        String out = J03RateEntryTest.page(data, "app:bcm", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1",
                "nodeclick:treeviewap=9801", "confirm:treeNodeClick_save_confirm=Yes", "click:btnedit", "show:entryentity");
        assertTrue(out.contains("[treeNodeClick_save_confirm]\n"), out);
        // The editor is opened for 9801 with the model id and type=1.
        assertTrue(out.contains("showForm: bcm_exchangerateplan_edit {") && out.contains(", ids=9801, KEY_MODEL_ID=7101, type=1}\n"), out);
        // RateBudget has no rates; the typed one went to the preset plan it was typed under
        assertTrue(out.endsWith("show: entryentity = []\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(1, rates.size(), out);
        // The saved rate sits under the preset rate entity.
        assertEquals(J01Data.id("bcm_entitymembertree", "RatePreset"), rates.getJSONObject(0).getLongValue("entity"));
    }

    @Test
    void j03TheCopyAndFormulaPagesOpenOnThePagesPeriodAndPlanOnceItIsOpen() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        // Copy-from-other and formula setting open with the page's context; the triangle setting
        // is clicked last.
        String out = J03RateEntryTest.page(data, "app:bcm", "item:copyfromother", "item:btn_configformula", "item:btn_triangleratesetting");
        // Matches the two forms in order; group 2 is the serialised context string.
        Matcher form = Pattern.compile("showForm: (bcm_exchangerate_copyfrom|bcm_rateformulasetting) \\{context=(\\S+), KEY_MODEL_ID=7101}").matcher(out);
        for (int i = 0; i < 2; i++) {
            assertTrue(form.find(), out);
            // Deserialises the context to check the year, period and entity numbers the page
            // passed on.
            FixedItem context = (FixedItem) ObjectSerialUtil.deSerializedBytes(form.group(2));
            assertEquals("FY2026 M_M01 RatePreset", context.getFyNum() + " " + context.getPeriodNum() + " " + context.getEntityNum());
        }
        // The triangle-rate setting form gets only the model id and is the last output.
        assertTrue(out.endsWith("showForm: bcm_trianglerate {modelid=7101}\n"), out);
    }

    @Test
    void j03APeriodWithoutRatesTakesThePreviousPeriodsRatesAndSavesThem() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        // a USD to CNY rate of 7.1 saved for the open January, as saveUsdCnyRate saves it; February opened for the rate scheme too
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        long february = J01Data.id("bcm_periodmembertree", "M_M02");
        // February is opened on the settings page for the same year, scenario and entity.
        Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:period=bcm_periodmembertree:" + february,
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        // Choosing February, which holds no rates, copies January's rates and saves them at once.
        String out = J03RateEntryTest.page(data, "set:period=" + february);
        assertTrue(out.contains("showSuccessNotification: 复制并保存成功，当前汇率从上一期复制得到。\n"), out);
        JSONArray rates = J01Data.store(data).getJSONArray("bcm_exchagerate");
        assertEquals(2, rates.size(), out);
        JSONObject copied = rates.getJSONObject(1);
        // The copy belongs to February, USD to CNY at 7.1; stripTrailingZeros makes a stored
        // 7.1000 read as 7.1.
        assertEquals(february + " USD CNY 7.1", copied.getLongValue("period") + " " + copied.getJSONObject("source").getString("number") + " "
                + copied.getJSONObject("target").getString("number") + " " + copied.getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        // The copy is a new stored record, not January's record reused.
        assertTrue(copied.getLongValue("id") != rates.getJSONObject(0).getLongValue("id"), out);
    }

    @Test
    void j03TheCellsOfAMutualPairAndARowWithoutCurrenciesRefuseTheirEdits() throws Exception {
        // the USD to CNY rate of 8 saved with its mutual tick, as saveUsdCnyRate saves it: rows USD-CNY (ticked) and CNY-USD (computed)
        String data = J01Data.copyWithExtra("/j01/rates.json", "/j01/triangle.json");
        J03RateEntryTest.openPeriod(data);
        // The first session saves the ticked USD to CNY rate of 8, which also stores its computed
        // reverse.
        J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=8",
                "set:entryentity.mutual[0]=true", "item:save");
        // Three cell clicks: the source of the ticked row 0, the closing rate of the computed row
        // 1, and the mutual tick of a new row 2 without currencies; each gets its own tip, in that
        // order.
        String out = J03RateEntryTest.page(data, "field:entryentity.mutual=boolean", "cellclick:entryentity=source,0", "cellclick:entryentity=periodend,1",
                "item:bar_addrow", "cellclick:entryentity=mutual,2");
        // The ticked row may not change its currencies, since a reverse rate was computed from
        // them.
        assertTrue(out.contains("showTipNotification: 当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。\n"), out);
        // A computed rate's value may not be edited.
        assertTrue(out.contains("showTipNotification: 不可修改互算或三角计算得到的汇率值。\n"), out);
        // endsWith: the empty row's refusal is the last output.
        assertTrue(out.endsWith("showTipNotification: 原币或目标币为空，不可执行汇率互算。\n"), out);
    }

    @Test
    void j03ARatePlanInUseIsNotDeleted() throws Exception {
        // j01/rateplan.json RateBudget (9801) and j01/plansinuse.json: RateBudget taken by a conversion formula, RatePlan (9811) holding a rate,
        // RateFormula (9821) taken by a rate formula; each focused and deleted in turn
        String data = J01Data.copyWithExtra("/j01/rateplan.json", "/j01/plansinuse.json");
        // Each plan is focused and then deleted; each delete is refused for its own reason.
        String out = J03RateEntryTest.page(data, "nodeclick:treeviewap=9801", "click:btndel", "nodeclick:treeviewap=9811", "click:btndel",
                "nodeclick:treeviewap=9821", "click:btndel");
        assertTrue(out.contains("showTipNotification: 当前汇率方案已被折算设置引用，不允许删除。\n"), out);
        assertTrue(out.contains("showTipNotification: 已存在相关汇率数据，不允许删除。\n"), out);
        assertTrue(out.contains("showTipNotification: 当前汇率方案已被汇率公式设置引用，不允许删除。\n"), out);
        // No delete gets as far as the confirm.
        assertTrue(!out.contains("showConfirm:"), out);
        String store = J01Data.store(data).getJSONArray("bcm_entitymembertree").toJSONString();
        // All three plans are still in the entity tree.
        assertTrue(store.contains("\"RateBudget\"") && store.contains("\"RatePlan\"") && store.contains("\"RateFormula\""), store);
    }

    @Test
    void j03NoRatePlanIsAddedBeforeTheModelHoldsThePresetRateEntity() throws Exception {
        // j01/norateentity.json: Entity!RateEntity is no longer the preset member, as in a model not yet upgraded
        String out = J03RateEntryTest.page(J01Data.copyWithExtra("/j01/norateentity.json"), "click:btnadd");
        // Adding is refused before any editor opens, and the tip asks for the model to be upgraded
        // in the model management list first.
        assertTrue(out.endsWith("showTipNotification: 请先进入【体系管理列表】升级体系。\n"), out);
    }

    @Test
    void j03ARowRepeatingAPairOrWithItsTargetEqualToItsSourceHasItsTargetPutBack() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        // row 0 USD to CNY; row 1 (its cell clicked) USD to CNY again, then CNY to CNY
        String out = J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "item:bar_addrow", "cellclick:entryentity=source,1",
                "set:entryentity.source[1]=bcm_processmembertree:9711", "set:entryentity.target[1]=bcm_currencymembertree:9712",
                "set:entryentity.source[1]=bcm_currencymembertree:9712", "set:entryentity.target[1]=bcm_currencymembertree:9712", "show:entryentity");
        // Both refusals come as message boxes rather than tips.
        String refused = "showMessage: ";
        assertTrue(out.contains(refused + "已存在相同的记录，请选择其他成员后重试。\n"), out);
        // Setting the source to 9712, the same member as the target, gives the second refusal.
        assertTrue(out.contains(refused + "原币和目标币不可相同，请选择其他成员后重试。\n"), out);
        String rows = out.substring(out.lastIndexOf("show: entryentity"));
        // row 0 keeps its target, row 1 has none
        assertTrue(rows.indexOf("target=bcm_currencymembertree{id=9712") < rows.indexOf("{seq=2") && rows.contains("target=null}]"), rows);
    }

    @Test
    void j03AStoredRateRowWithItsRatesClearedIsDroppedOnSaving() throws Exception {
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        assertEquals(1, J01Data.store(data).getJSONArray("bcm_exchagerate").size());
        // A closing rate of 0 empties the stored row; saving drops it and notes that some empty
        // rows were skipped.
        String out = J03RateEntryTest.page(data, "cellclick:entryentity=periodend,0", "set:entryentity.periodend[0]=0", "item:save");
        assertTrue(out.contains("showSuccessNotification: 保存成功，已略过部分空行。\n"), out);
        // With its one rate dropped, the store has no rate array left.
        assertEquals(null, J01Data.store(data).getJSONArray("bcm_exchagerate"), out);
    }

    @Test
    void j03ARatePlanTheUserMayOnlyReadIsNotDeleted() throws Exception {
        // j01/rateperm.json with j01/planreadonly.json: RateBudget (9801, j01/rateplan.json) in the user's read-only permission class
        String data = J01Data.copyWithExtra("/j01/rateplan.json", "/j01/rateperm.json", "/j01/planreadonly.json");
        // The user's permission class holds 9801 read-only, so the delete stops at an error.
        String out = J03RateEntryTest.page(data, "nodeclick:treeviewap=9801", "click:btndel");
        // The error is the last output; no confirm follows it.
        assertTrue(out.endsWith("showErrorNotification: 您无权删除。\n"), out);
        // RateBudget is still in the entity tree.
        assertTrue(J01Data.store(data).getJSONArray("bcm_entitymembertree").toJSONString().contains("\"RateBudget\""));
    }

    @Test
    void j03APlanAddedInThePlanEditorIsFocusedOnceItCloses() throws Exception {
        // j01/rateplan.json: RateBudget (9801), the last rate plan by sequence, as the editor (not in the tree) leaves a plan it added
        String out = J03RateEntryTest.page(J01Data.copyWithExtra("/j01/rateplan.json"), "click:btnadd",
                "closed:bcm_exchangerateplan_edit=enum:kd.bos.bill.OperationStatus.ADDNEW");
        assertTrue(out.contains("showForm: bcm_exchangerateplan_edit {"), out);
        // Only the output after the save notice shown on closing is checked.
        String closed = out.substring(out.lastIndexOf("showSuccessNotification: 保存成功。\n"));
        // before, the preset plan (opened first) was the focused one
        assertTrue(!out.substring(0, out.indexOf("showForm: bcm_exchangerateplan_edit")).contains("focusnodeid = 9801"), out);
        // Once the editor closes, the page focuses 9801.
        assertTrue(closed.contains("pageCache.put: focusnodeid = 9801\n"), closed);
    }

    @Test
    void aPeriodChosenAfterThePeriodWasClearedIsTaken() throws Exception {
        // as above: January's USD to CNY rate saved, February opened; then the period is cleared before February is chosen
        String data = J01Data.copyWithExtra("/j01/rates.json");
        J03RateEntryTest.openPeriod(data);
        J03RateEntryTest.page(data, "item:bar_addrow", "set:entryentity.source[0]=bcm_processmembertree:9711",
                "set:entryentity.target[0]=bcm_currencymembertree:9712", "set:entryentity.precision[0]=4", "set:entryentity.periodend[0]=7.1", "item:save");
        long february = J01Data.id("bcm_periodmembertree", "M_M02");
        Launcher.run(data, "form", "bcm_periodsetting", PeriodSettingPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree", "field:entity=bcm_entitymembertree",
                "set:model=7101", "set:year=bcm_fymembertree:" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:scenario=bcm_scenemembertree:" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:period=bcm_periodmembertree:" + february,
                "set:entity=bcm_entitymembertree:" + J01Data.id("bcm_entitymembertree", "RatePreset"), "select:treeentryentity=0", "item:opendataperiod");
        // An empty set clears the period, which the page puts back; February chosen next is taken
        // and gets January's rates copied.
        String out = J03RateEntryTest.page(data, "set:period=", "set:period=" + february);
        // The same copy notice as a direct switch to February, so clearing first changes nothing.
        assertTrue(out.contains("showSuccessNotification: 复制并保存成功，当前汇率从上一期复制得到。\n"), out);
    }
}
