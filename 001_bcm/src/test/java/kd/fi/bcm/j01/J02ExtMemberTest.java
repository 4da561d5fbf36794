/*
 * Drives ExtDimMemberEdit, the extended-field page under dimension 8601, for new and edited
 * fields. It checks page output and the bcm_memberperm, bcm_structofextend and bcm_extenddata
 * records in the store. New-field runs pass parent group 8101 and level 3. Edit runs add status
 * EDIT and the field's id, number, name and datatype. The correct helper is shared by the data
 * type correction checks.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/**
 * J2 extended member page action: after a save, "add level" opens a sibling field page; once a field changed, it asks first; a user added to its permissions is stored with it, and shows again when the field is opened for edit.
 * <p>
 * J2 extended field data type correction rules: nothing moved while two fields share a column, nor for a field on its type's column.
 * <p>
 * J2 extended field whose column holds data: its data type is not changed.
 */
class J02ExtMemberTest {
    /**
     * In one run the field is saved, add level is clicked, the name is changed, and add level is
     * clicked again. The first click opens a page, and the second must ask instead.
     */
    @Test
    void j02AfterASaveAddLevelOpensASiblingFieldPageAndAsksFirstOnceAFieldChanged() throws Exception {
        // the page as J02DimensionPagesTest opens it for a new field under group 8101
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"",
                "field:disentry=entry", "set:number=RENT", "set:name=Rent", "set:datatype=1", "item:bar_save", "item:baritemaddlevel",
                "set:name=Rental", "item:baritemaddlevel");
        // The sibling page gets the same parent, 8101, and level, 3, with isExtDim true. The id
        // after it is left unchecked.
        assertTrue(out.contains("showForm: bcm_structofextend {parent=8101, level=3, isExtDim=true, entityId=bcm_structofextend, KEY_MODEL_ID=7101, "
                + "dimensionName=拓展维, grouptype=null, dimensionID=8601, id="), out);
        assertTrue(out.contains(", actionName=baritemaddlevel"), out);
        // The second click's confirm carries the callback key chengepage and must be the last
        // output.
        assertTrue(out.endsWith("showConfirm: 数据已经改变，是否跳转至新页面？ [chengepage]\n"), out);
    }

    @Test
    void j02AUserAddedToTheFieldsPermissionsIsStoredWithTheField() throws Exception {
        // j01/user.json: the user picked in the list the page shows
        String data = J01Data.copyWithExtra("/j01/user.json");
        // adduser opens the user list. Closing baseuser returns bos_user row 1, and bar_save
        // stores it with the new field.
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:opType=\"new\"", "field:disentry=entry",
                "set:number=RENT", "set:name=Rent", "set:datatype=1", "item:adduser", "closed:baseuser=rows:bos_user:1", "item:bar_save");
        // Entry row 0 is filled with type bos_user, users 1 and range 10 as the list closes.
        assertTrue(out.contains("showForm: bos_listf7\nsetValue: type[0] = bos_user\nsetValue: users[0] = 1\nsetValue: range[0] = 10\n"), out);
        JSONObject perm = J01Data.store(data).getJSONArray("bcm_memberperm").getJSONObject(0);
        // The saved field's id is looked up by its number so the permission's member can be
        // compared with it.
        long field = QueryServiceHelper.queryOne("bcm_structofextend", "id", new QFilter("number", "=", "RENT").toArray()).getLong("id");
        // dimension 8601 is the dimensionID the page was opened with. Administrator comes from
        // user.json.
        assertEquals("bos_user 1 Administrator 8601 10", perm.getString("usertype") + " " + perm.getLongValue("users") + " "
                + perm.getString("username") + " " + perm.getLongValue("dimension") + " " + perm.getString("range"));
        // The permission belongs to the field saved in this run, not to its group 8101.
        assertEquals(field, perm.getLongValue("member"));
    }

    @Test
    void j02AFieldOpenedForEditShowsItsStoredPermission() throws Exception {
        // j01/perm_rent.json: field RENT (8102) under group 8101 and one bcm_memberperm record of it for user 1
        String out = Launcher.run(J01Data.copyWithExtra("/j01/perm_rent.json"), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(),
                "status:EDIT", "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"",
                "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"", "param:datatype=\"1\"", "show:disentry");
        // Opening the field for edit must load the stored record into disentry with permission 1.
        assertTrue(out.contains("show: disentry = [{type=bos_user, users=1, range=10, permission=1}]\n"), out);
    }

    /**
     * Opens field id in edit mode and clicks datatypecorrect. The number is also used as the name,
     * and type is passed as the datatype parameter.
     */
    private static String correct(String data, long id, String number, String type) throws Exception {
        // the edit page as J02MembersTest opens it for the correction
        return Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT",
                "param:KEY_MODEL_ID=\"7101\"", "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"" + id + "\"",
                "param:number=\"" + number + "\"", "param:name=\"" + number + "\"", "param:datatype=\"" + type + "\"", "item:datatypecorrect");
    }

    @Test
    void j02ACorrectionIsRefusedForAColumnTwoFieldsShareAndNeedlessForAFieldOnItsTypesColumn() throws Exception {
        // j01/extcorrect.json: numeric RENT (8102) on textext1 with data; j01/extmapped.json: text NOTE (8103) on textext1 too, numeric TAX on numext2
        String data = J01Data.copyWithExtra("/j01/extcorrect.json", "/j01/extmapped.json");
        // RENT, which is numeric, shares textext1 with NOTE, so the correction is refused.
        String shared = correct(data, 8102, "RENT", "1");
        assertTrue(shared.endsWith("showTipNotification: 成员映射重复，无法矫正。\n"), shared);
        // TAX, also type 1, already sits on numext2, so there is nothing to correct.
        String right = correct(data, 8104, "TAX", "1");
        assertTrue(right.endsWith("showTipNotification: 数据类型正确，不需要矫正。\n"), right);
        // textext1 still holds 12.50 after both runs, so neither the refusal nor the no-op moved
        // data.
        JSONObject row = J01Data.store(data).getJSONArray("bcm_extenddata").getJSONObject(0);
        assertEquals("12.50", row.getString("textext1"));
    }

    @Test
    void j02AFieldHoldingDataKeepsItsDataType() throws Exception {
        // j01/exttype.json: field RENT (8102, numeric) on numext1 of group G1; j01/rentdata.json: a G1 data row holding 5 in numext1
        String data = J01Data.copyWithExtra("/j01/exttype.json", "/j01/rentdata.json");
        // Only the datatype is changed, from 1 to 4, before the save. The G1 data row holding 5 in
        // numext1 blocks it.
        String out = Launcher.run(data, "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8101", "param:level=\"3\"", "param:id=\"8102\"", "param:number=\"RENT\"", "param:name=\"Rent\"",
                "param:datatype=\"1\"", "field:disentry=entry", "set:datatype=4", "item:bar_save");
        // The refusal must be the last output, so nothing is reported after it.
        assertTrue(out.endsWith("showTipNotification: 该字段成员或其共享成员已有数据，不能修改数据类型。\n"), out);
        // The field is read from the raw store by id 8102. get throws if it is missing, which
        // fails the test.
        JSONObject field = J01Data.store(data).getJSONArray("bcm_structofextend").stream().map(JSONObject.class::cast).filter(f -> f.getLongValue("id") == 8102L)
                .findFirst().get();
        // without the data row it is saved as a date field on dateext1 (J02MembersTest)
        assertEquals("1 numext1", field.getString("datatype") + " " + field.getString("fieldmapped"));
    }
}
