/*
 * Simulates picking the seller and buyer fields in the Dvb allocation function dialog by closing
 * each picker with a serialized tuple, then clicks confirm. The test checks the display text
 * written back for each side and the name and formula handed back to the parent.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.DvbFunctionSettingPlugin;

/** J11: the allocation (Dvb) function dialog with both members picked, seller model 5 (Sales), buyer model 6 (Purchases). */
class J11DvbFunctionFormulaTest {

    /** The Amount field picked on each side is shown as model@field; confirm hands back the Dvb formula by numbers and its text by names. */
    @Test
    void pickedMembersMakeTheAllocationFormula() throws Exception {
        // Tuple of extension model id 5 and an inner tuple of field id 512, number AMT and name
        // Amount; the third element is null. It is byte-serialized so it can travel as a picker
        // return value.
        String seller = ObjectSerialUtil.toByteSerialized(new Tuple<>(5L, new Tuple<>(512L, "AMT", "Amount"), null));
        String buyer = ObjectSerialUtil.toByteSerialized(new Tuple<>(6L, new Tuple<>(512L, "AMT", "Amount"), null));
        // Each closed step names three fields to fill from one return value: the model, the field
        // id and the text field for that side.
        String out = Launcher.run("form", "bcm_dvbfunctionsetting", DvbFunctionSettingPlugin.class.getName(), "data:" + J08Data.join("extfields.json",
                "extmodels.json"), "param:KEY_MODEL_ID=1", "param:seller=5", "param:purchaser=6", "field:extendmodel=bcm_extendsmodel",
                "field:byextendmodel=bcm_extendsmodel", "field:fieldid=long", "field:byfieldid=long", "closed:extendmodel,fieldid,modeltext=object:" + seller,
                "closed:byextendmodel,byfieldid,bymodeltext=object:" + buyer, "click:confirm");
        // The shown text joins the model name and the field name, for example Sales and Amount
        // give Sales@Amount.
        assertTrue(out.contains("setValue: modeltext = Sales@Amount\n") && out.contains("setValue: bymodeltext = Purchases@Amount\n"), out);
        // The formula is built from model and field numbers (SALE@AMT, BUY@AMT), while the name
        // uses model and field names; both must be the final output.
        assertTrue(out.endsWith("returnDataToParent: {name=按占比分配(Sales@Amount,Purchases@Amount), formula=Dvb(\"SALE@AMT\",\"BUY@AMT\")}\n"), out);
    }
}
