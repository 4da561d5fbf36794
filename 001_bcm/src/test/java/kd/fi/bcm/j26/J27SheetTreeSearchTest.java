/*
 * Searches the elimination sheet list's organisation tree for SUB and steps through the matches
 * with search-next. It then searches for text that matches nothing.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the elimination sheet list's organisation search (page as J27ElimSheetTest; j26/subgroup*.json: subgroups S and S2 under G). */
class J27SheetTreeSearchTest {

    @Test
    void theSearchFocusesTheMatchingOrgsInTurnAndTipsWhenNoneMatches() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/subgroup.json", "../j26/subgroup2.json").toString();
        String out = J26Data.form("bcm_invelimsheetlist", InvelimSheetListPlugin.class, data, "field:model=bcm_model", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme", "set:model=3", "set:scenario=31",
                "set:year=32", "set:period=36", "set:cslscheme=33", "search:entitysearchap=SUB", "click:searchnext", "click:searchnext",
                "search:entitysearchap=zzz");
        // "SUB" matches S and S2 (any case): S first, then S2, then S again
        assertTrue(out.contains("pageCache.put: treeview_entity_searchmatches = [\"51\",\"52\"]\n"), out);
        StringBuilder focused = new StringBuilder();
        // Scanning only from the searchmatches entry skips any node selection logged before the
        // search.
        Matcher m = Pattern.compile("pageCache.put: entityselectedNodeId = (\\d+)\n").matcher(out.substring(out.indexOf("searchmatches")));
        // Each find collects one focused node id, in log order. The search and two next clicks
        // give 51 52 51, wrapping back to the first match.
        while (m.find()) {
            focused.append(m.group(1)).append(' ');
        }
        assertEquals("51 52 51 ", focused.toString());
        // The search with no match ends in a tip, not an error.
        assertTrue(out.endsWith("showTipNotification: 暂无相关数据。\n"), out);
    }
}
