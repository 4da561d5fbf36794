/*
 * Asks getLinkParam for cell B2 (account A1, process IRpt) under the org each case names, on the
 * j30 vlink store with the case's j29 sections laid over it. Each case checks the first link's
 * template id; for a prefixed org it also checks the entity id and Entity member.
 */
package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/**
 * J29: VFormulaLinkMsService.getLinkParam on J29VFormulaLinkTest's template T1 (j30/J29_vlink.json: dispensed to O1, its page
 * Entity=O1, a cell Account:A1#Process:IRpt), asked by a user who does not administer the model, and for an org named with a prefix.
 */
class J29VFormulaLinkUserOrgTest {

    /**
     * Each call writes a freshly merged copy, so no case sees another's sections; adds are laid
     * over in order, a later one replacing an earlier one's same-named section.
     */
    private static String link(String org, String... adds) throws Exception {
        return Launcher.run("service", "VFormulaLinkMsService", "getLinkParam",
                "{\"commParam\":{\"model\":2900000000001,\"memberMap\":{\"Entity\":\"" + org + "\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\","
                        + "\"Period\":\"M_M01\",\"Currency\":\"CNY\"}},\"param\":{\"B2\":[\"A.A1\",\"BP.IRpt\"]}}",
                J29SectionStore.data("/j30/J29_vlink.json", adds)).trim();
    }

    @Test
    void aUserWhoIsNoAdministratorIsLinkedOnlyToATemplateHisPermissionClassLetsHimRead() throws Exception {
        // j29/J29_vperm: the model's administrators gone, T1 in permission class PC1, which grants user 1 nothing
        assertEquals("[]", link("O1", "J29_vperm"));
        // j29/J29_vgrant: PC1 grants user 1 read (2)
        assertEquals(2900000000201L, JSON.parseArray(link("O1", "J29_vperm", "J29_vgrant")).getJSONObject(0).getLongValue("tem"));
    }

    @Test
    void anOrgNamedWithAGroupPrefixLinksAsTheOrgAfterIt() throws Exception {
        // "G_O1" is expected to resolve as O1: the link carries O1's org id and the member O1.
        JSONObject p = JSON.parseArray(link("G_O1")).getJSONObject(0);
        assertEquals("2900000000201 2900000000101 O1", p.getLongValue("tem") + " " + p.getLongValue("entity") + " "
                + p.getJSONObject("numtomems").getString("Entity"));
    }

    @Test
    void aPageMemberGivenAsAlternativesLinksAnyOfThem() throws Exception {
        // j29/J29_vpagealt: T1's page Entity is O2 or O1
        assertEquals(2900000000201L, JSON.parseArray(link("O1", "J29_vpagealt")).getJSONObject(0).getLongValue("tem"));
    }
}
