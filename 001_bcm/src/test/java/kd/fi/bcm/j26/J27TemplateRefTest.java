/*
 * Fills one row of the relation search's 100% ratio entry with the investor, the investee, the
 * change type, the ratios and a linked template id, then presses save. The template belongs to
 * another relation type, so the page asks before saving; the Yes answer is given in advance. The
 * test checks the prompt text and the stored ratio after Yes.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J27: a dynamic ratio row linked to an elimination template of another relation type, saved (page and data as J27DynamicRatioTest, opened by J27DirectOver100Test.search;
 * j26/templref.json: template IE02 of the direct relation type 2; relations' isdelete declared boolean, as the host's field reads false).
 */
class J27TemplateRefTest {

    @Test
    void savingARatioLinkedToATemplateOfAnotherTypeAsksAndYesClearsTheLink() throws Exception {
        String data = J27DirectOver100Test.data("templref.json");
        // The field steps declare the type of each entry column before the set steps fill row 0.
        // The linked template id is set as the text "611;". The confirm step answers the
        // validateTemplationRef prompt with Yes once save raises it.
        String out = J27DirectOver100Test.search(data, "field:entryentity100.confirmopenscale=decimal", "field:entryentity100.confirmsharescale=decimal",
                "field:entryentity100.confirmchangescale=decimal", "field:entryentity100.shareholder100=bcm_icmembertree",
                "field:entryentity100.investeecompany100=bcm_entitymembertree", "field:entryentity100.changetype=bcm_invchangetype",
                "field:entryentity100.linktempid100=text",
                "set:entryentity100.shareholder100[0]=bcm_icmembertree:40", "set:entryentity100.investeecompany100[0]=bcm_entitymembertree:38",
                "set:entryentity100.changetype[0]=bcm_invchangetype:46", "set:entryentity100.confirmopenscale[0]=40",
                "set:entryentity100.confirmsharescale[0]=60", "set:entryentity100.linktempid100[0]=611;", "item:btn_save",
                "confirm:validateTemplationRef=Yes");
        // The prompt names the investor-investee pair E1 to E2 and the template's change type 2.
        // Its callback key must match the key in the confirm step, or the Yes would not apply.
        assertTrue(out.contains("showConfirm: E1-->E2投资对已关联变更类型为2的权益抵销模板,\n是否清除该关联？ [validateTemplationRef]\n"), out);
        // the save waits for the answer; Yes saves the live ratio (status 0) without the template
        assertEquals("0 []", J26Data.read(data).getJSONArray("bcm_dynamicstockratio").stream().map(r -> ((JSONObject) r).getString("status")
                + " " + ((JSONObject) r).getJSONArray("invelimtemplate").stream().map(t -> ((JSONObject) t).get("fbasedataid")).collect(Collectors.toList()))
                .collect(Collectors.joining(" ")));
    }
}
