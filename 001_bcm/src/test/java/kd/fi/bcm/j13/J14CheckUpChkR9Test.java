package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14: the upper-level check report (j08/model.json with r3/chkimport.json and r3/chknote.json). */
class J14CheckUpChkR9Test {

    /** A formula part of check result 501 (C01, FY2026/M_M01) clicked: C01's report opens in a main tab on the result's members and the clicked side. */
    @Test
    void formulaPartClickedOpensTheOrganisationsReport() throws Exception {
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(), "data:" + J08Data.model("chkimport.json", "chknote.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231",
                "set:period=241", "set:cslscheme=3", "listlink:billlistap=A,lformula,bcm_chkreport:1000000000501");
        assertTrue(out.endsWith("showForm: bcm_multireportprocess {numtomems={Entity=C01, Period=M_M01, Process=ERpt, Year=FY2026, Scenario=Actual, Currency=CNY}, "
                + "chkside=A, chkreportid=1000000000501, KEY_MODEL_ID=1, chkcolid=lformula}\n"), out);
    }
}
