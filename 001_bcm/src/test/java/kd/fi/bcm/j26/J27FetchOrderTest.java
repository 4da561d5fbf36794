/*
 * Drives the fetch-order form of model 1 through its refusals and its search navigation, then
 * confirms it. The test checks the tips shown and that the saved order keeps a template added
 * twice only once.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.papertemplate.invest.InvSetOrderPlugin;

/** J27 fetch order: templates added one by one from the tree (j26/j27-papertemplate.json). */
class J27FetchOrderTest {

    @Test
    void theTemplateFoundInTheTreeIsAddedOnceAndACatalogIsRefused() throws Exception {
        // tree of model 1: catalog 101 (InvElim) holding paper templates 201 (PT01) and 203 (PT02); the search "PT0" hits both
        String data = J26Data.copy("j27-papertemplate.json");
        // The clicks, in order: add with nothing focused, then focus catalog 101 and add, then
        // press down before any search. After searching PT0, down is pressed twice, which moves to
        // 203 and then past the last hit. Add is clicked twice, then up twice, which moves to 201
        // and then past the first hit. OK saves the order.
        String out = J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data, "param:KEY_MODEL_ID=\"1\"", "click:addoneb",
                "focus:membertreeap=101", "click:addoneb", "click:imagedown", "search:searchap=PT0", "click:imagedown", "click:imagedown",
                "click:addoneb", "click:addoneb", "click:imageup", "click:imageup", "click:btnok");
        // The three tips answer the first three refused clicks, in the same order.
        assertTrue(out.contains("showTipNotification: 请先选择需要操作的成员。\nshowTipNotification: 不能添加分类节点。\nshowTipNotification: 请先搜索需要的内容。\n"), out);
        // the next hit (203), then past the last; back to 201, then past the first
        assertTrue(out.contains("showTipNotification: 当前选中的是最后一条内容。\nsetValue: mid1[0] = 203\n"), out);
        assertTrue(out.contains("showTipNotification: 当前选中的是第一条内容。\n"), out);
        // chosen twice, ordered once
        JSONArray order = J26Data.read(data).getJSONArray("bcm_datafetchorderentity");
        // Adding 203 twice leaves a single order row. Its setorder counts from 1.
        assertEquals(1, order.size());
        assertEquals("203", order.getJSONObject(0).getString("template"));
        assertEquals(1, order.getJSONObject(0).getIntValue("setorder"));
    }
}
