/*
 * Opens two preview pages with no document to show and compares their whole printed output.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfiicePreviewPlugin;
import kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginReportCatViewPlugin;

/** J20: preview pages opened before there is a document to show. */
class J20PreviewTest {

    @Test
    void aReportNotGeneratedYetSendsTheWpsPluginViewNothing() {
        // No report parameter is passed, so the view receives nothing to show.
        String out = Launcher.run("form", "fidm_wpsplugin_reportcatview", WpsPluginReportCatViewPlugin.class.getName(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl");
        // The model field is set to null and then disabled, in that order, and nothing else is
        // printed.
        assertEquals("setValue: model = null\nsetEnable: [model] = false\n", out);
    }

    @Test
    void aWebOfficePreviewWithoutAUrlOpensNoDocument() {
        // With no url parameter, the page prints no call, so no document is opened.
        assertEquals("", Launcher.run("form", "fidm_weboffice_preview", WebOfiicePreviewPlugin.class.getName(), "app:fidm"));
    }
}
