package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2 extended field whose column holds data: its data type is not changed. */
class J02ExtMemberR11Test {
    @Test
    void j02AFieldHoldingDataKeepsItsDataType() throws Exception {
        // j01r9/exttype.json: field RENT (8102, numeric) on numext1 of group G1; j01r11/rentdata.json: a G1 data row holding 5 in numext1
        String data = J01Data.copyWithExtra("/j01r9/exttype.json", "/j01r11/rentdata.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "field:disentry=entry", "set:datatype=4", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 该字段成员或其共享成员已有数据，不能修改数据类型。\n"), out);
        JSONObject field = J01Data.store(data).getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L)
                .findFirst().get();
        // without the data row it is saved as a date field on dateext1 (J02MembersR9Test)
        assertEquals("1 numext1", field.getString("datatype") + " " + field.getString("fieldmapped"));
    }
}
