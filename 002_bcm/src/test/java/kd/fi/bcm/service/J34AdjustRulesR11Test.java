package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: AdjustMsService.createAutoAdjust refusing an org it can't run over, or a user without the function permission. */
class J34AdjustRulesR11Test {

    /** An automatic entries run of J30C's M_M01 for the org, as J34AdjustServicesTest's. */
    private static final String PARAM = "{\"model\":3030000000001,\"scenario\":3030000000151,\"year\":3030000000131,\"period\":3030000000141,"
            + "\"org\":%d,\"scope\":1,\"isCreateAdjust\":true,\"isCreateElim\":true}";

    private static String refusal(String out) {
        com.alibaba.fastjson.JSONObject answer = com.alibaba.fastjson.JSON.parseObject(out);
        assertEquals(0, answer.getIntValue("successCount"), out);
        return answer.getString("errorMsg");
    }

    @Test
    void automaticEntriesAreRefusedForAnOrgNotYetInForceInThePeriodAndForAnOrgOfNoModel() {
        // J34AdjustServicesTest's G1 of J30C (j29/J34_auto) in force only from 2024-06-01 (j29/J34_lateorg), asked for M_M01
        assertEquals("无可生成的组织，请检查传参。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000102L),
                J31ServiceRulesR10Test.dataWith("j29", "J34_auto", "j29/J34_lateorg"))));
        assertEquals("组织不存在。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000999L))));
        assertEquals(0, QueryServiceHelper.query("bcm_adjustprogressentity", "id", null).size());
    }

    @Test
    void automaticEntriesAreRefusedToAUserNotTheModelsAdministratorWhoseRoleLacksTheCreateItemOfTheAdjustmentList() {
        // J34AdjustServicesTest's run of J30C (j29/J34_auto); j29/J34_noperm: user 1 no longer its administrator, his role R9 on the
        // model holding only the list's delete item
        assertEquals("无执行操作权限。", refusal(Launcher.run("service", "AdjustMsService", "createAutoAdjust", String.format(PARAM, 3030000000102L),
                J31ServiceRulesR10Test.dataWith("j29", "J34_auto", "j29/J34_noperm"))));
    }
}
