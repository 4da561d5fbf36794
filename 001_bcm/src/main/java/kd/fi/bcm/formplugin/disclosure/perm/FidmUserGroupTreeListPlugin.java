/*
 * Adapts the shared user-group tree list to disclosure models, adding extra toolbar handling, the
 * model dimension types and the filter used to remove admin records.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.perm.CommonUserGroupTreeListPlugin;

/**
 * @description: 用户组成员树列表
 */
public class FidmUserGroupTreeListPlugin extends CommonUserGroupTreeListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Clearing the cache is logged here, and the click then still falls through to the base
        // handler below.
        if("btn_clearcache".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH)))
        {
            OperationLogUtil.writeOperationLog(OpItemEnum.CLEARPERMCACHE.getName(), OpItemEnum.CLEARPERMCACHESUC.getName(),null,
                    "fidm_usergroup_user");
        }
        if ("btn_copyperm".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH)))
        {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // The selected rows go to a modal copy form, and the return skips the base handler for
            // this button.
            showForm(rows, "fidm_copyperm", ShowType.Modal);
            return;
        }
        super.itemClick(evt);
    }

    @Override
    protected List<String> getDimType(){
        return Arrays.asList(new String[] { "DIM_DM_MODEL","fidm_model"});
    }

    @Override
    protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds){
        // Matches entries tied to any disclosure model (id above zero) whose users include one of
        // the given ids.
        QFBuilder qfBuilder = new QFBuilder("fidmmodel.id", ">", 0L);
        qfBuilder.and(new QFilter("modelpermentry.eusers", "in", userIds));
        return qfBuilder.toArray();
    }

}
