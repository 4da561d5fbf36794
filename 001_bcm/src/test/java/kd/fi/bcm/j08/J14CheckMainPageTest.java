/*
 * Opens the check main page for C01 on model data joined with j13's check adjustments, then
 * follows record 7011's adjustment number link. It checks that the entry form opens for viewing
 * and that the adjust model handed to it, once deserialized, is elimination 2601.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J14 CheckMainPagePlugin: the adjustment number link of a check record in the main page's list. */
class J14CheckMainPageTest {

    /** Record 7011 (C01's CK11) names elimination ELIM-01 of the page's scenario, year and period (j13/checkadjust.json): its link opens that entry for viewing. */
    @Test
    void adjustmentNumberLinkOpensTheRecordsEliminationEntry() throws Exception {
        // The relative path pulls j13's checkadjust.json into the j08 model data, so record 7011
        // has an elimination to link to.
        Path data = J08Data.model("cslscheme.json", "check.json", "../j13/checkadjust.json");
        // checkPage ends with a space, so the hyperlink step can be appended before the string is
        // split on spaces.
        String out = Launcher.run((J14ChecksTest.checkPage(data) + "hyperlink:billlistap=adjustnumber,bcm_checkrecord:7011").split(" "));
        // The serialized model has no spaces and is captured by \S+, so it can be turned back into
        // an AdjustModel below.
        Matcher shown = Pattern.compile("showForm: bcm_rptadjustdraft_offset \\{adjust_model=(\\S+), maxgroup=0, KEY_MODEL_ID=1, opentype=elim}\n").matcher(out);
        assertTrue(shown.find(), out);
        AdjustModel adjust = ObjectSerialUtil.deSerializedBytes(shown.group(1));
        // Id, number and name are joined into one string so that a single assertion shows all
        // three on failure.
        assertEquals("2601 ELIM-01 Checked elimination", adjust.getId() + " " + adjust.getNumber() + " " + adjust.getName());
    }
}
