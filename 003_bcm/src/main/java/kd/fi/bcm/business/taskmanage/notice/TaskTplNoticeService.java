/*
 * Sends task-management notifications through the message center, driven either by a task record
 * or by template activities. For a task record, recipients come from the entity members covered by
 * the template's distribution dimensions, and each user gets one message that lists the orgs they
 * were found under. For activities, each activity with notice switched on gets its own content,
 * with current, previous and next activity names filled in. Its recipients come from the template
 * distribution or from an assigned user/group list, filtered by menu permission, and one message
 * is sent per activity. Channel codes are converted to notify types before each MessageInfo is
 * built, and ThreadCache reuses template and group lookups within a thread.
 */
package kd.fi.bcm.business.taskmanage.notice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActMsgEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless holder of static methods; the only cross-call sharing is through ThreadCache and the
 * parameter maps passed between the private helpers.
 */
public class TaskTplNoticeService {

    /**
     * 根据活动id批量发送消息，按通知设置发送
     *
     * @param activityIds
     * @param taskRecordId
     * @param usertaskId
     */
    private static void sendMsgByActivity(List<Long> activityIds, Long taskRecordId, Long usertaskId) {
        // Returns before any load, so an empty or null id list sends nothing.
        if (CollectionUtils.isEmpty(activityIds)) return;
        DynamicObject[] activitys = BusinessDataServiceHelper.load(activityIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_tasktplactivity"));
        // Models follow the order of the loaded array, which is the order in which activities are
        // later notified.
        List<TaskTemplateActModel> models = new ArrayList<>(activityIds.size());
        Arrays.stream(activitys).forEach(s -> models.add(TaskTemplateActModel.dynToModel(s)));

        // The record and user task are loaded once and shared by every activity in the batch.
        TaskRecordModel taskRecord = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
        UserTaskModel userTask = UserTaskModel.dynToModel(usertaskId);
        sendMsgByTaskTpl(models, taskRecord, userTask);

    }

    /**
     * 根据用户任务记录表id批量发送消息，按通知设置发送
     *
     * @param userTaskInfoModels
     */
    public static void sendMsgByUserTaskInfo(List<UserTaskInfoModel> userTaskInfoModels) {
        // Null or empty input sends nothing.
        if (CollectionUtils.isEmpty(userTaskInfoModels)) return;
        List<Long> ids = new ArrayList<>(userTaskInfoModels.size());
        // The record and user task are read from the first entry only, so every entry is treated
        // as belonging to that same record and user task.
        Long taskRecordId = userTaskInfoModels.get(0).getUserTaskModel().getTaskrecord();
        Long usertaskId = userTaskInfoModels.get(0).getUsertask();
        userTaskInfoModels.forEach(s -> ids.add(Long.valueOf(s.getActivity())));
        sendMsgByActivity(ids, taskRecordId, usertaskId);
    }


    /**
     * 任务记录消息通知
     *
     * @param taskRecord
     */
    public static void sendMsgByTaskRecord(TaskRecordModel taskRecord, TaskTemplateModel taskTemplate) {
        // Nothing is sent when notice is disabled or the content is null or empty.
        if (TaskSwitchStatusEnum.DISABLE == taskRecord.getNotice() ||
                taskRecord.getNoticeContent() == null || "".equals(taskRecord.getNoticeContent()))
            return;
        Map<Long, Object> user2msg = groupMsg(taskRecord, taskTemplate);
        String channel = taskRecord.getMessageNoticeMode();
        sendMsgDetail(channel, user2msg);
    }

    /**
     * Inverts the org-to-users map into user-to-orgs, so a user reached through several orgs gets
     * a single message. Example: org A {u1,u2} and org B {u1} give u1 {A,B} and u2 {A}.
     */
    private static Map<Long, Object> groupMsg(TaskRecordModel taskRecord, TaskTemplateModel taskTemplate) {
        Long modelId = taskTemplate.getModelId();
        Map<String, Set<Long>> org2user = getMsgUsersByOrgs(taskTemplate);
        String content = ((OrmLocaleValue) taskRecord.getNoticeContent()).getLocaleValue();
        Map<Long, Set<String>> user2org = new HashMap<>();
        org2user.forEach((k, v) -> {
            for (Long userId : v) {
                Set<String> orgs = user2org.get(userId);
                // A new set is created only on a user's first org; the put below stores it either
                // way.
                if (orgs == null)
                    orgs = new HashSet<>(8);
                orgs.add(k);
                user2org.put(userId, orgs);
            }
        });
        Map<Long, Object> user2msg = new HashMap<>(user2org.size());

        // The map is built once and reused for every user; getMessageParamsTpl overwrites the
        // entity key on each pass, so each user's text carries their own orgs.
        Map<String, String> messageParams = getMessageParams(taskRecord, null);
        user2org.forEach((k, v) -> {
            getMessageParamsTpl(messageParams, taskTemplate, v);
            // Content is rendered per user, because the entity placeholder differs between users.
            Object msgcontent = TaskNoticeContentHelper.getRealMessage(content, modelId, messageParams);
            user2msg.put(k, msgcontent);
        });
        return user2msg;
    }


    /**
     * 环节消息通知
     *
     * @param actModels
     */
    private static void sendMsgByTaskTpl(List<TaskTemplateActModel> actModels,
                                         TaskRecordModel taskrecord, UserTaskModel usertask) {
        // Built once from the record and user task, then updated per activity by
        // getMessageParamsAct before rendering.
        Map<String, String> messageParams = getMessageParams(taskrecord, usertask);
        // The ordered activity list of this user task supplies the previous/next activity names.
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(Long.valueOf(usertask.getId()), null);

        for (TaskTemplateActModel model : actModels) {
            // Activities with notice switched off are skipped and do not affect other activities'
            // parameters.
            if (!model.isNotice()) continue;
            TaskTemplateModel.DismodeEnum dismodel = model.getNoticedismode();
            String channel = model.getMessagechannel();
            String content = ((OrmLocaleValue) model.getNoticecontent()).getLocaleValue();
            getMessageParamsAct(messageParams, model, usertaskinfoList);
            content = TaskNoticeContentHelper.getRealMessage(content, taskrecord.getModelId(), messageParams);

            // Stays null when the mode is neither DEFAULT nor ASSIGN; the send call below then
            // returns without sending.
            List<Long> userList = null;
            if (TaskTemplateModel.DismodeEnum.DEFAULT == dismodel)
                userList = getMsgUsers(model.getTaskTemplateId());
            else if (TaskTemplateModel.DismodeEnum.ASSIGN == dismodel) {
                userList = getMsgUsersByAssign(model.getTaskTemplateActMsg());
            }

            //过滤菜单权限
            TaskPermHelper.filterActMenuPerm(userList, taskrecord.getModelId(), model.getActType().getMenuFormId());

            // One message carries the same content to every user in the filtered list.
            sendMsgDetail(channel, content, userList);
        }
    }

    /**
     * 给任务记录发消息
     *
     * @param channel
     * @param user2msg
     */
    private static void sendMsgDetail(String channel, Map<Long, Object> user2msg) {
        // Returns on an empty map or an empty channel, before any MessageInfo is built.
        if (user2msg == null || user2msg.size() == 0)
            return;
        if (StringUtils.isEmpty(channel))
            return;
        String notifyType = getNotifyType(channel);

        // One MessageInfo per user, since each user's content differs; all are built before any is
        // sent.
        List<MessageInfo> messageInfos = new ArrayList<>(4);
        user2msg.forEach((k, v) -> {
            MessageInfo message = getMessageInfoByType(notifyType, String.valueOf(v), Lists.newArrayList(k));
            messageInfos.add(message);
        });

        for (MessageInfo messageInfo : messageInfos) {
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    /**
     * 通过环节配置，给用户发送消息
     *
     * @param channel
     * @param content
     * @param userList
     */
    private static void sendMsgDetail(String channel, Object content, Collection<Long> userList) {
        // Returns on a null or empty recipient list or an empty channel.
        if (userList == null || userList.size() == 0)
            return;
        if (StringUtils.isEmpty(channel))
            return;
        String notifyType = getNotifyType(channel);
        MessageInfo messageInfo = getMessageInfoByType(notifyType, content.toString(), userList);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Converts a comma-separated code list into notify type names, skipping empty and unknown
     * codes. Example: "1,3" gives "yunzhijia,email"; "2,,9" gives "sms"; a list with no known code
     * gives "".
     */
    private static String getNotifyType(String channel) {
        String[] channels = channel.split(",");
        List<String> realchannels = new ArrayList<>(channels.length);
        for (String s : channels) {
            if (StringUtils.isEmpty(s)) continue;
            switch (s) { //(1=云之家，2=短信，3=邮件)
                case "1":
                    realchannels.add("yunzhijia");
                    break;
                case "2":
                    realchannels.add("sms");
                    break;
                case "3":
                    realchannels.add("email");
                    break;
            }
        }
        return String.join(",", realchannels);
    }

    /**
     * The title is a localized resource string shared by every notification; receivers are copied
     * into a new list for the message.
     */
    private static MessageInfo getMessageInfoByType(String type, String content, Collection<Long> receivers) {
        String title = ResManager.loadKDString("任务管理消息通知", "TaskTplNoticeService_1", "fi-bcm-business", new Object[0]);
        MessageInfo message = MessageServiceUtil.getBasicMessageInfo("message", type,
                title, content, Lists.newArrayList(receivers));
        return message;
    }

    /**
     * 获取消息人员
     *
     * @param taskTemplateId
     * @return
     */
    private static List<Long> getMsgUsers(Long taskTemplateId) {
        // Cached per thread by template id, so repeated activities of one template load the model
        // once.
        TaskTemplateModel model = ThreadCache.get(String.valueOf(taskTemplateId),
                () -> TaskTemplateModel.dynToModel(taskTemplateId));
        // Users of all orgs are merged and de-duplicated, keeping first-seen order.
        return getMsgUsersByOrgs(model).values().stream().flatMap(s -> s.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * Collects entity member ids from each distribution entry whose dimension number matches the
     * Entity dimension ignoring case, expanding the entry's member by its range; other dimensions
     * are ignored. Returns an empty map when no org id is found.
     */
    private static Map<String, Set<Long>> getMsgUsersByOrgs(TaskTemplateModel taskTemplate) {
        Map<String, Set<Long>> org2users = new HashMap<>(1);
        List<TaskTemplateDisdimEntry> dims = taskTemplate.getTaskTemplateDisdim();
        Long modelId = taskTemplate.getModelId();
        Set<Long> orgIds = new HashSet<>(16);
        for (TaskTemplateDisdimEntry entry : dims) {
            Long dimesionId = entry.getDisdimensionid();
            String dimNumber = MemberReader.getDimensionNumById(dimesionId);
            if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNumber)) {
                int range = entry.getRange();
                Long valueid = entry.getMemberid();
                orgIds.addAll(QueryMemberDetailsHelper.queryMemberIdsMapByRange("bcm_entitymembertree",
                        valueid, range, String.valueOf(modelId), DetailTypeEnum.OTHERS).keySet());
            }
        }
        if (orgIds.size() > 0) {
            // Ids are turned into member numbers because the permission lookup is keyed by number.
            List<String> orgNumbers = getOrgNumbers(modelId, orgIds);
            org2users = MemberPermHelper.getHasEntityPermByNumber(modelId, orgNumbers);
        }
        return org2users;
    }

    private static List<String> getOrgNumbers(Long modelId, Set<Long> orgIds) {
        List<String> orgNumbers = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
            orgNumbers.add(node.getNumber());
        }
        return orgNumbers;
    }

    /**
     * 指定人员
     *
     * @param msgEntryList
     * @return
     */
    private static List<Long> getMsgUsersByAssign(List<TaskTemplateActMsgEntry> msgEntryList) {
        // An empty or null list yields an empty, mutable list.
        if (CollectionUtils.isEmpty(msgEntryList))
            return new ArrayList<>(2);
        List<Long> userList = new ArrayList<>(msgEntryList.size());
        List<Long> userGroup = new ArrayList<>(msgEntryList.size());
        for (TaskTemplateActMsgEntry msgEntry : msgEntryList) {
            // Entries typed as neither USER nor GROUP are ignored.
            if (msgEntry.getUsertype() == TaskTemplateModel.UserTypeEnum.USER)
                userList.add(msgEntry.getUser());
            else if (msgEntry.getUsertype() == TaskTemplateModel.UserTypeEnum.GROUP)
                userGroup.add(msgEntry.getUser());
        }
        if (CollectionUtils.isNotEmpty(userGroup)) {
            // The cache key is the group list's string form, e.g. "[10, 20]", so only the same
            // groups in the same order reuse the query result.
            Set<Long> ids = ThreadCache.get(userGroup.toString(), () -> {
                DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds(userGroup);
                return users.stream().map(s -> s.getLong("user")).collect(Collectors.toSet());
            });
            userList.addAll(ids);
        }
        // Removes users listed both directly and through a group, keeping first occurrence order.
        return userList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Maps each filter dimension number to "[number name]" of the record's member; e.g. member E01
     * named Head gives "[E01 Head]".
     */
    private static Map<String, String> getMessageParams(TaskRecordModel taskRecord, UserTaskModel userTask) {
        Map<String, String> map = new HashMap<>(8);
        List<TaskRecordModelFilterMemEntry> filterMems = taskRecord.getTaskRecordModelFilterMemEntry();
        for (TaskRecordModelFilterMemEntry e : filterMems) {
            String membermodel = e.getDimensionMembermodel();
            // When the entry has no member model, it is derived from the dimension number, and
            // that number is also written back onto the entry so it can serve as the key below.
            if (StringUtils.isEmpty(membermodel)) {
                String dimensionNumber = MemberReader.getDimensionNumById(e.getDimensionId());
                membermodel = SysDimensionEnum.getEnumByNumber(dimensionNumber).getMemberTreemodel();
                e.setDimensionNumber(dimensionNumber);
            }
            Long memberId = e.getMemberId();
            IDNumberTreeNode member = MemberReader.findMemberById(taskRecord.getModelId(), membermodel, memberId);
            map.put(e.getDimensionNumber(), format(member.getNumber() + " " + member.getName()));
        }
        // Put after the filter members, so the user task's own member replaces any filter value
        // for the same dimension.
        if (null != userTask) {
            SysDimensionEnum disdim = SysDimensionEnum.getEnumByMemberTreemodel(userTask.getDimensiontype());
            map.put(disdim.getNumber(), format(userTask.getMemberNumber() + " " + userTask.getMemberName()));
        }
        return map;
    }

    /**
     * Only the first distribution dimension entry decides whether the org list is added.
     */
    private static void getMessageParamsTpl(Map<String, String> messageParams, TaskTemplateModel taskTemplate, Collection<String> relatedOrgs) {
        List<TaskTemplateDisdimEntry> disdims = taskTemplate.getTaskTemplateDisdim();
        if (CollectionUtils.isEmpty(disdims)) return;

        String dimNumber = MemberReader.getDimensionNumById(disdims.get(0).getDisdimensionid());
        //如果是实体且不为空，带出根据实体下发的组织
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !CollectionUtils.isEmpty(relatedOrgs)) {
            // The orgs are joined in set iteration order, e.g. {E01,E02} gives "[E01,E02]".
            messageParams.put(dimNumber, format(String.join(",", relatedOrgs)));
        }

    }

    /**
     * Finds the activity's position in the user task's list and takes its neighbours' names.
     * Example: list [A,B,C] and model B give PACT "[A]" and NACT "[C]"; for model A, PACT is
     * removed and NACT is "[B]".
     */
    private static void getMessageParamsAct(Map<String, String> messageParams, TaskTemplateActModel model, List<UserTaskInfoModel> usertaskinfoList) {
        messageParams.put("CACT", format(model.getActNameString()));
        String preAct = "";
        String nextAct = "";
        int index = 0;
        for (UserTaskInfoModel e : usertaskinfoList) {
            // If the same activity id appears more than once, the neighbours of the last match
            // win.
            if (Objects.equals(Long.valueOf(e.getActivityModel().getId()), Long.valueOf(model.getId()))) {
                if (index > 0)
                    preAct = usertaskinfoList.get(index - 1).getActivityModel().getActNameString();
                if (index < usertaskinfoList.size() - 1)
                    nextAct = usertaskinfoList.get(index + 1).getActivityModel().getActNameString();
            }
            index++;
        }

        // Removing the key when there is no neighbour keeps a value left by the previous activity
        // in the shared map from leaking into this message.
        if (StringUtils.isNotEmpty(preAct))
            messageParams.put("PACT", format(preAct));
        else
            messageParams.remove("PACT");

        if (StringUtils.isNotEmpty(nextAct))
            messageParams.put("NACT", format(nextAct));
        else
            messageParams.remove("NACT");
    }

    /**
     * Wraps any value in square brackets, e.g. "Review" becomes "[Review]"; a null value becomes
     * "[null]".
     */
    private static String format(String value) {
        return String.format("[%s]", value);
    }

}
