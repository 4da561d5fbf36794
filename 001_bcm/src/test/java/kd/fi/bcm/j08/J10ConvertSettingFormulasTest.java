/*
 * Drives the bcm_convertsetting form through ConvertSettingPlugin with scripted steps, then reads
 * the JSON data file back to see what was stored. Every run first declares the entity type of each
 * field it touches with "field:" steps. It then sets values, clicks toolbar items, answers
 * confirmations or returns results from child forms with "closed:", in that order. settings()
 * prepends the common declarations and the switch to the special-formula tab. Assertions pin exact
 * sequences of printed calls, often only after the success message so they see the page reloaded
 * from the store, and compare stored rows as ids and fields joined with "/".
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.convertscheme.ConvertSettingPlugin;

/** J10: conversion settings. */
class J10ConvertSettingFormulasTest {

    /**
     * A special conversion rate row (rate table R1 for scenario Actual) typed on the special-rate tab: refused without an execution
     * order, saved with one and shown again with its stored id.
     */
    @Test
    void specialRateRowIsSavedOnceItHasAnExecutionOrder() throws Exception {
        // The data file holds only the model fixture, so the special-rate store starts empty. The
        // count of one below therefore proves the refused save wrote nothing.
        Path data = J08Data.model();
        // cvtdiffaudittrial is set first, as in every saving run. The script then saves once
        // without an execution order, and again after giving row 0 order 1.
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:planentry.plan=bcm_exchangeratetable", "field:planentry.scenario=bcm_scenemembertree", "field:planentry.executionorder=int",
                "set:cvtdiffaudittrial=282", "item:bar_specialrate", "set:planentry.plan[0]=bcm_exchangeratetable:91",
                "set:planentry.scenario[0]=bcm_scenemembertree:221", "item:bar_save", "set:planentry.executionorder[0]=1", "item:bar_save");
        // One contiguous expected block proves the first save stopped at the tip and the second
        // save followed the setValue with nothing in between.
        assertTrue(out.contains("showTipNotification: 设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。\nsetValue: executionorder[0] = 1\nshowSuccessNotification: 保存成功\n"), out);
        JSONArray rates = J08Data.read(data).getJSONArray("bcm_specialrate");
        assertEquals(1, rates.size());
        JSONObject rate = rates.getJSONObject(0);
        // Exchange rate id, scenario id, execution order and model id are joined in that order;
        // the model is the 1 that child forms also receive as KEY_MODEL_ID.
        assertEquals("91/221/1/1", rate.getJSONObject("exchangerate").getString("id") + "/" + rate.getJSONObject("scenario").getString("id") + "/"
                + rate.getString("executionorder") + "/" + rate.getString("model"));
        // The id the store gave the row is written back into the row's specialrateid field.
        assertTrue(out.contains("setValue: specialrateid[0] = " + rate.getString("id") + "\n"), out);
    }

    /** Closing with that row still without an execution order: Yes to saving is refused, so the page stays open and the next close asks again. */
    @Test
    void aRefusedSaveOnClosingKeepsThePageOpen() throws Exception {
        // The second close, after the refused Yes, ends the script, so the output must end with a
        // second confirm.
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + J08Data.model(), "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:planentry.plan=bcm_exchangeratetable", "field:planentry.scenario=bcm_scenemembertree", "field:planentry.executionorder=int",
                "set:cvtdiffaudittrial=282", "item:bar_specialrate", "set:planentry.plan[0]=bcm_exchangeratetable:91",
                "set:planentry.scenario[0]=bcm_scenemembertree:221", "closes:shown", "close", "confirm:save_confirm=Yes", "close");
        // The tip between the two confirms is the same execution-order refusal the save button
        // gives. No success message appears, so nothing was stored.
        assertTrue(out.endsWith("showConfirm: 数据发生了变化，是否进行保存？ [save_confirm]\nshowTipNotification: 设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。\n"
                + "showConfirm: 数据发生了变化，是否进行保存？ [save_confirm]\n"), out);
    }

    // J10: the conversion settings' special conversion formulas.
    /**
     * bar_specialformula: a formula row typed on its tab (scenario Actual, the closing rate CVT("exchange@ClosingRate"), order 2) is saved
     * with the model and shown again by the rate account's name.
     */
    @Test
    void specialFormulaRowIsSavedAndShownByItsRatesName() throws Exception {
        Path data = J08Data.model("cvtformula.json");
        // The row's expression is set through the hidden convertformula_hidden field; the visible
        // convertformula text comes from the plugin and is checked below.
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:convertformulaentry.scenario2=bcm_scenemembertree", "field:convertformulaentry.executionorder1=int", "field:convertformulaentry.convertformulaid=long",
                "set:cvtdiffaudittrial=282", "item:bar_specialformula", "set:convertformulaentry.scenario2[0]=bcm_scenemembertree:221",
                "set:convertformulaentry.description1[0]=Closing rate rows", "set:convertformulaentry.status1[0]=1", "set:convertformulaentry.executionorder1[0]=2",
                "set:convertformulaentry.convertformula_hidden[0]=CVT(\"exchange@ClosingRate\")", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功\n"), out);
        JSONArray formulas = J08Data.read(data).getJSONArray("bcm_userdefcvtformula");
        assertEquals(1, formulas.size());
        JSONObject formula = formulas.getJSONObject(0);
        // Scenario id, execution order, model, description and the stored expression
        // (cvtformulaechoed) are joined, and the formula's JSON is printed on failure.
        assertEquals("221/2/1/Closing rate rows/CVT(\"exchange@ClosingRate\")", formula.getJSONObject("scenario").getString("id") + "/" + formula.getString("executionorder")
                + "/" + formula.getString("model") + "/" + formula.getString("description") + "/" + formula.getString("cvtformulaechoed"), formula.toJSONString());
        assertTrue(out.contains("setValue: convertformulaid[0] = " + formula.getString("id") + "\n"), out);
        // The shown text is the rate's name, "Closing rate", while the hidden field keeps the full
        // CVT expression.
        assertTrue(out.contains("setValue: convertformula[0] = Closing rate\nsetValue: convertformula_hidden[0] = CVT(\"exchange@ClosingRate\")\n"), out);
    }

    // J10: the conversion settings' stored special formula (9401, j08/cvtstatus.json) disabled, deleted, edited, given a validity and an account scope, a row added after it, a change saved on refresh.
    static String settings(Path data, String... steps) {
        // The fixed prefix ends with the switch to the special-formula tab, so every step passed
        // in acts on the formula grid. It does not set cvtdiffaudittrial, so callers that save
        // pass that step themselves.
        String[] args = {"form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:convertformulaentry.scenario2=bcm_scenemembertree", "field:convertformulaentry.executionorder1=int",
                "field:convertformulaentry.convertformulaid=long", "item:bar_specialformula"};
        // copyOf widens the prefix with null slots, which arraycopy then fills with the steps in
        // their given order.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** bar_disable: without a ticked row it asks for one; the ticked formula is stored disabled and shown so after the reload. */
    @Test
    void tickedFormulaIsStoredDisabled() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // The first bar_disable runs with no row ticked and must be refused; only then does the
        // selection step let the second one act.
        String out = settings(data, "item:bar_disable", "select:convertformulaentry=0", "item:bar_disable");
        assertTrue(out.contains("showTipNotification: 请选择要执行的数据。\nshowSuccessNotification: 禁用成功\n"), out);
        // Searching only after the success message checks the rows set again after disabling, not
        // values set before it.
        assertTrue(out.substring(out.indexOf("禁用成功")).contains("setValue: convertformulaid[0] = 9401\nsetValue: status1[0] = 0\n"), out);
        // Status 0 is stored on the single formula row, matching the 0 shown in status1.
        assertEquals(0, J08Data.read(data).getJSONArray("bcm_userdefcvtformula").getJSONObject(0).getIntValue("status"));
    }

    /** deleteentry2 on the ticked formula row asks; confirmed, the row leaves the grid and the stored formula is deleted. */
    @Test
    void deletedFormulaRowIsRemovedFromTheStore() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // The final "show:" step prints the grid's rows, so the emptied grid can be matched.
        String out = settings(data, "select:convertformulaentry=0", "op:deleteentry2@convertformulaentry", "confirm:deleteentry2=Yes",
                "show:convertformulaentry");
        // After the Yes, the output records the operation as cancelled and the grid as empty, both
        // directly after the confirm.
        assertTrue(out.endsWith("showConfirm: 确认要删除选中的记录吗？ [deleteentry2]\noperation: deleteentry2 cancelled\nshow: convertformulaentry = []\n"), out);
        // The store held only formula 9401, so removing it leaves no bcm_userdefcvtformula array
        // at all.
        assertNull(J08Data.read(data).getJSONArray("bcm_userdefcvtformula"));
    }

    /** convertformula: the editor opens on the row's formula; the formula it hands back (average rate) is shown on the row and saved. */
    @Test
    void formulaEditedInItsEditorIsSaved() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // The editor's result is a pair of expression and display name, serialized the way the
        // launcher passes a closed child form's return value.
        String answer = ObjectSerialUtil.toByteSerialized(Pair.onePair("CVT(\"exchange@AvgRate\")", "Average rate"));
        // rowclick makes row 0 current, so the click on convertformula reads that row's formula.
        String out = settings(data, "set:cvtdiffaudittrial=282", "rowclick:convertformulaentry=0", "click:convertformula", "closed:CvtFormula=" + answer,
                "item:bar_save");
        // The editor receives the row's stored closing-rate expression and model id 1. Its answer
        // sets the shown name before the hidden expression.
        assertTrue(out.contains("showForm: bcm_convertformula_edit {formula=CVT(\"exchange@ClosingRate\"), KEY_MODEL_ID=1}\n"
                + "setValue: convertformula[0] = Average rate\nsetValue: convertformula_hidden[0] = CVT(\"exchange@AvgRate\")\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功\n"), out);
        assertEquals("CVT(\"exchange@AvgRate\")", J08Data.read(data).getJSONArray("bcm_userdefcvtformula").getJSONObject(0).getString("cvtformulaechoed"));
    }

    /** newentry2: a formula row added below the stored one (order 2) takes the next execution order, 3. */
    @Test
    void addedFormulaRowTakesTheNextExecutionOrder() throws Exception {
        // The stored row has order 2, so the appended row at index 1 gets 2 + 1 = 3; endsWith
        // makes that setValue the last output.
        assertTrue(settings(J08Data.model("cvtformula.json", "cvtstatus.json"), "op:newentry2@convertformulaentry")
                .endsWith("operation: newentry2 convertformulaentry 2 rows\nsetValue: executionorder1[1] = 3\n"));
    }

    /** formulaexpireddate: the validity picker opens on the row's scenario; the validity it hands back (FY2026 only, January) is saved and shown as text. */
    @Test
    void validityPickedForTheFormulaIsSavedAndShown() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // The answer is a JSON string naming the grid, the text to show and an effective map,
        // itself a JSON string, whose one key maps to a list holding 241.
        String answer = ObjectSerialUtil.toByteSerialized("{\"entryId\":\"convertformulaentry\",\"text\":\"FY2026 January\",\"effective\":\"{\\\"1@231@1@2\\\":[241]}\"}");
        String out = settings(data, "set:cvtdiffaudittrial=282", "rowclick:convertformulaentry=0", "click:formulaexpireddate", "closed:ExpiredDate=" + answer,
                "item:bar_save");
        // The picker receives effective=null together with the row's scenario 221 and the grid's
        // key.
        assertTrue(out.contains("showForm: bcm_expire_date_f7 {effective=null, KEY_SCENARIO_ID=221, KEY_MODEL_ID=1, entryId=convertformulaentry}\n"), out);
        // After the reload the text is rebuilt from the stored validity rather than copied from
        // the answer's "FY2026 January", so it reads differently.
        assertTrue(out.substring(out.indexOf("保存成功")).contains("setValue: formulaexpireddate[0] = 适用FY2026仅已选财年January;\n"), out);
        JSONObject validity = J08Data.read(data).getJSONArray("bcm_userdefcvtformula").getJSONObject(0).getJSONArray("effective").getJSONObject(0);
        // The first stored validity row must carry year id 231 and period id 241, then its
        // applytype and yearscope.
        assertEquals("231/241/1/2", validity.getJSONObject("effectiveyear").getString("id") + "/" + validity.getJSONObject("effectiveperiod").getString("id") + "/"
                + validity.getString("applytype") + "/" + validity.getString("yearscope"));
    }

    /** entitymember_2: the member picker opens on the Account dimension; the accounts picked (Cash, the Account root's leaves) are shown and saved as the formula's scope. */
    @Test
    void accountsPickedForTheFormulaAreSavedAsItsScope() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // Two members come back: Cash with scope 10, and the Account root with scope 90.
        String out = settings(data, "set:cvtdiffaudittrial=282", "rowclick:convertformulaentry=0", "click:entitymember_2",
                "closed:entitymember_2=coll:[{\"a\":0,\"b\":0,\"number\":\"1001\",\"name\":\"Cash\",\"id\":212,\"scope\":10,\"pid\":\"\"},"
                        + "{\"a\":0,\"b\":0,\"number\":\"Account\",\"name\":\"Account\",\"id\":210,\"scope\":90,\"pid\":\"\"}]", "item:bar_save");
        // dimension=2 opens the picker on Account. The root with scope 90 is shown by the phrase
        // for all its leaf members, not by its name alone.
        assertTrue(out.contains("showForm: bcm_mulmemberf7base_tem {sign=entitymember_2, KEY_MODEL_ID=1, dimension=2}\n"
                + "setValue: entitymember_2[0] = Cash,Account的所有_仅明细成员\n"), out);
        StringBuilder scope = new StringBuilder();
        // Each stored scope row becomes "dimension:member/bound " with a trailing space, so two
        // rows build the string compared below.
        J08Data.read(data).getJSONArray("bcm_userdefcvtformula").getJSONObject(0).getJSONArray("entryentity").forEach(row -> scope.append(((JSONObject) row)
                .getString("dimensionnum")).append(':').append(((JSONObject) row).getString("membernum")).append('/').append(((JSONObject) row).getString("membbound")).append(' '));
        // Each member's picked scope is stored as its membbound, 10 and 90.
        assertEquals("Account:1001/10 Account:Account/90 ", scope.toString());
    }

    /** refresh with an unsaved change (the formula's description) asks whether to save; Yes saves it and the page is read again with it. */
    @Test
    void unsavedChangeIsSavedWhenRefreshIsAnsweredYes() throws Exception {
        Path data = J08Data.model("cvtformula.json", "cvtstatus.json");
        // Only the description changes, and refresh must notice that change and ask before
        // reloading.
        String out = settings(data, "set:cvtdiffaudittrial=282", "set:convertformulaentry.description1[0]=Closing rate, all rows", "item:refresh",
                "confirm:refresh_confirm=Yes");
        assertTrue(out.contains("showConfirm: 数据发生了变化，是否进行保存？ [refresh_confirm]\nshowSuccessNotification: 保存成功\n"), out);
        // Searching after the success message checks the reloaded page, which must show the saved
        // description.
        assertTrue(out.substring(out.indexOf("保存成功")).contains("setValue: description1[0] = Closing rate, all rows\n"), out);
        assertEquals("Closing rate, all rows", J08Data.read(data).getJSONArray("bcm_userdefcvtformula").getJSONObject(0).getString("description"));
    }

    // J10: the conversion settings' audit-trail mode and an inserted formula row.
    /**
     * Converting by a given audit trail (radio 1) enables its member field; the save is refused until that member is picked, then the mode and
     * the member (EntityInput) are stored with the base settings.
     */
    @Test
    void conversionByAGivenAuditTrailWantsItsMember() throws Exception {
        Path data = J08Data.model();
        // cvtdiffaudittrial is set first. Radio 1 is then saved with no member, and saved again
        // after member 281 is picked.
        String out = settings(data, "set:cvtdiffaudittrial=282", "set:radio_convertaudittrial=1", "item:bar_save",
                "set:convertaudittrial=281", "item:bar_save");
        assertTrue(out.contains("setEnable: [convertaudittrial] = true\n"), out);
        assertTrue(out.contains("showTipNotification: 请选择按指定审计线索执行折算的成员。\n"), out);
        JSONObject saved = J08Data.read(data).getJSONArray("bcm_basecvtformula").getJSONObject(0);
        // convertmodel holds the radio value 1, and convertaudittrial holds the picked member 281,
        // in the single base settings row.
        assertEquals("1 281", saved.getString("convertmodel") + " " + saved.getJSONObject("convertaudittrial").getString("id"));
    }

    /** insertentry1: a formula row inserted before the stored one (order 2) takes that row's execution order, 2. */
    @Test
    void insertedFormulaRowTakesTheOrderOfTheRowBelow() throws Exception {
        // The row inserted at index 0 takes the stored row's order 2, and that setValue is the
        // last output.
        assertTrue(settings(J08Data.model("cvtformula.json", "cvtstatus.json"), "op:insertentry1@convertformulaentry")
                .endsWith("operation: insertentry1 convertformulaentry 2 rows\nsetValue: executionorder1[0] = 2\n"));
    }

    // J10: a special conversion formula of a conversion factor, a previous-period rate and the equity ratio, shown by their names.
    /**
     * A formula row (the period amount before conversion times the previous period's closing rate times the equivalent holding ratio) is
     * saved and shown again as 折算前本期发生数*上期Closing rate*等效持股比例; bar_settype then goes back to the type tab, its enable item hidden.
     */
    @Test
    void formulaOfAFactorAPreviousRateAndTheEquityRatioIsShownByTheirNames() throws Exception {
        Path data = J08Data.model("cvtformula.json");
        // Three CVT terms are multiplied together: a conversion factor, the previous period's
        // closing rate and the equity ratio.
        String formula = "CVT(\"cvtfactor@PeriodSumAmount\")*CVT(\"preexchange@preClosingRate\")*CVT(\"rights@rights\")";
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:convertformulaentry.scenario2=bcm_scenemembertree", "field:convertformulaentry.executionorder1=int", "field:convertformulaentry.convertformulaid=long",
                "set:cvtdiffaudittrial=282", "item:bar_specialformula", "set:convertformulaentry.scenario2[0]=bcm_scenemembertree:221",
                "set:convertformulaentry.description1[0]=Rows", "set:convertformulaentry.status1[0]=1", "set:convertformulaentry.executionorder1[0]=2",
                "set:convertformulaentry.convertformula_hidden[0]=" + formula, "item:bar_save", "item:bar_settype");
        assertTrue(out.contains("showSuccessNotification: 保存成功\n"), out);
        // Each term is replaced by its display name, with the * signs kept between them.
        assertTrue(out.contains("setValue: convertformula[0] = 折算前本期发生数*上期Closing rate*等效持股比例\nsetValue: convertformula_hidden[0] = " + formula
                + "\n"), out);
        // The multiline pattern drops every pageCache line, so cache writes after bar_settype
        // cannot hide the bar_enable setVisible as the last output line.
        assertTrue(out.replaceAll("(?m)^pageCache\\..*\n", "").endsWith("setVisible: [bar_enable] = false\n"), out);
    }
}
