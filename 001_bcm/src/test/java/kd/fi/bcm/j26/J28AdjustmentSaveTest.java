/*
 * Calls saveRptAdjustOffset on the Excel dispatcher with three offsets and checks each one's
 * answer and what was stored. One offset is new and valid, one targets an audited adjustment, and
 * one names an unknown catalog. The answer is a map keyed by each offset's queryKey, so one
 * offset's failure does not stop the others.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: adjustments the add-in saves from its offset results (j26/j28-excel.json: ADJ-002 audited, catalog C1 of M01). */
class J28AdjustmentSaveTest {

    @Test
    void aNewAdjustmentIsTempSavedWithItsDebitAndCreditRowsAnAuditedOneAndAnUnknownCatalogRefused() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j28-excel.json"));
        // k1 is a new ADJ-010 in catalog C1, with a debit (direction 1) on A1 and a credit
        // (direction 2) on A2 of 100 each. k2 resaves ADJ-002. k3 names catalog C9.
        Map<String, Object> param = JSON.parseObject("{\"rptAdujstOffsets\":[{\"queryKey\":\"k1\",\"code\":\"ADJ-010\",\"name\":\"From rule\",\"saveType\":1,"
                + "\"ctxProc\":\"ADJ\",\"templateCode\":\"C1\",\"dimMembers\":{\"Scenario\":\"81\",\"Year\":\"82\",\"Period\":\"83\",\"Entity\":\"73\"},"
                + "\"entrys\":[{\"direction\":1,\"value\":100,\"dimMembers\":{\"Account\":\"A1\"}},{\"direction\":2,\"value\":100,\"dimMembers\":{\"Account\":\"A2\"}}]},"
                + "{\"queryKey\":\"k2\",\"code\":\"ADJ-002\",\"saveType\":1,\"templateCode\":\"C1\",\"dimMembers\":{},\"entrys\":[]},"
                + "{\"queryKey\":\"k3\",\"code\":\"ADJ-011\",\"saveType\":1,\"templateCode\":\"C9\",\"dimMembers\":{},\"entrys\":[]}]}");
        // the add-in sends the host's Long model id
        param.put("modelId", 1L);
        // The dispatcher is invoked directly with method and param, the same shape the request
        // helper builds.
        Map<String, Object> params = new HashMap<>();
        params.put("method", "saveRptAdjustOffset");
        params.put("param", param);
        // k1 succeeds. k2 is refused because its status is neither temp-saved nor saved, and k3
        // because its template is invalid.
        assertEquals("{\"k1\":{\"success\":true},\"k2\":{\"message\":\"非暂存或者保存状态，不允许修改\",\"success\":false},\"k3\":{\"message\":\"无效模板\",\"success\":false}}",
                JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params)));
        // The new adjustment is temp-saved (status 0), takes its entity 73 from the Entity dim
        // member, and stores the catalog as an id (41) rather than the code C1 that was sent.
        assertEquals("[bcm_rptadjust{status=0, entity=73, templatecatalog=41}]", QueryServiceHelper.query("bcm_rptadjust", "status,entity,templatecatalog",
                new QFilter("number", "=", "ADJ-010").toArray()).toString());
        // The sign follows the direction. The debit is stored as 100 and the credit as -100, both
        // with merge 73.
        assertEquals("[bcm_rptadjustdata{account=A1, summoney=100, merge=73}, bcm_rptadjustdata{account=A2, summoney=-100, merge=73}]",
                QueryServiceHelper.query("bcm_rptadjustdata", "account,summoney,merge", new QFilter("merge", "=", "73").toArray()).toString());
    }
}
