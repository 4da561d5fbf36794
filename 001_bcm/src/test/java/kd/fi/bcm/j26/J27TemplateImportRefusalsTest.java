/*
 * Runs the elimination-template import plugin through the launcher on three rows made from one
 * sample row, each changed to break one rule. It then checks the refusal line printed for each row
 * and that the store's template list is unchanged. Each copy is given its own name (T1, T2, T3),
 * so a clash of names cannot hide the refusal the row is meant to trigger.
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

/** J27: elimination templates refused by the import (j26/invelim.json and invelim-rows.json as J27InvestActionsTest). */
class J27TemplateImportRefusalsTest {

    @Test
    void anUnknownProcessBothSidesOfALineAndAnAdjustmentOnTheInvesteeAreRefused() throws Exception {
        String data = J26Data.copy("j26/invelim.json");
        String row = new String(Files.readAllBytes(Paths.get("src", "test", "resources", "j26", "invelim-rows.json")), StandardCharsets.UTF_8);
        // Drops the first and last characters so the sample's single object can be copied into a
        // new array. This holds only if the file is exactly one array, with no whitespace or
        // newline after the closing bracket.
        row = row.substring(1, row.length() - 1);
        // Each copy changes one thing. The first replaces process EJE with XX. The second adds a
        // dept-side expression of 50 beside the rule expression 100. The third flips adjustment
        // from false to true.
        String rows = "[" + row.replace("\"EJE\"", "\"XX\"").replace("Equity elimination", "T1") + ","
                + row.replace("\"ruleexpr\":\"100\"", "\"ruleexpr\":\"100\",\"ruleexprdept\":\"50\"").replace("Equity elimination", "T2") + ","
                + row.replace("\"adjustment\":false", "\"adjustment\":true").replace("Equity elimination", "T3") + "]";
        // The data argument points the run at the copied store, and the parentcache argument
        // supplies the model id 6 that the plugin reads from its parent page's cache.
        String out = Launcher.run("import", InvElimTemplatetImportPlugin.class.getName(), "bcm_invelimtemplate", rows, "data:" + data,
                "parentcache:KEY_MODEL_ID=6");
        // The unknown process gets two messages on one line: the process is not found, and it is
        // outside the listed process range.
        assertTrue(out.contains("row 0: [过程【XX】不存在。, 过程配置不在范围EJE、CCADJ、CADJ、ADJ、RAdj、ERAdj中，请检查。]\n"), out);
        assertTrue(out.contains("row 2: [借方贷方不能同时设置公式。]\n"), out);
        assertTrue(out.contains("row 3: [调整类模板，“组织”字段只能选择投资单位。, "), out);
        // The store still lists exactly one template, so none of the refused rows was written.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_invelimtemplate").size());
    }
}
