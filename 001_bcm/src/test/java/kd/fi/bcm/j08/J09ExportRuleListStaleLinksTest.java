/*
 * Opens the export list on the exporturls.json data for model 1 and page source "1". It then
 * rereads the same data file to see which link rows the open left in bcm_exporturllist, so the
 * form's deletions must be written back to that file.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.ExportRuleListPlugin;

/** J9: the export list (bcm_exportrulelist) on open drops the user's links of that page whose file is gone from the temp file cache. */
class J09ExportRuleListStaleLinksTest {

    /** j08/exporturls.json: the user's page-1 links with a missing (21) or no file (22) are deleted; another user's (23) and another page's (24) stay. */
    @Test
    void linksWhoseFileIsGoneAreDroppedOnOpen() throws Exception {
        Path data = J08Data.join("exporturls.json");
        // ExportPageSource is given as the JSON string "1", with quotes, and this selects which
        // page's links are swept.
        Launcher.run("form", "bcm_exportrulelist", ExportRuleListPlugin.class.getName(), "data:" + data, "param:modelId=1", "param:ExportPageSource=\"1\"");
        // Ids are joined in stored order. Exactly "23, 24" means rows 21 and 22 were deleted and
        // the two others kept their order.
        assertEquals("23, 24", J08Data.read(data).getJSONArray("bcm_exporturllist").stream().map(JSONObject.class::cast)
                .map(r -> r.getString("id")).collect(Collectors.joining(", ")));
    }
}
