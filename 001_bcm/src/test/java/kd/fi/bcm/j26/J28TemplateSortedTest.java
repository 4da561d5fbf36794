/*
 * Checks getModelTemplateIsSorted on model 3, which answers true when the named template's group
 * has a collection order and false otherwise. sorted wraps the template ids into the request map
 * and returns the answer as the text "true" or "false".
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.j08.J08Data;

/** J28: whether the templates the add-in names have a collection order (j26/invcase.json; j26/sorted.json: T01's group ordered, T02's not). */
class J28TemplateSortedTest {

    /**
     * Template ids go as a list of Long under templates, with the model id fixed at 3.
     */
    private static String sorted(Long... templates) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 3L);
        param.put("templates", Arrays.asList(templates));
        return J26Data.request("getModelTemplateIsSorted", param);
    }

    @Test
    void aTemplateIsSortedWhenItsGroupHasACollectionOrder() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/invcase.json", "../j26/sorted.json"));
        // 801 answers true and 803 false, matching the ordered and the unordered group of
        // sorted.json.
        assertEquals("true", sorted(801L));
        assertEquals("false", sorted(803L));
    }
}
