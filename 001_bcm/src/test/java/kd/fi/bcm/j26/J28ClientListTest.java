/*
 * Asks getEpmClientList with no parameter and checks the versions, remarks and package locations
 * in the order returned.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the add-in's client versions offered, newest first, each with its package's url (j26/epm-clients.json). */
class J28ClientListTest {

    @Test
    void clientVersionsNewestFirstWithTheirPackages() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/epm-clients.json"));
        // Each element holds its fields under values. Joining them into one string makes the
        // assertion check order as well as content.
        String listed = JSON.parseArray(J26Data.request("getEpmClientList", null)).stream().map(r -> ((JSONObject) r).getJSONObject("values"))
                .map(v -> v.getString("version") + " " + v.getString("remark") + " " + v.getString("url")).collect(Collectors.joining(", "));
        // 1.7.0 comes before 1.6.1: the newest first.
        assertEquals("1.7.0 newer http://files/epm170.zip, 1.6.1 older http://files/epm161.zip", listed);
    }
}
