/*
 * Asks the V formula link service which template a V formula's members lead to, using the template
 * settings of j30/J29_vlink.json. It checks both a found link and the empty answers.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/**
 * J29: V formula link on templates with their dimension settings (j30/J29_vlink.json: template T1 dispensed to O1, its page
 * dimension Entity=O1 and a cell Account:A1#Process:IRpt; the current user administers the model).
 */
class J29VFormulaLinkTest {

    /**
     * Builds the request from the model, the current members of five dimensions, and the formula
     * members given for cell B2. Each call reloads a fresh copy of the data file.
     */
    static String link(String formulaMembers) {
        return Launcher.run("service", "VFormulaLinkMsService", "getLinkParam",
                "{\"commParam\":{\"model\":2900000000001,\"memberMap\":{\"Entity\":\"O1\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\","
                        + "\"Period\":\"M_M01\",\"Currency\":\"CNY\"}},\"param\":{\"B2\":" + formulaMembers + "}}",
                J29Store.data("j30", "J29_vlink"));
    }

    @Test
    void aVFormulaLinksToTheTemplateHoldingItsCell() {
        // Account A1 with Process IRpt matches the template's cell, so exactly one link comes
        // back. It holds the template, entity and period ids and the Account member it resolved.
        JSONArray out = JSON.parseArray(link("[\"A.A1\",\"BP.IRpt\"]"));
        assertEquals(1, out.size(), out.toString());
        JSONObject p = out.getJSONObject(0);
        assertEquals(2900000000201L, p.getLongValue("tem"));
        assertEquals(2900000000101L, p.getLongValue("entity"));
        assertEquals(2900000000141L, p.getLongValue("period"));
        assertEquals("A1", p.getJSONObject("numtomems").getString("Account"));
    }

    @Test
    void aCellNoTemplateHoldsOrAFormulaMissingADimensionLinksNowhere() {
        // A9 is in no template cell, and a formula without its Process member cannot match one, so
        // both calls answer an empty array instead of a refusal.
        assertEquals("[]", link("[\"A.A9\",\"BP.IRpt\"]").trim());
        assertEquals("[]", link("[\"A.A1\"]").trim());
    }
}
