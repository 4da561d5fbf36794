/*
 * Records the execution log of schedule operations and sends result notifications for them.
 * logBegin creates and saves one "bcm_intelschedule_log" row with a start time, and returns the
 * saved array. The caller keeps that array and later passes it to logSuccess,
 * logSuccessForMergeEndTime or logFail. Those methods stamp the end time, the status and a trimmed
 * description, then save the rows again. execPlan starts a plan run on another thread. sendMessage
 * looks up the receivers' phone and email in "bos_user" and sends one message per configured send
 * type.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.enums.MessageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class IntelligentScheduleHelper {

    /**
     * Longer descriptions are cut to this many characters. For example, a 600-character text keeps
     * its first 500, a 500-character text is cut to the same 500, and a 499-character text is kept
     * whole.
     */
    private static final int MAX_LENGTH_DESC = 500;

    /**
     * logBegin:(开始执行调用)<br/>
     * @param plan 调度方案
     * @param execType 执行类型
     * @param operationName 操作名称
     */
    public static DynamicObject[] logBegin(DynamicObject plan, String execType, String operationName) {
        // One log row is created per operation entry and per run, so its id can later identify
        // this execution.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_intelschedule_log");
        newObj.set("model", plan.getLong("model.id"));
        newObj.set("plan", plan.getLong("id"));
        newObj.set("executor", RequestContext.get().getUserId());
        newObj.set("operationname", operationName);
        newObj.set("execoperation", execType);
        newObj.set("begintime", new Date());

        // The returned array is the handle that the finishing methods update. It is also the
        // source of the log id that IntelligentSchedulePlan.getParamMap reads from element 0.
        return SaveServiceHelper.save(new DynamicObject[] {newObj});
    }

    /**
     * logSuccess:(成功执行调用)<br/>
     * @param updateObj 参数
     * @param desc msg信息
     */
    public static void logSuccess(DynamicObject[] updateObj,String desc) {
        // A null array means logBegin never returned (for example, it threw). In that case there
        // is nothing to update, so the call does nothing.
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            // Status 1 marks success and logFail writes 0. IntelligentSchedulePlan reads this
            // value back as a string and compares it with the configured result types to decide
            // whether to notify.
            obj.set("execstatus", 1);
            // A null or empty desc is stored as given. Otherwise the text is cut to
            // MAX_LENGTH_DESC characters.
            obj.set("desc", StringUtils.isEmpty(desc) ? desc : ((desc.length() < MAX_LENGTH_DESC) ? desc : desc.substring(0, MAX_LENGTH_DESC)));
        }
        SaveServiceHelper.save(updateObj);
    }

    /**
     * logSuccessForMergeEndTime:(根据合并进度设置成功执行调用)<br/>
     * @param updateObj 参数
     * @param desc msg信息
     */
    public static void logSuccessForMergeEndTime(DynamicObject[] updateObj,String desc,String endTime) {
        if (updateObj == null) {
            return;
        }
        // endTime must be a decimal millisecond count, such as the merge progress end time. A
        // non-numeric value throws before any row is changed.
        long time = Long.parseLong(endTime);
        for (DynamicObject obj : updateObj) {
            // Unlike logSuccess, the end time comes from the merge progress rather than the
            // current clock.
            obj.set("endtime", time);
            obj.set("execstatus", 1);
            obj.set("desc", StringUtils.isEmpty(desc) ? desc : ((desc.length() < MAX_LENGTH_DESC) ? desc : desc.substring(0, MAX_LENGTH_DESC)));
        }
        SaveServiceHelper.save(updateObj);
    }

    /**
     *
     * @param updateObj 参数
     * @param desc msg信息
     */
    public static void logFail(DynamicObject[] updateObj,String desc) {
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            // Status 0 is the failure marker that is matched against the "resulttype" setting.
            obj.set("execstatus", 0);
            obj.set("desc", StringUtils.isEmpty(desc) ? desc : ((desc.length() < MAX_LENGTH_DESC) ? desc : desc.substring(0, MAX_LENGTH_DESC)));
        }
        SaveServiceHelper.save(updateObj);
    }

    /**
     * execPlan:(立即执行一个调度方案)<br/>
     */
    public static void execPlan(final Long planId) {
        // The language is captured on the calling thread because the async task may run under
        // another context. process() puts it back into that context when it is not null.
        Lang lang = RequestContext.get().getLang();
        // Passing true marks a manual run. The plan's end date is then not checked, and the
        // current user is recorded as executor.
        BatchProcessHelper.handleAsync(() -> new IntelligentSchedulePlan().process(planId, true, lang));
    }

    /**
     * sendMessage:(发送消息)<br/>
     * @param plan 调度方案
     * @param desc msg信息
     */
    public static void sendMessage(DynamicObject plan, String desc) {
        if (plan == null) {
            return;
        }
        // "sendtype" holds comma-separated type codes. An empty value splits into one blank
        // element, so the list is never empty; the blank check in the loop skips it.
        List<String> sendTypeList = Arrays.asList(plan.getString("sendtype").split(","));
        DynamicObjectCollection receivers = plan.getDynamicObjectCollection("receiver");
        if (receivers.isEmpty() || sendTypeList.isEmpty()) {
            return;
        }
        // 发送短信，邮箱，云之家，需要转换一下基础资料；云之家只需要人即可
        List<Long> receiverList = receivers.stream().map(receiver -> receiver.getLong("fbasedataid.id")).collect(Collectors.toList());
        // A single query loads phone and email for all receivers, and both the SMS and email
        // branches reuse it.
        DynamicObjectCollection receiverDyCol = QueryServiceHelper.query("bos_user", "phone,email", new QFBuilder("id", QCP.in, receiverList).toArray());
        for (String sendtype : sendTypeList) {
            if (StringUtil.isEmptyString(sendtype)) {
                continue;
            }
            // A type that does not match a handled enum case falls to default and sends nothing.
            switch (MessageTypeEnum.searchByType(sendtype)) {
                case MSG_YZJ :
                    MessageBcmServiceHelper.sendYZJMessage(receiverList, desc);
                    break;
                case MSG_SHORT :
                    MessageBcmServiceHelper.sendShortMessage(receiverDyCol.stream().map(receiver -> receiver.getString("phone")).collect(Collectors.toList()), desc);
                    break;
                case MSG_EMAIL :
                    // desc is passed as both text arguments of the email call.
                    MessageBcmServiceHelper.sendEmailMessage(receiverDyCol.stream().map(receiver -> receiver.getString("email")).collect(Collectors.toList()), desc, desc);
                    break;
                default:
                    break;
            }
        }
    }
}
