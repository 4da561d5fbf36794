/*
 * Opens sheet 401 from the elimination sheet list and inspects the form shown on the parent page.
 * The checks cover its period, group and scenario params. The report postman param is decoded back
 * to an object, and its report list must be exactly the opened sheet.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/** J27: an elimination sheet opened from its list (page and data as J27ElimSheetTest: group G, its sheets S01 401 and S02 403). */
class J27OpenSheetTest {

    @Test
    void theSheetsLinkOpensItsGroupsSheetPageOnTheListsPeriod() throws Exception {
        // J26Data.copy loads the two fixtures. These hold group G and its sheets 401 and 403.
        String data = J26Data.copy("j26/invcase.json", "j26/sheet.json");
        // The list's model, scenario, year, period and scheme must be set and group 39 clicked
        // before the link. The opened form takes its params from those values.
        String out = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31",
                "set:year=32", "set:period=36", "set:cslscheme=33", "nodeclick:treeview_entity=39", "select:billlistap=bcm_invlimsheetentity:401",
                "hyperlink:billlistap=number,bcm_invlimsheetentity:401");
        // shown on the list's parent page, in a tab of the group's sheets for the list's scenario, year and period
        String shown = out.substring(out.indexOf("parent.showForm: bcm_invlimsheet {"));
        // The list's period id 36 and year id 32 must reach the form with their numbers M_M01 and
        // FY2024.
        assertTrue(shown.contains("periodNum=M_M01, periodId=36,") && shown.contains("entityName=Group, entityNumber=G,")
                && shown.contains("scenarioId=31, yearNum=FY2024, yearId=32}"), shown);
        // Offset 14 is the length of "reportpostman=". The value ends at the next comma, so it
        // must hold no comma.
        String postman = shown.substring(shown.indexOf("reportpostman=") + 14, shown.indexOf(',', shown.indexOf("reportpostman=")));
        // ObjectSerialUtil turns the text back into a postman. Its report list holds 401 alone,
        // not the group's other sheet 403.
        assertEquals("[401]", ((AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(postman)).getReportListId().toString());
    }
}
