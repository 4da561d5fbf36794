/*
 * Sets the page dimension members of template 51 for scheme 7 through the page member form and
 * checks both its output and the stored selections. Each test calls withSpread on its copied data
 * and opens the form through a helper that first declares one entry row, its controls, the member
 * tree and the model, template and scheme parameters, then runs the test's own steps.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSPageMemberSetPlugin;

/**
 * J26: an integration scheme's page members of template T01 (j26/page.json; j26/page-orgs.json holds DC chosen for schemes 7
 * and 8): a member picked replaces scheme 7's choice; an emptied member is tipped.
 */
class J26SchemePageMemberTest {

    private static String open(String data, String... steps) {
        String[] base = {"rows:entryentity=1", "control:entryentity.pagedim=ComboEdit", "control:entryentity.pagedimname=TextEdit",
                "control:entryentity.member=BasedataEdit", "field:entryentity.member=bcm_currencymembertree", "param:modelId=5",
                "param:templateId=\"51\"", "param:schemeId=7"};
        // The base steps are grown by the test's steps and these are copied after, so the form
        // set-up always runs first.
        String[] all = java.util.Arrays.copyOf(base, base.length + steps.length);
        System.arraycopy(steps, 0, all, base.length, steps.length);
        return J26Data.form("bcm_isspagememberset", ISSPageMemberSetPlugin.class, data, all);
    }

    @Test
    void aMemberPickedInItsListReplacesTheSchemesChoice() throws Exception {
        String data = J26Data.copy("j26/page.json", "j26/page-orgs.json");
        J26Data.withSpread(data);
        // Row 0 is cached as the selected row before the member list closes with currency member
        // 88, so the pick lands on that row; confirm then hands USD back to the parent.
        String out = open(data, "cache:selectrow=0", "closed:member=record:bcm_currencymembertree:88", "click:bar_confirm");
        assertTrue(out.endsWith("setValue: member[0] = 88\npageCache.put: isBeforeInit = null\nreturnDataToParent: USD\n"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_isspagedimselect");
        // Two stored rows remain: scheme 8's untouched, and scheme 7's now holding USD on
        // dimension 85, so the old choice was replaced rather than added to.
        assertEquals(2, rows.size(), out);
        assertEquals(8L, rows.getJSONObject(0).getLongValue("scheme"));
        assertEquals("USD", rows.getJSONObject(1).getString("memnumber"));
        assertEquals(7L, rows.getJSONObject(1).getLongValue("scheme"));
        assertEquals(85L, rows.getJSONObject(1).getJSONObject("dimension").getLongValue("id"));
    }

    @Test
    void anEmptiedMemberIsTippedAndNothingChanges() throws Exception {
        String data = J26Data.copy("j26/page.json", "j26/page-orgs.json");
        J26Data.withSpread(data);
        assertTrue(open(data, "set:entryentity.member[0]=", "click:bar_confirm").endsWith("setValue: member[0] = \nshowTipNotification: 必录项不能为空。\n"));
        // The first stored row still holds DC, so the empty confirm wrote nothing.
        assertEquals("DC", J26Data.read(data).getJSONArray("bcm_isspagedimselect").getJSONObject(0).getString("memnumber"));
    }

    @Test
    void theMemberListOffersTheLeafMembersOfTheTemplatesRangeButPC() throws Exception {
        String data = J26Data.copy("j26/page.json", "j26/page-orgs.json");
        J26Data.withSpread(data);
        String out = open(data, "f7:entryentity.member[0]");
        // The filter keeps model 5 and ids 88 and 77 from the template range, drops PC and
        // non-leaf members, and limits to dimension 85, the value also cached under
        // addBeforeF7SelectListener.
        assertTrue(out.endsWith("pageCache.put: addBeforeF7SelectListener = 85\n"
                + "f7: member bcm_currencymembertree {} [] [model = 5, id in [88, 77], number != PC, isleaf = 1, dimension.id = 85]\n"), out);
    }
}
