/*
 * Checks the refusals of buildAdjustWithMap by building the same bill under slightly changed
 * conditions. build sets up the store through a getModelNumber call and gives every bill row the
 * default currency and the context's scenario, year, period and currency. It then applies the
 * case's edit and runs the service. It returns success, the bill number or the errors, and the
 * stored statuses of ADJ900, separated by spaces.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J34: the rules AdjustMsService.buildAdjustWithMap checks a bill by before saving it, on the J34R model of j29/J34R_model.json
 * and the bill of j29/J34_newbill.json (saved, status 1: O1's A1 debit 100 against A2 credit 100, its rows in the default currency).
 */
class J34AdjustBillChecksTest {

    /**
     * Ids of the model, scenario, year and period; the same scenario, year and period ids are
     * written into every row.
     */
    private static final String CTX = "{\"model\":3470000000001,\"scenario\":3470000000141,\"year\":3470000000121,\"period\":3470000000131}";

    private static String build(Consumer<JSONObject> edit, String... adds) throws Exception {
        // The only call given the data argument; its answer is unused, and the buildAdjustWithMap
        // call that follows passes none.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29SectionStore.data("/j29/J34R_model.json", adds));
        JSONArray bill = JSON.parseArray(J29SectionStore.read("/j29/J34_newbill.json"));
        bill.getJSONObject(0).getJSONArray("adjustDatas").forEach(r -> ((JSONObject) r).fluentPut("isdefaultcurrency", true).fluentPut("scenario", 3470000000141L)
                .fluentPut("year", 3470000000121L).fluentPut("period", 3470000000131L).fluentPut("currency", 3470000000151L));
        // The edit runs after the row defaults, so a case can override any of them.
        edit.accept(bill.getJSONObject(0));
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "buildAdjustWithMap", CTX, bill.toJSONString()));
        return out.getBoolean("success") + " " + (out.getBooleanValue("success") ? out.getJSONArray("billList").getJSONObject(0).getString("number")
                : out.getJSONArray("errorMsg").toJSONString()) + " " + stored();
    }

    private static String stored() {
        // Statuses of every stored bill numbered ADJ900; "[]" means the refused bill was not
        // saved.
        return QueryServiceHelper.query("bcm_rptadjust", "status", new QFilter("number", "=", "ADJ900").toArray()).stream()
                .map(d -> d.getString("status")).collect(java.util.stream.Collectors.toList()).toString();
    }

    private static void credit90(JSONObject bill) {
        // summoney follows the amount and is negative for a credit: 100 + (-90) = 10 leaves group
        // 1 out of balance.
        bill.getJSONArray("adjustDatas").getJSONObject(1).fluentPut("credit", 90).put("summoney", -90);
    }

    @Test
    void anUnbalancedBillIsRefusedUnlessOnlyTempSaved() throws Exception {
        // A2's credit 90 against A1's debit 100, in group 1 of both rows
        assertEquals("false [\"ADJ900:按【1】分组校验不平衡\"] []", build(J34AdjustBillChecksTest::credit90));
        // temp saved (0): kept as it stands
        assertEquals("true ADJ900 [0]", build(b -> {
            credit90(b);
            // Status "0" marks a temp save, which the balance check lets through; the stored
            // status is 0.
            b.put("status", "0");
        }));
    }

    @Test
    void aRowWithBothDebitAndCreditIsRefused() throws Exception {
        // A1 debit 100 and credit 50 (sum 50), A2 credit 50 (sum -50): balanced, but A1's row not filled as a debit or a credit
        assertEquals("false [\"ADJ900:分组号为1序号为01的明细分录金额数据不完整，请检查。\"] []", build(b -> {
            // Row 1 now has both debit 100 and credit 50, summoney 100 - 50 = 50. With row 2 at
            // -50 the group sums to 0, so only the incomplete-row rule can refuse it.
            b.getJSONArray("adjustDatas").getJSONObject(0).fluentPut("credit", 50).put("summoney", 50);
            b.getJSONArray("adjustDatas").getJSONObject(1).fluentPut("credit", 50).put("summoney", -50);
        }));
    }

    @Test
    void aBillOfAnOrgArchivedInTheMergeIsRefused() throws Exception {
        // j29/J34_archived: O1's CNY merge of M_M01 archived (D)
        assertEquals("false [\"ADJ900:当前操作失败，失败原因：[O1]组织在智能合并中已归档。\"] []", build(b -> { }, "J34_archived"));
    }

    @Test
    void rowsOfAParentCalculatedOrTextAccountAreRefused() throws Exception {
        // j29/J34_accounts: A1 a calculated account, A2 a text account, AP an account over A3; A2's row on AP
        assertEquals("false [\"ADJ900:分组号为1序号为01的明细分录包含计算类科目,请检查。分组号为1序号为02的明细分录Account维度不能存在非明细成员：AP\"] []", build(
                b -> b.getJSONArray("adjustDatas").getJSONObject(1).put("account", 3470000000118L), "J34_accounts"));
        // on A1 and A2
        assertEquals("false [\"ADJ900:分组号为1序号为01的明细分录包含计算类科目,请检查。分组号为1序号为02的明细分录A2是文本成员，不可进行操作。\"] []",
                build(b -> { }, "J34_accounts"));
    }

    @Test
    void aBillOfAVersionedScenarioIsSavedOnlyForAnOrgVersionedInItsPeriod() throws Exception {
        // j29/J34_versioned: MRpt a versioned scenario, O1 not versioned in FY2024 M_M01
        assertEquals("false [\"ADJ900:当前情景为版本化情景，[O1]组织在FY2024财年、M_M01期间未执行版本化，不允许操作调整分录数据。\"] []",
                build(b -> { }, "J34_versioned"));
        // j29/J34_versionedorg: O1 versioned there
        assertEquals("true ADJ900 [1]", build(b -> { }, "J34_versioned", "J34_versionedorg"));
    }
}
