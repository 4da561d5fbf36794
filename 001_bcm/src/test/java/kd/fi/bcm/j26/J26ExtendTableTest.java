/*
 * Saves extension-table scheme X02, on source 76 and extension model 91, with three table codes on
 * one joined store, and checks how the save reacts to each. save fills the page and sets
 * extendstable last, just before op:save. A blank code and a code with a hyphen are refused with
 * tips, and a valid code is stored in upper case.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;

/**
 * J26: an extension-table scheme's table code checked on save (j26/j26-isscheme.json + j26/schemes.json: source XEXTEND 76;
 * j26/extmodel-exm.json: extension model 91).
 */
class J26ExtendTableTest {

    private static String save(String data, String table) {
        return J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, data, "app:bcm", "param:KEY_MODEL_ID=1",
                "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct", "field:issrc=bcm_isproduct",
                "field:isscheme=bcm_isscheme", "field:extendsmodel=bcm_extendsmodel", "set:number=X02", "set:issrc=76",
                "set:extendsmodel=91", "set:extendstable=" + table, "op:save");
    }

    @Test
    void theTableCodeMustBeGivenInLettersDigitsAndUnderscores() throws Exception {
        String data = J08Data.join("../j26/j26-isscheme.json", "../j26/schemes.json", "../j26/extmodel-exm.json").toString();
        // A single space counts as blank: the tip asks for the data table and the save is
        // cancelled.
        String blank = save(data, " ");
        assertTrue(blank.endsWith("showTipNotification:  请填写“数据表”。\noperation: save cancelled\n"), blank);
        String bad = save(data, "ds-1");
        assertTrue(bad.endsWith("showTipNotification: 数据表编码只能由字母、数字和下划线组成。\noperation: save cancelled\n"), bad);
        // Still one scheme after both refusals, so neither refused save wrote X02.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isscheme").size());
        String good = save(data, "ds_1");
        // ds_1 passes and is set back as DS_1, upper-cased before the save goes through.
        assertTrue(good.contains("setValue: extendstable = DS_1\n"), good);
    }
}
