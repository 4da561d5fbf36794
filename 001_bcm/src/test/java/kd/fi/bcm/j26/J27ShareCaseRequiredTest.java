/*
 * Saves the settings page with a scenario but no share case and expects a business exception. It
 * then closes an edited page and answers Yes to its prompt. Finally it checks that no mapping was
 * stored.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

/** J27: the relation search settings with an incomplete share case row (data as J27ShareCaseMappingTest). */
class J27ShareCaseRequiredTest {

    @Test
    void aScenarioWithoutItsShareCaseIsRefusedOnSaveAndLeavingAsksFirst() throws Exception {
        String data = J26Data.copy("j26/j27-relationset.json", "j26/sharecase.json");
        String out = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model",
                "field:sharecaseset.scenario=bcm_scenemembertree", "field:sharecaseset.sharecase=bcm_invsharecase", "set:directeown=true",
                "set:sharecaseset.scenario[0]=201", "item:btn_save");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 股权方案映射必录校验不通过。\n"), out);
        // This second page run on the same data changes directeown and then closes, which prompts
        // before leaving.
        String leaving = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model", "set:directeown=true",
                "close", "confirm:beforeClosed=Yes");
        // Yes lets the close go through without any exception.
        assertTrue(leaving.contains("showConfirm: 有未保存的数据，是否继续退出操作？ [beforeClosed]\n") && !leaving.contains("exception"), leaving);
        // Neither run stored a bcm_invsharecaseset array.
        assertEquals(null, J26Data.read(data).get("bcm_invsharecaseset"));
    }
}
