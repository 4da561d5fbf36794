package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J19Data;

/** J20: the report pages of round 3: the flow confirmation, preview and generation dialogs, the upload page and the viewers. */
class J20ReportPagesTest {

    @Test
    void flowConfirmationReturnsTheRemarkToTheReportList() throws Exception {
        String out = Launcher.run("form", "fidm_flowcommitpage", ReportFlowConfirmPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:info=\"Submit Report1?\"", "control:btnok=kd.bos.form.control.Button", "set:textareafield=ready", "click:btnok");
        assertEquals("returnDataToParent: {remark=ready}\n", out);
    }
}
