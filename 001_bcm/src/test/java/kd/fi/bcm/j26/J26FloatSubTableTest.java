/*
 * Types an XML sub-table code on the float area mapping page and checks the tip raised on the
 * parent page. typed passes the scheme's sub-table codes sub1 and sub2, serialized by
 * ObjectSerialUtil, as subTableCds. It adds one entry row with float mapping B2:C5 on sub1, then
 * sets that row's xmlsubcode. A code outside the list is tipped; one inside it is not.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeFloatAreaMappingPlugin;

/** J26: an XML sub-table typed for a float area is checked against the sub-tables of the scheme's XML file (data j26/cell.json). */
class J26FloatSubTableTest {

    private static String typed(String data, String code) {
        // The code list is serialized into a string so it can travel as a page parameter. It holds
        // every code the check accepts.
        String tables = ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList("sub1", "sub2")));
        return J26Data.form("bcm_isfloatareamapping", ISSchemeFloatAreaMappingPlugin.class, data, "rows:entryentity=1",
                "field:entryentity.xmlsubcode=text", "param:templateid=51", "param:subTableCds=\"" + tables + "\"",
                "param:floatmapping=\"B2:C5：sub1\"", "set:entryentity.xmlsubcode[0]=" + code);
    }

    @Test
    void aSubTableTheXmlLacksIsTippedOnTheMappingPage() throws Exception {
        String data = J26Data.copy("j26/cell.json");
        J26Data.withSpread(data);
        // sub9 is not among the serialized codes, so the parent's tip must appear.
        String out = typed(data, "sub9");
        assertTrue(out.contains("parent.showTipNotification: XML文件中对应的报表不包含这个子表，请检查填写是否正确。\n"), out);
        // sub2 is in the list, so no parent tip is logged at all.
        assertFalse(typed(data, "sub2").contains("parent.showTipNotification"));
    }
}
