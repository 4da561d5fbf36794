/*
 * Checks that deleting analytics solutions from the add-in removes only those the current user may
 * delete. The fixture is loaded into the launched web API, deleteSolution is asked for both ids at
 * once, and then the entry table is queried directly for each id.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28 add-in requests: an ad hoc solution of another user. */
class J28ExcelTest {

    /**
     * Boots the web API with the add-in plugin on a copy of the named fixture. The checkLicense
     * call is the launch request, and the store comes from the data: argument.
     */
    private static void load(String resource) throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy(resource));
    }

    @Test
    void anotherUsersPrivateSolutionIsNotDeleted() throws Exception {
        // j26/j28-excel.json: solution 23 is private (scope 1) to user 2, solution 22 to the current user
        load("j28-excel.json");
        Map<String, Object> delete = new HashMap<>();
        delete.put("modelId", 1L);
        delete.put("solutionIds", Arrays.asList(22L, 23L));
        // The answer is plain success even though 23 is kept, so the skip is silent and only the
        // table shows which ids went.
        assertEquals("{\"success\":true}", request("deleteSolution", delete));
        assertEquals(false, QueryServiceHelper.exists("bcm_analyticssoluentry", 22L));
        assertEquals(true, QueryServiceHelper.exists("bcm_analyticssoluentry", 23L));
    }
}
