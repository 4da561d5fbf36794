/*
 * Imports the single relation row through Launcher, with its ratio type swapped in. It checks how
 * the static-ratio import treats a relation flagged deleted, and a type the model lacks. The first
 * test writes the isdelete flag into the data file between imports, so the next run reads the
 * changed record.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin;

/** J27: static ratio import over a deleted relation and of an unknown ratio type (page and row as J27RelationImportModesTest). */
class J27RelationRevivedTest {

    private static String importRow(String data, String mode, String type) throws Exception {
        // The replace only works if relation-rows.json writes the type exactly as
        // "invrelatype":"2". Any other spacing leaves the type unchanged.
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "relation-rows.json")), StandardCharsets.UTF_8)
                .replace("\"invrelatype\":\"2\"", "\"invrelatype\":\"" + type + "\"");
        return Launcher.run("import", InvRelationSearchImportNewPlugin.class.getName(), "bcm_invrelation", row, "data:" + data,
                "parentset:model=bcm_model:3", "parentset:cslscheme=bcm_cslscheme:33", "parentset:scenario=bcm_scenemembertree:31",
                "parentset:year=bcm_fymembertree:32", "parentset:period=bcm_periodmembertree:36", "parentcache:isroot=true", "parentcache:nodeSelected=34",
                "parentcache:delOrgMenberPerm=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList("34"))), "importtype=" + mode);
    }

    @Test
    void aDeletedRelationCannotBeUpdatedButIsRevivedByANewRow() throws Exception {
        String data = J26Data.copy("j26/invcase.json", "j26/relfields.json");
        // The first new import creates the record that is then flagged deleted.
        assertTrue(importRow(data, "new", "2").endsWith("\"success\":true}\n"));
        // the relation deleted (kept, marked deleted)
        JSONObject store = J26Data.read(data);
        store.getJSONArray("bcm_invrelation").getJSONObject(0).put("isdelete", "1");
        // The store is written back as JSON to the same path the next import reads.
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        // An override treats the flagged record as absent.
        String update = importRow(data, "override", "2");
        assertTrue(update.contains("\"message\":\"不存在合并节点+投资单位+被投单位+股比类型【E1&E1&E2&Direct】的静态股比关系。"), update);
        // A new row over the flagged record revives it instead of adding a second one.
        String revived = importRow(data, "new", "2");
        assertTrue(revived.endsWith("\"success\":true}\n"), revived);
        JSONArray relations = J26Data.read(data).getJSONArray("bcm_invrelation");
        assertEquals(1, relations.size());
        // The one record has isdelete back at 0.
        assertEquals("0", relations.getJSONObject(0).getString("isdelete"));
    }

    @Test
    void aRatioTypeTheModelLacksIsRefused() throws Exception {
        String data = J26Data.copy("j26/invcase.json", "j26/relfields.json");
        // Type 9 is not among the model's ratio types.
        String out = importRow(data, "new", "9");
        assertTrue(out.contains("不存在股比类型【9】。"), out);
        // No bcm_invrelation array at all means nothing was written for the refused row.
        assertEquals(null, J26Data.read(data).get("bcm_invrelation"), out);
    }
}
