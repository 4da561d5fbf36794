/*
 * Runs the consolidation scheme view and the effective-date dialog through the launcher and checks
 * their transcripts. The view test copies cslscheme.json under target/j08, opens scheme 3 of model
 * 1, and inspects the rows the tree entry shows.
 */
package kd.fi.bcm.formplugin.cslscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J10: consolidation schemes, the scheme's organisation view and the effective-date dialog. */
class J10CslSchemeTest {

    @Test
    void schemeViewShowsTheSchemesCurrentOrganisationsUnderTheirParent() throws Exception {
        Path data = Paths.get("target", "j08", "cslscheme.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/cslscheme.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // show:treeentryentity makes the launcher print the entry's rows after the plug-in has
        // filled them.
        String out = Launcher.run("form", "bcm_cslschemeview", CslSchemeViewPlugin.class.getName(), "data:" + data,
                "param:cslschemeId=3", "param:KEY_MODEL_ID=1", "show:treeentryentity");
        assertTrue(out.contains("pageCache.put: cslschemeId = 3"), out);
        // Starting at the show line keeps earlier transcript lines from satisfying the row checks;
        // if the line is missing, indexOf gives -1 and substring throws, failing the test.
        String rows = out.substring(out.indexOf("show: treeentryentity = "));
        // levels 2 and 3 of the scheme, the level-2 member as root, its children pointing at it
        assertTrue(rows.contains("{number=G01, name=Group HQ,") && rows.contains("memberid=101, id=101, pid=0}"), rows);
        assertTrue(rows.contains("{number=C01, name=Company A,") && rows.contains("memberid=102, id=102, pid=101}"), rows);
        assertTrue(rows.contains("{number=C02, name=Company B,") && rows.contains("memberid=103, id=103, pid=101}"), rows);
        // a member whose change record has expired is not part of the scheme any more
        assertFalse(rows.contains("C03"), rows);
        // No row numbered Entity appears; G01 is the root, with pid 0.
        assertFalse(rows.contains("number=Entity"), rows);
    }

    @Test
    void effectiveDateDialogWantsADate() {
        // With no date set, OK gives only the tip, and assertEquals requires it to be the whole
        // transcript.
        String out = Launcher.run("form", "bcm_cslscheme_setdate", CslSchemeSetDatePlugin.class.getName(), "click:btnok");
        assertEquals("showTipNotification: 请选择生效日期\n", out);
    }
}
