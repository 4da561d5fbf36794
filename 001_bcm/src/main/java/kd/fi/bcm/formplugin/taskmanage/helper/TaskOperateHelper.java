/*
 * Submits and withdraws the steps of one user task in a consolidation task record, then persists
 * the resulting statuses and finish counts. A public entry point loads the step model, the private
 * finish method checks the member's write permission, and doFinish or doCancel decides which steps
 * change, running each step's configured related operation through a StatusContext when required.
 * saveStatus then writes the step rows, the next step, the task and possibly the task record in
 * one new transaction. checkFinishByActivity only runs the same precondition checks without saving
 * anything. The remaining helpers build and store the user's selection of model, scenario, year,
 * period and organisation for a step.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 流程操作辅助类
 *
 */
public class TaskOperateHelper {

    /**
     * Parses the current request's user id string as a long; a non-numeric id would throw
     * NumberFormatException from Long.parseLong.
     */
    private static long getUserId(){
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 操作前检查：提交时检查前置依赖的步骤，退回时检查当前步骤是否可退回
     * @param isFinishOper 是提交操作还是退回操作
     */
    public static TaskOperateResult checkFinishByActivity(Long usertaskinfoId,boolean isFinishOper){
        // Check-only path: messages are collected into the returned result and no status is saved,
        // so callers must inspect the result before calling finish.
        TaskOperateResult result = TaskOperateResult.of();

        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());

        if(isFinishOper){
            checkFinishByDependlast(userTaskModel,usertaskinfo,result);
        }else{
            checkCancel(usertaskinfo,result);
        }
        return result;
    }

    /**
     * 仅在活动配置了关联操作时提交或退回，不执行当前步骤自身的关联操作
     */
    public static TaskOperateResult finishByActivity(Long usertaskinfoId,boolean isFinishOper){
        // An invalid id yields an empty result with no messages, so nothing is loaded or saved.
        if(!LongUtil.isvalidLong(usertaskinfoId)){
            return TaskOperateResult.of();
        }
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        //关联操作为空，直接返回
        if(TaskRelaOperEnum.NULL == usertaskinfo.getActivityModel().getRelevantop()){
            return TaskOperateResult.of();
        }
        // Passing false means the current step's own related operation is skipped, while earlier
        // unfinished steps with related operations still run theirs inside doFinish.
        return finish(usertaskinfo,isFinishOper,false);
    }

    /**
     * Public entry that also runs the current step's related operation (doRelevantop true);
     * invalid ids return an empty result without touching data.
     */
    public static TaskOperateResult finish(Long usertaskinfoId,boolean isFinishOper){
        if(!LongUtil.isvalidLong(usertaskinfoId)){
            return TaskOperateResult.of();
        }
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        return finish(usertaskinfo,isFinishOper,true);
    }


