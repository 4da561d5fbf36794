/*
 * Opens the org view page on DefaultScheme with orgs.json added and checks two behaviours through
 * the transcript: stepping with the search arrows, and the filter that the scheme picker receives.
 * page builds the same opening script as the export tests but loads no template data, then appends
 * the caller's steps.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;

/**
 * J2: the org view's search arrows step through the matching orgs and stop at both ends (none before a search); the view picker
 * offers the model's scheme nodes but the rate scheme.
 */
class J02OrgViewTest {
    private static String page(String... steps) throws Exception {
        String[] page = {"form", "bcm_dimensionorgview", DimensionOrgView.class.getName(), "app:bcm", "param:KEY_MODEL_ID=\"7101\"",
            "param:membermodel=\"bcm_entitymembertree\"", "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:cslscheme=bcm_cslscheme",
            "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
            "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
            "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"), "set:cslscheme=" + J01Data.id("bcm_cslscheme", "DefaultScheme")};
        return Launcher.run(J01Data.concat(J01Data.copyWithExtra("/j01/orgs.json"), page, steps));
    }

    @Test
    void theSearchArrowsStepThroughTheOrgs() throws Exception {
        // Here is the trace. The next arrow, pressed before any search, gets the
        // enter-code-or-name tip. Row 0 is then focused and "sub" is searched. With a single
        // match, next hits the last-item tip and previous hits the first-item tip.
        String out = page("click:searchnext", "row:treeentryentity=0", "search:searchap=sub", "click:searchnext", "click:searchbefore");
        // "sub" finds E01 (Sub 1) only
        assertTrue(out.startsWith("pageCache.put: KEY_MODEL_ID = 7101\npageCache.put: model = 7101\nshowTipNotification: 请输入编码或名称后按回车键。\n"), out);
        // The search is cached as JSON holding the text and an empty searchFields list.
        assertTrue(out.contains("pageCache.put: search = {\"searchFields\":[],\"text\":\"sub\"}\n"), out);
        assertTrue(out.endsWith("showTipNotification: 当前选中的是最后一条内容。\nshowTipNotification: 当前选中的是第一条内容。\n"), out);
    }

    @Test
    void theViewPickerLeavesOutTheRateScheme() throws Exception {
        String out = page("f7:cslscheme");
        // The picker filter keeps nodes of model 7101 with nodetype 1 and excludes
        // DefaultRateScheme by number.
        assertTrue(out.endsWith("f7: cslscheme bcm_cslscheme {} [] [] filter=model = 7101 and (nodetype = 1) and (number != DefaultRateScheme)\n"), out);
    }
}
