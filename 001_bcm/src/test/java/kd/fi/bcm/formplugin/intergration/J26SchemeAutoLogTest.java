/*
 * Runs the list form and the note form separately on the same data. The list's hyperlink on log 5
 * must pass id 5 on, and the note form opened with that id must fill the note and lock it.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoLogListPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoLogNoteInfoPlugin;

/** J26: an automatic mapping log's link opens its note form with the log's id, which shows the note read-only. */
class J26SchemeAutoLogTest {

    @Test
    void theLogLinkOpensTheNoteWhichShowsItReadOnly() throws Exception {
        String data = J26Data.copy("j26-scheme.json");
        assertEquals("showForm: isdimmap_autolog_noteinfo {id=5}\n", J26Data.form("bcm_isdimmap_autolog", ISSchemeAutoLogListPlugin.class, data, "hyperlink:billlistap=number,bcm_isdimmap_autolog:5"));
        // The whole transcript is compared, so any extra UI call on open fails the test.
        assertEquals("setValue: noteinfo = E1 has no mapping\nsetEnable: [noteinfo] = false\n", J26Data.form("isdimmap_autolog_noteinfo", ISSchemeAutoLogNoteInfoPlugin.class, data, "param:id=5"));
    }
}
