/*
 * Imports four template rows, two of them equal and two sharing a bill number, and checks the
 * refusal lines and that the store is untouched. The rows come from the same sample file as the
 * refusals test and are joined into one array by string edits.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvElimTemplatetImportPlugin;

/** J27: elimination template rows repeating another row's name or code (j26/invelim.json; rows from j26/invelim-rows.json). */
class J27TemplateImportTwiceTest {

    @Test
    void aRowRepeatingAnotherOrItsCodeIsRefusedAndNothingStored() throws Exception {
        String data = J26Data.copy("j26/invelim.json");
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "invelim-rows.json")), StandardCharsets.UTF_8);
        // Strips the array brackets. The file must hold a single object with nothing after its
        // closing bracket.
        row = row.substring(1, row.length() - 1);
        // The first two rows are both T1. T2 and T3 get the same billno X1, inserted just before
        // the model key, so the sample object must begin with the model key for the insertion to
        // take effect.
        String rows = "[" + row.replace("Equity elimination", "T1") + "," + row.replace("Equity elimination", "T1") + ","
                + row.replace("Equity elimination", "T2").replace("{\"model\"", "{\"billno\":\"X1\",\"model\"") + ","
                + row.replace("Equity elimination", "T3").replace("{\"model\"", "{\"billno\":\"X1\",\"model\"") + "]";
        String out = Launcher.run("import", InvElimTemplatetImportPlugin.class.getName(), "bcm_invelimtemplate", rows, "data:" + data,
                "parentcache:KEY_MODEL_ID=6");
        // Row 1 is refused as equal to an earlier row, and row 3 as sharing an earlier row's code.
        // The closing failure message on the last refused row shows that the whole import is
        // rejected.
        assertTrue(out.contains("row 1: [数据行与第1行相同。]\nrow 3: [数据行与第3行编码相同。, 校验失败，请按提示修改后重新导入。]\n"), out);
        // Still one template in the store: the valid rows are not written once any row fails.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_invelimtemplate").size());
    }
}
