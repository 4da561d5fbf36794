package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2: the dimension page's code-table mapping opens in a tab of its own; an extended group left out of merging takes no offsetting;
 * a user group added to an extended field's permissions is stored with the field. */
class J02DimensionR12Test {
    @Test
    void theCodeMappingOpensInANewTab() throws Exception {
        String out = J02MembersR11Test.dimensionPage(J01Data.copyWithExtra(), "item:setmapping");
        assertTrue(out.endsWith("showForm: bos_list bcm_bdmapping\n"), out);
    }

    @Test
    void aGroupLeftOutOfMergingLosesItsOffsetting() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8602", "param:level=\"2\"", "param:opType=\"new\"", "field:disentry=entry",
                "field:isparticipmerge=boolean", "field:isaccountoffset=boolean", "set:isparticipmerge=true", "set:isaccountoffset=true",
                "set:isparticipmerge=false", "show:isaccountoffset", "set:isparticipmerge=true");
        assertTrue(out.endsWith("setValue: isaccountoffset = false\nsetEnable: [isaccountoffset] = false\nshow: isaccountoffset = false\n"
                + "setEnable: [isaccountoffset] = true\n"), out);
    }

    @Test
    void aUserGroupAddedToTheFieldsPermissionsIsStored() throws Exception {
        // j01r12/usergroup.json: the group picked in the list the page shows
        String data = J01Data.copyWithExtra("/j01r12/usergroup.json");
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"", "field:disentry=entry",
                "set:number=RENT", "set:name=Rent", "set:datatype=1", "item:addusergroup", "closed:baseusergroup=rows:bos_usergroup:50", "item:bar_save");
        assertTrue(out.contains("showForm: bos_listf7\nsetValue: type[0] = bos_usergroup\nsetValue: users[0] = 50\nsetValue: range[0] = 10\n"), out);
        JSONObject perm = J01Data.store(data).getJSONArray("bcm_memberperm").getJSONObject(0);
        assertEquals("bos_usergroup 50 Auditors Rent 10", perm.getString("usertype") + " " + perm.getLongValue("users") + " "
                + perm.getString("username") + " " + perm.getString("membername") + " " + perm.getString("range"));
    }
}
