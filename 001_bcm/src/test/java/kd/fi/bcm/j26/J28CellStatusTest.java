/*
 * Asks the add-in for the status of two Account cells under fixed dimension members, first for an
 * open entity, then for one whose period is closed. It then asks for the text of the lock code
 * returned.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the status of the add-in's cells (j26/excel-m02.json + j26/cell-dimperm.json: M02's dimensions with their data permission). */
class J28CellStatusTest {

    /**
     * With a status code given, the helper switches to getCellLockMsg and passes the first code;
     * with none, it asks getCellStatus. The result is serialised, so an empty map reads {} and a
     * message reads as a quoted string.
     */
    private static String cellStatus(String entity, Object... statusCode) throws Exception {
        Map<String, Object> fixed = new HashMap<>();
        // Only the entity varies; the scenario, year, period, currency and process members are
        // fixed.
        String[][] members = {{"Entity", entity}, {"Scenario", "MRpt"}, {"Year", "FY2024"}, {"Period", "M_M01"}, {"Currency", "CNY"}, {"Process", "IRpt"}};
        for (String[] member : members) {
            fixed.put(member[0], member[1]);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("Cubecatalog", "M02");
        param.put("FixedDimensions", fixed);
        param.put("CrossDimensions", Arrays.asList("Account"));
        // Each inner list is one cell's members, in the order of the cross dimensions, here
        // Account alone: A1 and A2.
        param.put("Cells", Arrays.asList(Arrays.asList("A1"), Arrays.asList("A2")));
        Map<String, Object> params = new HashMap<>();
        if (statusCode.length > 0) {
            param.put("StatusCode", statusCode[0]);
        }
        params.put("method", statusCode.length > 0 ? "getCellLockMsg" : "getCellStatus");
        params.put("param", param);
        return JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params));
    }

    @Test
    void cellsOfAnEntityWhosePeriodIsNotOpenAreMarkedByThePeriodControl() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json", "j26/cell-dimperm.json"));
        // E1's FY2024 M_M01 is open: no cell held back
        assertEquals("{}", cellStatus("E1"));
        // E3's is not: each cell marked with the period control (7)
        assertEquals("{\"A1\":{\"color\":\"#C5D9F1\",\"key\":\"A1\",\"statusCode\":7},\"A2\":{\"color\":\"#C5D9F1\",\"key\":\"A2\",\"statusCode\":7}}", cellStatus("E3"));
        // the add-in then asks the message of that lock
        assertEquals("\"当前期间未开启或已经关闭无法进行数据修改。\"", cellStatus("E3", 7));
    }
}
