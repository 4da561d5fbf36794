package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14 CheckUpChkReportPlugin: forcing and recovering reports of the wrong status (j08/chknote.json), round 12 third wave. */
class J14CheckUpChkR12cTest {

    /** A passed report (502) is not forced: nothing "not passed" among those ticked; an unpassed one (501) is not recovered: nothing forced. */
    @Test
    void forceAndRecoverRefusedOnReportsOfTheOtherStatus() throws Exception {
        Path data = J08Data.model("chkimport.json", "chknote.json");
        String out = Launcher.run("form", "bcm_chkupchkreport", CheckUpChkReportPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:model=bcm_model", "field:cslscheme=bcm_cslscheme", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
                "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree[]", "set:scenario=221", "set:year=231", "set:period=241",
                "set:cslscheme=3", "select:billlistap=bcm_chkreport:1000000000502", "item:bar_pass", "select:billlistap=bcm_chkreport:1000000000501",
                "item:bar_recover");
        assertTrue(out.contains("showTipNotification: 所选报告未包含“不通过”状态的数据，无需进行强制通过操作。\n"
                + "showTipNotification: 所选报告未包含“强制通过”状态的数据，无需进行恢复验证操作。\n"), out);
        for (Object o : J08Data.read(data).getJSONArray("bcm_chkreport")) {
            JSONObject r = (JSONObject) o;
            if (r.getLongValue("id") == 1000000000501L || r.getLongValue("id") == 1000000000502L) {
                assertEquals(r.getLongValue("id") == 1000000000501L ? 2 : 1, r.getIntValue("chkresulttype"), r.toJSONString());
            }
        }
    }
}
