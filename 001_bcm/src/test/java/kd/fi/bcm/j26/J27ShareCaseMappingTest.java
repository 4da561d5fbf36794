/*
 * Fills two rows of the settings page's scenario-to-share-case grid and tries to map scenario 201
 * on both rows. It then saves and checks the stored mapping rows.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

/** J27: the relation search settings' scenario to share case mapping (j26/j27-relationset.json; j26/sharecase.json: two scenarios, two share cases). */
class J27ShareCaseMappingTest {

    @Test
    void aScenarioMappedTwiceIsRefusedAndTheMappingIsSavedForTheModel() throws Exception {
        String data = J26Data.copy("j26/j27-relationset.json", "j26/sharecase.json");
        // Row 1 first gets 201 again, which is refused and cleared, then gets 202 with share case
        // 302 before the save.
        String out = J26Data.form("bcm_invrelation_set", InvrelationSearchSetPlugin.class, data, "field:model=bcm_model",
                "field:sharecaseset.scenario=bcm_scenemembertree", "field:sharecaseset.sharecase=bcm_invsharecase", "set:directeown=true",
                "set:sharecaseset.scenario[0]=201", "set:sharecaseset.sharecase[0]=301", "set:sharecaseset.scenario[1]=201",
                "set:sharecaseset.scenario[1]=202", "set:sharecaseset.sharecase[1]=302", "item:btn_save");
        // Actual picked on the second row as well: refused and cleared
        assertTrue(out.contains("setValue: scenario[1] = 201\nsetValue: scenario[1] = null\nshowErrorNotification: Actual已配置。\n"), out);
        // The save after the refusal still succeeds, since row 1 now holds 202.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Each stored mapping prints as model, scenario number and share case number. Model 1 maps
        // Actual to SC01 and Budget to SC02.
        assertEquals("[1 Actual SC01, 1 Budget SC02]", J26Data.read(data).getJSONArray("bcm_invsharecaseset").stream().map(JSONObject.class::cast)
                .map(r -> r.get("model") + " " + r.getJSONObject("scenario").get("number") + " " + r.getJSONObject("sharecase").get("number"))
                .collect(Collectors.toList()).toString());
    }
}
