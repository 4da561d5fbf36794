/*
 * Opens the mapping editor on a fresh copy of linkage_mapping_store.json, saves, and rereads the
 * copy to check whether a mapping was written.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J25: the linkage mapping editor (bcm_linkagemappingconfig) as the mapping list opens it: a stored mapping saved again, an empty new one refused. */
class J25LinkageMappingEditTest {

    /**
     * Set by store and read by mappings; JUnit creates a new instance per test, so each test keeps
     * its own path.
     */
    private Path file;

    private String store() throws Exception {
        // The nanoTime prefix keeps copies of different tests and runs apart.
        file = Paths.get("target", "j22", System.nanoTime() + "-linkage_mapping_store.json");
        Files.createDirectories(file.getParent());
        // Copies the classpath resource; REPLACE_EXISTING allows an existing file to be
        // overwritten.
        try (InputStream in = J25LinkageMappingEditTest.class.getResourceAsStream("/j22/linkage_mapping_store.json")) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }

    /**
     * Needs store to have run first, since it sets file.
     */
    private JSONArray mappings() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getJSONArray("bcm_linkagemapping");
    }

    @Test
    void aStoredMappingIsSavedAgain() throws Exception {
        // viewId 701 opens the stored mapping.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), store(),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"", "param:viewId=\"701\"", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        JSONObject saved = mappings().getJSONObject(0);
        // Saving the stored mapping again keeps one mapping rather than adding one.
        assertEquals(1, mappings().size());
        assertEquals("LM-01", saved.getString("number"));
        assertEquals(2, saved.getJSONArray("entryentity").size());
    }

    @Test
    void aNewMappingWithoutGroupsIsRefused() throws Exception {
        // No viewId but a baseInfo makes this a new mapping, LM-02, with no groups.
        String out = Launcher.run("form", "bcm_linkagemappingconfig", LinkageMappingAddPlugin.class.getName(), store(),
                "param:modelId=1", "param:scenarioId=\"22\"", "param:templateId=\"0\"",
                "param:baseInfo={\"number\":\"LM-02\",\"name\":\"Empty\",\"description\":\"\"}", "item:bar_save");
        assertTrue(out.contains("请至少配置两组有效的数据。"), out);
        // The refused save leaves the store's single mapping.
        assertEquals(1, mappings().size());
    }
}
