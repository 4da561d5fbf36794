/*
 * Sets combination rule 97's source to a like-% match, imports, replaces the imported rows with
 * one known row, converts, and checks the converted account. Each JSON edit is written back to the
 * store file before the next detailPage call, because the page reads the file and not the object
 * held here.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26 data integration (DI) on j26/di-platform.json, run as J26ActionsTest runs it. */
class J26DiTest {

    @Test
    void aCombinationRuleWhoseSourceIsLikeAPercentSignAloneMapsTheRow() throws Exception {
        // combination rule 97 with its source acct "like %" (scope 3): every value matches
        String data = J26Data.copy("j26/di-platform.json");
        JSONObject store = J26Data.read(data);
        // The first source entry of the first group map, rule 97, is edited in place inside store,
        // and store is then written out whole.
        JSONObject src = store.getJSONArray("bcm_isgroupmap").getJSONObject(0).getJSONArray("isgroupsrcmapentry").getJSONObject(0);
        src.put("scope", "3");
        src.put("srcmembnumber", "%");
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertTrue(J26ActionsTest.detailPage(data, "btn_import").contains("showSuccessNotification: 导入完成\n"));
        store = J26Data.read(data);
        // Whatever import wrote is replaced by row 401 with account 1001, so the % rule must match
        // an actual value.
        store.put("di_32_1", JSON.parseArray("[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"}]"));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = J26ActionsTest.detailPage(data, "btn_turn");
        assertTrue(out.contains("showSuccessNotification: 转换完成。\n"), out);
        // account_t A1 on the first converted row shows that the rule mapped 1001.
        assertEquals("A1", J26Data.read(data).getJSONArray("di_32_1_cp").getJSONObject(0).getString("account_t"));
    }
}
