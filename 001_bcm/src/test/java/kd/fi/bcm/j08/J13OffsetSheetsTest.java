package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetPlugin;

/** Issue 18 (J13 to J16), round 4. */
class J13OffsetSheetsTest {

    /** The debit/credit formula dialog's answer lands on the selected row: formula and credit set, debit cleared; saved with the setting. */
    @Test
    void formulaDialogAnswerFillsTheSelectedRowOfTheSetting() throws Exception {
        Path data = J08Data.model("r3/adjsetting.json");
        String out = Launcher.run("form", "bcm_adjsetting", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingEditPlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=\"1\"", "param:templateid=\"6001\"", "param:templatenumber=AT01", "pk:6101",
                "set:entryentity.account[1]=bcm_accountmembertree:211", "set:entryentity.entity[1]=bcm_entitymembertree:102",
                "set:entryentity.opcompany[1]=bcm_icmembertree:291", "set:entryentity.audittrail[1]=bcm_audittrialmembertree:281", "select:entryentity=1",
                "closed:credit={\"formula\":\"V(\\\"A.1001\\\")\",\"name\":\"Cash\"}", "item:btn_confirm");
        assertTrue(out.endsWith("setValue: dcformula[1] = V(\"A.1001\")\nsetValue: credit[1] = Cash\nsetValue: debit[1] = \n"
                + "parent.pageCache.put: focusnodeid = 6101\nparent.showSuccessNotification: 保存成功。\n"), out);
        JSONObject row = J08Data.read(data).getJSONArray("bcm_adjsetting").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals("Cash", row.getString("credit"));
        assertEquals("V(\"A.1001\")", row.getString("dcformula"));
    }

    private static Dimension dim(String[] d) {
        Dimension dim = new Dimension();
        dim.setId(Long.parseLong(d[0]));
        dim.setNumber(d[1]);
        dim.setName(d[1]);
        dim.setDataEntityNumber("bcm_dimension");
        dim.setMemberEntityNumber(d[2]);
        return dim;
    }

}
