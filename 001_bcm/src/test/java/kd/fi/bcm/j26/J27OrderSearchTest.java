/*
 * Searches the fetch order page's template tree three times on one data string. A miss must show a
 * tip and set cache_search to null. A blank must ask for input. A hit must store a serialized
 * result in cache_search, with no tip.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.papertemplate.invest.InvSetOrderPlugin;

/** J27: the fetch order page's template search (data j26/j27-papertemplate.json as J27InvSetOrderTest: PT01 Long-term equity, PT02 Minority interest). */
class J27OrderSearchTest {

    /**
     * Every call opens a fresh page for model 1 and enters the text in the search box.
     */
    private static String search(String data, String text) {
        return J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data, "param:KEY_MODEL_ID=\"1\"", "search:searchap=" + text);
    }

    @Test
    void aMissIsToldAndForgottenABlankAskedForAndAHitKeptForTheArrows() throws Exception {
        String data = J26Data.copy("j27-papertemplate.json");
        String miss = search(data, "Nothing");
        // The miss's cache put must come last, after the tip.
        assertTrue(miss.endsWith("showTipNotification: 没有找到相关节点，请重新输入名称后重新搜索。\npageCache.put: cache_search = null\n"), miss);
        String blank = search(data, "");
        assertTrue(blank.endsWith("showTipNotification: 请输入编码或名称后按回车键。\n"), blank);
        // The padding spaces do not prevent the hit, so the search tolerates surrounding blanks.
        String hit = search(data, " Minority ");
        // rO0 is how a Base64-encoded Java serialization stream begins, so the kept hit is a
        // serialized object.
        assertTrue(hit.contains("pageCache.put: cache_search = rO0"), hit);
        assertFalse(hit.contains("showTipNotification"), hit);
    }
}
