/*
 * Drives the org view page through Launcher and checks what its export button does under each
 * consolidation scheme. export assembles the page's opening script and appends the caller's steps.
 * That script names the form, the plugin class and the model and dimension parameters, and it sets
 * the scenario, year, period and scheme fields from J01Data ids. The text transcript of the run
 * comes back for the tests to match, mostly against its tail.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;

/** J2 org view export by scheme (own JVM, as J02OrgViewExportTest: j01/tpl.json types the org's parent a reference). */
class J02OrgViewExportBySchemeTest {
    /**
     * The scheme number is resolved in bcm_cslscheme, so the same page opens either on the
     * ordinary scheme or on the rate scheme.
     */
    private static String export(String scheme, String... steps) throws Exception {
        String[] page = {"form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm", "param:KEY_MODEL_ID=\"7101\"",
            "param:membermodel=\"bcm_entitymembertree\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:cslscheme=bcm_cslscheme",
            "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
            "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
            "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:cslscheme=" + J01Data.id("bcm_cslscheme", scheme)};
        // The caller's steps come after the page script, so they act on a page already loaded with
        // these field values.
        return Launcher.run(J01Data.concat(J01Data.copyWithExtra("/j01/orgs.json", "/j01/tpl.json"), page, steps));
    }

    @Test
    void j02TheRateSchemesOrgViewIsNotExported() throws Exception {
        // On the rate scheme the export is refused, and the refusal tip must be the last thing the
        // run emits.
        String out = export("DefaultRateScheme", "item:bar_export");
        assertTrue(out.endsWith("showTipNotification: 汇率组织视图不支持导出。\n"), out);
    }

    @Test
    void j02WithNoRowTickedTheOrgViewExportsEveryLoadedOrgButTheRoot() throws Exception {
        // the page ticks the root when it loads its tree, so "nothing ticked" is the root unticked; every loaded row and the root then go to the
        // export, which leaves the root out
        String rows = J01Data.exported(export("DefaultScheme", "select:treeentryentity=", "item:bar_export"), 1);
        // The rows must close on E01's row, which shows that the root's row does not come after
        // it.
        assertTrue(rows.endsWith("\n0:bcm_entitymemberimp 2:number 3:number 4:E01 "), rows);
    }
}
