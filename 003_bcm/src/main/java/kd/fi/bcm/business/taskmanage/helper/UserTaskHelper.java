/*
 * Static query helpers for user tasks (bcm_usertask), their ordered execution steps
 * (bcm_usertaskinfo), task records (bcm_taskrecord) and template activities, returning raw rows or
 * converting them to model objects. Queries on user tasks start from one shared filter that limits
 * rows to a model, to records that are not suspended, to the given entity members and to the given
 * records. Progress figures come from plain SQL aggregates over the user task and user task info
 * tables on BCMConstant.DBROUTE. Records are found by dimension members by building one id DataSet
 * per dimension and inner-joining them on id, so only records that match every dimension survive.
 * The class holds no state, and its methods can be called in any order.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.map.MultiKeyMap;

public class UserTaskHelper {
	/**
	 * Base filter for user task queries: the record belongs to modelId and is not SUSPEND, the
	 * member is one of orgIds on the entity dimension tree, and the record id is in taskrecordIds.
	 */
	private static QFilter getUserTaskCommonFilter(Long modelId, Set<Long> orgIds, Set<Long> taskrecordIds) {
		QFilter filter = new QFilter("taskrecord.model", "=", modelId);
		filter.and("taskrecord.status", "!=", TaskReocrdStatusEnum.SUSPEND.getValue());
		filter.and("member", "in", orgIds);
		filter.and("taskrecord", "in", taskrecordIds);
		filter.and("dimensiontype", "=", SysDimensionEnum.Entity.getMemberTreemodel());
		return filter;
	}

	/**
	 * 查询用户任务信息
	 *
	 * @param modelId
	 * @param orgIds
	 * @param taskrecordIds
	 * @param statusEnum
	 * @param selectProperties
	 * @return
	 */
	public static DynamicObjectCollection queryUserTaskList(Long modelId, Set<Long> orgIds, Set<Long> taskrecordIds, TaskStatusEnum statusEnum, String selectProperties) {
		QFilter filter = getUserTaskCommonFilter(modelId, orgIds, taskrecordIds);
		// A null statusEnum leaves status unfiltered, so rows in every status are returned.
		if (null != statusEnum) {
			filter.and("status", "=", statusEnum.getCode());
		}
		return QueryServiceHelper.query("bcm_usertask", selectProperties, filter.toArray());
	}

	/**
	 * Loads only id and taskrecord for the user tasks of a single org and converts them with
	 * UserTaskModel.dynToModel.
	 */
	public static List<UserTaskModel> loadUserTaskByReport(Long modelId, Long orgId, Set<Long> taskrecordIds) {
		QFilter filter = getUserTaskCommonFilter(modelId, Sets.newHashSet(orgId), taskrecordIds);
		String selectProperties = "id,taskrecord";
		DynamicObject[] usertaskList = BusinessDataServiceHelper.load("bcm_usertask", selectProperties, filter.toArray());
		return UserTaskModel.dynToModel(usertaskList);
	}

	public static Map<Long, TaskRecordModel> loadTaskRecordMap(Set<Long> taskRecordIds) {
		DynamicObject[] taskrecordList = loadTaskRecordList(taskRecordIds);
		// Collectors.toMap throws IllegalStateException if two converted models share an id.
		Map<Long, TaskRecordModel> recordMap =
				TaskRecordModel.dynObjToTaskRecordModel(taskrecordList).stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
		return recordMap;
	}

	public static DynamicObject[] loadTaskRecordList(Set<Long> taskRecordIds) {
		// These are the fields that loadTaskRecordMap, loadTaskRecord, loadTaskRecordByDataSet and
		// getTaskRecordByMerge pass on to TaskRecordModel.
		String selectProperties = "id,model,tasktemplate.name,tasktemplate.number,filtermemberentry.dimension,filtermemberentry.member,endtime,status";
		DynamicObject[] taskrecordList =
				BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, new QFilter("id", "in", taskRecordIds).toArray());
		return taskrecordList;
	}

	public static MultiKeyMap getActCyclableByRecord(Set<Long> taskRecordIds) {
		// The map is keyed by (record id, activity id) and holds that activity's iscycletable
		// flag; a later row with the same pair overwrites an earlier one.
		MultiKeyMap multiKeyMap = new MultiKeyMap();
		DynamicObjectCollection dyns = getActTemplateentryByRecord(taskRecordIds);
		for (DynamicObject dyn : dyns) {
			multiKeyMap.put(dyn.getLong("id"), dyn.getLong("acttemplateentry.activity"), dyn.getBoolean("acttemplateentry.iscycletable"));
		}
		return multiKeyMap;
	}

	public static DynamicObjectCollection getActTemplateentryByRecord(Collection<Long> taskRecordIds) {
		String selectProperties = "id,acttemplateentry.activity,acttemplateentry.iscycletable,acttemplateentry.template";
		DynamicObjectCollection dyns =
				QueryServiceHelper.query("bcm_taskrecord", selectProperties, new QFilter("id", "in", taskRecordIds).toArray());
		return dyns;
	}

	public static List<UserTaskInfoModel> loadUserTaskInfo(Long userTaskId, Integer endExecuteseq) {
		// Wraps the single id in a set and calls the set overload with no activity-type
		// restriction.
		Set<Long> userTaskIds = new HashSet<>(1);
		userTaskIds.add(userTaskId);
		return loadUserTaskInfo(userTaskIds, endExecuteseq, false);
	}

	/**
	 * 用户任务执行序列表
	 *
	 * @param userTaskIds
	 * @param endExecuteseq
	 * @param onlyReport
	 * @return
	 */
	public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, Integer endExecuteseq, boolean onlyReport) {
		String selectProperties = "id,status,executeseq,usertask,activity,activity.type,activity.relevantop,activity.isdependlast";
		QFilter qFilter = new QFilter("usertask", "in", userTaskIds);
		// A null endExecuteseq means no upper bound, so every step of the tasks is loaded.
		if (null != endExecuteseq) {
			qFilter.and("executeseq", "<=", endExecuteseq);
		}
		if (onlyReport) {
			qFilter.and("activity.type", "=", TaskActivityTypeEnum.Report.getType());
		}
		// Rows are sorted by user task id and then executeseq, so each task's steps are contiguous
		// and ascending.
		DynamicObject[] usertaskinfoList =
				BusinessDataServiceHelper.load("bcm_usertaskinfo", selectProperties, qFilter.toArray(),
						"usertask.id,executeseq");
		return UserTaskInfoModel.dynToModel(usertaskinfoList);
	}

	public static List<UserTaskInfoModel> nextUserTaskInfo(Long userTaskId, Integer startExecuteseq) {
		String selectProperties = "id,status,executeseq,usertask,activity,activity.type,activity.relevantop,activity.isdependlast";
		QFilter qFilter = new QFilter("usertask", "=", userTaskId);
		// Only steps strictly after startExecuteseq are loaded, in ascending executeseq order.
		qFilter.and("executeseq", ">", startExecuteseq);
		DynamicObject[] usertaskinfoList =
				BusinessDataServiceHelper.load("bcm_usertaskinfo", selectProperties, qFilter.toArray(),
						"usertask.id,executeseq");
		return UserTaskInfoModel.dynToModel(usertaskinfoList);
	}

	/**
	 * <usertaskid, actid>
	 *
	 * @param usertaskIds
	 * @return
	 */
	public static Map<Long, List<Long>> queryUserTaskReportAct(Collection<Long> usertaskIds) {
		String selectProperties = "id,usertask,activity";
		QFilter qFilter = new QFilter("usertask", "in", usertaskIds);
		qFilter.and("activity.type", "=", TaskActivityTypeEnum.Report.getType());
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_usertaskinfo", selectProperties, qFilter.toArray());
		// Rows are grouped by usertask, and each group becomes its list of activity ids; user
		// tasks that have no Report activity are missing from the map rather than mapped to an
		// empty list.
		return dyns.stream().collect(Collectors.groupingBy(e -> e.getLong("usertask"))).entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().stream().map(v -> v.getLong("activity")).collect(Collectors.toList())));

	}

	/**
	 * 任务模板实例
	 *
	 * @param taskRecordId
	 * @return
	 */
	public static TaskRecordModel loadTaskRecord(Long taskRecordId) {
		Set<Long> ids = new HashSet<>(1);
		ids.add(taskRecordId);
		DynamicObject[] list = loadTaskRecordList(ids);
		// When the id matches nothing, an empty TaskRecordModel comes back instead of null, so
		// callers have to check its fields.
		if (list.length > 0) {
			return TaskRecordModel.dynObjToTaskRecordModel(list[0]);
		}
		return new TaskRecordModel();
	}

	/**
	 * 查询任务模板活动map
	 *
	 * @param activityIdSet
	 * @return
	 */
	public static Map<Long, TaskTemplateActModel> queryActivityMap(Set<Long> activityIdSet) {
		String actSelectProperties = "id,name,type,relevantop";
		DynamicObjectCollection actList =
				QueryServiceHelper.query("bcm_tasktplactivity", actSelectProperties, new QFilter("id", "in", activityIdSet).toArray());
		Map<Long, TaskTemplateActModel> actMap =
				actList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> TaskTemplateActModel.dynToModel(e)));
		return actMap;
	}

	/**
	 * key：任务单元id value：任务单元状态
	 *
	 * @return
	 */
	public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows) {
		Map<Long, String> actStatusMap = new HashMap<>(rows.size());
		// Each row pairs a user task id with an activity id; rows whose activity fails
		// LongUtil.isvalidLong are dropped, and a repeated id makes toMap throw.
		Map<Long, Long> usertaskIdMap =
				rows.stream().filter(e -> LongUtil.isvalidLong(e.getLong("activity")))
						.collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("activity")));
		if (!usertaskIdMap.isEmpty()) {
			// This seed condition never matches, so OR-ing the pairs onto it yields only the
			// pairs; for example (10,100) and (11,101) become false OR (usertask=10 AND
			// activity=100) OR (usertask=11 AND activity=101).
			QFilter filter = new QFilter("1", "=", 2);
			for (Map.Entry<Long, Long> entry : usertaskIdMap.entrySet()) {
				QFilter f = new QFilter("usertask", "=", entry.getKey());
				f.and("activity", "=", entry.getValue());
				filter.or(f);
			}
			DynamicObjectCollection list =
					QueryServiceHelper.query("bcm_usertaskinfo", "id,status,usertask", filter.toArray());
			for (DynamicObject e : list) {
				// If several steps match one user task, the last row read sets its status.
				actStatusMap.put(e.getLong("usertask"), e.getString("status"));
			}
		}
		return actStatusMap;
	}

	public static QFilter getUsertaskinfoFilter(Long usertaskId) {
		QFilter filter = new QFilter("usertask", "=", usertaskId);
		return filter;
	}

	public static boolean userTaskFinish(Long usertaskId, List<UserTaskInfoModel> usertaskinfoList) {
		QFilter qFilter = getUsertaskinfoFilter(usertaskId);
		// Sorted by executeseq, so the last row is the task's final step.
		DynamicObjectCollection all =
				QueryServiceHelper.query("bcm_usertaskinfo", "id,executeseq", qFilter.toArray(), "executeseq");
		// Returns true only when the given list ends on that same final step, matching both
		// executeseq and id; both collections must be non-empty, otherwise get(size - 1) throws.
		if (all.get(all.size() - 1).getInt("executeseq") == usertaskinfoList.get(usertaskinfoList.size() - 1).getExecuteseq()
				&& Objects.equals(all.get(all.size() - 1).getLong("id"), usertaskinfoList.get(usertaskinfoList.size() - 1).getId())) {
			return true;
		}
		return false;
	}

	public static boolean taskRecordFinish(Long usertaskId, Long recordId) {
		QFilter filter = new QFilter("taskrecord", "=", recordId);
		// The given user task is excluded whatever its status, so the result only says whether
		// every other task of the record is FINISH.
		filter.and("id", "!=", usertaskId);
		filter.and("status", "!=", TaskStatusEnum.FINISH.getCode());
		return !QueryServiceHelper.exists("bcm_usertask", filter.toArray());
	}

	/**
	 * <finish, total>
	 *
	 * @param usertaskId
	 * @return
	 */
	public static Pair<Integer, Integer> getUserTaskFinishProgress(Long usertaskId) {
		Pair<Integer, Integer> pair = null;
		StringBuilder sqlBuilder = new StringBuilder();
		// Counts the steps whose fstatus is '2' against all steps; for example 5 steps with 3 of
		// them at '2' yield (3, 5).
		sqlBuilder.append("select sum(case when fstatus='2' then 1 else 0 end) as finish, count(1) as total");
		sqlBuilder.append(" from t_bcm_usertaskinfo");
		sqlBuilder.append(" where fusertaskid = ?");
		// The handler keeps the last row it reads; the aggregate gives at most one row.
		pair = DB.query(BCMConstant.DBROUTE, sqlBuilder.toString(), new Object[]{usertaskId}, rs -> {
			Pair<Integer, Integer> p = null;
			while (rs.next()) {
				int finish = rs.getInt("finish");
				int total = rs.getInt("total");
				p = Pair.onePair(finish, total);
			}
			return p;
		});
		// If the handler returns null, the method falls back to (0, 0).
		return null != pair ? pair : Pair.onePair(0, 0);
	}

	public static Pair<Integer, Integer> getTaskRecordFinishProgress(Long taskRecordId) {
		Map<String, Integer> countMap = getTaskRecordStatusCount(taskRecordId);
		// Only the finish count is filled in; the second element of the pair is always null.
		return Pair.onePair(countMap.get(TaskStatusEnum.FINISH.getCode()), null);
	}

	/**
	 * 基于状态分组，统计数量
	 *
	 * @param taskRecordId
	 * @return
	 */
	public static Map<String, Integer> getTaskRecordStatusCount(Long taskRecordId) {
		// LinkedHashMap keeps the insertion order finish, processing, ready for callers that
		// iterate over it.
		Map<String, Integer> countMap = new LinkedHashMap<>(3);
		StringBuilder sqlBuilder = new StringBuilder();
		// Three conditional sums over the record's user tasks, for fstatus '2', '1' and '0',
		// stored under the FINISH, PROCESSING and READY codes.
		sqlBuilder.append("select sum(case when fstatus='2' then 1 else 0 end) as finish, sum(case when fstatus='1' then 1 else 0 end) as processing, sum(case when fstatus='0' then 1 else 0 end) as ready");
		sqlBuilder.append(" from t_bcm_usertask");
		sqlBuilder.append(" where ftaskrecordid = ?");
		DB.query(BCMConstant.DBROUTE, sqlBuilder.toString(), new Object[]{taskRecordId}, rs -> {
			while (rs.next()) {
				int finish = rs.getInt("finish");
				int processing = rs.getInt("processing");
				int ready = rs.getInt("ready");
				countMap.put(TaskStatusEnum.FINISH.getCode(), finish);
				countMap.put(TaskStatusEnum.PROCESSING.getCode(), processing);
				countMap.put(TaskStatusEnum.READY.getCode(), ready);
			}
			return null;
		});
		// A zero READY count is dropped, so the map then holds only finish and processing.
		if (countMap.get(TaskStatusEnum.READY.getCode()) == 0) {
			countMap.remove(TaskStatusEnum.READY.getCode());
		}
		return countMap;
	}

	/**
	 * 多条件筛选任务模板
	 *
	 * @param modelId 体系
	 * @param dimMap 过滤条件(多维度的过滤条件)
	 * @return
	 */
	public static List<TaskRecordModel> loadTaskRecordByDataSet(Long modelId, Map<String, Long> dimMap) {
		// With no dimension conditions the method returns at once without querying.
		if (null == dimMap || dimMap.isEmpty()) {
			return Collections.emptyList();
		}
		return TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(getTaskRecordIdByDataSet(modelId, dimMap)));
	}

	public static List<TaskRecordModel> getTaskRecordByMerge(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		// Finds merge-type records that are not suspended for one scenario, year and period.
		Map<String, Long> dimMap = new HashMap<>(3);
		dimMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
		dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
		dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
		QFilter filter = new QFilter("status", "!=", TaskReocrdStatusEnum.SUSPEND.getValue());
		filter.and("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
		return TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(getTaskRecordIdByDataSet(modelId, dimMap, filter)));
	}

	public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMap) {
		QFilter filter = new QFilter("status", "!=", TaskReocrdStatusEnum.SUSPEND.getValue());
		return getTaskRecordIdByDataSet(modelId, dimMap, filter);
	}

	public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMap, QFilter filter) {
		// With no dimension conditions the result is an empty set and no DataSet is opened.
		if (null == dimMap || dimMap.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Long> taskRecordIds = new HashSet<>(16);
		List<DataSet> dataSets = new ArrayList<>(dimMap.size());
		try {
			QFilter modelFilter = new QFilter("model", "=", modelId);
			if (null != filter) {
				// The extra filter is ANDed onto the model condition, and the combined condition
				// is reused for every dimension.
				modelFilter.and(filter);
			}
			for (Map.Entry<String, Long> e : dimMap.entrySet()) {
				Long dimId = MemberReader.getDimensionIdByNum(modelId, e.getKey());
				// The dimension number is appended to the algo key, so each per-dimension DataSet
				// gets its own key.
				dataSets.add(getTaskRecordDataSet("." + e.getKey(), modelFilter, e.getValue(), dimId));
			}
			// The map is non-empty here, so there is at least one DataSet; each join keeps only
			// ids present on both sides, for example {1,2,3} joined with {2,3} and then {3,4}
			// leaves {3}.
			DataSet dataSet = dataSets.get(0);
			for (int i = 1; i < dataSets.size(); i++) {
				dataSet = dataSet.join(dataSets.get(i)).on("id", "id").select(new String[]{"id"}).finish();
			}
			dataSet.forEach(e -> taskRecordIds.add(e.getLong("id")));
		} finally {
			// Every per-dimension DataSet is closed, even when a lookup or join throws.
			dataSets.forEach(e -> closeDataSet(e));
		}
		return taskRecordIds;
	}

	private static DataSet getTaskRecordDataSet(String algoKey, QFilter filter, Long memberId, Long dimId) {
		// Matches records that have a filter member entry with this member on this dimension,
		// combined with the caller's model and status filter.
		QFilter filtermemberFilter = new QFilter("filtermemberentry.member", "=", memberId)
				.and("filtermemberentry.dimension", "=", dimId);
		String algoKeyPrefix = UserTaskHelper.class.getName() + ".queryTaskRecordByDataset";
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKeyPrefix + algoKey, "bcm_taskrecord", "id", filtermemberFilter.and(filter).toArray(), null);
		return dataSet;
	}

	private static void closeDataSet(DataSet dataSet) {
		if (null != dataSet) {
			dataSet.close();
		}
	}
}
