package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J11: the inner-trade template designer's explanation and dimension scope, kept by the save (round 8). */
class J11InnerTradeTemplateR8Test {

    private static JSONObject saved(String steps) throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "intrscope.json");
        String out = Launcher.run(J11IntercompanyTest.design(data, steps, "Org", "BizType"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        return J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0);
    }

    /** btn_explain: the explanation page's text comes back onto the template and is saved with it. */
    @Test
    void explanationTypedInItsPageIsSavedWithTheTemplate() throws Exception {
        String desc = ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("description", "Sales between group companies")));
        assertEquals("Sales between group companies", saved("item:btn_explain closed:explain_setting=\"" + desc + "\"").getString("description"));
    }

    /** btn_dim_scope: the seller's scope set in the dimension scope dialog (C01 and below) is saved as the template's scope rows, the buyer's row defaulted beside it. */
    @Test
    void sellerScopeFromTheDialogIsSavedAsTheTemplatesScopeRows() throws Exception {
        PaperTemplateDimFieldScopeEntry seller = new PaperTemplateDimFieldScopeEntry();
        seller.setDimension(31L);
        seller.setMemberid(102L);
        seller.setScope(10);
        seller.setIsFix(false);
        seller.setSeq(1);
        seller.setDisplaymode("1");
        Map<String, Object> scope = new HashMap<>();
        scope.put("dimFieldScope", new ArrayList<>(Collections.singletonList(seller)));
        scope.put("is_modify", true);
        JSONArray rows = saved("item:btn_dim_scope closed:bcm_intrdimfieldscope=\"" + ObjectSerialUtil.toByteSerialized(scope) + "\"").getJSONArray("dimscope");
        assertEquals(2, rows.size());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("31/102/10", row.getString("dimension") + "/" + row.getString("memberid") + "/" + row.getString("scope"));
        assertEquals(39L, rows.getJSONObject(1).getLongValue("dimension"));
    }
}
