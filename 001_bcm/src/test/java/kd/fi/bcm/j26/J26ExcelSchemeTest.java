/*
 * Saves a new Excel-source scheme X01 twice on one store: without an attachment it is refused, and
 * with one it is stored and enabled. save builds the fixed step list and puts the optional upload
 * step, or a plain show:number when none is given, just before op:save. The step count is
 * therefore the same either way.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;

/** J26: a new Excel-source integration scheme (j26/j26-isscheme.json; j26/excelscheme.json: the EXCEL product). */
class J26ExcelSchemeTest {

    private static String save(String data, String... upload) {
        String[] steps = {"app:bcm", "param:KEY_MODEL_ID=1", "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct",
                "field:issrc=bcm_isproduct", "field:isscheme=bcm_isscheme", "set:number=X01", "set:issrc=75", upload.length > 0 ? upload[0] : "show:number", "op:save"};
        return J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, data, steps);
    }

    @Test
    void anExcelSchemeNeedsItsWorkbookAndIsEnabledOnceSaved() throws Exception {
        String data = J26Data.copy("j26/j26-isscheme.json", "j26/excelscheme.json");
        // No upload is given, so the save is cancelled with the attachment tip, and bcm_isscheme
        // keeps its single scheme.
        String refused = save(data);
        assertTrue(refused.endsWith("showTipNotification: 必须上传附件。\noperation: save cancelled\n"), refused);
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isscheme").size());
        // A JSON file from the test resources is uploaded as the attachment panel's file.
        String saved = save(data, "upload:attachmentpanelap=src/test/resources/j26/excelscheme.json");
        assertTrue(saved.contains("operation: save bcm_isscheme "), saved);
        // saved, then switched on by the second save of the stored record
        JSONObject scheme = J26Data.read(data).getJSONArray("bcm_isscheme").getJSONObject(1);
        // Index 1 is the new scheme, after the existing one. Number, source product number and
        // enable flag are joined for one check.
        assertEquals("X01 EXCEL true", scheme.getString("number") + " " + scheme.getJSONObject("issrc").getString("number") + " " + scheme.get("enable"));
    }
}
