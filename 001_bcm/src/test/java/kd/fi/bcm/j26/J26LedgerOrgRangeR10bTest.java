package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.RptParamConfigPlugin;

/** J26: organisations of the ledger status check parameter (CM018) picked in the member selector and saved (j26/j26-configsetting.json). */
class J26LedgerOrgRangeR10bTest {

    @Test
    void aCustomPropertyOrganisationOverAllLeafDescendantsIsRefusedOnSave() throws Exception {
        String out = J26Data.form("bcm_checkledgersetting", RptParamConfigPlugin.class, J26Data.copy("j26-configsetting.json"),
                "param:KEY_MODEL_ID=1", "field:checkreport=boolean", "field:dentity=entry", "field:dentity.entity=text", "field:dentity.rangevalue=text",
                "field:dentity.oid=text", "field:dentity.pid=text", "field:dentity.num=text", "control:dentity=kd.bos.form.control.EntryGrid",
                "click:addrow", "closed:selectmember=coll:[{\"a\":\"\",\"b\":\"\",\"number\":\"C01\",\"name\":\"Company\",\"id\":\"102\",\"scope\":\"10\",\"pid\":\"\"},"
                        + "{\"a\":\"\",\"b\":\"\",\"number\":\"P01\",\"name\":\"East\",\"id\":\"301\",\"scope\":\"110\",\"pid\":\"300\"}]",
                "click:btnsave");
        assertTrue(out.contains("showForm: bcm_mulmemberf7base_dis {dimension=1}\n"), out);
        assertTrue(out.contains("setValue: num[1] = P01\n"), out);
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 第2行，组织【East】为自定义属性，不能选择【所有下级_仅明细成员】或【所有下级_仅非明细成员】范围\n"), out);
    }
}
