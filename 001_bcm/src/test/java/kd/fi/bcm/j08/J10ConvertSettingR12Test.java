package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.convertscheme.ConvertSettingPlugin;

/** J10 round 12: a special conversion formula of a conversion factor, a previous-period rate and the equity ratio, shown by their names. */
class J10ConvertSettingR12Test {

    /**
     * A formula row (the period amount before conversion times the previous period's closing rate times the equivalent holding ratio) is
     * saved and shown again as 折算前本期发生数*上期Closing rate*等效持股比例; bar_settype then goes back to the type tab, its enable item hidden.
     */
    @Test
    void formulaOfAFactorAPreviousRateAndTheEquityRatioIsShownByTheirNames() throws Exception {
        Path data = J08Data.model("cvtformula.json");
        String formula = "CVT(\"cvtfactor@PeriodSumAmount\")*CVT(\"preexchange@preClosingRate\")*CVT(\"rights@rights\")";
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:convertformulaentry.scenario2=bcm_scenemembertree", "field:convertformulaentry.executionorder1=int", "field:convertformulaentry.convertformulaid=long",
                "set:cvtdiffaudittrial=282", "item:bar_specialformula", "set:convertformulaentry.scenario2[0]=bcm_scenemembertree:221",
                "set:convertformulaentry.description1[0]=Rows", "set:convertformulaentry.status1[0]=1", "set:convertformulaentry.executionorder1[0]=2",
                "set:convertformulaentry.convertformula_hidden[0]=" + formula, "item:bar_save", "item:bar_settype");
        assertTrue(out.contains("showSuccessNotification: 保存成功\n"), out);
        assertTrue(out.contains("setValue: convertformula[0] = 折算前本期发生数*上期Closing rate*等效持股比例\nsetValue: convertformula_hidden[0] = " + formula
                + "\n"), out);
        assertTrue(out.replaceAll("(?m)^pageCache\\..*\n", "").endsWith("setVisible: [bar_enable] = false\n"), out);
    }
}
