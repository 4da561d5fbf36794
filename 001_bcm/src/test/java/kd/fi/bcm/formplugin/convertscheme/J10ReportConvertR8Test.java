package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J10: the report conversion dialog for group G01 (USD) opened from the report list, round 8. */
class J10ReportConvertR8Test {

    /**
     * cvtscope: converting G01's direct subordinates fixes the source to the generic EC and locks it, and the path EC → USD is handed
     * back; back to the organisation alone the source is G01's own currency again, editable as its scheme is not automatic.
     */
    @Test
    void subordinateScopeConvertsFromTheGenericEntityCurrency() throws Exception {
        Path data = Paths.get("target", "j08", "convert-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        String out = Launcher.run("form", "bcm_reportconvert", ReportConvertPlugin.class.getName(), "data:" + data, "field:sourcecurrency=bcm_currencymembertree",
                "field:targetcurrency=bcm_currencymembertree", "field:cvtscope=text", "field:isautoconvert=boolean", "field:convertpath=int", "param:KEY_MODEL_ID=1",
                "param:bcm_entitymembertree=101", "param:bcm_scenemembertree=221", "param:bcm_fymembertree=231", "param:bcm_periodmembertree=241",
                "parentform:bcm_report_list", "set:cvtscope=2", "click:btn_ok", "set:cvtscope=1");
        assertTrue(out.contains("setVisible: [flexpanelap5, flexpanelap6] = true\n"), out);
        assertTrue(out.contains("setValue: sourcecurrency = 261\nsetEnable: [sourcecurrency] = false\nreturnDataToParent: kd.fi.bcm.common.convert.ReportConvertParam@"), out);
        assertTrue(out.endsWith("setValue: sourcecurrency = 264\nsetEnable: [sourcecurrency] = true\n"), out);
    }
}
