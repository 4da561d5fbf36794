package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J3 rate page rules first driven in round 10. */
class J03RatePageR10Test {
    @Test
    void j03ARatePlanInUseIsNotDeleted() throws Exception {
        // j01r7/rateplan.json RateBudget (9801) and j01r10/plansinuse.json: RateBudget taken by a conversion formula, RatePlan (9811) holding a rate,
        // RateFormula (9821) taken by a rate formula; each focused and deleted in turn
        String data = J01Data.copyWithExtra("/j01r7/rateplan.json", "/j01r10/plansinuse.json");
        String out = J03RateEntryTest.page(data, "nodeclick:treeviewap=9801", "click:btndel", "nodeclick:treeviewap=9811", "click:btndel",
                "nodeclick:treeviewap=9821", "click:btndel");
        assertTrue(out.contains("showTipNotification: 当前汇率方案已被折算设置引用，不允许删除。\n"), out);
        assertTrue(out.contains("showTipNotification: 已存在相关汇率数据，不允许删除。\n"), out);
        assertTrue(out.contains("showTipNotification: 当前汇率方案已被汇率公式设置引用，不允许删除。\n"), out);
        assertTrue(!out.contains("showConfirm:"), out);
        String store = J01Data.store(data).getJSONArray("bcm_entitymembertree").toJSONString();
        assertTrue(store.contains("\"RateBudget\"") && store.contains("\"RatePlan\"") && store.contains("\"RateFormula\""), store);
    }

    @Test
    void j03NoRatePlanIsAddedBeforeTheModelHoldsThePresetRateEntity() throws Exception {
        // j01r10/norateentity.json: Entity!RateEntity is no longer the preset member, as in a model not yet upgraded
        String out = J03RateEntryTest.page(J01Data.copyWithExtra("/j01r10/norateentity.json"), "click:btnadd");
        assertTrue(out.endsWith("showTipNotification: 请先进入【体系管理列表】升级体系。\n"), out);
    }
}
