/*
 * Opens the rate maintenance page on the model store and checks its opening state, its refusal to
 * add rows while the period is closed, and the plan tree's delete and add buttons. Every test
 * builds its arguments through run, which puts the data first, then the fixed OPEN steps, then the
 * test's own steps.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainPlugin;

/** J3: exchange-rate maintenance opens on the model's preset rate scheme. */
class J03ExchangeRateTest {
    /**
     * The tip shown when scenario, year and period are not all chosen.
     */
    private static final String ASK = "showTipNotification: 请选择情景、财年和期间。";
    /**
     * Declares the three view fields with their member types so that steps can set them by id.
     */
    private static final String[] OPEN = {"form", "bcm_exchangeratemaintain", ExchangeRateMaintainPlugin.class.getName(),
        "param:KEY_MODEL_ID=\"7101\"", "init:showtype=\"3\"", "field:scenario=bcm_scenemembertree",
        "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree"};

    /**
     * Arguments are laid out as data, OPEN, steps; with no steps the page only opens.
     */
    private static String run(String... steps) throws Exception {
        String[] args = new String[OPEN.length + 1 + steps.length];
        args[0] = J01Data.copy("model");
        System.arraycopy(OPEN, 0, args, 1, OPEN.length);
        System.arraycopy(steps, 0, args, 1 + OPEN.length, steps.length);
        return Launcher.run(args);
    }

    @Test
    void opensOnThePresetRateSchemeAndAsksForTheView() throws Exception {
        String out = run();
        // On opening, the page caches the preset rate entity as its system node.
        assertTrue(out.contains("pageCache.put: sysnodeid = " + J01Data.id("bcm_entitymembertree", "RatePreset")), out);
        assertTrue(out.contains(ASK), out);
    }

    @Test
    void noRateRowWhileThePeriodIsClosed() throws Exception {
        String out = run("set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "item:bar_addrow", "show:entryentity");
        // The buttons stay enabled; the refusal comes from the add-row action itself, and the grid
        // stays empty.
        assertTrue(out.contains("setEnable: [save, btn_import, copyfromother, bar_addrow, bar_delrow, btn_triangleratesetting, btn_triangleratecalc, btn_configavg, btn_calculateavg] = true"), out);
        assertTrue(out.endsWith("showTipNotification: 当前组织数据期间已关闭或未开启，无法进行操作，如果是共享情景方案，请检查所有情景期间是否都开启。\nshow: entryentity = []\n"), out);
    }

    @Test
    void thePresetSchemeStaysAndANewOneOpensTheSchemeEditor() throws Exception {
        // The model field is declared and set so the add button can hand KEY_MODEL_ID 7101 to the
        // plan editor, which is asked for with ids=0.
        String out = run("field:model=bcm_model", "set:model=7101", "click:btndel", "click:btnadd");
        assertTrue(out.contains("showTipNotification: 预置的汇率方案不允许删除。"), out);
        assertTrue(out.contains("showForm: bcm_exchangerateplan_edit {context="), out);
        assertTrue(out.contains(", ids=0, KEY_MODEL_ID=7101}"), out);
    }
}
