/*
 * Runs the list's upgrade on a data copy built from two files, and the editor with one row's
 * members filled back, then reads the data file to check the my-company and change type values
 * stored per row.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J25: the mapping list (data j22/linkage_list_mappings.json: LM-01, id 701, two groups) upgraded; a change type
 * picked in the editor of LM-01 (j22/linkage_store_mappings.json).
 */
class J25LinkageUpgradeAndChangeTypeTest {

    /**
     * The fixed arguments open the list for model 1; the steps follow them in order.
     */
    private static String list(String data, String... steps) {
        String[] head = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
            "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean",
            "cache:selectFocusTemplateId=NOTEMPLATEID123456"};
        // Arrays.copyOf pads with nulls, which arraycopy then overwrites with the steps.
        String[] all = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Launcher.run(all);
    }

    @Test
    void theUpgradeFillsOnlyTheRowsWithoutAMyCompanyMember() throws Exception {
        // j25/mycompany.json: MCNone (61) and M1 (62); the source row holds M1 over all its detail members (90), the target row none
        String data = J26Data.copy("j22/linkage_list_mappings.json", "j25/mycompany.json");
        assertTrue(list(data, "item:bar_upgrade").endsWith("showSuccessNotification: 升级完成。\n"));
        // Each row gives its my-company id and range: the source row keeps 62 with 90, the empty
        // target row gets 61 with 10.
        assertEquals("62 90, 61 10", J26Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").stream()
                .map(r -> mycompany((JSONObject) r) + " " + ((JSONObject) r).get("mycompanyrange")).collect(Collectors.joining(", ")));
    }

    /**
     * mycompany may be stored as an object with an id or as a plain value; either way the value
     * compared is returned.
     */
    private static Object mycompany(JSONObject row) {
        Object mc = row.get("mycompany");
        return mc instanceof JSONObject ? ((JSONObject) mc).get("id") : mc;
    }

    @Test
    void aParentChangeTypePickedForARowIsSavedOverAllItsDetailMembers() throws Exception {
        // j25/changetype.json: the change type dimension, CTP (82) above CT01
        String data = J26Data.copy("j22/linkage_store_mappings.json", "j25/changetype.json");
        // rowclick selects row 0 of entity1, and the backfill closing sets that row's Account to
        // 1000 and ChangeType to CTP before the save.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), "data:" + data, "param:modelId=1",
                "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "rowclick:entity1=0",
                "closed:backfill={\"Account\":\"1000\",\"ChangeType\":\"CTP\"}", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONObject row = J26Data.read(data).getJSONArray("bcm_linkagemapping").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        // CTP is a parent, so the row's change type range is stored as 90.
        assertEquals(90, row.getIntValue("changetyperange"), row.toString());
    }
}
