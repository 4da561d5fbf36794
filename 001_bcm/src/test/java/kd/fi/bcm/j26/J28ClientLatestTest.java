/*
 * Removes one client package from a copy of the store, writes it back, and asks
 * getEpmClientLatest. The test checks that the newest version is chosen by comparing the version's
 * numeric parts.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the newest add-in client the add-in offers (j26/j28-excel.json: packages V1.2.5, V1.10.0, V1.9.9; V2.0.0 left out here). */
class J28ClientLatestTest {

    @Test
    void theNewestClientIsFoundByTheNumbersOfItsVersionNotItsText() throws Exception {
        String data = J26Data.copy("j28-excel.json");
        JSONObject store = J26Data.read(data);
        // Removes the fourth entry, so the test relies on the fixture's order placing V2.0.0
        // there.
        store.getJSONArray("bcm_epmclient_info").remove(3);
        // Must happen before the launcher run, which loads the store from this file.
        Files.write(Paths.get(data), store.toJSONString().getBytes("UTF-8"));
        // The request has no param; the dispatcher returns the client row itself, whose version is
        // read directly.
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + data);
        Map<String, Object> params = new HashMap<>();
        params.put("method", "getEpmClientLatest");
        // read newest first by text (V1.9.9), V1.10.0 is newer by its parts
        assertEquals("V1.10.0", ((DynamicObject) ExcelDispatcher.getInstance().invoke(params)).getString("version"));
    }
}
