/*
 * Manages consolidation task records: pausing and resuming them, paged queries, resetting
 * progress, and deleting a record together with its user tasks, templates and activities. It also
 * resolves which organisations take part in a task template and writes them to a staging table
 * keyed by a group id. It also works out which report templates or formula tables a user task must
 * fill in. getUserTaskReportProgress ties these together: it reads the record's activity-template
 * entries, removes per-organisation exclusions, then counts finished and submitted reports from
 * the report-status and formula-table-status queries. Every method is static and keeps no state
 * between calls.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
  * <p>任务记录相关帮助类</p>
  * 
*/
public class TaskRecordServiceHelper {

    /**
     * 开始执行
     *
     * @param taskRecordId 任务记录id
     * @param begin 是否开启，否则终止
     * @return kd.fi.bcm.business.taskmanage.model.TaskRecordModel
     */
    public static TaskRecordModel beginRecord(Long taskRecordId, boolean begin) {
        // Only the fields read or written here are loaded, so the returned model carries just id,
        // status, times, schedule id and modify time.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "bcm_taskrecord", "id,status,begintime,endtime,scheduleid,modifytime");
        String status = record.getString("status");
        // An empty newStatus means no transition applies and nothing is saved. For example,
        // begin=true on a RUNNING record leaves it as it is, and the unchanged record is still
        // converted and returned.
        String newStatus = "";
        if(begin && Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())){
            newStatus = TaskReocrdStatusEnum.RUNNING.getValue();
        }else if(!begin && !Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())){
            newStatus = TaskReocrdStatusEnum.SUSPEND.getValue();
        }
        if(StringUtils.isNotEmpty(newStatus)){
            record.set("status", newStatus);
            record.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(record);
        }
        return TaskRecordModel.dynObjToTaskRecordModel(record);
    }

    /**
     * 外部接口查询任务信息
     *
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @param pageIndex 第几页
     * @param pageSize 每页大小
     * @return kd.fi.bcm.common.Tuple<java.util.List<kd.fi.bcm.business.taskmanage.model.TaskRecordModel>,java.lang.Integer,java.lang.Integer>
     */
    public static Tuple<List<TaskRecordModel>,Integer,Integer> queryTaskRecordByApi(
            Date beginDate,
            Date endDate,
            Integer pageIndex,
            Integer pageSize) {
        // Filter-member entry fields are selected so the returned models can show the dimension
        // members each record was issued for.
        String selectProperties = "id,model,tasktemplate.name,filtermemberentry.dimension,filtermemberentry.member,endtime,begintime";
        // The lower bound on begintime is always applied, the upper bound only when endDate is
        // given. Only RUNNING records are returned.
        QFilter filter = new QFilter("begintime", QCP.large_equals, beginDate);
        if(null != endDate){
            filter.and("begintime", QCP.less_equals, endDate);
        }
        filter.and("status", QCP.equals, TaskReocrdStatusEnum.RUNNING.getValue());

        // Both totals stay null when paging is not requested; callers must handle null in the
        // second and third tuple slots.
        Integer totalSize = null;
        Integer totalPage = null;
        DynamicObject[] dynas;
        if(null != pageIndex && null != pageSize){
            DynamicObject total = QueryServiceHelper.queryOne("bcm_taskrecord", "count(1)", filter.toArray());
            totalSize = total.getInt(0);
            // Ceiling division, e.g. 25 rows with pageSize 10 gives 25 % 10 = 5, so 25 / 10 + 1 =
            // 3 pages; 20 rows gives exactly 2.
            totalPage = totalSize % pageSize == 0 ? totalSize / pageSize : (totalSize / pageSize) + 1;
            // pageIndex is treated as starting at 1 here and the load call receives pageIndex - 1.
            // Rows are ordered by begintime so page boundaries stay stable.
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime", pageIndex - 1, pageSize);
        }else{
            // Without both paging arguments, all matching records are loaded in begintime order.
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime");
        }
        return Tuple.create(TaskRecordModel.dynObjToTaskRecordModel(dynas), totalSize, totalPage);
    }

    /**
     * 删除任务记录
     *
     * @param recordIds
     * @return 任务记录对应的调度id集合
     */
    public static Set<String> deleteTaskRecord(Set<Long> recordIds) {
        // The builder is kept because the same id filter is used later for the record delete.
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskrecord", "id,tasktemplate,scheduleid,model", qfBuilder.toArray());
        // Every lookup below runs before the transaction opens, because the delete steps remove
        // the rows these ids come from. For example, report activity ids must be read before
        // bcm_tasktplactivity is cleared.
        Set<Long> taskTemplateIds = records.stream().map(row -> row.getLong("tasktemplate")).collect(Collectors.toSet());
        Set<Long> usertaskIds = QueryServiceHelper.query("bcm_usertask", "id", new QFilter("taskrecord", "in", recordIds).toArray()).stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Only activities of Report type are collected; their ids are the only key for removing
        // the per-organisation template exclusions later.
        Set<Long> reportActivityIds = QueryServiceHelper.query("bcm_tasktplactivity",
                        "id",
                        new QFBuilder("tasktemplate", "in", taskTemplateIds).add("type", "=", TaskActivityTypeEnum.Report.getType()).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Records without a schedule id are skipped, so the returned set holds only non-empty ids,
        // for the caller to use.
        Set<String> scheduleIds = records.stream().filter(row -> StringUtils.isNotEmpty(row.getString("scheduleid"))).map(row -> row.getString("scheduleid")).collect(Collectors.toSet());
        // All deletes share one new transaction. Any failure, including an empty record list
        // reaching records.get(0), marks a rollback and is rethrown as KDBizException, so no
        // partial delete is committed.
        try(TXHandle tx = TX.requiresNew()){
            try{
                // Children go before parents: user task info, then user tasks, then the records.
                // Template activities go before their templates.
                DeleteServiceHelper.delete("bcm_usertaskinfo", new QFilter("usertask", "in", usertaskIds).toArray());
                DeleteServiceHelper.delete("bcm_usertask", new QFilter("taskrecord", "in", recordIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord", qfBuilder.toArray());
                DeleteServiceHelper.delete("bcm_tasktplactivity", new QFilter("tasktemplate", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_tasktemplate", new QFilter("id", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord_tplentity", new QFilter("activity", "in", reportActivityIds).toArray());
                //删除任务记录的权限控制记录
                PermClassEntityHelper.deleteEntities(recordIds.stream().collect(Collectors.toList()),records.get(0).getLong("model"));
            }catch (Throwable ex){
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        return scheduleIds;
    }

    /**
     * Loads full data objects (not query rows) so callers can change and save them. The field list
     * covers what the status and reset methods below touch.
     */
    public static DynamicObject[] loadTaskRecords(Set<Long> recordIds) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        return BusinessDataServiceHelper.load("bcm_taskrecord", "id,status,begintime,endtime,isforceclose,scheduleid,totalnum,finishnum,startmode,modifytime", qfBuilder.toArray());
    }

    /**
     * Sets the status of each given record and saves them all in one update call; the records are
     * expected to come from loadTaskRecords so totalnum and finishnum are present.
     */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("modifytime", TimeServiceHelper.now());
            // A record with totalnum equal to finishnum, e.g. 5 of 5 or 0 of 0, counts as
            // finished.
            boolean isFinish = record.getInt("totalnum") == record.getInt("finishnum");
            // Asking for RUNNING on a finished record stores COMPLETE instead; any other requested
            // status is stored as given.
            record.set("status", statusEnum == TaskReocrdStatusEnum.RUNNING && isFinish? TaskReocrdStatusEnum.COMPLETE.getValue(): statusEnum.getValue());
            // begintime is set only the first time a record runs, so pausing and resuming keeps
            // the original start time.
            if(statusEnum == TaskReocrdStatusEnum.RUNNING && null == record.get("begintime")){
                record.set("begintime", TimeServiceHelper.now());
            }
        }
        SaveServiceHelper.update(records);
    }

    /**
     * Resets the records, their user tasks and each task's node infos so the flow starts again
     * from the first node. Everything is loaded and changed in memory first, then saved in one
     * transaction.
     */
    public static void resetTaskRecord(Set<Long> recordIds) {
        //1. 重置任务记录，执行进度归零
        DynamicObject[] recordDyns = loadTaskRecords(recordIds);
        for (DynamicObject record : recordDyns) {
            record.set("finishnum", 0);
        }

        //2. 加载任务记录下的用户任务
        DynamicObject[] usertaskDyns = BusinessDataServiceHelper.load("bcm_usertask", "id,taskrecord,status,activity,finishnum", new QFilter("taskrecord", "in", recordIds).toArray());
        Set<Long> usertaskIds = Arrays.stream(usertaskDyns).map(usertask -> (Long) usertask.getPkValue()).collect(Collectors.toSet());

        //3. 重置用户任务执行信息(id,usertask,status,activity,executeseq)，状态置为未开始，首个节点置为进行中，确保流程图重新开始
        DynamicObject[] usertaskinfoDyns = BusinessDataServiceHelper.load("bcm_usertaskinfo", "id,usertask,status,activity,executeseq", new QFilter("usertask", "in", usertaskIds).toArray());
        // Maps user task id to the activity of its executeseq = 1 node; user tasks with no such
        // node are absent and keep their current status and activity in step 4.
        Map<Long, Long> currentActivityIdMap = new HashMap<>(usertaskDyns.length);
        for (DynamicObject info : usertaskinfoDyns) {
            String status = TaskStatusEnum.READY.getCode();
            // Only the node with executeseq 1 becomes PROCESSING; every other node is set back to
            // READY, whatever its previous status.
            if(info.getInt("executeseq") == 1){
                status = TaskStatusEnum.PROCESSING.getCode();
                currentActivityIdMap.put(info.getLong("usertask.id"), info.getLong("activity.id"));
            }
            info.set("status", status);
        }

        //4. 重置用户任务，执行进度归零，当前活动指向首个节点并置为进行中
        for (DynamicObject usertask : usertaskDyns) {
            usertask.set("finishnum", 0);
            Long currentActivityId = currentActivityIdMap.get((Long) usertask.getPkValue());
            if(null != currentActivityId){
                usertask.set("status", TaskStatusEnum.PROCESSING.getCode());
                usertask.set("activity", currentActivityId);
            }
        }


        // The three saves share one new transaction, so a failure in any of them rolls back the
        // reset of all three entity types.
        try(TXHandle tx = TX.requiresNew()){
            try{
                SaveServiceHelper.save(recordDyns);
                SaveServiceHelper.save(usertaskDyns);
                SaveServiceHelper.save(usertaskinfoDyns);
            }catch (Throwable ex){
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }

    /**
     * 删除生成参与组织
     *
     * @param groupId UUID
     * @return void
     */
    public static void deleteDisList(String groupId) {
        // Removes every staging row written by createDisList for this group id. The id is bound as
        // a CHAR parameter, not joined into the SQL text.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fgroupid", Types.CHAR, groupId);
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis where fgroupid = ? ", params);
    }

    /**
     * 根据任务模板配置的分发维度组织获取范围组织id集合
     *
     * @param taskTemplateModel
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel) {
        // Works out the set of organisations a template is distributed to, as base-member ids. The
        // result is empty when the template has no usable distribution dimension.
        Long modelId = taskTemplateModel.getModelId();
        Dimension dimension = getDimensionByTaskTemplate(taskTemplateModel);
        if(null == dimension)
            return Collections.emptySet();
        Map<Long,Integer> memberRangeMap = new HashMap<>(16);
        // All distribution entries are merged into one map; if two entries name the same member,
        // the later entry's range wins.
        for (TaskTemplateDisdimEntry disEntry : taskTemplateModel.getTaskTemplateDisdim()) {
            buildDimemMap(disEntry.getMemberid(), disEntry.getPropertyvalue(), disEntry.getRange(), memberRangeMap);
        }
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, memberRangeMap);
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        // Scope ids are turned into base members before returning, so callers get the converted
        // ids and not the raw scope result.
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * 根据任务模板配置的分发维度组织获取范围组织id集合
     * 
     *
     * @param modelId 
     * @param dimension 
     * @param memberId 
     * @param propertyValue 
     * @param range 
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, Long memberId, Long propertyValue, int range){
        // Same resolution as the template version, but for a single member/property pair with a
        // caller-supplied dimension.
        Map<Long,Integer> memberRangeMap = new HashMap<>(4);
        buildDimemMap(memberId, propertyValue, range, memberRangeMap);
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, memberRangeMap);
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * 根据任务模板配置的分发维度组织获取范围组织id集合
     *
     * @param modelId
     * @param dimension
     * @param tplModel
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId,
                                                   Dimension dimension,
                                                   TaskRecordTplModel tplModel){
        // The record template stores entity and range as strings; they are parsed here, so a
        // non-numeric value throws NumberFormatException.
        Set<Long> orgIds = getRangeOrgIdsByDisDim(modelId,
                dimension,
                Long.valueOf(tplModel.getEntity()),
                tplModel.getPropertyvalue(),
                Integer.parseInt(tplModel.getRange()));
        return orgIds;
    }

    /**
     * 组合成 memberId -> memberRange 映射，写入 memberRangeMap
     *
     *
     * @param memberId 
     * @param propertyValue
     * @param range
     * @param memberRangeMap
     */
    public static void buildDimemMap(Long memberId, Long propertyValue, int range, Map<Long,Integer> memberRangeMap){
        // Null or non-positive ids are skipped. For example, memberId 100, propertyValue 0 and
        // range 3 add only {100 -> 3}; a positive propertyValue gets the same range under its own
        // key.
        if(null != memberId && memberId > 0){
            memberRangeMap.put(memberId, range);
        }
        if(null != propertyValue && propertyValue > 0){
            memberRangeMap.put(propertyValue, range);
        }
    }

    /**
     * 通过 分发维度,查询出模板记录集合中设置的entityvalue 的分发维度entity
     * @param taskTemplateModel
     * @return kd.fi.bcm.business.scheme.Dimension
     */
    public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel){
        // A dimension is returned only when the template's distribution dimension entity is the
        // entity member tree model and at least one distribution entry exists.
        List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
        if (Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), taskTemplateModel.getDisdimensionentity())
                && !CollectionUtils.isEmpty(taskTemplateDisdim)){
            // Only the first entry's dimension id is used; all entries are taken to share it.
            return getDimension(taskTemplateDisdim.get(0).getDisdimensionid());
        }
        return null;
    }

    /**
     * Returns null when no dimension row has this id. Otherwise it builds the Dimension from the
     * row and sets the sequence and member model explicitly.
     */
    public static Dimension getDimension(Long dimensionId) {
        //查询维度
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped",
                new QFilter("id", QCP.equals, dimensionId).toArray());
        if (dimensions.isEmpty()){
            return null;
        }
        DynamicObject dyDimension = dimensions.get(0);
        Dimension dimension = new Dimension(dyDimension);
        dimension.setSeq(dyDimension.getInt("dseq"));
        dimension.setMembermodel(dyDimension.getString("membermodel"));
        return dimension;
    }

    /**
     * 生成参与组织，将groupId对应的参与组织插入到业务表中
     *
     * @param taskTemplateModel
     * @param groupId
     * @return void
     */
    public static void createDisList(TaskTemplateModel taskTemplateModel, String groupId) {
        // Returns without writing when no organisation is resolved, so deleteDisList for this
        // group then has nothing to remove.
        Set<Long> orgIds = getRangeOrgIdsByDisDim(taskTemplateModel);
        if (CollectionUtils.isEmpty(orgIds)){
            return;
        }
        List<DynamicObject> insertList= new ArrayList<>(orgIds.size());
        // One timestamp and the current user are shared by every row, so a single batch carries
        // the same creator and create time.
        Date now= TimeServiceHelper.now();
        Long userId= RequestContext.get().getCurrUserId();
        Long modelId= taskTemplateModel.getModelId();
        for(Long orgId : orgIds){
            // Number, name and leaf flag are copied from the entity member cache, so the staging
            // rows can be shown without joining the member table.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgId);
            DynamicObject dyn= BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
            dyn.set("member",orgId);
            dyn.set("number",orgNode.getNumber());
            dyn.set("name",orgNode.getName());
            // The stored flag is inverted relative to isLeaf: a leaf member is written as "0", a
            // non-leaf as "1".
            dyn.set("isnotleaf",orgNode.isLeaf()? "0": "1");
            // The template reference comes from getComeFrom, not from the model's own id.
            dyn.set("tasktemplate",taskTemplateModel.getComeFrom());
            dyn.set("creator",userId);
            dyn.set("createtime",now);
            dyn.set("groupid",groupId);
            insertList.add(dyn);
        }
        // This empty object is built only to get the entity type the batch writer needs; it is not
        // saved itself.
        DynamicObject dyn=BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
        BusinessDataWriter.save(dyn.getDynamicObjectType(),insertList.toArray(new DynamicObject[0]));
    }

    /**
     * 获取自定义配置任务记录模板的组织对应过滤的模板id
     *
     * @param modelId
     * @param activityId
     * @param orgId
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getExceptiontpl(Long modelId, Long activityId, Long orgId) {
        // Reads the per-organisation exclusion rows for one activity; each row names a template
        // that this organisation must not fill in.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("activity", QCP.equals, activityId);
        filter.and("entity", QCP.equals, orgId);
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord_tplentity", "id,activity,entity,template", filter.toArray());
        if (CollectionUtils.isEmpty(list)){
            return Collections.emptySet();
        }
        // Duplicate template ids collapse in the set; an empty set means nothing is excluded.
        return list.stream().map(e -> e.getLong("template")).collect(Collectors.toSet());
    }

    /**
     * 获取实际参与的模板数据
     *
     * @param modelId
     * @param orgId
     * @param userTaskInfoModel
     * @param getTemplateByCycle
     * @return 参与模板ID集合
     */
    public static List<Long> getTaskRecordTemplateIds(Long modelId, Long orgId, UserTaskInfoModel userTaskInfoModel, boolean getTemplateByCycle){
        //查询任务记录中当前活动配置的模板
        Pair<Boolean, List<Long>> pair = queryTaskRecordTemplateIds(userTaskInfoModel);
        // The list returned in the pair is changed in place by removeAll below.
        List<Long> templateIds = pair.p2;
        // Exclusions are applied only when templates exist and the org id is valid, e.g. templates
        // [1, 2, 3] with exclusion {2} become [1, 3].
        if (CollectionUtils.isNotEmpty(templateIds) && LongUtil.isvalidLong(orgId)){
            //如果存在自定义配置，就去除
            Set<Long> exceptiontplSet = getExceptiontpl(modelId, Long.valueOf(userTaskInfoModel.getActivity()), orgId);
            if (CollectionUtils.isNotEmpty(exceptiontplSet)){
                templateIds.removeAll(exceptiontplSet);
            }
        }
        //如果数据集是取的公式表，根据公式表参数过滤出实际参与的模版
        if (pair.p1 && getTemplateByCycle){
            Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, templateIds.stream().collect(Collectors.toSet()));
            templateIds = cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).distinct().collect(Collectors.toList());
        }
        return templateIds;
    }

    /**
     * p1 says whether the activity's entries are formula tables and p2 lists one template id per
     * matching entry row.
     */
    public static Pair<Boolean, List<Long>> queryTaskRecordTemplateIds(UserTaskInfoModel userTaskInfoModel){
        List<Long> templateIds = new ArrayList<>(8);
        Long taskrecordId = userTaskInfoModel.getUserTaskModel().getTaskrecord();
        Long activityId = userTaskInfoModel.getActivity();
        QFilter filter = new QFilter("id", QCP.equals, taskrecordId);
        // The activity is matched on the entry field, so only template entries of this user task's
        // activity are returned.
        filter.and("acttemplateentry.activity.id", QCP.equals, activityId);
        String selectProperties = "id,acttemplateentry.activity.id,acttemplateentry.template,acttemplateentry.iscycletable";
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord", selectProperties, filter.toArray());
        // The formula-table flag is read from the first row only, so all entries of one activity
        // are taken to share it; no rows gives false and an empty list.
        Boolean iscycletable = CollectionUtils.isNotEmpty(list) ? list.get(0).getBoolean("acttemplateentry.iscycletable") : false;
        for (DynamicObject e : list) {
            templateIds.add(e.getLong("acttemplateentry.template"));
        }
        return Pair.onePair(iscycletable,templateIds);
    }

    /**
     * 数据集过滤维度是否有合并任务
     *
     * @param modelId
     * @param dimMap
     * @return 
     */
    public static boolean existDimByMergeTask(Long modelId, Map<String, Long> dimMap){
        // True when at least one task record whose template is of merge type matches the given
        // data-set dimensions.
        QFilter filter = new QFilter("tasktemplate.type", QCP.equals, TaskTemplateModel.TypeEnum.MERGE.getCode());
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId,dimMap,filter);
        return  CollectionUtils.isNotEmpty(taskrecordIds);
    }

    /**
     * 批量获取自定义配置任务记录模板的组织对应过滤的模板id
     *
     * @param modelId
     * @param activityIds
     * @param orgIds
     * @return MultiKeyMap<orgId,activityId,Set<templateId>>
     */
    public static MultiKeyMap getExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
        // Batch form of getExceptiontpl. Keys are (entity, activity) and each value is the set of
        // excluded template ids, with one query for all pairs.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("activity", QCP.in, activityIds);
        filter.and("entity", QCP.in, orgIds);
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord_tplentity", "id,activity,entity,template"
                , filter.toArray());
        list.forEach(e->{
            Long entityId = e.getLong("entity");
            Long activityId = e.getLong("activity");
            // The set for a key pair is created on the first row only, so later rows for the same
            // pair add to it.
            if (!multiKeyMap.containsKey(entityId,activityId)) {
                multiKeyMap.put(entityId,activityId,new HashSet(8));
            }
            ((Set)multiKeyMap.get(entityId,activityId)).add(e.getLong("template"));
        });
        return multiKeyMap;
    }

    /**
     * 统计用户报表进度
     *
     * @param taskRecord 任务记录
     * @param usertaskAndOrgIds Map< 用户任务ID，组织ID >
     * @return Map< 用户任务ID，统计进度（总数，完成数，上报数）>
     */
    public static Map<Long, Tuple<Integer,Integer,Integer>> getUserTaskReportProgress(TaskRecordModel taskRecord, Map<Long, Long> usertaskAndOrgIds){
        // Returns (total, completed, submitted) per user task; for example statuses COMPLETE,
        // COMMIT and none across three templates give (3, 2, 1).
        Long modelId = taskRecord.getModelId();
        Map<String, Tuple<Long, String, String>> filterMember = taskRecord.getFilterMemberInfo(false);
        //任务的场景Id
        Long scenarioId = filterMember.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Set<Long> usertaskIds = usertaskAndOrgIds.keySet();
        Set<Long> orgIds = usertaskAndOrgIds.values().stream().collect(Collectors.toSet());

        Map<Long,Tuple<Integer,Integer,Integer>> progressMap = new HashMap<>(usertaskIds.size());
        //获取记录模板配置集合
        // TODO: 如果是合并任务，假设存在多个父任务记录，查询结果是否会重复？
        DynamicObjectCollection dyns = UserTaskHelper.getActTemplateentryByRecord(Collections.singletonList(taskRecord.getId()));
        if(CollectionUtils.isEmpty(dyns)){
            return progressMap;
        }
        //以活动分组，Map<活动ID,Pair< 是否公式表，List<模板ID>>>
        Map<Long, Pair<Boolean, List<Long>>> actTplMap = dyns.stream().collect(Collectors.groupingBy(e -> e.getLong("acttemplateentry.activity"))).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Pair.onePair(e.getValue().get(0).getBoolean("acttemplateentry.iscycletable"), e.getValue().stream().map(v -> v.getLong("acttemplateentry.template")).collect(Collectors.toList()))));
        //查询用户任务对应的报表活动 Map< 用户任务ID，List<报表活动ID> >
        Map<Long,List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskIds);
        //报表活动集合
        Set<Long> allActivityIds = new HashSet<>(16);
        usertaskActMap.entrySet().stream().forEach(e->allActivityIds.addAll(e.getValue()));
        //查询自定义配置任务记录模板，屏蔽企业+活动 对应的模板
        MultiKeyMap exceptiontplMap = getExceptiontpl(modelId,allActivityIds,orgIds);
        //任务模板集合
        Set<Long> allTemplateIds = new HashSet<>(16);
        //公式表集合
        Set<Long> allCycleIds = new HashSet<>(16);
        //Map< 用户任务ID，Set<模板ID> >
        Map<Long,Set<Long>> usertaskTplMap=new HashMap<>(usertaskIds.size());
        for (Map.Entry<Long, List<Long>> entry : usertaskActMap.entrySet()) {
            Set<Long> allIds = new HashSet<>(16);
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            for(Long actId : entry.getValue()){
                // Activities with no template entries in this record add nothing; a user task with
                // only such activities ends with an empty set and a total of 0.
                Pair<Boolean, List<Long>> actTpl = actTplMap.get(actId);
                if(null == actTpl){
                    continue;
                }
                //按组织复制模板列表，屏蔽规则只作用于当前组织
                List<Long> tplIds = new ArrayList<>(actTpl.p2);
                //屏蔽规则排除的模板ID
                Set<Long> exceptiontpl = (Set)exceptiontplMap.get(orgId, actId);
                if(CollectionUtils.isNotEmpty(exceptiontpl)){
                    tplIds.removeAll(exceptiontpl);
                }
                // Each id lands in one of two pools so each status query gets only the ids it
                // understands: normal templates go to the report-status query, formula tables to
                // the cycle-table query.
                if(!actTpl.p1){
                    allIds.addAll(tplIds);
                    allTemplateIds.addAll(tplIds);
                }else{
                    allIds.addAll(tplIds);
                    allCycleIds.addAll(tplIds);
                }
            }
            usertaskTplMap.put(entry.getKey(), allIds);
        }

        // When no template or formula table remains after exclusions, an empty map is returned and
        // no status query runs.
        if(CollectionUtils.isEmpty(allTemplateIds) && CollectionUtils.isEmpty(allCycleIds)){
            return progressMap;
        }

        //统计用户任务进度(申报状态)
        MultiKeyMap reportStatusMap = queryReportStatus(modelId, orgIds, filterMember, allTemplateIds);
        //统计用户任务进度(最终上报状态)
        MultiKeyMap cycleStatusMap = queryReportCycleStatus(modelId, orgIds, filterMember, allCycleIds);
        for (Map.Entry<Long, Set<Long>> entry : usertaskTplMap.entrySet()) {
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            // The organisation's currency is the third lookup key, so only status rows whose
            // currency number matches it are counted.
            String currency = MemberReader.findEntityMemberById(modelId, orgId).getCurrency();
            int totalNum = entry.getValue().size(), completeNum = 0, commitNum = 0;
            for(Long templateId : entry.getValue()){
                // An id found among normal templates is looked up in the report-status map, even
                // if it is also a formula table id; any other id is looked up in the cycle-table
                // map.
                boolean isTemplate = allTemplateIds.contains(templateId);
                String status = isTemplate?
                        (String)reportStatusMap.get(orgId, templateId, currency): (String)cycleStatusMap.get(orgId, templateId, currency);
                // Both status maps hold only COMPLETE or COMMIT rows, so a missing entry yields
                // null and counts as unfinished. COMMIT counts as both completed and submitted.
                completeNum = completeNum + (Objects.equals(status, ReportStatusEnum.COMPLETE.status()) ||
                        Objects.equals(status, ReportStatusEnum.COMMIT.status())? 1: 0);
                commitNum = commitNum + (Objects.equals(status, ReportStatusEnum.COMMIT.status())? 1: 0);
            }
            progressMap.put(entry.getKey(), Tuple.create(totalNum, completeNum,commitNum));
        }
        return progressMap;
    }

    /**
     * 统计用户报表进度(审批状态)
     *
     * @param modelId
     * @param orgIds
     * @param dimMap Map< 维度编码，维度成员ID，维度名称，维度属性值 >
     * @param templateIds 任务模板集合
     * @return MultiKeyMap< 企业Id,任务模板Id,币种,状态 >
     */
    private static MultiKeyMap queryReportStatus(Long modelId, Set<Long> orgIds,  Map<String, Tuple<Long, String, String>> dimMap, Set<Long> templateIds){
        // An empty template set skips the query and returns an empty map, which every lookup
        // treats as unfinished.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if(CollectionUtils.isEmpty(templateIds)){
            return multiKeyMap;
        }
        QFilter filter = new QFilter("template", QCP.in, templateIds);
        filter.and("entity", QCP.in, orgIds);
        // The scenario, year and period member ids come from the task's filter members, so the
        // matching filter entries must be present in dimMap.
        filter.and("scene", QCP.equals, dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", QCP.equals, dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", QCP.equals, dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
        filter.and("model", QCP.equals, modelId);

        // Only completed or submitted rows are fetched, which keeps the map small and makes
        // absence mean not finished.
        QFilter statusFilter = new QFilter("reportstatus", QCP.in,
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});

        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bcm_reportentity", "entity,template,reportstatus,currency.number", new QFilter[]{filter, statusFilter});
        collection.forEach((e)->{
            // Each row is stored under (entity, template, currency number); if several rows share
            // a key, the last one read wins.
            multiKeyMap.put(e.getLong("entity"), e.getLong("template"), e.getString("currency.number"),e.getString("reportstatus"));
        });
        return multiKeyMap;
    }

    /**
     * 统计用户报表进度(最终上报状态)
     *
     * @param modelId
     * @param orgIds
     * @param dimMap Map< 维度编码，维度成员ID，维度名称，维度属性值 >
     * @param cycleIds 公式表ID集合
     * @return MultiKeyMap< 企业ID,公式表ID,币种（币种编码）,状态 >
     */
    private static MultiKeyMap queryReportCycleStatus( Long modelId, Set<Long> orgIds,  Map<String, Tuple<Long, String, String>> dimMap, Set<Long> cycleIds){
        // Mirrors queryReportStatus for formula-table reports, keyed by cycle table id and
        // filtered on cycletabstatus.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if(CollectionUtils.isEmpty(cycleIds)){
            return multiKeyMap;
        }
        QFilter filter = new QFilter("cycletable", QCP.in, cycleIds);
        filter.and("entity", QCP.in, orgIds);
        filter.and("scene", QCP.equals, dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", QCP.equals, dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", QCP.equals, dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
        filter.and("model", QCP.equals, modelId);

        QFilter statusFilter = new QFilter("cycletabstatus", QCP.in,
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});

        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bcm_cycletablereport", "entity,cycletable,cycletabstatus,currency.number", new QFilter[]{filter, statusFilter});
        collection.forEach(e->{
            multiKeyMap.put(e.getLong("entity"), e.getLong("cycletable"), e.getString("currency.number"),e.getString("cycletabstatus"));
        });
        return multiKeyMap;
    }

    /**
     * 数据集场景过滤
     *
     * @param filter
     * @param modelId
     * @param pagememberSceneids
     * @return void
     */
    public static void filterTemplateByScenario(QFilter filter, Long modelId, List<Long> pagememberSceneids){
        // An empty or null scene list leaves the filter unchanged, so templates of every scenario
        // pass.
        if(CollectionUtils.isNotEmpty(pagememberSceneids)){
            //默认选中场景对应数据集
            QFilter sceneFilter = new QFilter("pagemembentry.pagemembid", QCP.in,pagememberSceneids);
            //查询默认选中集合的父成员
            Long sceneParentId = MemberReader.findScenaMemberById(modelId, pagememberSceneids.get(0)).getParent().getId();
            //父成员对应数据集数据
            sceneFilter.or(new QFilter("pagemembentry.pagemembid", QCP.equals,sceneParentId));
            // The scene conditions are ORed together first and then ANDed onto the caller's
            // filter, so the caller's other conditions still apply.
            filter.and(sceneFilter);
        }
    }

    /**
     * Narrows the given template ids to those whose data set matches the selected scenes,
     * returning the primary keys found in bcm_templateentity.
     */
    public static Set<Long> filterTemplateByScenario(Long modelId, List<Long> pagememberSceneids,Collection<Long> templateIds){
        QFilter filter = new QFilter("id", QCP.in,templateIds);
        filterTemplateByScenario(filter,modelId,pagememberSceneids);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", filter.toArray(), null, -1);
        return ids.stream().map(e->(Long)e).collect(Collectors.toSet());
    }

    /**
     * 获取模版分发下数据集参数指标详细信息(场景、维度)
     *
     * @param modelId
     * @param pagememberSceneids 场景集合
     * @param cycleMap
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getTmplDisCycleTablesDetail(Long modelId, List<Long> pagememberSceneids, Map<Long, Set<Long>> cycleMap){
        List<Long> templateIdsCycle = new ArrayList<>(8);
        // All data-set ids of every formula table are flattened into one list; duplicates are
        // harmless because the query result becomes a set.
        cycleMap.entrySet().stream().forEach((e) -> {
            templateIdsCycle.addAll(e.getValue());
        });
        return filterTemplateByScenario(modelId,pagememberSceneids,templateIdsCycle);
    }

    /**
     * Resolves formula table ids to their data sets and filters them by scene; a null mapping
     * yields an empty set.
     */
    public static Set<Long> getTmplDisCycleTablesDetail(Long modelId, List<Long> pagememberSceneids,Collection<Long> cycleIds){
        Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, cycleIds.stream().collect(Collectors.toSet()));
        if(null == cycleMap){
            return Collections.emptySet();
        }
        return getTmplDisCycleTablesDetail(modelId,pagememberSceneids,cycleMap);
    }

    /**
     * 获取公式表下数据集参数指标详细信息(场景、维度)
     *  Map<公式表ID,Set<数据集ID>>
     * @param modelId
     * @param pagememberSceneids
     * @param cycleIds 公式表集合
     * @return
     */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetailMap(Long modelId, List<Long> pagememberSceneids,Collection<Long> cycleIds){
        Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, cycleIds.stream().collect(Collectors.toSet()));
        if(null == cycleMap){
            return Collections.emptyMap();
        }
        // The scene filter is computed once for all tables, then applied to each table's set
        // below.
        Set<Long> templateIdsByScene = getTmplDisCycleTablesDetail(modelId, pagememberSceneids, cycleMap);
        cycleMap.entrySet().forEach(e->{
            // Sets are pruned in place and keys are kept even when emptied; for example, {10: {1,
            // 2}, 11: {3}} with passing ids {1, 3} becomes {10: {1}, 11: {3}}.
            e.getValue().removeIf(v->!templateIdsByScene.contains(v));
        });
        return cycleMap;
    }

}
