/*
 * Reads, deletes, enables or disables, and copies task templates in bcm_tasktemplate together with
 * their activities in bcm_tasktplactivity. Deletion runs both deletes in one new transaction, and
 * status changes are written straight to t_bcm_tasktemplate by SQL. Copying clones a loaded
 * template and its activity entries in memory and returns a TaskTemplateModel with fresh ids.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

public class TaskTemplateHelper {
    /**
     * Returns plain query rows holding only id, number, name and enable, not full business
     * objects.
     */
    public static DynamicObjectCollection getDynByIds(List<Object> ids) {
        return QueryServiceHelper.query("bcm_tasktemplate", "id,number,name,enable",
                new QFilter("id", "in", ids).toArray());
    }

    /**
     * Runs in a new transaction, independent of the caller's. Activities are deleted before their
     * templates. A failure in either delete marks the transaction for rollback and is rethrown as
     * KDBizException carrying the original message.
     */
    public static void delete(List<Object> ids) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("bcm_tasktplactivity",
                        new QFilter("tasktemplate", "in", ids).toArray());
                DeleteServiceHelper.delete("bcm_tasktemplate",
                        new QFilter("id", "in", ids).toArray());
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * updateEnable is the raw value written to fenable. isEnable decides whether the enabling user
     * and time are stamped as well. Null or empty ids do nothing.
     */
    public static void updateStatus(List<Object> ids, boolean isEnable, String updateEnable) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Parameter order must follow the placeholders: enable value, modifier and modify time,
        // then enable user and enable time when isEnable is true.
        List<Object> params = new ArrayList<>(8);
        params.add(updateEnable);
        params.add(RequestContext.get().getCurrUserId());
        params.add(TimeServiceHelper.now());

        StringBuilder sqlBuilder = new StringBuilder("update t_bcm_tasktemplate set fenable = ?, fmodifierid = ?, fmodifytime = ?");
        if (isEnable) {
            sqlBuilder.append(", fenableuserid = ?, fenabletime = ?");
            params.add(RequestContext.get().getCurrUserId());
            params.add(TimeServiceHelper.now());
        }
        sqlBuilder.append(" where fid in (");
        // Ids are joined into the SQL text through toString, e.g. ids [1, 2] give "where fid in
        // (1,2)". Only the other values are passed as parameters.
        sqlBuilder.append(String.join(",", ids.stream().map(e -> e.toString()).collect(Collectors.toList())));
        sqlBuilder.append(")");
        DB.update(DBRoute.of("bcm"), sqlBuilder.toString(), params.toArray());
    }

    /**
     * Copies a task template together with its activities, giving the copy new ids.
     *
     * @param sourceTaskTemplateId id of the template to copy
     * @return model of the copied template
     */
    public static TaskTemplateModel copyTaskTemplate(Long sourceTaskTemplateId) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject oldTplDy = BusinessDataServiceHelper.loadSingle(sourceTaskTemplateId, "bcm_tasktemplate");
        DynamicObject newTplDy = (DynamicObject) cloneUtils.clone(oldTplDy);
        // The copy gets a new global id, and comefrom keeps a reference to the source template
        // object.
        long newTemplateId = GlobalIdUtil.genGlobalLongId();
        newTplDy.set("id", newTemplateId);
        newTplDy.set("comefrom", oldTplDy);
        DynamicObjectCollection activityList = newTplDy.getDynamicObjectCollection("entryentity_act");
        if (!activityList.isEmpty()) {
            // Ids for all activities are generated in one batch and taken by position through
            // index, so the nth activity gets ids[n].
            long[] ids = GlobalIdUtil.genGlobalLongIds(activityList.size());
            DynamicObjectCollection newActivityList = new DynamicObjectCollection();
            int index = 0;
            for (DynamicObject activity : activityList) {
                DynamicObject newActivity = (DynamicObject) cloneUtils.clone(activity);
                // Each cloned activity gets its own id and is pointed at the new template, so it
                // no longer refers to the source template.
                newActivity.set("activity.id", ids[index]);
                newActivity.set("activity.tasktemplate.id", newTemplateId);
                newActivityList.add(index, newActivity);
                // clear entry ids so they are regenerated on save
                DynamicObjectCollection tplList = newActivity.getDynamicObject("activity")
                        .getDynamicObjectCollection("entryentity_template");
                for (DynamicObject tpl : tplList) {
                    tpl.set("id", null);
                }
                DynamicObjectCollection msgList = newActivity.getDynamicObject("activity")
                        .getDynamicObjectCollection("entryentity_msg");
                for (DynamicObject msg : msgList) {
                    msg.set("id", null);
                }
                index++;
            }
            // Replaces the activity collection taken from the cloned template with the
            // re-identified copies.
            newTplDy.set("entryentity_act", newActivityList);
        }
        // Nothing is saved here. The caller receives only the converted in-memory model.
        return TaskTemplateModel.dynToModel(newTplDy);
    }

}
