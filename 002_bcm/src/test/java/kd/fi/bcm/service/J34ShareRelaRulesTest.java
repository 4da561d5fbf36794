/*
 * Adds holdings of HS one after another through addInvShareRela and checks each rule that can
 * refuse one. Only the first call loads the store data. Every later call through add runs on the
 * store the earlier calls left, so each expected answer depends on the holdings saved before it.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: InvestMsService.addInvShareRela's rules over the holdings an investee already has (data j29/J34_sharerela: holders HP, HQ of HS). */
class J34ShareRelaRulesTest {

    /**
     * The placeholders are filled in order with the holder number, control flag, share scale and
     * investment date. Investee HS, change type BD001, amount 600 and currency CNY stay fixed.
     */
    private static final String RELA = "{\"modelId\":3490000000001,\"shareHolderNum\":\"%s\",\"investeeCompanyNum\":\"HS\",\"invChangeTypeNum\":\"BD001\","
            + "\"iscontrol\":%s,\"shareScale\":%s,\"investDate\":\"%s\",\"investAmount\":600,\"holderCurrencyNum\":\"CNY\"}";

    /**
     * Sends no data argument, so the holding is checked against whatever the earlier calls in the
     * test saved.
     */
    private static String add(String holder, boolean control, String scale, String date) {
        return Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(RELA, holder, control, scale, date)).trim();
    }

    /**
     * Builds the failure envelope expected for a given message, with null data and errorCode fail.
     */
    private static String refused(String message) {
        return "{\"success\":false,\"data\":null,\"message\":\"" + message + "\",\"errorCode\":\"fail\"}";
    }

    @Test
    void aHoldingIsRefusedThatRepeatsOrPrecedesTheHoldersLatestOrMakesASecondControllerOrOverAHundredPercent() {
        String ok = "{\"success\":true,\"data\":\"\",\"message\":null,\"errorCode\":\"success\"}";
        // This is the only call that loads the data. It saves HP at 60% as controller from
        // 2024-01-01, and the refusals below are measured against that holding.
        assertEquals(ok, Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(RELA, "HP", true, "60", "2024-01-01"),
                J29Store.data("j29", "J34_sharerela")).trim());
        // Same holder, investee and date as the saved holding, so it is refused as a repeat even
        // though the scale differs.
        assertEquals(refused("投资单位+被投资单位+投资日期组合已存在，不能重复新增。"), add("HP", true, "70", "2024-01-01"));
        // 2023-12-01 is before HP's latest date, 2024-01-01, so it is refused.
        assertEquals(refused("投资日期不能小于该投资单位已有的最大投资日期[2024-01-01]。"), add("HP", true, "70", "2023-12-01"));
        // HQ too controlling from HP's date; HQ's 50% beside HP's 60%; 40% makes 100%
        assertEquals(refused("该期【2024-01-01】存在多个控制股东，请修改成一个，关注是否受已有的股权关系影响。"), add("HQ", true, "30", "2024-01-01"));
        // HQ's 50 plus HP's 60 makes 110, over 100, so it is refused. The next call with 40 makes
        // exactly 100 and is accepted.
        assertEquals(refused("第【2024-03-01】期的投资比例总额超过100%，请修改，关注是否受已有的股权关系影响。"), add("HQ", false, "50", "2024-03-01"));
        assertEquals(ok, add("HQ", false, "40", "2024-03-01"));
        // stripTrailingZeros and toPlainString print the scale without decimals, such as 60.
        // Sorting makes the row order of the query irrelevant.
        assertEquals("[HP 60 1, HQ 40 0]", QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,sharescale,iscontrol", null).stream()
                .map(d -> d.getString("shareholder.number") + " " + d.getBigDecimal("sharescale").stripTrailingZeros().toPlainString() + " " + d.getString("iscontrol"))
                .sorted().collect(java.util.stream.Collectors.toList()).toString());
    }
}
