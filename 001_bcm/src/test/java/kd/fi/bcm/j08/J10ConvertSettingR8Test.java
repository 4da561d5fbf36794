package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.convertscheme.ConvertSettingPlugin;

/** J10: the conversion settings' special conversion formulas (round 8). */
class J10ConvertSettingR8Test {

    /**
     * bar_specialformula: a formula row typed on its tab (scenario Actual, the closing rate CVT("exchange@ClosingRate"), order 2) is saved
     * with the model and shown again by the rate account's name.
     */
    @Test
    void specialFormulaRowIsSavedAndShownByItsRatesName() throws Exception {
        Path data = J08Data.model("cvtformula.json");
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
        assertEquals("221/2/1/Closing rate rows/CVT(\"exchange@ClosingRate\")", formula.getJSONObject("scenario").getString("id") + "/" + formula.getString("executionorder")
                + "/" + formula.getString("model") + "/" + formula.getString("description") + "/" + formula.getString("cvtformulaechoed"), formula.toJSONString());
        assertTrue(out.contains("setValue: convertformulaid[0] = " + formula.getString("id") + "\n"), out);
        assertTrue(out.contains("setValue: convertformula[0] = Closing rate\nsetValue: convertformula_hidden[0] = CVT(\"exchange@ClosingRate\")\n"), out);
    }
}
