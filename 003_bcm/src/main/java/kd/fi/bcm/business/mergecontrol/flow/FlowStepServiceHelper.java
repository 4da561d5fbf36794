/*
 * Mostly lookups of consolidation flow steps (bcm_flowstep) and flow tasks (bcm_flowtask).
 * getFlowStep also writes, indirectly: when a model has no step of the requested merge-module
 * type, it calls FlowStepInitHelper.initFlowStep and looks again. The task lookups read each
 * task's current step through flowstep fields.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StepModuleEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 合并业务流步骤的相关操作
 *
 */
public class FlowStepServiceHelper {

	public static DynamicObject getFlowStep(long modelId, FlowStepTypeEnum stepType) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("module", "=", StepModuleEnum.MERGE.getCode());
		filter.and("steptype", "=", stepType.getValue());
		DynamicObject flowStep = QueryServiceHelper.queryOne("bcm_flowstep",
				"id,number,name,sort", filter.toArray());
		//如果配置流程环节数据不存在，则补初始化数据
		if (flowStep == null) {
			// Seeds the model's default steps, then repeats the lookup for the requested type.
			FlowStepInitHelper.initFlowStep(String.valueOf(modelId));
			flowStep = getFlowStep(modelId, stepType);
		}
		return flowStep;
	}
	
	public static DynamicObject getFlowStepById(long stepId) {
		QFilter filter = new QFilter("id", "=", stepId);
		DynamicObject flowStep = QueryServiceHelper.queryOne("bcm_flowstep", "id,number,name,sort", filter.toArray());		
		return flowStep;
	}

	public static DynamicObjectCollection getBeforeFlowSteps(long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("module", "=", StepModuleEnum.MERGE.getCode());
		// Only normal and end steps, ordered by sort; none of the five types that
		// FlowStepInitHelper seeds is in this list.
		filter.and("steptype", "in", new String[] { FlowStepTypeEnum.NOMAL.getValue(), FlowStepTypeEnum.END.getValue() });
		DynamicObjectCollection flowSteps = QueryServiceHelper.query("bcm_flowstep", "id,name",
				filter.toArray(), "sort");
		return flowSteps;
	}

	public static DynamicObjectCollection getFlowSteps(Long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		// Unlike the other step queries, this one has no module filter, so steps of any module
		// with these type codes are returned, ordered by sort.
		qf.and(new QFilter("steptype", "in", new String[] { "B", "C", "D", "H" }));
		return QueryServiceHelper.query("bcm_flowstep", "id,name,number,sort", new QFilter[] { qf }, "sort");
	}

	public static DynamicObject getFlowTask(Long taskId) {
		QFBuilder qf = new QFBuilder();
		qf.add("id", "=", taskId);
		// The flowstep fields read the task's current step, so callers get its sort, status and
		// type without a second query.
		return QueryServiceHelper.queryOne("bcm_flowtask",
				"bizid,flowstep.id,flowstep.sort,flowstep.flowstatus,flowstep.steptype,laststep,action,actor",
				qf.toArray());
	}

	public static DynamicObjectCollection getFlowTasks(Collection<Long> taskIds) {
		QFBuilder qf = new QFBuilder();
		qf.add("id", "in", taskIds);
		return QueryServiceHelper.query("bcm_flowtask",
				"id,bizid,flowstep.id,flowstep.sort,flowstep.flowstatus,flowstep.steptype,laststep,action,actor",
				qf.toArray());
	}

	public static String getFlowTaskStatus(Long taskId) {
		// Empty string, not null, when the task id matches no task.
		String flowStatus = "";
		DynamicObject curTask = FlowStepServiceHelper.getFlowTask(taskId);
		if (curTask != null) {
			flowStatus = curTask.getString("flowstep.flowstatus");
		}
		return flowStatus;
	}

}
