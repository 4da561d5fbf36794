/*
 * Exercises the inner-trade template designer through launcher runs built by
 * J11IntercompanyTest.design on copies of the j08 data files. Most tests script one toolbar
 * action, close its dialog with a serialized or JSON return value, and rely on the save to write
 * the template back to the data file. J08Data.read then reads the first bcm_papertemplate from
 * that file. Later tests reopen a stored template by id to check the refresh and close
 * confirmations against the held unsaved-change state; concat and count support those checks.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/** J11: the inner-trade template designer. */
class J11InnerTradeTemplateDesignerTest {

    // J11: the inner-trade template designer's explanation and dimension scope, kept by the save.
    private static JSONObject saved(String steps) throws Exception {
        // Scope rows are present in intrscope.json; every run writes into this joined data file,
        // which is read back afterwards.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrscope.json");
        // The extra steps run inside the designed template, whose data area uses the fields Org
        // and BizType.
        String out = Launcher.run(J11IntercompanyTest.design(data, steps, "Org", "BizType"));
        // Only a run ending with the save notification has written the template, so the read-back
        // below is meaningful.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        return J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0);
    }

    /** btn_explain: the explanation page's text comes back onto the template and is saved with it. */
    @Test
    void explanationTypedInItsPageIsSavedWithTheTemplate() throws Exception {
        // The explanation page's return value is a serialized map holding only the description
        // key.
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        // The closed value is put in quotes inside the single step string that follows
        // item:btn_explain.
        assertEquals("Sales between group companies", saved("item:btn_explain closed:explain_setting=\"" + desc + "\"").getString("description"));
    }

    /** btn_dim_scope: the seller's scope set in the dimension scope dialog (C01 and below) is saved as the template's scope rows, the buyer's row defaulted beside it. */
    @Test
    void sellerScopeFromTheDialogIsSavedAsTheTemplatesScopeRows() throws Exception {
        // Seller scope row: dimension 31, member 102, scope 10, not fixed, first in order, display
        // mode "1".
        PaperTemplateDimFieldScopeEntry seller = new PaperTemplateDimFieldScopeEntry();
        seller.setDimension(31L);
        seller.setMemberid(102L);
        seller.setScope(10);
        seller.setIsFix(false);
        seller.setSeq(1);
        seller.setDisplaymode("1");
        // The dialog's return map carries the row list under dimFieldScope and the is_modify flag.
        Map<String, Object> scope = new HashMap<>();
        scope.put("dimFieldScope", new ArrayList<>(Collections.singletonList(seller)));
        scope.put("is_modify", true);
        JSONArray rows = saved("item:btn_dim_scope closed:bcm_intrdimfieldscope=\"" + ObjectSerialUtil.toByteSerialized(scope) + "\"").getJSONArray("dimscope");
        // Two rows are saved although only one was returned, because the buyer's row is added with
        // defaults.
        assertEquals(2, rows.size());
        JSONObject row = rows.getJSONObject(0);
        // Joins dimension, member and scope so one assertion checks all three values of the
        // seller's row.
        assertEquals("31/102/10", row.getString("dimension") + "/" + row.getString("memberid") + "/" + row.getString("scope"));
        // The defaulted second row is expected on dimension 39.
        assertEquals(39L, rows.getJSONObject(1).getLongValue("dimension"));
    }

