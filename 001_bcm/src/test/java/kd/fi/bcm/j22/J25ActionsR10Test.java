package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport;
import kd.fi.bcm.j08.J08Data;

/** Issue 20 (J25), round 10: mappings LM-01 (701) and LM-02 (702) of model 1, scenario 22 in j22r4/linkage_store.json. */
class J25ActionsR10Test {

    /** An import of type "overridenew" (j22r9/linkage_import_override.json) replaces the stored LM-01 by the imported one and adds LM-09, which the store lacks. */
    @Test
    void anOverrideOrNewImportReplacesTheStoredMappingAndAddsTheNewOne() throws Exception {
        Path data = J22Files.copy("j22r4", "linkage_store.json");
        String out = Launcher.run("import", LinkageMappingImport.class.getName(), "bcm_linkagemapping",
                J22Files.copy("j22r9", "linkage_import_override.json").toString(), "data:" + data, "importtype=overridenew");
        assertTrue(out.matches("row 0: imported \\[\\d+\\]\nrow 1: imported \\[\\d+\\]\n"), out);
        JSONArray mappings = J08Data.read(data).getJSONArray("bcm_linkagemapping");
        assertEquals(3, mappings.size());
        assertEquals("LM-02 LM-01 Debt to cash, revised LM-09 Not stored", mappings.getJSONObject(0).get("number") + " " + mappings.getJSONObject(1).get("number")
                + " " + mappings.getJSONObject(1).get("name") + " " + mappings.getJSONObject(2).get("number") + " " + mappings.getJSONObject(2).get("name"));
    }
}
