/*
 * Imports linkage_import_new.json into a copy of linkage_store.json with LinkageMappingImport,
 * then rereads the store file to check the saved mapping's number, model and scenario and its two
 * group rows.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;

/** J25: a linkage mapping imported (import type "new") into the store, with its two groups resolved to members. */
class J25LinkageImportTest {

    @Test
    void aMappingIsImportedWithItsGroups() throws Exception {
        Path data = J22Files.copy("linkage_store.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("linkage_import_new.json").toString(), "data:" + data);
        // Only the start of the first line is checked.
        assertTrue(out.startsWith("row 0: imported ["), out);
        JSONObject saved = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getJSONArray("bcm_linkagemapping").getJSONObject(0);
        assertEquals("LM-01", saved.getString("number"));
        assertEquals(1L, saved.getLongValue("model"));
        assertEquals(22L, saved.getLongValue("scenario"));
        JSONArray rows = saved.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // dimshow lists each member as 【dimension！member】 followed by a space, the last one
        // included.
        assertEquals("【科目！Cash】 【往来组织！No IC】 ", rows.getJSONObject(0).getString("dimshow"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("groupnum"));
        // The second row's account is stored as an object; id 42 is the member the import
        // resolved.
        assertEquals(42L, rows.getJSONObject(1).getJSONObject("account").getLongValue("id"));
    }
}
