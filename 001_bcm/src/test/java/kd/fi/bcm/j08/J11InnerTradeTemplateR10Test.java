package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J11: the inner-trade template designer's formula wizard (round 10). */
class J11InnerTradeTemplateR10Test {

    /**
     * The formula wizard of an empty cell (B6) of the style view opens the picker of the report-information formula; a formula of the
     * template's data (amount unit) handed back is refused, NEWRPTINFO is set on B6.
     */
    @Test
    void formulaPickedInTheWizardIsSetOnTheCell() throws Exception {
        String[] design = J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "../j08r6/intrfield.json"), "", "Org", "BizType");
        String[] steps = Arrays.copyOf(design, design.length + 4);
        System.arraycopy(new String[] {"spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[1]}", "spreadformula:5,1", "closed:selectFormula=\"template.data(1)\"",
                "closed:selectFormula=\"NEWRPTINFO(\\\"IT\\\",\\\"number\\\",\\\"\\\")\""}, 0, steps, design.length, 4);
        String out = Launcher.run(steps).replaceAll("(?m)^pageCache.*\n", "");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\nshowForm: bcm_formulapicker {filter=newrptinfo, txtadvance=null, KEY_MODEL_ID=1}\n"
                + "showTipNotification: 暂不支持金额单位设置。\n"
                + "client.invokeControlMethod: internal_trans_spread.setFormula[[{r=5, c=1, f=NEWRPTINFO(\"IT\",\"number\",\"\"), isUndo=true}]]\n"), out);
    }
}
