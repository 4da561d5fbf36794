/*
 * Opens the page member dialog for template 51 of model 5 for company 13 with its own choice, for
 * company 14 picking a label member, and for the template itself with clear ticked. It also checks
 * the filters of the member F7 list. open prefixes every call with the one-row entry bound to the
 * currency member tree and the model and template parameters. data copies both files into one
 * fresh store with the spread prepared, so saved rows never pass between tests.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.PageDimMemSetPlugin;

/**
 * J26: a template's page members set for one company (template T01 pages on Currency, j26/page.json; saved choices of
 * j26/page-orgs.json: CNY for the template, USD for company 13, CNY for company 14, and a label member LBL).
 */
class J26PageMemberOrgTest {

    /**
     * Returns base followed by more, in order. copyOf pads with nulls, which arraycopy then
     * overwrites, so a call with no extras yields just the four base directives.
     */
    private static String[] open(String... more) {
        String[] base = {"rows:entryentity=1", "field:entryentity.member=bcm_currencymembertree", "param:modelId=5", "param:pkId=51"};
        String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    private static String data() throws Exception {
        String data = J26Data.copy("j26/page.json", "j26/page-orgs.json");
        J26Data.withSpread(data);
        return data;
    }

    @Test
    void aCompanysOwnChoiceWinsAndConfirmReturnsItWithTheCompanyAndSavesItForThatCompanyOnly() throws Exception {
        String data = data();
        String out = J26Data.form("bcm_pagedimmemset", PageDimMemSetPlugin.class, data,
                open("init:clear=false", "param:orgid=13", "param:orgnumber=\"E1\"", "click:bar_confirm"));
        // Company 13's stored choice, member 88, fills row 0 in place of the template's member.
        assertTrue(out.contains("setValue: member[0] = 88\n") && out.contains("setVisible: [clear] = false\n"), out);
        // The parent receives member, template and company numbers joined by ||, in that order.
        assertTrue(out.endsWith("returnDataToParent: USD||T01||E1\n"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_pageselect");
        // Three rows remain after the save. The one at index 2 carries company 13, member 88 and
        // dimension 85, so the choice was stored under that company.
        assertEquals(3, rows.size(), out);
        JSONObject saved = rows.getJSONObject(2);
        assertEquals(13L, saved.getLongValue("org"));
        assertEquals(88L, saved.getLongValue("member"));
        assertEquals(85L, saved.getLongValue("dimension"));
    }

    @Test
    void aLabelMemberPickedIsRefusedAndNothingIsSaved() throws Exception {
        String data = data();
        String out = J26Data.form("bcm_pagedimmemset", PageDimMemSetPlugin.class, data,
                open("init:clear=false", "param:orgid=14", "cache:selectrow=0", "closed:member=record:bcm_currencymembertree:90", "click:bar_confirm"));
        assertTrue(out.contains("setValue: member[0] = 77\n"), out);
        // The label error is the last line, coming after 90 is written and isBeforeInit is reset,
        // so the confirm is refused on the chosen value.
        assertTrue(out.endsWith("setValue: member[0] = 90\npageCache.put: isBeforeInit = null\n"
                + "showErrorNotification: 该维度成员组合中包含“标签”存储类型的成员。\n"), out);
        // The row at index 2 keeps member 77, so the refused confirm wrote nothing.
        assertEquals(77L, J26Data.read(data).getJSONArray("bcm_pageselect").getJSONObject(2).getLongValue("member"));
    }

    @Test
    void clearTickedForTheTemplateDropsEveryCompanysChoice() throws Exception {
        String data = data();
        // Without orgid the dialog works on the template, and the returned string has no company
        // part.
        String out = J26Data.form("bcm_pagedimmemset", PageDimMemSetPlugin.class, data, open("init:clear=true", "click:bar_confirm"));
        assertTrue(out.endsWith("returnDataToParent: CNY||T01\n"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_pageselect");
        // One row remains, org 0 with member 77, so clear removed every company's choice and kept
        // the template's own.
        assertEquals(1, rows.size(), out);
        assertEquals(0L, rows.getJSONObject(0).getLongValue("org"));
        assertEquals(77L, rows.getJSONObject(0).getLongValue("member"));
    }

    @Test
    void theMemberListOffersTheStoredLeafMembersOfThePageRangeOfTheRowsDimension() throws Exception {
        String out = J26Data.form("bcm_pagedimmemset", PageDimMemSetPlugin.class, data(), open("init:clear=false", "f7:entryentity.member[0]"));
        // The list keeps model 5, ids 77 and 88 as the page range, storagetype other than 1,
        // number other than PC, leaf members only, and dimension 85.
        assertTrue(out.endsWith("f7: member bcm_currencymembertree {} [] [model = 5, model = 5 and (id = 77 or (id = 88)) and (1 = 1), "
                + "storagetype != 1, number != PC, isleaf = 1, dimension.id = 85]\n"), out);
    }
}
