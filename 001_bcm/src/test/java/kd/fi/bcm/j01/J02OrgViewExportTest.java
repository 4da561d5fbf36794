/*
 * Runs the org view page on DefaultScheme and compares the transcript that J01Data.exported
 * returns for the run. One test ticks an org row directly. The other reaches the same org only
 * through the search box, after a first search that matches nothing.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;

/** J2: the org view exports the ticked org through the entity import template; a search selects the org it finds (own JVM: the data declares reference fields the model file types as numbers). */
class J02OrgViewExportTest {
    private static String export(String... steps) throws Exception {
        String[] page = {"form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm", "param:KEY_MODEL_ID=\"7101\"",
            "param:membermodel=\"bcm_entitymembertree\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"",
            "field:cslscheme=bcm_cslscheme", "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
            "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
            "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:cslscheme=" + J01Data.id("bcm_cslscheme", "DefaultScheme")};
        // What exported returns still carries the run's notifications as well as the written rows,
        // and the search test below relies on both.
        return J01Data.exported(Launcher.run(J01Data.concat(J01Data.copyWithExtra("/j01/orgs.json", "/j01/tpl.json"), page, steps)), 1);
    }

    @Test
    void j02TheOrgViewExportsTheTickedOrg() throws Exception {
        // the header block (rows 0-3), then the ticked org alone
        assertTrue(export("select:treeentryentity=1", "item:bar_export").endsWith("\n0:bcm_entitymemberimp 2:number 3:number 4:E01 "));
    }

    @Test
    void j02ASearchOfTheOrgViewSelectsTheOrgItFinds() throws Exception {
        // the page opens on the root; the search starts from the row's member and selects the match, which the export then takes
        String out = export("search:searchap=Nothing", "search:searchap=sub", "item:bar_export");
        assertTrue(out.contains("showTipNotification: 暂无相关数据。\n"), out);
        assertTrue(out.endsWith("\n0:bcm_entitymemberimp 2:number 3:number 4:E01 "), out);
    }
}
