/*
 * Checks two refusals on the DI execute detail page. detail opens the page with fixed model,
 * scheme, scenario, year, period, organisation and consolidation scheme parameters, appends the
 * given steps, and runs them over three fixture files joined by J08Data.join. Each call is a
 * separate page run, so the two checks share no page state.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.j08.J08Data;

/** J26: the DI execute detail page's link on the import tab and a company picked with no scheme, refused (page and data as J26DILinkTest). */
class J26DIDetailGuardsTest {

    private static String detail(String... steps) throws Exception {
        // Year and period pass their numbers as quoted strings next to their ids.
        String[] open = {"param:modelId=8", "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"",
            "param:periodId=84", "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85"};
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        // The j26 fixtures are reached by paths relative to j08's folder, and the joined result's
        // string form is passed as the data argument.
        return J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class,
                J08Data.join("../j26/di.json", "../j26/dirows.json", "../j26/dilink.json").toString(), all);
    }

    @Test
    void theLinkNeedsAConvertedRowAndACompanyNeedsASchemeFirst() throws Exception {
        // on the import tab, as opened
        String link = detail("param:executeId=87", "item:btn_link");
        // The link needs a converted or exported row to be picked; with none picked, the page only
        // shows a tip.
        assertTrue(link.endsWith("showTipNotification: 请选择一条转换或导出的数据\n"), link);
        // the scheme cleared, a company picked: refused and cleared again, no execute record kept
        String company = detail("param:executeId=87", "set:scheme=", "set:entity=81");
        // After the tip, the entity is set back to null and the cached executeId is cleared, in
        // that order.
        assertTrue(company.endsWith("showTipNotification: 请先选择方案。\nsetValue: entity = null\npageCache.put: executeId = null\n"), company);
    }
}
