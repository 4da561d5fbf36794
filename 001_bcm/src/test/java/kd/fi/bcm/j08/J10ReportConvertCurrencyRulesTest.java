/*
 * Drives the report conversion dialog for organisation C01 through launcher scripts and checks
 * what the dialog prints. Every run declares the two currency fields and the scope field, then
 * sets model, entity, scenario, year and period from parameters. Each test then appends its own
 * steps, such as setting fields or clicking btn_ok. A run either hands a ReportConvertParam back
 * to the parent or ends with a refusal tip, and the assertions match the exact trailing output to
 * tell the two apart.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.convertscheme.ReportConvertPlugin;

/** J10: the report conversion dialog of C01 (January FY2026, Actual). */
class J10ReportConvertCurrencyRulesTest {

    /** With C01's USD flow submitted in the smart consolidation (j08/pcflow.json), converting into USD is refused and nothing is handed back. */
    @Test
    void conversionIntoACurrencyWhoseFlowIsSubmittedIsRefused() throws Exception {
        // Uses pcflow.json in place of the plain model, so C01's USD conversion flow counts as
        // submitted; only btn_ok is clicked, with no currency set by hand.
        String out = Launcher.run("form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + J08Data.model("pcflow.json"),
                "field:sourcecurrency=bcm_currencymembertree", "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text", "param:KEY_MODEL_ID=1",
                "param:bcm_entitymembertree=102", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231", "param:bcm_periodmembertree=241", "click:btn_ok");
        // The target is defaulted to 264 (USD), and the refusal tip must be the last line, so no
        // returnDataToParent follows it.
        assertTrue(out.contains("setValue: targetcurrency = 264\n") && out.endsWith("showTipNotification: 当前折算币在智能合并的折算币流程状态为已提交，不允许折算。\n"), out);
    }

    // J10: the report conversion dialog of C01 (CNY; parent currency USD) on its source-currency rules and the organisation
    // scope (ReportConvertPlugin checkCurrencyValueNotEmpty, propertyChanged cvtscope). Currencies of j08/model.json: 260 Currency (parent),
    // 261 EC, 262 PC, 263 CNY, 264 USD.
    private static String open(String... steps) throws Exception {
        // Shared opening arguments; compared with the first test, they also declare isautoconvert
        // as boolean and convertpath as int, which the scope change reads or writes.
        String[] head = {"form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + J08Data.model(),
                "field:sourcecurrency=bcm_currencymembertree", "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text",
                "param:KEY_MODEL_ID=1", "param:bcm_entitymembertree=102", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231",
                "param:bcm_periodmembertree=241", "field:isautoconvert=boolean", "field:convertpath=int"};
        // copyOf pads the array with nulls up to the combined length, and arraycopy then
        // overwrites those slots with the steps in order.
        String[] args = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Launcher.run(args);
    }

    /** For one organisation the source may not be EC, PC or a parent member; an empty target is refused before anything else. */
    @Test
    void sourceMustBeAConcreteCurrency() throws Exception {
        // Expected once for each of the three refused sources, so it is repeated three times
        // below.
        String concrete = "showTipNotification: 折算前币别，请选择具体币别\n";
        // Tries EC (261), PC (262) and the parent member (260) in turn, each followed by btn_ok,
        // then a concrete source (263) with the target cleared.
        String out = open("set:sourcecurrency=261", "click:btn_ok", "set:sourcecurrency=262", "click:btn_ok", "set:sourcecurrency=260", "click:btn_ok",
                "set:sourcecurrency=263", "set:targetcurrency=", "click:btn_ok");
        // The enable line comes from opening the form, and no other output may fall between the
        // tips; the last click gives the missing-currency tip, although its source is valid.
        assertTrue(out.endsWith("setEnable: [sourcecurrency, targetcurrency] = true\n" + concrete + concrete + concrete
                + "showTipNotification: 存在未设置的币别。\n"), out);
    }

    /**
     * The direct-subordinates scope fixes the source to EC and locks it; the organisation's own currency (CNY) is then a valid target and the
     * path handed back. Back on one organisation the source returns to CNY, editable again (no automatic conversion), and CNY as target is refused.
     */
    @Test
    void subordinatesConvertFromEcEvenIntoTheOrganisationsCurrency() throws Exception {
        // Scope 2 is the direct-subordinates scope; the target is the organisation's own currency,
        // 263.
        String out = open("set:cvtscope=2", "set:targetcurrency=263", "click:btn_ok");
        // The source is forced to EC and locked, and the dialog then hands back its parameter
        // object instead of refusing.
        assertTrue(out.contains("setValue: sourcecurrency = 261\nsetEnable: [sourcecurrency] = false\nreturnDataToParent: kd.fi.bcm.common.convert.ReportConvertParam@"), out);
        // Switches the scope back to 1 before choosing the target, to check that the EC lock is
        // undone.
        out = open("set:cvtscope=2", "set:cvtscope=1", "set:targetcurrency=263", "click:btn_ok");
        // The source returns to CNY and is editable again, and CNY as target is now the last line,
        // refused as the organisation's base currency.
        assertTrue(out.endsWith("setValue: sourcecurrency = 263\nsetEnable: [sourcecurrency] = true\nshowTipNotification: 折算后币别不允许为当前组织本位币。\n"), out);
    }
}
