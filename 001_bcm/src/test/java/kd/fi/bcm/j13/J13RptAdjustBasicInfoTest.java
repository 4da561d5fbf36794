/*
 * Runs the adjustment basic-info form through the launcher with the parameters the adjustment list
 * passes to it. The test fills number, name and update cycle, clicks OK, and reads what the form
 * returns to its parent from the printed output. One case uses a single currency. The other
 * focuses the list on organisation 1501 and turns on multiple currencies, so that the foreign
 * currency is looked up and returned too.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J13: the basic information of a new adjustment, as the adjustment list opens it, handed back for the entry draft. */
class J13RptAdjustBasicInfoTest {

    @Test
    void newAdjustmentIsHandedBackWithTheFirstOrganisationOfTheScheme() throws Exception {
        Path data = J13Data.copy("adjust.json");
        // "param:" steps are form parameters, "set:" steps field values and "click:" the button
        // pressed; journaltype is quoted so it is passed as text, not a number.
        String out = Launcher.run("form", "bcm_adjust_basicinfo", "kd.fi.bcm.formplugin.adjust.report.RptAdjustBasicInfoPlugin", "data:" + data,
                "param:model=1001", "param:cslscheme=1101", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false",
                "param:scenario=1201", "param:year=1301", "param:period=1401", "set:number=ADJ01", "set:name=Elimination", "set:updatecycle=1", "click:btn_ok");
        // Template 0 and business type ERAdj come from the form itself, not from any set field.
        assertTrue(out.contains("returnDataToParent: {template=0,"), out);
        assertTrue(out.contains("bussnesstype=ERAdj,"), out);
        assertTrue(out.contains("number=ADJ01,"), out);
        // merge=1501 is the scheme's first organisation; model 1001 closes the map printed to the
        // parent.
        assertTrue(out.contains("merge=1501, name=Elimination, model=1001}"), out);
    }

    // J13: the basic information of a new adjustment (opened as above), the list focused on E01 (j13/adjlist.json).
    /** Multiple currencies chosen: the foreign currency is E01's currency at the end of December (CNY, j13/orgcurrency.json), handed back with the rest. */
    @Test
    void multiCurrencyAdjustmentTakesTheFocusedOrganisationsCurrency() throws Exception {
        // parentcache:selectedNodeId=1501 puts the list's focused node where the form reads it,
        // and the joined files add E01's list row and its currency.
        String out = Launcher.run("form", "bcm_adjust_basicinfo", "kd.fi.bcm.formplugin.adjust.report.RptAdjustBasicInfoPlugin", "data:" + J08Data.join(
                "../j13/adjust.json", "gateadjust.json", "../j13/adjlist.json", "../j13/orgcurrency.json"), "param:model=1001",
                "param:cslscheme=1101", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false", "param:scenario=1201",
                "param:year=1301", "param:period=1401", "parentcache:selectedNodeId=1501", "set:multiplecurrency=1", "set:number=ADJ01",
                "set:name=Elimination", "set:updatecycle=1", "click:btn_ok");
        // Both lines are matched as one text joined by "\n", so the field must be made visible
        // directly before it is set to member 1661.
        assertTrue(out.contains("setVisible: [foreigncurrency] = true\nsetValue: foreigncurrency = bcm_currencymembertree{id=1661, number=CNY,"), out);
        // Each entry is checked on its own, so its place in the returned map text does not matter.
        assertTrue(out.contains("returnDataToParent: {") && out.contains(" multiplecurrency=1,") && out.contains(" foreigncurrencyName=Yuan, foreigncurrency=1661,"), out);
    }
}
