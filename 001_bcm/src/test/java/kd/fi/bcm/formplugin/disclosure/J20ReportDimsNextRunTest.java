/*
 * Runs two form sessions against one shared data file. The generate form stores a report of
 * template 11 for entity 2001, year 3001 and period 4001. A later preview of the same template
 * must set its Year, Entity and Period fields from that stored report. The preview reads only what
 * the generate run wrote to the file, so the two runs must stay in this order and use the same
 * file.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateEditPlugin;
import kd.fi.bcm.formplugin.disclosure.report.ReportPreviewEditPlugin;
import kd.fi.bcm.j08.J08Data;

/** J20: a report generated in one run (its entity, year and period set by id) gives the next run's preview of its template its members. */
class J20ReportDimsNextRunTest {
    @Test
    void theMembersOfAReportGeneratedInOneRunAreThePreviewsOfTheNext() throws Exception {
        // Uses the J19 helper to set up the chapter document j19/chap1.docx with its title before
        // either run.
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        // Joins the J19 disclosure data and the J20 report dimensions into one file, which both
        // runs are given so the second sees what the first saved.
        Path file = J08Data.join("../j19/disclosure.json", "../j20/report-dims.json");
        String generated = Launcher.run("form", "fidm_report_generate", ReportGenerateEditPlugin.class.getName(), "data:" + file, "app:fidm",
                "field:isedit=boolean", "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"",
                "set:entity=bcm_entitymembertree:2001", "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false",
                "set:reportname=Year", "click:btn_generate");
        // The save notice must be the last output line; if it is not, no report was stored for the
        // preview below to read.
        assertTrue(generated.endsWith("parent.showSuccessNotification: 保存成功。\n"), generated);
        String out = Launcher.run("form", "fidm_report_preview", ReportPreviewEditPlugin.class.getName(), "data:" + file, "app:fidm",
                "param:modelId=100", "param:templateId=11");
        // the members the newest report of the template was generated for (read as its records, not as the ids the file holds)
        assertTrue(out.contains("setValue: Year = 3001\nsetValue: Entity = 2001\nsetValue: Period = 4001\n"), out);
    }
}
