package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J11: the inner-trade template designer's field formula settings, check function, entry settings, data area and a field picked into a cell (round 9). */
class J11InnerTradeTemplateR9Test {

    /** btn_formula_setting opens the field formula list on the data area's merge node; the formula set there is saved with the template. */
    @Test
    void fieldFormulaSetInItsListIsSavedWithTheTemplate() throws Exception {
        PaperTemplateFieldEntry field = new PaperTemplateFieldEntry(null);
        field.setExtModelId(5L);
        field.setExtModelField(503L);
        field.setExtModelFieldNumber("INTR_001");
        field.setFormula("IF(1=1,\"A\",\"B\")");
        field.setFormulaName("BizTypeRule");
        field.setExecuteSeq(1);
        Map<String, Object> answer = new HashMap<>();
        answer.put("formula", new ArrayList<>(Collections.singletonList(field)));
        answer.put("is_modify", true);
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrfieldlist.json");
        String out = Launcher.run(J11IntercompanyTest.design(data, "item:btn_formula_setting closed:bcm_papertpl_fieldlist=\""
                + ObjectSerialUtil.toByteSerialized(answer) + "\"", "Org", "BizType"));
        assertTrue(out.contains(", mergenode=5}\n") && out.contains("showForm: bcm_papertpl_fieldlist {"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONObject bizType = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getJSONArray("papertemplatefield").getJSONObject(1);
        assertEquals("503 BizTypeRule IF(1=1,\"A\",\"B\")", bizType.getString("extmodelfield") + " " + bizType.getString("formulaname") + " "
                + bizType.getString("formula"));
    }

    /** btn_check_setting before the seller and buyer are set is refused; btn_entryset opens the entry settings (in the parent page) on the template. */
    @Test
    void entrySettingsOpenOnTheTemplateAndCheckFunctionsWantTheTradingParties() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        String out = Launcher.run(J11IntercompanyTest.design(data, "item:btn_check_setting item:btn_entryset", "Org", "BizType"));
        long id = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getLongValue("id");
        assertTrue(out.contains("showTipNotification: 请先设置“拓展数据区域”。\nparent.showForm: bcm_adjsettinglist {templatenumber=IT01, KEY_MODEL_ID=1, "
                + "templateid=" + id + "}\n"), out);
    }

    /**
     * btn_filed_area: refused while the model has no extended dimension; with one (j08/extdim.json) the data model dialog opens on the
     * template's merge node with the area's present start (B3) and the selected cell (C6) as its new start.
     */
    @Test
    void dataAreaDialogOpensFromTheSelectedCellOnceTheModelHasExtendedDimensions() throws Exception {
        String steps = "spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[2]} item:btn_filed_area";
        assertTrue(Launcher.run(J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json"), steps, "Org", "BizType"))
                .contains("showTipNotification: 当前体系没有扩展维度。\n"));
        String out = Launcher.run(J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "extdim.json"),
                steps, "Org", "BizType"));
        assertTrue(out.contains("showForm: bcm_papertpl_datamodel {seller=null, purchaser=null, usage=0, oldAreaPointStart=B3, KEY_MODEL_ID=1, mergenode=5, "
                + "newAreaPointStart=C6, group="), out);
    }

    /** A cell's F7 in the data area (F3) opens the field list of merge node 5; the field picked (Amount) fills the cell and is saved as the template's third field. */
    @Test
    void fieldPickedIntoACellIsSavedAsATemplateField() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrfieldlist.json");
        String picked = ObjectSerialUtil.toByteSerialized(new Tuple<>(5L, new Tuple<>(512L, "AMT", "Amount"), null));
        String out = Launcher.run(J11IntercompanyTest.design(data, "spreadf7:2,5 closed:spread_field_f7=object:" + picked, "Org", "BizType"));
        assertTrue(out.contains("showForm: bcm_structofextend_f7 {filterModelId=5, KEY_MODEL_ID=1}\npageCache.put: f7select = 2,5\n"
                + "client.invokeControlMethod: internal_trans_spread.updataValue[[{r=2, c=5, v=Amount}]]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONObject third = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getJSONArray("papertemplatefield").getJSONObject(2);
        assertEquals("502 3", third.getString("extmodelfield") + " " + third.getString("seq"));
    }
}
