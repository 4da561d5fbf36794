package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvElimTemplatetImportPlugin;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

/** J27: an elimination template updated by import to another template's name; the elimination sheets copied from a period without a scenario. */
class J27InvestMendsR16Test {

    @Test
    void anUpdateTakingAnotherTemplatesNameIsRefused() throws Exception {
        // j26r4/invelim.json: IE01 "Enabled elimination" of model 6; j27h2/invelim-second.json: IE02 "Second elimination"
        String data = J26Data.copy("j26r4/invelim.json", "j27h2/invelim-second.json");
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26r4", "invelim-rows.json")), StandardCharsets.UTF_8)
                .replace("{\"zh_CN\":\"Equity elimination\"}", "\"Enabled elimination\"").replace("{\"model\"", "{\"billno\":\"IE02\",\"model\"");
        String out = Launcher.run("import", InvElimTemplatetImportPlugin.class.getName(), "bcm_invelimtemplate", row, "data:" + data,
                "parentcache:KEY_MODEL_ID=6", "importtype=override");
        assertTrue(out.contains("“名称”、“体系”的组合值与其他表单重复。"), out);
        assertEquals("Second elimination", J26Data.read(data).getJSONArray("bcm_invelimtemplate").getJSONObject(1).getJSONObject("name").getString("_locale"));
    }

    @Test
    void copyingFromAnotherPeriodWithoutAScenarioAsksForTheSelection() throws Exception {
        String out = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, J26Data.copy("j26r3/invcase.json"),
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "field:cslscheme=bcm_cslscheme", "set:model=3", "set:year=32", "set:period=36", "set:cslscheme=33", "set:scenario=", "item:btn_copyfrom");
        assertTrue(out.endsWith("showErrorNotification: 请选择体系，视图，财年，期间。\n"), out);
    }
}
