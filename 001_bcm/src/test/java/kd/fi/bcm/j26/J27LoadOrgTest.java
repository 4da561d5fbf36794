/*
 * Runs the change case handling list through J26Data.form and checks the page dimension rows that
 * the load org action writes. The script sets scenario, year and scheme before pressing the
 * button, so the dialog opens with those ids plus the model. The closed answer then asks for
 * period 36 and all cases. The stored rows are read back afterwards through the same data string.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J27: changed orgs loaded into the change cases (j26/invcase.json; j26/loadorg.json: case C01 of change type BD001, E1 changed so
 * on 2024-01-01, January the scenario's period).
 */
class J27LoadOrgTest {

    @Test
    void loadingAllCasesForAPeriodAddsAPageForEachOrgChangedInItUnderTheCasesType() throws Exception {
        // The two fixtures are joined into one data string. The form runs against it, and
        // J26Data.read is later expected to see what the load wrote.
        String data = J08Data.join("../j26/invcase.json", "../j26/loadorg.json").toString();
        String out = J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:scenario=31", "set:year=32",
                "set:cslscheme=33", "item:btn_loadorg", "closed:loadorg={\"periodId\":36,\"isAllCase\":\"1\"}");
        assertTrue(out.contains("showForm: bcm_invcaseloadorg {cslschemeId=33, modelId=3, scenarioId=31, yearId=32}\n"), out);
        JSONArray pages = J26Data.read(data).getJSONArray("bcm_invcasepagedim");
        // Exactly one row added by the load is expected, and it sits last, at index 3.
        assertEquals(4, pages.size());
        // C01's new page: E1 into itself, January to January, not yet handled (3), loaded (1)
        JSONObject page = pages.getJSONObject(3);
        // Seven fields are joined with spaces so one assert reports them all. They are, in order:
        // case, org, target org, period, target period, status and source type. Org and target are
        // both 34, and both periods are 36.
        assertEquals("41 34 34 36 36 3 1", page.get("case") + " " + page.get("org") + " " + page.get("tarorg") + " " + page.get("period") + " "
                + page.get("tarperiod") + " " + page.get("status") + " " + page.get("sourcetype"));
    }
}
