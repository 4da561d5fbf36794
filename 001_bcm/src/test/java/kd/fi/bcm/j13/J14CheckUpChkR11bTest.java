package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14: the upper-level check report shown by number, round 11 (second wave). */
class J14CheckUpChkR11bTest {

    /**
     * btn_shownumber: the list's formula and fixed-dimension columns take the formula setting's number texts (CK01's vformula and vfixdimtxt,
     * j13/chkshow.json), process and organisation columns their members' numbers.
     */
    @Test
    void shownByNumberTheListTakesTheFormulasAndMembersNumbers() throws Exception {
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(),
                "data:" + J08Data.model("chkimport.json", "chknote.json", "../j13/chkshow.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231",
                "set:period=241", "set:cslscheme=3", "select:billlistap=bcm_chkreport:1000000000501", "item:btn_shownumber", "list:chkformula.chineseformula,mapdim,process.name,org.name");
        assertTrue(out.endsWith("setVisible: [btn_show1] = true\nsetVisible: [btn_show] = false\nsetVisible: [btn_show2] = false\n"
                + "pageCache.remove: isContainReadOnlyOrg\npageCache.put: isContainReadOnlyOrg = false\nsetEnable: [bar_check, bar_recheck, bar_pass, bar_recover] = true\n"
                + "row: {id=1000000000501, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=C01}\n"
                + "row: {id=1000000000502, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=G01}\n"
                + "row: {id=1000000000503, chkformula.chineseformula=, mapdim=, process.name=ERpt, org.name=G01}\n"
                + "row: {id=1000000000504, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=G01}\n"), out);
    }
}
