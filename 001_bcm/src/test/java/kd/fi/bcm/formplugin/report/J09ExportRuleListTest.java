/*
 * Opens the export rule list with a model and an export page source on a copy of the export-URL
 * fixture, then checks which rows the open leaves in the file. No button is pressed, so any
 * deletion comes from opening the list alone.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;

/** J9: the list of exported report files (export rules); opening it drops the current user's links of this page whose file is gone. */
class J09ExportRuleListTest {

    @Test
    void openingDropsTheUsersExpiredLinksOfThisPage() throws Exception {
        Path data = Paths.get("target", "j08", "exporturls.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/exporturls.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // ExportPageSource is passed quoted, as the string 1, and is the page whose links this
        // user may lose.
        String out = Launcher.run("form", "bcm_exportrulelist", ExportRuleListPlugin.class.getName(), "data:" + data,
                "param:modelId=1", "param:ExportPageSource=\"1\"");
        // The pruning must finish with no exception line in the output.
        assertFalse(out.contains("exception: "), out);
        // Only ids are compared, in file order; 23 and 24 are the only rows left, so every other
        // fixture row has to have been deleted.
        List<Object> left = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_exporturllist").stream()
                .map(o -> ((com.alibaba.fastjson.JSONObject) o).getLong("id")).collect(Collectors.toList());
        // another user's link and this user's link of another export page stay
        assertEquals(Arrays.asList(23L, 24L), left);
    }
}
