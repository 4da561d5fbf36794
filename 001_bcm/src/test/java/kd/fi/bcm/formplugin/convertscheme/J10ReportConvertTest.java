/*
 * Drives the report conversion dialog through the launcher, which runs the form with its plug-in
 * against a copied model store and returns a transcript of the UI calls the plug-in made. The
 * tests then assert on substrings of that transcript, or on the order of its lines. open builds
 * the fourteen launcher arguments the tests share: form, plug-in, data file, field types and page
 * parameters for entity 102. It then appends the test's own steps, so they are replayed after the
 * dialog has initialised. The subordinate-scope test builds its own arguments because it opens
 * entity 101 from the report list.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J10: the report conversion dialog for company C01 (currency CNY) under G01 (USD), base conversion scheme not automatic.
 */
class J10ReportConvertTest {

    /**
     * model.json is copied fresh on every call because the launcher writes its store back to the
     * data file; without the copy, one test's writes would reach the next test.
     */
    private static String open(String... steps) throws Exception {
        Path data = Paths.get("target", "j08", "convert-model.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The 14 must equal the count of fixed arguments copied in below; the steps are placed
        // after them, in the order given.
        String[] args = new String[14 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + data,
                "field:sourcecurrency=bcm_currencymembertree", "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text",
                "param:KEY_MODEL_ID=1", "param:bcm_entitymembertree=102", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231",
                "param:bcm_periodmembertree=241", "field:isautoconvert=boolean", "field:convertpath=int"}, 0, args, 0, 14);
        System.arraycopy(steps, 0, args, 14, steps.length);
        return Launcher.run(args);
    }

    @Test
    void convertsFromTheOrganisationsCurrencyToItsParentsCurrency() throws Exception {
        // Only OK is clicked, so the transcript shows the defaults set on open: source member 263
        // (cached as CNY), target 264, both editable, and then the returned conversion parameter.
        String out = open("click:btn_ok");
        assertTrue(out.contains("setValue: sourcecurrency = 263\npageCache.put: cur_ec = CNY\nsetValue: targetcurrency = 264\n"), out);
        assertTrue(out.contains("setEnable: [sourcecurrency, targetcurrency] = true"), out);
        assertTrue(out.contains("returnDataToParent: kd.fi.bcm.common.convert.ReportConvertParam@"), out);
    }

    @Test
    void targetMustBeAnotherConcreteCurrencyThanTheSource() throws Exception {
        // Three refused attempts. First the target equals the organisation's own currency 263.
        // Then the target is 262, which the test name treats as not concrete. Last, source and
        // target are both 264.
        String out = open("set:targetcurrency=263", "click:btn_ok", "set:targetcurrency=262", "click:btn_ok",
                "set:sourcecurrency=264", "set:targetcurrency=264", "click:btn_ok");
        // Keeping only tip and returnData lines makes the comparison exact: any returnDataToParent
        // line would break the equality, which proves no attempt got through.
        assertEquals(Arrays.asList("showTipNotification: 折算后币别不允许为当前组织本位币。", "showTipNotification: 折算后币别，请选择具体币别",
                "showTipNotification: 折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。"),
                Arrays.stream(out.split("\n")).filter(l -> l.startsWith("showTip") || l.startsWith("returnData")).collect(Collectors.toList()));
    }

    /* J10: the report conversion dialog for group G01 (USD) opened from the report list. */
    /**
     * cvtscope: converting G01's direct subordinates fixes the source to the generic EC and locks it, and the path EC → USD is handed
     * back; back to the organisation alone the source is G01's own currency again, editable as its scheme is not automatic.
     */
    @Test
    void subordinateScopeConvertsFromTheGenericEntityCurrency() throws Exception {
        // A different file name from open's keeps this run's written-back store apart.
        Path data = Paths.get("target", "j08", "convert-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // parentform:bcm_report_list marks the dialog as opened from the report list. The steps
        // switch the scope to 2, confirm, then switch back to 1.
        String out = Launcher.run("form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + data, "field:sourcecurrency=bcm_currencymembertree",
                "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text", "field:isautoconvert=boolean", "field:convertpath=int", "param:KEY_MODEL_ID=1",
                "param:bcm_entitymembertree=101", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231", "param:bcm_periodmembertree=241",
                "parentform:bcm_report_list", "set:cvtscope=2", "click:btn_ok", "set:cvtscope=1");
        assertTrue(out.contains("setVisible: [flexpanelap5, flexpanelap6] = true\n"), out);
        // Scope 2 sets source 261 and locks it, and confirming returns the parameter right after;
        // asserting the three lines as one block checks their order.
        assertTrue(out.contains("setValue: sourcecurrency = 261\nsetEnable: [sourcecurrency] = false\nreturnDataToParent: kd.fi.bcm.common.convert.ReportConvertParam@"), out);
        // endsWith makes sure the return to scope 1 is the last thing the plug-in did: source back
        // to 264 and editable again.
        assertTrue(out.endsWith("setValue: sourcecurrency = 264\nsetEnable: [sourcecurrency] = true\n"), out);
    }
}