    /**
     * 任务提交和退回，提交和退回都用的此方法，区别是进入此方法前的参数不一样，且处理逻辑有所区别，所以用boolean值isFinishOper 来区分
     * @param usertaskinfo
     * @param isFinishOper 是提交操作还是退回操作
     * @param doRelevantop 是否执行当前步骤的关联操作
     */
    private static TaskOperateResult finish(UserTaskInfoModel usertaskinfo,boolean isFinishOper,boolean doRelevantop){
        // Loads the task and its record first because the permission check needs the record's
        // model id and the task's dimension and member.
        Long usertaskId = usertaskinfo.getUsertask();
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskId);

        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());
        //检查当前成员的写权限
        Set<Long> hasPermIds = PermissionServiceImpl.getInstance(taskRecord.getModelId()).matchWritePermMembers(userTaskModel.getDimension(),
                userTaskModel.getDimensiontype(),
                Collections.singletonList(userTaskModel.getMember()));
        // Only the task's single member is checked; if the permission service does not return it,
        // a NO_PERM message with the member name is returned before any step is changed.
        if(!hasPermIds.contains(userTaskModel.getMember())){
            TaskOperateResult result = TaskOperateResult.of();
            result.add(TaskOperateMsgEnum.NO_PERM, userTaskModel.getMemberName());
            return result;
        }

        List<UserTaskInfoModel> usertaskinfoList = null;
        // Empty strings mean "leave unchanged": saveStatus only writes task and record status when
        // these are non-empty.
        String usertaskStatus = userTaskModel.getStatus(),newUsertaskStatus="",newRecordStatus="";
        TaskOperateResult result;
        if(isFinishOper){
            result = doFinish(taskRecord,userTaskModel,usertaskinfo,doRelevantop);
            usertaskinfoList = result.getSuccessList();
            if(CollectionUtils.isNotEmpty(usertaskinfoList)){
                //如果任务状态是已完成，这里不需要做状态变更动作；
                if(!Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())){
                    boolean usertaskFinish = UserTaskHelper.userTaskFinish(usertaskId,usertaskinfoList);
                    newUsertaskStatus = usertaskFinish ? TaskStatusEnum.FINISH.getCode() : "";
                    boolean recordFinish = usertaskFinish ? UserTaskHelper.taskRecordFinish(usertaskId, userTaskModel.getTaskrecord()) : false;
                    newRecordStatus = recordFinish ? TaskStatusEnum.FINISH.getCode() : "";
                }
            }
        }else{
            result = doCancel(taskRecord,userTaskModel,usertaskinfo,doRelevantop);
            usertaskinfoList = result.getSuccessList();
            if(CollectionUtils.isNotEmpty(usertaskinfoList)){
                // Withdrawing from a finished task reopens both the task and its record as
                // PROCESSING; a task already in progress keeps its status.
                if(Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())){
                    //任务原为已完成，退回后变更为处理中
                    newUsertaskStatus = TaskStatusEnum.PROCESSING.getCode();
                    newRecordStatus = TaskStatusEnum.PROCESSING.getCode();
                }
            }
        }

        // An empty success list means the check failed or the first related operation failed, so
        // the result is returned with its messages and nothing is saved.
        if(CollectionUtils.isEmpty(usertaskinfoList)){
            return result;
        }

        //列表中最后一个即本次操作的当前步骤
        UserTaskInfoModel curUsertaskinfo = usertaskinfoList.get(usertaskinfoList.size()-1);
        // By default the task's current activity becomes the activity of the last step in the
        // success list.
        Long curActivityId = curUsertaskinfo.getActivity();
        //提交时存在，退回时不存在
        Long nextUsertaskinfoId = null;
        if(isFinishOper){
            //查找自己的下一步
            List<UserTaskInfoModel> nextList = UserTaskHelper.nextUserTaskInfo(userTaskModel.getId(),curUsertaskinfo.getExecuteseq());
            //若存在下一步，那么任务的当前操作步骤就是下一步；否则就是自己--若自己是最后一步时；
            if(CollectionUtils.isNotEmpty(nextList)){
                curActivityId = nextList.get(0).getActivity();
                nextUsertaskinfoId = nextList.get(0).getId();
            }
        }

        // Data is persisted before the result is filled, so an exception from saveStatus leaves
        // the result without status, activity or description.
        saveStatus(userTaskModel,usertaskinfoList,curActivityId,newUsertaskStatus,newRecordStatus,nextUsertaskinfoId);

        result.setNewRecordStatus(newRecordStatus);
        result.setCurActivityId(curActivityId);
        result.setOperDescriotion(getOpDescriotion(taskRecord,userTaskModel,usertaskinfoList));
        return result;
    }

    /**
     * 检查当前步骤是否可提交，返回未完成的步骤列表
     */
    private static List<UserTaskInfoModel> checkFinishByDependlast(UserTaskModel usertask,UserTaskInfoModel curUsertaskinfo, TaskOperateResult result){
        // Re-submitting an already finished step records FINISHED and returns an empty list;
        // doFinish stops when the result is no longer successful.
        if(Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())){
            result.add(TaskOperateMsgEnum.FINISHED);
            return Collections.emptyList();
        }
        //获取本任务的所有活动及子任务信息；
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(usertask.getId(), curUsertaskinfo.getExecuteseq());
        if(CollectionUtils.isEmpty(usertaskinfoList)){
            return usertaskinfoList;
        }
        //获取本任务的所有活动及子任务中状态为未完成的
        List<UserTaskInfoModel> noFinishList = usertaskinfoList.stream().filter(item -> !Objects.equals(TaskStatusEnum.FINISH.getCode(), item.getStatus())).collect(Collectors.toList());
        // Blocking needs at least one other unfinished step, hence size above one; e.g. steps A
        // finished, B unfinished with isdependlast "1", C current gives list [B, C] and a
        // NEED_FINISH_BEFORE message naming B.
        if(noFinishList.size() > 1){
            for(UserTaskInfoModel e : noFinishList){
                if(Objects.equals(e.getId(), curUsertaskinfo.getId())){
                    //当前的usertaskinfo除外
                    continue;
                }
                //存在一个未完成的并且设置了必须等其他活动提交后才能提交的活动类型，那么此活动不能提交；
                if(Objects.equals("1",e.getActivityModel().getIsdependlast())){
                    result.add(TaskOperateMsgEnum.NEED_FINISH_BEFORE, ((OrmLocaleValue) e.getActivityModel().getActName()).getLocaleValue());
                    // Only the first blocking step is reported.
                    break;
                }
            }
        }
        // The list is returned even when blocked; doFinish ignores it because the result then
        // carries a message.
        return noFinishList;
    }

    /**
     * Returns whether the step may be withdrawn and records the reason in the result when it may
     * not.
     */
    private static boolean checkCancel(UserTaskInfoModel curUsertaskinfo, TaskOperateResult result){
        // Only a finished step can be withdrawn; any other status adds CANCELED.
        if(!Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())){
            result.add(TaskOperateMsgEnum.CANCELED);
            return false;
        }

        Long usertaskId = curUsertaskinfo.getUsertask();
        //获取本任务的所有活动及子任务信息
        List<UserTaskInfoModel> list = UserTaskHelper.loadUserTaskInfo(usertaskId,null);
        int index = 0;
        boolean flag = false;
        for(UserTaskInfoModel e : list){
            if(Objects.equals(e.getId(), curUsertaskinfo.getId())){
                //当前步骤是最后一步，或其下一步未完成时，才可退回
                if(index == list.size()-1 || (index+1 < list.size() && !Objects.equals(TaskStatusEnum.FINISH.getCode(),list.get(index+1).getStatus()))){
                    flag = true;
                    break;
                }
            }
            index++;
        }
        if(!flag){
            result.add(TaskOperateMsgEnum.NO_LAST_FINISH, ((OrmLocaleValue) curUsertaskinfo.getActivityModel().getActName()).getLocaleValue());
        }
        return flag;
    }

    /**
     * 依次完成未完成的步骤，关联操作失败时停止
     */
    private static TaskOperateResult doFinish(TaskRecordModel taskRecord,UserTaskModel usertask,UserTaskInfoModel curUsertaskinfo,boolean doRelevantop) {
        // Finishes unfinished steps in list order and stops at the first related operation that
        // fails, so the success list is always a prefix of that list.
        TaskOperateResult result = TaskOperateResult.of();
        List<UserTaskInfoModel> noFinishList = checkFinishByDependlast(usertask,curUsertaskinfo,result);
        if(!result.getResult().isSuccess()){
            return result;
        }
        boolean relevantop;
        int index = 0;
        // One context is shared by all steps; entity and fixed members are set once, and init and
        // setUserTaskInfoId re-point it at each step before its operation runs.
        StatusContext ctx = new StatusContext();
        ctx.setEntityMemberId(getEntityMemberId(usertask));
        setFixedItem(ctx,usertask,taskRecord);
        for(UserTaskInfoModel e : noFinishList){
            TaskRelaOperEnum operEnum = e.getActivityModel().getRelevantop();
            //其他步骤有关联操作即执行，本步骤还需doRelevantop为真
            relevantop = !Objects.equals(e.getId(),curUsertaskinfo.getId()) ? operEnum != TaskRelaOperEnum.NULL : operEnum != TaskRelaOperEnum.NULL && doRelevantop;
            if(relevantop){
                ctx.init(e.getActivityModel(),null);
                ctx.setUserTaskInfoId(e.getId());
                ResultBox statusResult = doRelevantop(ctx, operEnum, true, f -> AbstractStatus.getInstance(ctx).finish());
                result.setLastStatusResult(statusResult);
                result.setOperName(operEnum.getName());
                // Null or false data from the operation stops the loop before this step is marked,
                // so the failed step and later ones stay unfinished.
                if(null == statusResult.getData() || !(Boolean) statusResult.getData()){
                    break;
                }
            }
            // Only the in-memory model is marked here; saveStatus copies these statuses to the
            // database rows.
            e.setStatus(TaskStatusEnum.FINISH.getCode());
            index++;
        }
        // Example: three unfinished steps with the second operation failing leave index at 1, so
        // only the first step is saved as finished.
        result.setSuccessList(noFinishList.subList(0,index));
        return result;
    }

    /**
     * Withdraws only the given step; when doRelevantop is false, or no related operation is
     * configured, it is simply reopened.
     */
    private static TaskOperateResult doCancel(TaskRecordModel taskRecord,UserTaskModel usertask,UserTaskInfoModel curUsertaskinfo,boolean doRelevantop) {
        TaskOperateResult result = TaskOperateResult.of();
        TaskRelaOperEnum operEnum = curUsertaskinfo.getActivityModel().getRelevantop();
        if(operEnum != TaskRelaOperEnum.NULL && doRelevantop) {
            StatusContext ctx = new StatusContext();
            ctx.setEntityMemberId(getEntityMemberId(usertask));
            setFixedItem(ctx, usertask, taskRecord);
            ctx.init(curUsertaskinfo.getActivityModel(), null);
            ctx.setUserTaskInfoId(curUsertaskinfo.getId());
            ResultBox statusResult = doRelevantop(ctx, operEnum, false, f -> AbstractStatus.getInstance(ctx).cancel());
            result.setLastStatusResult(statusResult);
            result.setOperName(operEnum.getName());
            // A failed or null operation result returns without a success list, so finish saves
            // nothing.
            if (null == statusResult.getData() || !(Boolean) statusResult.getData()) {
                return result;
            }
        }
        // The reopened step is returned as a one-element success list, which finish treats as both
        // the changed and the current step.
        curUsertaskinfo.setStatus(TaskStatusEnum.PROCESSING.getCode());
        List<UserTaskInfoModel> list = new ArrayList<>(1);
        list.add(curUsertaskinfo);
        result.setSuccessList(list);
        return result;
    }

    private static void saveStatus(UserTaskModel userTaskModel,List<UserTaskInfoModel> usertaskinfoModelList,Long curActivityId,String newUsertaskStatus,String newRecordStatus,Long nextUsertaskinfoId) {
        // Collectors.toMap throws IllegalStateException if two models share an id; each loaded row
        // takes the status held by its in-memory model.
        Set<Long> usertaskinfoIds = usertaskinfoModelList.stream().map(item -> item.getId()).collect(Collectors.toSet());
        Map<Long, String> updateStatusMap = usertaskinfoModelList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item.getStatus()));
        DynamicObject[] usertaskinfoList = BusinessDataServiceHelper.load("bcm_usertaskinfo", "id,status,modifier,modifytime", new QFilter("id", "in", usertaskinfoIds).toArray());
        for(DynamicObject e : usertaskinfoList){
            e.set("modifier",getUserId());
            e.set("modifytime", TimeServiceHelper.now());
            e.set("status",updateStatusMap.get(e.getLong("id")));
        }

        //仅提交时存在下一步，将其状态置为处理中
        DynamicObject nextUsertaskinfo = null;
        // A next step id is only passed on submit, when a later step exists.
        if(null != nextUsertaskinfoId){
            nextUsertaskinfo = BusinessDataServiceHelper.loadSingle(nextUsertaskinfoId,"bcm_usertaskinfo","id,status,modifier,modifytime");
            nextUsertaskinfo.set("modifier",getUserId());
            nextUsertaskinfo.set("modifytime", TimeServiceHelper.now());
            nextUsertaskinfo.set("status",TaskStatusEnum.PROCESSING.getCode());
        }

        //提交时按更新的步骤数累加完成数，退回时扣减
        int recordFinishnumUpdate =0;
        Pair<Integer, Integer> recordProgress=null;
        // The direction comes from the first model's status: FINISH adds the list size, anything
        // else subtracts it. E.g. stored progress 3 with two steps finished gives finishnum 5;
        // withdrawing one step gives 2.
        int usertaskFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(),usertaskinfoModelList.get(0).getStatus()) ? usertaskinfoModelList.size() : -(usertaskinfoModelList.size());
        Pair<Integer, Integer> progress = UserTaskHelper.getUserTaskFinishProgress(userTaskModel.getId());
        DynamicObject usertaskDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getId(), "bcm_usertask", "id,activity,status,modifier,modifytime,finishnum");
        usertaskDyn.set("activity",curActivityId);
        // The new finish count is the helper's current progress count plus the delta computed
        // above.
        usertaskDyn.set("finishnum",progress.p1+usertaskFinishnumUpdate);
        usertaskDyn.set("modifier",getUserId());
        usertaskDyn.set("modifytime",TimeServiceHelper.now());

        if(StringUtils.isNotEmpty(newUsertaskStatus)){
            usertaskDyn.set("status",newUsertaskStatus);
            // The record's finish count changes by one only when the task's own status changes: +1
            // when it becomes FINISH, -1 when it is reopened.
            recordFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(),newUsertaskStatus) ? 1 : -1;
            recordProgress = UserTaskHelper.getTaskRecordFinishProgress(userTaskModel.getTaskrecord());
        }
        DynamicObject recordDyn = null;
        // The record row is loaded and saved only when the task status changed; its finish count
        // is updated even if newRecordStatus is empty.
        if(null != recordProgress){
            recordDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getTaskrecord(), "bcm_taskrecord", "id,status,modifier,modifytime,finishnum");
            if(StringUtils.isNotEmpty(newRecordStatus)){
                recordDyn.set("status",newRecordStatus);
            }
            recordDyn.set("finishnum",recordProgress.p1+recordFinishnumUpdate);
            recordDyn.set("modifier",getUserId());
            recordDyn.set("modifytime",TimeServiceHelper.now());
        }
        // All rows are saved in a new transaction independent of any caller transaction; any
        // failure marks it for rollback and is rethrown as KDBizException carrying the original
        // message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(usertaskinfoList);
                if(null != nextUsertaskinfo){
                    SaveServiceHelper.save(new DynamicObject[]{nextUsertaskinfo});
                }
                SaveServiceHelper.save(new DynamicObject[]{usertaskDyn});
                if(null != recordDyn){
                    SaveServiceHelper.save(new DynamicObject[]{recordDyn});
                }
            } catch (Throwable ex) {
                tx.markRollback();
                throw new KDBizException(ex,new ErrorCode("",ex.getMessage()));
            }
        }
    }

    /**
     * 获取任务实体对应的实体主键
     */
    public static Long getEntityMemberId(Object usertaskObj){
        // Accepts either a task DynamicObject or a UserTaskModel; returns the member id only when
        // the task's dimension is the Entity tree model, otherwise 0, as for any other object
        // type.
        long defValue=0;
        if(usertaskObj instanceof DynamicObject){
            DynamicObject usertask = (DynamicObject) usertaskObj;
            return Objects.equals(usertask.getString("dimensiontype"), SysDimensionEnum.Entity.getMemberTreemodel()) ? usertask.getLong("member_id") : defValue;
        }else if(usertaskObj instanceof UserTaskModel){
            UserTaskModel usertask = (UserTaskModel) usertaskObj;
            return Objects.equals(usertask.getDimensiontype(), SysDimensionEnum.Entity.getMemberTreemodel()) ? usertask.getMember() : defValue;
        }else {
            return defValue;
        }
    }

    /**
     * Fills the context's filter members from the record's model id and filter info, the model
     * number found through MemberReader, and the task's own member as the organisation item.
     */
    private static void setFixedItem(StatusContext ctx,UserTaskModel usertask,TaskRecordModel taskRecord) {
        Long modelId = taskRecord.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        //任务对应的组织成员
        SimpleItem orgItem = SimpleItem.newOne(usertask.getMember(),usertask.getMemberNumber());
        ctx.setFilterMembers(modelId,taskRecord.getFilterMemberInfo(true),modelNumber,orgItem);
    }

    /**
     * Watchable operations run through MethodOpProxy under the business app id, model number and
     * the COMMIT or BACK stage item; others call the status function directly. The function's
     * argument is unused, so null is passed.
     */
    private static ResultBox doRelevantop(StatusContext ctx,TaskRelaOperEnum operEnum,boolean isFinishOper,Function<Object,ResultBox> status){
        ResultBox result ;
        //可监控的操作通过操作代理执行
        if(operEnum.isWatchable()){
            StageOpTypeEnum stageOpEnum = isFinishOper ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;
            result = MethodOpProxy.createInstance(getBizAppId(),ctx.getFixedItem().getModelNum(), MergeControlListPlugin.class, stageOpEnum.getItem())
                    .executeWithResult(() -> status.apply(null));
        }else{
            result = status.apply(null);
        }
        return result;
    }

    /**
     * Thread cache key read by getBizAppId.
     */
    public static final String KEY_APPID="appId";


    /**
     * Falls back to "cm" when the thread cache has no non-empty app id.
     */
    public static String getBizAppId(){
        String appId = (String) ThreadCache.get(KEY_APPID);
        return StringUtils.isNotEmpty(appId) ? appId : "cm";
    }

    /**
     * The fourth placeholder is filled with "%s" plus the success label, so the returned text can
     * be formatted once more by the caller. Activity names are joined with "|", e.g.
     * "Collect|Review".
     */
    private static String getOpDescriotion(TaskRecordModel taskRecord,UserTaskModel usertask,List<UserTaskInfoModel> usertaskinfoList){
        String opDescriotion = ResManager.loadKDString("任务[%1$s] 组织[%2$s] 活动[%3$s]，%4$s","TaskOperateHelper_2", "fi-bcm-formplugin",new Object[0]);
        String templateName = taskRecord.getTaskTemplateModel().getName();
        String orgName = usertask.getMemberName();
        String actNames = org.apache.commons.lang3.StringUtils.join(usertaskinfoList.stream().map(e -> e.getActivityModel().getActNameString()).collect(Collectors.toList()),"|");
        return String.format(opDescriotion,templateName,orgName,actNames,"%s"+ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Builds the selection from the task: organisation only for Entity-dimension tasks, its
     * consolidation scheme from the entity tree node, and scenario, year and period ids from the
     * record's filter members, each null when absent. The model id comes from the argument, not
     * from the record.
     */
    public static UserSelectModel builtUserSelectModel(IFormView formView, Long modelId, UserTaskInfoModel usertaskinfo) {
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        String modelIdStr = String.valueOf(modelId);
        String entityId = Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), userTaskModel.getDimensiontype()) ? String.valueOf(userTaskModel.getMember()) : null;
        String cslScheme = null;
        Map<String, Tuple<Long, String, String>> filterMemberMap = taskRecord.getFilterMemberInfo(false);
        String sceneId = getMemberId(filterMemberMap, SysDimensionEnum.Scenario);
        String yearId = getMemberId(filterMemberMap, SysDimensionEnum.Year);
        String periodId = getMemberId(filterMemberMap, SysDimensionEnum.Period);
        if(StringUtils.isNotEmpty(entityId)){
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(entityId));
            cslScheme = String.valueOf((Long) node.getProperty("cslscheme.id"));
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(formView));
        userModel.setModel(modelIdStr);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setCslScheme(cslScheme);
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        return userModel;
    }

    /**
     * Looks up the filter entry by the dimension's number and returns its first element as a
     * string, or null when the dimension is not filtered.
     */
    private static String getMemberId(Map<String, Tuple<Long, String, String>> filterMemberMap, SysDimensionEnum dimensionEnum){
        Tuple<Long, String, String> t = filterMemberMap.get(dimensionEnum.getNumber());
        return null != t ? String.valueOf((Object) t.p1) : null;
    }

    /**
     * Saves the selection first, then caches the user's model-to-entity relation only when an
     * organisation is set; Long.valueOf throws if the model id is not numeric.
     */
    public static void saveUserSelect(UserSelectModel userModel) {
        UserSelectUtil.savetUserSelect(userModel);

        Long modelId = Long.valueOf(userModel.getModel());
        String entityId = userModel.getOrg();
        if(StringUtils.isNotEmpty(entityId)){
            //设置关联实体和模型对应关系缓存
            UserSelectServiceHelper.setEntity(getUserId(),modelId,entityId);
        }
    }

}
