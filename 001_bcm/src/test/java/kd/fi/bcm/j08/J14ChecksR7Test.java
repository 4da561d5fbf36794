package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J14: the check main page (round 7). */
class J14ChecksR7Test {

    /**
     * The organisation picker's answer (G01 and all below it) is the page's own value change: its handler remembers the pick in the
     * user's selection and offers the check templates assigned to G01 (CT01, 8001) preselected.
     */
    @Test
    void pickedOrganisationIsRememberedAndPreselectsTheTemplatesAssignedToIt() throws Exception {
        Path data = J14ChecksTest.checkData();
        String[] page = (J14ChecksTest.checkPage(data) + "param:checkImpdNumber=CT01 click:myorg").split(" ");
        String[] steps = Arrays.copyOf(page, page.length + 1);
        steps[page.length] = "closed:myorg=coll:[{\"a\":\"\",\"b\":\"\",\"number\":\"G01\",\"name\":\"Group HQ\",\"id\":\"101\",\"scope\":\"50\",\"pid\":\"\"}]";
        String out = Launcher.run(steps);
        String picked = out.substring(out.indexOf("showForm: bcm_mulmemberf7base_tem {"));
        assertTrue(picked.contains("setValue: myorg = Group HQ的所有下级_含自己\nsetValue: checktmp = all\nsetValue: checktmp = null\nsetValue: checktmp = 8001,\n"), out);
        assertEquals("{\"check-myorglist\":[{\"scope\":50,\"pid\":\"\",\"id\":101}]}",
                J08Data.read(data).getJSONArray("bcm_userselect").getJSONObject(0).getString("config"));
    }

    /**
     * The matrix view (reporttype 2) of the check records made by the page (createtype 1) after the check of C01: C02's row against
     * C01's column holds the difference 20. j08/checkorgs.json types the records' organisations as the host's metadata does.
     */
    @Test
    void matrixShowsTheCheckedDifferenceBetweenBothSides() throws Exception {
        Path data = J14ChecksTest.checkData("checkorgs.json");
        J14ChecksTest.checkJob(J14ChecksTest.checkPage(data), data, "btn_check");
        String out = Launcher.run((J14ChecksTest.checkPage(data) + "param:checkImpdNumber=CT01 init:createtype=\"1\" set:reporttype=2").split(" "));
        assertTrue(out.substring(out.indexOf("setVisible: [matrixshow] = true")).contains("report.updataValue[[{r=0, v=本方单位, c=0}, {r=1, v=对方单位, c=0}, "
                + "{r=2, v=C02-Company B, c=0}, {r=0, v=C01-Company A, c=1}, {r=2, v=20.00, c=1}]]\n"), out);
    }

    /** Check-and-eliminate asked under another process (Rpt): the page moves its process to ARPT, whose change handler re-offers the templates, and says so. */
    @Test
    void checkAndEliminateOutsideTheAdjustedProcessMovesThePageThere() throws Exception {
        String out = Launcher.run((J14ChecksTest.checkPage(J14ChecksTest.checkData()) + "param:checkImpdNumber=CT01 set:process=Rpt item:btn_checkandadjust").split(" "));
        String moved = out.substring(out.lastIndexOf("setValue: process = ARPT\n"));
        assertTrue(moved.startsWith("setValue: process = ARPT\nsetValue: checktmp = all\nsetValue: checktmp = null\nsetValue: checktmp = 8001,\n")
                && moved.endsWith("showTipNotification: 过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。\n"), out);
    }

    /** Another scenario clears year, period and organisation; the organisation's own handler drops the picked organisations, so the check asks for one. */
    @Test
    void anotherScenarioDropsThePickedOrganisation() throws Exception {
        String out = Launcher.run((J14ChecksTest.checkPage(J14ChecksTest.checkData())
                + "param:checkImpdNumber=CT01 set:scenario=220 set:year=231 set:period=241 item:btn_check").split(" "));
        assertTrue(out.contains("setValue: myorg = null\npageCache.remove: myorgCache\npageCache.remove: myorg\n")
                && out.endsWith("showTipNotification: 请输入“本方单位”。\n"), out);
    }

    /**
     * Re-checking C01's report of CK01 (V of 1001 equal to V of ANone, its process range ERpt; j08/chkformula.json) computes both sides
     * from the cube (70 and 60) and replaces the report with an unpassed one of difference 10.
     */
    @Test
    void recheckComputesTheFormulasSidesFromTheCube() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json", "cslscheme.json", "check.json", "attotal.json",
                "chkformula.json");
        assertTrue(Launcher.run((J14ChecksTest.RECHECK + data).split(" ")).contains("showSuccessNotification: 勾稽检查完成。\n"));
        JSONObject report = J08Data.read(data).getJSONArray("bcm_chkreport").stream().map(JSONObject.class::cast)
                .filter(r -> "102".equals(r.getString("org"))).findFirst().get();
        assertEquals("70/60/10/2/1000000000101", report.getString("leftresult") + "/" + report.getString("rightresult") + "/"
                + report.getString("calcresultexpr") + "/" + report.getString("chkresulttype") + "/" + report.getString("chkformula"));
    }
}
