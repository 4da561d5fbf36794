/*
 * Acts on the users selected in the list. The deladmin button removes them from the administrator
 * entries of every model permission record and saves the records. showForm opens another form with
 * the selected user ids and the model dimension type as custom parameters. Subclasses change what
 * is loaded and what is passed by overriding getDeleteAdminRecordFilter and getDimType.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * Users of the user groups: copies permissions between users and removes users from the model administrators.
 */
public class CommonUserGroupTreeListPlugin extends AbstractBaseListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The item key is matched ignoring case; other items reach only the superclass.
        if ("btn_deladmin".equalsIgnoreCase(evt.getItemKey())) {
            BillList billList = getView().getControl("billlistap");
            List<Long> userIds = new ArrayList<>();
            for (ListSelectedRow row : billList.getSelectedRows()) {
                // Each primary key is converted with LongUtil.toLong, as deleteAdminRecords
                // converts the entry values, so the two compare as equal Long values.
                userIds.add(LongUtil.toLong(row.getPrimaryKeyValue()));
            }
            // An empty selection does nothing.
            if (!userIds.isEmpty()) {
                deleteAdminRecords(userIds);
            }
        }
    }

    /** Opens formId for the selected users, passed as "userIds" with the model dimension type. */
    protected void showForm(ListSelectedRowCollection rows, String formId, ShowType showType) {
        // A null or empty selection shows a tip instead of opening the form.
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择用户。", "CommonUserGroupTreeListPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        // The keys are copied into an ArrayList, so the parameter holds a list rather than an
        // array.
        param.setCustomParam("userIds", new ArrayList<>(Arrays.asList(rows.getPrimaryKeyValues())));
        param.setCustomParam("dimType", getDimType());
        getView().showForm(param);
    }

    /** The model dimension type and the model entity. */
    protected List<String> getDimType() {
        return Arrays.asList("DIM_MODEL", "bcm_model");
    }

    protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds) {
        // Matches records of any model with an id above zero that hold at least one entry for any
        // of the users.
        QFilter filter = new QFilter("model.id", ">", 0L);
        filter.and(new QFilter("modelpermentry.eusers", "in", userIds));
        return filter.toArray();
    }

    /** Drops the given users from the administrator entries of the model permission records. */
    protected void deleteAdminRecords(List<Long> userIds) {
        DynamicObject[] perms = BusinessDataServiceHelper.load("bcm_modelperm", "id,modelpermentry.eusers", getDeleteAdminRecordFilter(userIds));
        for (DynamicObject perm : perms) {
            // Only the rows of the given users are removed; other users' rows in the same record
            // stay. eusers may hold the user object or its id, so both are reduced to a long
            // before the check.
            perm.getDynamicObjectCollection("modelpermentry").removeIf(e -> userIds.contains(LongUtil.toLong(e.get("eusers") instanceof DynamicObject ? ((DynamicObject) e.get("eusers")).getPkValue() : e.get("eusers"))));
        }
        // All loaded records are saved in one call.
        SaveServiceHelper.save(perms);
    }
}
