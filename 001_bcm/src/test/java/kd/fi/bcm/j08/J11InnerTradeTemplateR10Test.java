package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J11: the inner-trade template designer's formula wizard and check function (round 10). */
class J11InnerTradeTemplateR10Test {

    /**
     * The formula wizard of an empty cell (B6) of the style view opens the picker of the report-information formula; a formula of the
     * template's data (amount unit) handed back is refused, NEWRPTINFO is set on B6.
     */
    @Test
    void formulaPickedInTheWizardIsSetOnTheCell() throws Exception {
        String[] design = J11IntercompanyTest.design(J08Data.join("extfields.json", "intrmodel.json", "intrfield.json"), "", "Org", "BizType");
        String[] steps = Arrays.copyOf(design, design.length + 4);
        System.arraycopy(new String[] {"spread:CELL_SELECT={\"selRows\":[5],\"selCols\":[1]}", "spreadformula:5,1", "closed:selectFormula=\"template.data(1)\"",
                "closed:selectFormula=\"NEWRPTINFO(\\\"IT\\\",\\\"number\\\",\\\"\\\")\""}, 0, steps, design.length, 4);
        String out = Launcher.run(steps).replaceAll("(?m)^pageCache.*\n", "");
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
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("seller", 5L);
        dataModel.put("purchaser", 5L);
        dataModel.put("mergenode", 5L);
        dataModel.put("newAreaPointStart", "B3");
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "mfformula.json");
        String out = Launcher.run(J11IntercompanyTest.design(data, "closed:bcm_papertpl_datamodel=\"" + ObjectSerialUtil.toByteSerialized(dataModel)
                + "\" item:btn_check_setting closed:bcm_mffunctionset={\"formula\":\"MF(\\\"AMT\\\")\"}", "Org", "BizType"));
        assertTrue(out.contains("showForm: bcm_mffunctionset {seller=5, purchaser=5, KEY_MODEL_ID=1, templateid="), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        assertEquals("MF(\"AMT\")", J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getString("mfformula"));
    }
}
