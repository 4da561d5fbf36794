/*
 * Checks getModelList for report type 1. Of the two enabled models only M01 comes back, carrying
 * IsAdmin, Id, Number, ShowNumber and Name.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.j08.J08Data;

/** J28: the add-in lists the user's consolidation models (j26/excel-m02.json; j26/models.json: M01 and M02 enabled, only M01 upgraded). */
class J28ModelListTest {

    @Test
    void onlyUpgradedEnabledModelsOfTheReportTypeAreListed() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/excel-m02.json", "../j26/models.json"));
        // M02 holds no DC currency member (not upgraded) and is left out
        assertEquals("[{\"IsAdmin\":false,\"Id\":\"1\",\"Number\":\"M01\",\"ShowNumber\":\"M01\",\"Name\":\"Group\"}]",
                request("getModelList", "{\"reporttype\":\"1\"}"));
    }
}
