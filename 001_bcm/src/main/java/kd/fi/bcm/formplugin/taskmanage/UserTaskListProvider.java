/*
 * Supplies the rows of the user task list and adds six display columns to each fetched page.
 * getData takes the task record from the page's first row, then makes batched lookups for report
 * progress, activities and user task statuses. It sets up one StatusContext with caching turned
 * on, and uses it to format each row's status. Rows without an activity are marked ready; finished
 * tasks always show as finished.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.OperateStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

public class UserTaskListProvider extends ListDataProvider {
  private static final String TASKNAME = "taskname";
  private static final String SHOWSTATUS = "showstatus";
  private static final String ACTIVITYNAME = "activityname";
  private static final String PROGRESSBAR = "progressbar";
  private static final String REPORTCOMPLETE = "reportcomplete";
  private static final String REPORTCOMMIT = "reportcommit";

  private Long modelId;
  /**
   * Extra display columns, with their defaults of "", "0" or "-"; getData adds them to the row
   * type of each non-empty page it fetches.
   */
  private List<DynamicSimpleProperty> showProps = Lists.newArrayList(
      // 任务名称
      new DynamicSimpleProperty(TASKNAME, String.class, ""),
      // 执行状态
      new DynamicSimpleProperty(SHOWSTATUS, String.class, ""),
      // 当前环节
      new DynamicSimpleProperty(ACTIVITYNAME, String.class, ""),
      // 完成进度
      new DynamicSimpleProperty(PROGRESSBAR, String.class, "0"),
      // 报表填报进度
      new DynamicSimpleProperty(REPORTCOMPLETE, String.class, "-"),
      // 报表提交进度
      new DynamicSimpleProperty(REPORTCOMMIT, String.class, "-")
  );

  public UserTaskListProvider(Long modelId) {
    this.modelId = modelId;
  }

  @Override
  public DynamicObjectCollection getData(int start, int limit) {
    DynamicObjectCollection rows = super.getData(start, limit);

    // An empty page returns before the display columns are added and before any lookup is made.
    if(rows.isEmpty()) return rows;

    // Adds the display columns to the row type, so the set calls below have properties to write
    // to.
    this.showProps.forEach(e -> rows.getDynamicObjectType().getProperties().add(e));

    // 加载任务记录
    TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(rows.get(0).getLong("taskrecord.id"));

    // 查询进度
    // key:用户任务id value:orgid
    Map<Long, Long> usertaskAndOrgIds = rows.stream().collect(Collectors
          .toMap(e -> e.getLong("id"), e -> TaskOperateHelper.getEntityMemberId(e)));
    Map<Long, Tuple<Integer, Integer, Integer>> reportProgressMap = TaskRecordServiceHelper.getUserTaskReportProgress(taskRecord, usertaskAndOrgIds);

    // 查询环节map
    Map<Long, TaskTemplateActModel> actMap = UserTaskHelper
        .queryActivityMap(rows.stream().map(e -> e.getLong("activity")).collect(Collectors.toSet()));

    // 查询用户任务的状态 用户任务id,状态
    Map<Long, String> actStatusMap = UserTaskHelper.queryUserTaskInfoStatus(rows);

    StatusContext ctx = new StatusContext();
    // 缓存环节成员数据
    ctx.setFilterMembers(this.modelId, taskRecord.getFilterMemberInfo(false), null, null);
    // 缓存各环节类型对应的组织
    ctx.setOrgIds(this.getOrgIdsGroupByType(rows, actMap));
    ctx.setCache(true);
    for(DynamicObject row : rows) {
      row.set(TASKNAME, taskRecord.getTaskTemplateModel().getName());
      // Completion progress is computed from the row's finishnum and totalnum.
      row.set(PROGRESSBAR, TaskCommonHelper.convertProgress(Pair.onePair(row.getInt("finishnum"), row.getInt("totalnum"))));
      // 当前环节
      TaskTemplateActModel act = actMap.get(row.getLong("activity"));
      // A row whose activity is not found shows only the task name, the progress and the READY
      // status; its other columns keep their defaults.
      if(null == act) {
        row.set(SHOWSTATUS, TaskStatusEnum.READY.getName());
        continue;
      }

      String actStatus = actStatusMap.get(row.getPkValue());
      ctx.setEntityMemberId(TaskOperateHelper.getEntityMemberId(row));
      // Each row's entity member and activity status are loaded into the shared context before
      // getInstance picks the status object whose show() text is displayed.
      ctx.init(act, actStatus);
      OperateStatus status = AbstractStatus.getInstance(ctx);
      // 状态格式化
      row.set(SHOWSTATUS, status.show());
      row.set(ACTIVITYNAME, act.getActNameString());
      // 任务完成后，显示已完成状态
      if(Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
        row.set(SHOWSTATUS, TaskStatusEnum.FINISH.getName());
      }

      Tuple<Integer, Integer, Integer> reportPregress;
      // Report columns are filled only when the expected report count p1 is positive; otherwise
      // they keep "-". For example, (10, 7, 4) gives fill progress 7 of 10 and submit progress 4
      // of 10.
      if(null != (reportPregress = reportProgressMap.get(row.getLong("id")))
          && reportPregress.p1 > 0) {
        // 应填报数 p1; 已填报 p2; 已提交数 p3
        row.set(REPORTCOMPLETE, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p2, reportPregress.p1)));
        row.set(REPORTCOMMIT, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p3, reportPregress.p1)));
      }
    }

    return rows;
  }

  /**
   * 获取环节按类型组织id
   * @param rows 用户待办
   * @param actMap 环节map
   * @return 环节类型与组织id集合的映射
   */
  private Map<TaskActivityTypeEnum, Set<Long>> getOrgIdsGroupByType(DynamicObjectCollection rows,
      Map<Long, TaskTemplateActModel> actMap) {
    // Groups the entity member ids of the rows by the type of their activity, skipping rows whose
    // activity was not found. Each set is sized for the whole page.
    Map<TaskActivityTypeEnum, Set<Long>> map = new HashMap<>(8);
    for(DynamicObject row : rows) {
      TaskTemplateActModel act = actMap.get(row.getLong("activity"));
      if(null != act) {
        map.computeIfAbsent(act.getActType(), k -> new HashSet<>(rows.size()))
            .add(TaskOperateHelper.getEntityMemberId(row));
      }
    }
    return map;
  }

}