    // J11: the inner-trade template designer's field formula settings, check function, entry settings, data area and a field picked into a cell.
    /** btn_formula_setting opens the field formula list on the data area's merge node; the formula set there is saved with the template. */
    @Test
    void fieldFormulaSetInItsListIsSavedWithTheTemplate() throws Exception {
        // Field of extension model 5, field id 503 (number INTR_001), with an IF formula, the
        // formula name BizTypeRule and order 1.
        PaperTemplateFieldEntry field = new PaperTemplateFieldEntry(null);
        field.setExtModelId(5L);
        field.setExtModelField(503L);
        field.setExtModelFieldNumber("INTR_001");
        field.setFormula("IF(1=1,\"A\",\"B\")");
        field.setFormulaName("BizTypeRule");
        field.setExecuteSeq(1);
        // The field list's return map uses the key formula for the field list and sets is_modify.
        Map<String, Object> answer = new HashMap<>();
        answer.put("formula", new ArrayList<>(Collections.singletonList(field)));
        answer.put("is_modify", true);
        // intrfieldlist.json is added to the data set used by the other designer runs.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrfieldlist.json");
        String out = Launcher.run(J11IntercompanyTest.design(data, "item:btn_formula_setting closed:bcm_papertpl_fieldlist=\""
                + ObjectSerialUtil.toByteSerialized(answer) + "\"", "Org", "BizType"));
        // The field list form must open, and its parameters must end with the data area's merge
        // node 5.
        assertTrue(out.contains(", mergenode=5}\n") && out.contains("showForm: bcm_papertpl_fieldlist {"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Index 1 is the second template field, BizType in the designed area.
        JSONObject bizType = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getJSONArray("papertemplatefield").getJSONObject(1);
        // Field id, formula name and formula are joined so one comparison checks the saved
        // formula.
        assertEquals("503 BizTypeRule IF(1=1,\"A\",\"B\")", bizType.getString("extmodelfield") + " " + bizType.getString("formulaname") + " "
                + bizType.getString("formula"));
    }

    /** btn_check_setting before the seller and buyer are set is refused; btn_entryset opens the entry settings (in the parent page) on the template. */
    @Test
    void entrySettingsOpenOnTheTemplateAndCheckFunctionsWantTheTradingParties() throws Exception {
        // No data model is returned in this run, so the template has no seller or buyer.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        // Both buttons are clicked in one run, so the refusal and the opening of the form must
        // appear in that order.
        String out = Launcher.run(J11IntercompanyTest.design(data, "item:btn_check_setting item:btn_entryset", "Org", "BizType"));
        // The saved template's id is read afterwards, because the entry settings form is expected
        // to carry it.
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        // The entry settings open through the parent page, with the template's number and id,
        // right after the refusal tip.
        assertTrue(out.contains("showTipNotification: 请先设置“拓展数据区域”。\nparent.showForm: bcm_adjsettinglist {templatenumber=IT01, KEY_MODEL_ID=1, "
                + "templateid=" + id + "}\n"), out);
    }

    /**
     * btn_filed_area: refused while the model has no extended dimension; with one (j08/extdim.json) the data model dialog opens on the
     * template's merge node with the area's present start (B3) and the selected cell (C6) as its new start.
     */
    @Test
    void dataAreaDialogOpensFromTheSelectedCellOnceTheModelHasExtendedDimensions() throws Exception {
        // Zero-based row 5 and column 2 give cell C6, which is then the selection when
        // btn_filed_area is clicked.
        String steps = "spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[2]} item:btn_filed_area";
        // The data set without extdim.json gives the no-extended-dimension tip.
        assertTrue(Launcher.run(J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json"), steps, "Org", "BizType"))
                .contains("showTipNotification: 当前体系没有扩展维度。\n"));
        // The same steps with extdim.json added get past that check.
        String out = Launcher.run(J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "extdim.json"),
                steps, "Org", "BizType"));
        // The dialog receives the area's current start B3 and the selected C6 as the new start;
        // seller and purchaser are still null.
        assertTrue(out.contains("showForm: bcm_papertpl_datamodel {seller=null, purchaser=null, usage=0, oldAreaPointStart=B3, KEY_MODEL_ID=1, mergenode=5, "
                + "newAreaPointStart=C6, group="), out);
    }

    /** A cell's F7 in the data area (F3) opens the field list of merge node 5; the field picked (Amount) fills the cell and is saved as the template's third field. */
    @Test
    void fieldPickedIntoACellIsSavedAsATemplateField() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrfieldlist.json");
        // Picker return value: model 5 with field 512, number AMT and name Amount; the third tuple
        // element is null.
        String picked = ObjectSerialUtil.toByteSerialized(new Tuple<>(5L, new Tuple<>(512L, "AMT", "Amount"), null));
        // spreadf7:2,5 opens the F7 of row 2, column 5 (zero-based), that is cell F3.
        String out = Launcher.run(J11IntercompanyTest.design(data, "spreadf7:2,5 closed:spread_field_f7=object:" + picked, "Org", "BizType"));
        // The picker is filtered to model 5, the cell key 2,5 is cached for the callback, and that
        // cell receives the field name.
        assertTrue(out.contains("showForm: bcm_structofextend_f7 {filterModelId=5, KEY_MODEL_ID=1}\npageCache.put: f7select = 2,5\n"
                + "client.invokeControlMethod: internal_trans_spread.updataValue[[{r=2, c=5, v=Amount}]]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Index 2 is the third saved field; its field id and order are joined for one comparison.
        JSONObject third = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getJSONArray("papertemplatefield").getJSONObject(2);
        assertEquals("502 3", third.getString("extmodelfield") + " " + third.getString("seq"));
    }

    // J11: the inner-trade template designer's formula wizard and check function.
    /**
     * The formula wizard of an empty cell (B6) of the style view opens the picker of the report-information formula; a formula of the
     * template's data (amount unit) handed back is refused, NEWRPTINFO is set on B6.
     */
    @Test
    void formulaPickedInTheWizardIsSetOnTheCell() throws Exception {
        // No steps go into design, so the wizard steps are appended after its own arguments.
        String[] design = J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json"), "", "Org", "BizType");
        // Makes room for the four wizard steps at the end of the copied arguments.
        String[] steps = Arrays.copyOf(design, design.length + 4);
        // Selects B6 (row 5, column 1), opens its formula wizard, and returns a template.data
        // formula first, then NEWRPTINFO.
        System.arraycopy(new String[] {"spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[1]}", "spreadformula:5,1", "closed:selectFormula=\"template.data(1)\"",
                "closed:selectFormula=\"NEWRPTINFO(\\\"IT\\\",\\\"number\\\",\\\"\\\")\""}, 0, steps, design.length, 4);
        // Page cache lines are removed in multiline mode so the expected output lists only visible
        // actions.
        String out = Launcher.run(steps).replaceAll("(?m)^pageCache.*\n", "");
        // The design's own save comes first; the picker filtered on newrptinfo follows, then the
        // amount unit refusal, and only the second formula reaches B6.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\nshowForm: bcm_formulapicker {filter=newrptinfo, txtadvance=null, KEY_MODEL_ID=1}\n"
                + "showTipNotification: 暂不支持金额单位设置。\n"
                + "client.invokeControlMethod: internal_trans_spread.setFormula[[{r=5, c=1, f=NEWRPTINFO(\"IT\",\"number\",\"\"), isUndo=true}]]\n"), out);
    }

