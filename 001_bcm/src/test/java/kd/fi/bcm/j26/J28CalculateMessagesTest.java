/*
 * Asks getCalculateMessages for one entity's template and getCalculateMessagesBatch for the whole
 * period, and checks the fields of the failed-formula message. The local request helper returns a
 * parsed array, so it suits only methods that answer with a list.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the calculation messages the add-in shows for a template's collection (j26/j28-excel.json + j26/collectlog.json). */
class J28CalculateMessagesTest {

    /**
     * Serialises the dispatcher's result and parses it back as a JSONArray. A result that is not a
     * list would fail to parse.
     */
    private static JSONArray request(String method, String param) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put("param", JSON.parse(param));
        return JSON.parseArray(JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params)));
    }

    @Test
    void theFailedFormulasOfAnEntitysTemplateAreShownAndThoseOfThePeriodForAll() throws Exception {
        // collect logs 901 (E1) and 902 (E2) of template T02 in the period
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j28-excel.json", "j26/collectlog.json"));
        // Entity 73 and template 51 narrow the two logs to the one of Company 1.
        JSONArray messages = request("getCalculateMessages", "{\"modelId\":1,\"yearId\":82,\"periodId\":83,\"scenarioId\":81,\"entityId\":73,\"templateId\":51}");
        assertEquals(1, messages.size());
        JSONObject message = messages.getJSONObject(0);
        // The message joins the entity's name, the template's code and classification, the failed
        // formula text and its error, and the executing user, read from the key spelled
        // excuteUser.
        assertEquals("Company 1", message.getString("entityName"));
        assertEquals("T02", message.getString("templateCode"));
        assertEquals("Monthly", message.getString("templateClassify"));
        assertEquals("V(\"A9\")", message.getString("formula"));
        assertEquals("A9 not found", message.getString("failedMessage"));
        assertEquals("Admin", message.getString("excuteUser"));
        // the whole period: both entities' messages
        assertEquals(2, request("getCalculateMessagesBatch", "{\"modelId\":1,\"yearId\":82,\"periodId\":83,\"scenarioId\":81}").size());
    }
}
