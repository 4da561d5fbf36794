package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2 extended field data type correction rules first driven in round 10: nothing moved while two fields share a column, nor for a field on its type's column. */
class J02ExtMemberR10Test {
    private static String correct(String data, long id, String number, String type) throws Exception {
        // the edit page as J02MembersR9Test opens it for the correction
        return Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT",
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"" + id + "\"",
                "param:number=\"" + number + "\"", "param:name=\"" + number + "\"", "param:datatype=\"" + type + "\"", "item:datatypecorrect");
    }

    @Test
    void j02ACorrectionIsRefusedForAColumnTwoFieldsShareAndNeedlessForAFieldOnItsTypesColumn() throws Exception {
        // j01r9/extcorrect.json: numeric RENT (8102) on textext1 with data; j01r10/extmapped.json: text NOTE (8103) on textext1 too, numeric TAX on numext2
        String data = J01Data.copyWithExtra("/j01r9/extcorrect.json", "/j01r10/extmapped.json");
        String shared = correct(data, 8102, "RENT", "1");
        assertTrue(shared.endsWith("showTipNotification: 成员映射重复，无法矫正。\n"), shared);
        String right = correct(data, 8104, "TAX", "1");
        assertTrue(right.endsWith("showTipNotification: 数据类型正确，不需要矫正。\n"), right);
        JSONObject row = J01Data.store(data).getJSONArray("bcm_extenddata").getJSONObject(0);
        assertEquals("12.50", row.getString("textext1"));
    }
}
