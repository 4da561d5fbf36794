/*
 * Opens the base-information dialog of report 33 in model 22 twice on the same data copy. The
 * first run renames and saves, and the second reads the name back.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J20: a generated report is renamed from its base-information dialog, and the new name is what the dialog shows next time. */
class J20ReportBaseInfoTest {
    private static String open(String data, String... steps) {
        String[] args = {"form", "fidm_reportbaseinfo", ReportBaseInforPlugin.class.getName(), data, "param:modelId=22", "param:report_id=33"};
        return J17Data.run(args, steps);
    }

    @Test
    void reportIsRenamed() throws Exception {
        String data = J17Data.copy();
        String saved = open(data, "set:report_name=Annual report", "click:btnok");
        // On opening, the dialog loads the stored template and report names, so the saving run's
        // trace still shows the old name Report1 before the new name is saved.
        assertTrue(saved.contains("setValue: report_templatename = Tmpl1\nsetValue: report_name = Report1\n"), saved);
        assertTrue(saved.endsWith("returnDataToParent: success\n"), saved);

        String reopened = open(data);
        assertTrue(reopened.contains("setValue: report_name = Annual report\n"), reopened);
    }
}
