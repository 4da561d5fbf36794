package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: AdjustMsService.buildAdjustWithMap's checks of an outside app's bill (J34AdjustAuditTest's bill of j29r3/J34_newbill.json). */
class J34AdjustRulesR10Test {

    private static final String CTX = "{\"model\":3470000000001,\"scenario\":3470000000141,\"year\":3470000000121,\"period\":3470000000131}";

    /**
     * The bill, its rows in the default currency, each of the bill's scenario, year, period and currency; the store of
     * j29r3/J34R_model.json with the records of the given files (j29r10/...) added.
     */
    private static JSONArray bill(String... add) throws Exception {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J31ServiceRulesR10Test.dataWith("j29r3", "J34R_model", add));
        JSONArray bill = JSON.parseArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(J34AdjustRulesR10Test.class
                .getResource("/j29r3/J34_newbill.json").toURI())), java.nio.charset.StandardCharsets.UTF_8));
        bill.getJSONObject(0).getJSONArray("adjustDatas").forEach(r -> ((JSONObject) r).fluentPut("isdefaultcurrency", true).fluentPut("scenario", 3470000000141L)
                .fluentPut("year", 3470000000121L).fluentPut("period", 3470000000131L).fluentPut("currency", 3470000000151L));
        return bill;
    }

    @Test
    void aBillWhoseGroupDoesNotBalanceIsRefusedAndNothingSaved() throws Exception {
        JSONArray bill = bill();
        // the credit 60 against the debit 100
        JSONObject credit = bill.getJSONObject(0).getJSONArray("adjustDatas").getJSONObject(1);
        credit.put("credit", 60);
        credit.put("summoney", -60);
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", CTX, bill.toJSONString()));
        assertEquals("false [\"ADJ900:按【1】分组校验不平衡\"]", out.getBoolean("success") + " " + out.getJSONArray("errorMsg").toJSONString());
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ900").toArray()).size());
    }

    @Test
    void aBillPostingToAParentAccountIsRefusedAndNothingSaved() throws Exception {
        JSONArray bill = bill("j29r10/J34_parentacct");
        // the credit row on AP, the parent of AP1 (j29r10/J34_parentacct)
        bill.getJSONObject(0).getJSONArray("adjustDatas").getJSONObject(1).put("account", 3470000000113L);
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", CTX, bill.toJSONString()));
        assertEquals("false [\"ADJ900:分组号为1序号为02的明细分录Account维度不能存在非明细成员：Payables\"]", out.getBoolean("success") + " "
                + out.getJSONArray("errorMsg").toJSONString());
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ900").toArray()).size());
    }
}
