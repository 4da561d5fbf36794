/*
 * Feeds rows straight to the static-ratio import plug-in through Launcher and checks the override
 * and new modes against what gets stored. importRows reads a JSON row file and passes it with the
 * data file and the parent page's model, scheme, scenario, year and period. It also passes the
 * parent cache values, and the mode goes in as importtype.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin;

/** J27: static ratios imported as new or as updates (page and row as J27EntryPointsTest's relation import: E1 holds 60% of E2, j26/invcase.json and relation-rows.json;
 * j26/relfields.json: the relation's org references declared, as the host's metadata does). */
class J27RelationImportModesTest {

    private static String importRow(String data, String mode) throws Exception {
        return importRows(data, mode, Paths.get("src", "test", "resources", "j26", "relation-rows.json"));
    }

    private static String importRows(String data, String mode, java.nio.file.Path rows) throws Exception {
        String row = new String(Files.readAllBytes(rows), StandardCharsets.UTF_8);
        // delOrgMenberPerm gets a byte-serialized list holding only 34, the same id given as
        // nodeSelected.
        return Launcher.run("import", InvRelationSearchImportNewPlugin.class.getName(), "bcm_invrelation", row, "data:" + data,
                "parentset:model=bcm_model:3", "parentset:cslscheme=bcm_cslscheme:33", "parentset:scenario=bcm_scenemembertree:31",
                "parentset:year=bcm_fymembertree:32", "parentset:period=bcm_periodmembertree:36", "parentcache:isroot=true", "parentcache:nodeSelected=34",
                "parentcache:delOrgMenberPerm=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList("34"))), "importtype=" + mode);
    }

    @Test
    void anUpdateNeedsTheStoredRelationAndANewRowMayNotRepeatIt() throws Exception {
        String data = J26Data.copy("j26/invcase.json", "j26/relfields.json");
        String relation = "合并节点+投资单位+被投单位+股比类型【E1&E1&E2&Direct】的静态股比关系。";
        // An override on data with no relation yet must fail on row 0. Its message carries the
        // relation key: node, shareholder, investee and type.
        String update = importRow(data, "override");
        assertTrue(update.contains("\"sucess\":false,\"index\":0,\"id\":0,\"message\":\"不存在" + relation), update);
        // A new import then succeeds, and a second new import of the same row is refused as
        // already present.
        assertTrue(importRow(data, "new").endsWith("\"success\":true}\n"));
        String again = importRow(data, "new");
        assertTrue(again.contains("\"message\":\"已存在" + relation), again);
        // Only the first new import wrote a record.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_invrelation").size());
    }

    @Test
    void newRowsOfOneRelationTypeAreNumberedOneAfterAnother() throws Exception {
        // j26/relation-e3.json: a third company E3; the rows: E1 holds E2 and E3, both of type 2
        String data = J26Data.copy("j26/invcase.json", "j26/relation-e3.json");
        // Both rows go in under a single new import.
        String out = importRows(data, "new", Paths.get("src", "test", "resources", "j26", "relation-rows-two.json"));
        assertTrue(out.endsWith("\"success\":true}\n"), out);
        // The collected relaseq values, sorted, must be 1 and 2. Rows of the same relation type
        // get consecutive numbers from 1, and the check holds whatever order the rows were stored
        // in.
        assertEquals("[1, 2]", J26Data.read(data).getJSONArray("bcm_invrelation").stream()
                .map(r -> ((com.alibaba.fastjson.JSONObject) r).getInteger("relaseq")).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }
}
