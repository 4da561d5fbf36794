/*
 * Drives the upper-level check report over the j08 model, its imported formulas and check notes.
 * Every case declares the base data type of the filter fields, sets scenario 221, year 231, period
 * 241 and scheme 3, and then acts on report rows. The cases open an organisation's report from a
 * clicked formula part, switch the list to numbers, and try force-pass and recover on reports of
 * the wrong status. The last case reads chkresulttype back from the data file.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14: the upper-level check report (j08/model.json with j08/chkimport.json and j08/chknote.json). */
class J14CheckUpChkTest {

    /** A formula part of check result 501 (C01, FY2026/M_M01) clicked: C01's report opens in a main tab on the result's members and the clicked side. */
    @Test
    void formulaPartClickedOpensTheOrganisationsReport() throws Exception {
        // The process field is declared with [] because it takes several members.
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(), "data:" + J08Data.model("chkimport.json", "chknote.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231",
                "set:period=241", "set:cslscheme=3", "listlink:billlistap=A,lformula,bcm_chkreport:1000000000501");
        // numtomems carries the result's member numbers; chkside and chkcolid repeat the clicked
        // side and column.
        assertTrue(out.endsWith("showForm: bcm_multireportprocess {numtomems={Entity=C01, Period=M_M01, Process=ERpt, Year=FY2026, Scenario=Actual, Currency=CNY}, "
                + "chkside=A, chkreportid=1000000000501, KEY_MODEL_ID=1, chkcolid=lformula}\n"), out);
    }

    // J14: the upper-level check report shown by number.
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
        // The whole tail is matched, so the button visibility, cache and enable steps must come in
        // this order; report 503 shows empty formula and mapdim.
        assertTrue(out.endsWith("setVisible: [btn_show1] = true\nsetVisible: [btn_show] = false\nsetVisible: [btn_show2] = false\n"
                + "pageCache.remove: isContainReadOnlyOrg\npageCache.put: isContainReadOnlyOrg = false\nsetEnable: [bar_check, bar_recheck, bar_pass, bar_recover] = true\n"
                + "row: {id=1000000000501, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=C01}\n"
                + "row: {id=1000000000502, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=G01}\n"
                + "row: {id=1000000000503, chkformula.chineseformula=, mapdim=, process.name=ERpt, org.name=G01}\n"
                + "row: {id=1000000000504, chkformula.chineseformula=V(\"A.1001\") = V(\"A.2001\"), mapdim=FY, process.name=ERpt, org.name=G01}\n"), out);
    }

    // J14 CheckUpChkReportPlugin: forcing and recovering reports of the wrong status (j08/chknote.json).
    /** A passed report (502) is not forced: nothing "not passed" among those ticked; an unpassed one (501) is not recovered: nothing forced. */
    @Test
    void forceAndRecoverRefusedOnReportsOfTheOtherStatus() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231", "set:period=241",
                "set:cslscheme=3", "select:billlistap=bcm_chkreport:1000000000502", "item:bar_pass", "select:billlistap=bcm_chkreport:1000000000501",
                "item:bar_recover");
        // Both tips must appear, one after the other.
        assertTrue(out.contains("showTipNotification: 所选报告未包含“不通过”状态的数据，无需进行强制通过操作。\n"
                + "showTipNotification: 所选报告未包含“强制通过”状态的数据，无需进行恢复验证操作。\n"), out);
        for (Object o : J08Data.read(data).getJSONArray("bcm_chkreport")) {
            JSONObject r = (JSONObject) o;
            if (r.getLongValue("id") == 1000000000501L || r.getLongValue("id") == 1000000000502L) {
                // 501 must keep chkresulttype 2 and 502 must keep 1, so neither refused action
                // changed a report.
                assertEquals(r.getLongValue("id") == 1000000000501L ? 2 : 1, r.getIntValue("chkresulttype"), r.toJSONString());
            }
        }
    }
}
