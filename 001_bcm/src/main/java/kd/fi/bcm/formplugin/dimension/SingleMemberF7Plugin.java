/*
 * Form plugin of the single member picker. On new data it reads the member entity, model id and
 * dimension id from the show parameters. It then queries the dimension's members ordered by level
 * and dseq, drops those the permission map marks as having no permission, and fills the tree entry
 * with one row per remaining member. The list of fields to return is kept in the page cache,
 * because the OK click arrives in a later request and exitAndReturn reads that list back to build
 * the map sent to the parent. Sub classes hook in through three protected methods to add fields,
 * replace the permission lookup or change what is returned.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Picker of one dimension member: lists the members the user may see in a tree entry and returns
 * the chosen row. Sub classes add fields, narrow permissions or check the choice.
 */
public class SingleMemberF7Plugin extends AbstractBaseFormPlugin implements ClickListener {

    protected static final String TREE_ENTRY = "treeentryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        String entity = (String) param.getCustomParam("memberentity");
        // The cast to Object picks String.valueOf(Object), so a missing parameter becomes the text
        // "null" instead of being taken as a char array.
        String modelId = String.valueOf((Object) param.getCustomParam("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(param.getCustomParam("dimensionId"));
        List<String> propertyList = new ArrayList<>(Arrays.asList("id", "number", "name", "longnumber", "isleaf", "storagetype"));
        List<String> dynamicObjectPropertyList = new ArrayList<>(Arrays.asList("id", "number", "name"));
        // Sub classes may extend both lists before use. propertyList decides which fields are
        // copied into rows, and dynamicObjectPropertyList decides which are returned to the
        // caller.
        settingFromSubClass(propertyList, dynamicObjectPropertyList);
        String fields = "id,number,name,longnumber,isleaf,storagetype";
        String subFields = getFieldsFromSubClass();
        // Extra fields are appended after a comma, so a sub class returns them without a leading
        // comma.
        if (subFields != null && !subFields.isEmpty()) {
            fields = fields + ',' + subFields;
        }
        getPageCache().put("returnfields", String.join(",", dynamicObjectPropertyList));
        Map<Long, Integer> permissionMap = getPermissionMap(entity, modelId, dimId);
        DynamicObjectCollection members = QueryServiceHelper.query(entity, fields, new QFilter[]{
                new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("dimension", "=", dimId)}, "level,dseq");
        List<DynamicObject> visible = new ArrayList<>(members.size());
        for (DynamicObject member : members) {
            // A null map shows every member. With a map, a member that is absent from it or holds
            // the NOPERM value is hidden.
            Integer perm = permissionMap == null ? null : permissionMap.get(member.getLong("id"));
            if (permissionMap == null || (perm != null && perm != PermEnum.NOPERM.getValue())) {
                visible.add(member);
            }
        }
        IDataModel model = getModel();
        // Old rows are cleared first so the entry is refilled from scratch. With no visible member
        // the entry is simply left empty.
        model.deleteEntryData(TREE_ENTRY);
        if (visible.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled by index, so row i holds visible member i in
        // level,dseq order.
        model.batchCreateNewEntryRow(TREE_ENTRY, visible.size());
        for (int i = 0; i < visible.size(); i++) {
            DynamicObject row = model.getEntryRowEntity(TREE_ENTRY, i);
            for (String property : propertyList) {
                row.set(property, visible.get(i).get(property));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK button returns a result; any other click goes to the super class alone.
        if (BTN_OK.equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
            exitAndReturn(getModel());
        }
    }

    /** Returns the focused row's fields to the caller and closes. */
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex(TREE_ENTRY);
        // A negative index means no row is focused. Nothing is returned, but the page still
        // closes.
        DynamicObject selectedRow = row < 0 ? null : iDataModel.getEntryRowEntity(TREE_ENTRY, row);
        if (selectedRow != null) {
            Map<String, Object> data = new HashMap<>(8);
            // Reads the list cached in afterCreateNewData. If that step never ran on this page,
            // get returns null and split throws.
            for (String field : getPageCache().get("returnfields").split(",")) {
                data.put(field, selectedRow.get(field));
            }
            getView().returnDataToParent(data);
        }
        getView().close();
    }

    /** Extra query fields ("a.b alias,..."), empty by default. */
    protected String getFieldsFromSubClass() {
        return "";
    }

    /** Adds fields copied into rows (propertyList) and returned to the caller (dynamicObjectPropertyList). */
    protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList) {
    }

    /** Permission of the current user on each member, by member id. */
    protected Map<Long, Integer> getPermissionMap(String entity, String modelId, Long dimId) {
        // The default asks MemberPermHelper. An override returning null makes every member
        // visible.
        return MemberPermHelper.getMemberPermission(entity, dimId, modelId);
    }
}
