/*
 * After the base class loads a page of task record rows, two string columns are added to the row
 * type. Each row gets its task name from TaskRecordModel. When showProgress is set, one query
 * counts the user tasks of the page's records, and each record's finished-to-total pair is
 * converted into the progress value by TaskCommonHelper.convertProgress.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;

/**
 * Adds the task name and, for the card view, the share of finished user tasks to each task record row.
 */
public class TaskRecordListProvider extends ListDataProvider {
    private static final String TASKNAME = "taskname";
    private static final String PROGRESSBAR = "progressbar";

    private final Long modelId;
    private final boolean showProgress;

    public TaskRecordListProvider(Long modelId, boolean showProgress) {
        this.modelId = modelId;
        this.showProgress = showProgress;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page is returned as is, without the extra columns.
        if (rows.isEmpty()) {
            return rows;
        }
        // The properties are added to the collection's type, so every row gets them, with defaults
        // "" and "0".
        rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty(TASKNAME, String.class, ""));
        rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty(PROGRESSBAR, String.class, "0"));
        List<Object> ids = rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        Map<Long, int[]> counts = new HashMap<>(ids.size());
        if (showProgress) {
            // A single query covers all records of the page, limited to this model.
            QFilter filter = new QFilter("taskrecord", "in", ids).and("model", "=", modelId);
            for (DynamicObject task : QueryServiceHelper.query("bcm_usertask", "taskrecord,status", filter.toArray())) {
                // c[0] counts finished tasks and c[1] all tasks; for example, 3 tasks of which 2
                // are finished give the pair (2, 3).
                int[] c = counts.computeIfAbsent(task.getLong("taskrecord"), k -> new int[2]);
                c[1]++;
                if (Objects.equals(TaskStatusEnum.FINISH.getCode(), task.getString("status"))) {
                    c[0]++;
                }
            }
        }
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            // The task name is looked up separately for each row by its id.
            row.set(TASKNAME, TaskRecordModel.dynObjToTaskRecordModel(id).getTaskTemplateModel().getName());
            int[] c = counts.get(id);
            // Records with no user tasks, and every record when showProgress is false, keep the
            // default "0".
            if (c != null) {
                row.set(PROGRESSBAR, TaskCommonHelper.convertProgress(Pair.onePair(c[0], c[1])));
            }
        }
        return rows;
    }
}