    /**
     * Once the data area names its seller and buyer (extension model 5 both), btn_check_setting opens the check function dialog on them and
     * the template; the function handed back is saved with the template (its field declared in j08/mfformula.json, as the form's metadata would).
     */
    @Test
    void checkFunctionSetInItsDialogIsSavedWithTheTemplate() throws Exception {
        // Data model return value: seller, purchaser and merge node all 5, with the area starting
        // at B3.
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("seller", 5L);
        dataModel.put("purchaser", 5L);
        dataModel.put("mergenode", 5L);
        dataModel.put("newAreaPointStart", "B3");
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "mfformula.json");
        // Closes the data model dialog first, so btn_check_setting finds both trading parties; the
        // check dialog returns the MF formula as JSON.
        String out = Launcher.run(J11IntercompanyTest.design(data, "closed:bcm_papertpl_datamodel=\"" + ObjectSerialUtil.toByteSerialized(dataModel)
                + "\" item:btn_check_setting closed:bcm_mffunctionset={\"formula\":\"MF(\\\"AMT\\\")\"}", "Org", "BizType"));
        // The check function form opens with the seller, the purchaser, the model and the template
        // id.
        assertTrue(out.contains("showForm: bcm_mffunctionset {seller=5, purchaser=5, KEY_MODEL_ID=1, templateid="), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // The returned formula is read back from the saved template's mfformula.
        assertEquals("MF(\"AMT\")", J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getString("mfformula"));
    }

    // J11: a stored inner-trade template reopened in the designer.
    /**
     * btn_refresh on the stored template IT01 with an unsaved explanation asks first; Yes reads the template again from the store, so the
     * explanation page then opens on the stored (empty) explanation.
     */
    @Test
    void refreshDropsTheUnsavedExplanation() throws Exception {
        // The first run only designs and saves IT01, so a stored id exists for the reopen.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        // Reopens by template_id, changes the explanation, refreshes, confirms Yes and opens the
        // explanation page again.
        String out = Launcher.run("form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"", "item:btn_refresh", "confirm:btn_refresh=Yes", "item:btn_explain");
        // Cuts the output at the refresh question so the following check only looks at what
        // happens after it.
        String asked = out.substring(out.indexOf("showConfirm: 数据已修改，刷新会丢失修改的内容，是否确认刷新？ [btn_refresh]\n"));
        // After Yes the change flag is reset and the explanation form opens with the stored
        // description value, not the typed one.
        assertTrue(asked.contains("\npageCache.put: is_modify = false\nshowForm: bcm_papertemplate {explain=isexplain, number=IT01, usage=null, name=null, "
                + "templatecatalog=51, description=rO0ABXQAAA==, "), asked);
    }

    // J11: leaving the inner-trade template designer (btn_close) with and without an unsaved change.
    /**
     * Unchanged, btn_close asks nothing; with an unsaved explanation it asks before leaving, and after No the change is still held, so the
     * next btn_close asks again.
     */
    @Test
    void leavingWithAnUnsavedChangeAsksEachTime() throws Exception {
        // Same setup as the refresh test: design and save IT01, then reopen it by id in each run
        // below.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String[] open = {"form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data};
        String asked = "showConfirm: 数据已修改，退出会丢失修改的内容，是否确认退出？ [btn_close]\n";
        // A run with no change must not show the leave question at all.
        assertEquals(0, count(Launcher.run(concat(open, "item:btn_close")), asked));
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        // The question appears twice: once for the first btn_close, which is answered No, and once
        // for the second btn_close after it.
        assertEquals(2, count(Launcher.run(concat(open, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"", "item:btn_close", "confirm:btn_close=No",
                "item:btn_close")), asked));
    }

    /**
     * An unsaved explanation stays unsaved when the check function dialog hands back the formula the template already holds, and a formula
     * set on a cell through the wizard is itself an unsaved change: btn_close asks in both cases.
     */
    @Test
    void formulaDialogsKeepOrMakeAnUnsavedChange() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        Launcher.run(J11IntercompanyTest.design(data, "", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        String[] open = {"form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "app:bcm", "param:KEY_MODEL_ID=1", "param:template_id=" + id,
                "data:" + data};
        String asked = "showConfirm: 数据已修改，退出会丢失修改的内容，是否确认退出？ [btn_close]\n";
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        // The check dialog returns an empty formula; the explanation change must still be held, so
        // btn_close asks once.
        assertEquals(1, count(Launcher.run(concat(open, "item:btn_explain", "closed:explain_setting=\"" + desc + "\"",
                "closed:bcm_mffunctionset={\"formula\":\"\"}", "item:btn_close")), asked));
        // A formula set on B6 through the wizard callback alone is enough for btn_close to ask
        // once.
        assertEquals(1, count(Launcher.run(concat(open, "spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[1]}",
                "closed:selectFormula=\"NEWRPTINFO(\\\"IT\\\",\\\"number\\\",\\\"\\\")\"", "item:btn_close")), asked));
    }

    /**
     * Returns a new array with the a elements first and then the b elements, leaving both inputs
     * unchanged.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Pattern.quote makes the line match literally, and limit -1 keeps trailing empty pieces. For
     * example, output ending with the line splits into two pieces, giving a count of 1.
     */
    private static int count(String out, String line) {
        return out.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }
}
