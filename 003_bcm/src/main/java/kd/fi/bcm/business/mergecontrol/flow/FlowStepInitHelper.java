/*
 * Seeds the default merge-module flow steps of a consolidation model into bcm_flowstep.
 * initFlowStep asks checkNotExitsStepNew, once per type, whether a step of that type already
 * exists for the model. It builds a new record only for the missing types, so calling it again on
 * a seeded model adds nothing. The records it builds share the current user as creator and
 * modifier and are written together by one save at the end. Their sort values order them as not
 * started (-2), start (-1), commit (98), archive (99) and reject (100).
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StepModuleEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 合并系统初始化flowstep
 */
public class FlowStepInitHelper {

    /**
     * Adds whichever of the five fixed step types (NOSTART, START, COMMIT, ARCHIVE, REJECT) are
     * missing for the model; modelId is a string id that checkNotExitsStepNew turns into a long.
     */
    public static void initFlowStep(String modelId){
        // Read once, so every record built in this call carries the same creator and modifier.
        long userId = RequestContext.get().getCurrUserId();
        // A capacity of five matches the most records one call can build.
        List<DynamicObject> initFlowSteps = new ArrayList<>(5);

        // Each block runs this check first, so an existing step of that type is left untouched and
        // no second one is made.
        boolean flag = checkNotExitsStepNew(modelId, FlowStepTypeEnum.START);
        if (flag) {
            // 开始步骤
            DynamicObject startStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            startStep.set("name", LanguageUtil.getValue("开始步骤", "FlowStepInitHelper_0", "fi-bcm-business"));
            startStep.set("flowstatus", LanguageUtil.getValue("处理中", "FlowStepInitHelper_1", "fi-bcm-business"));
            // Sort -1 puts the start step after the not-started step (-2) and before steps with
            // higher sort values, such as commit at 98.
            startStep.set("sort", -1);
            startStep.set("model", modelId);
            startStep.set("creator", userId);
            startStep.set("createtime", TimeServiceHelper.now());
            startStep.set("modifier", userId);
            startStep.set("modifytime", TimeServiceHelper.now());
            startStep.set("steptype", FlowStepTypeEnum.START.getValue());
            startStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(startStep);
        }
        flag = checkNotExitsStepNew(modelId, FlowStepTypeEnum.COMMIT);
        if (flag) {
            DynamicObject commitStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            commitStep.set("name", LanguageUtil.getValue("提交环节", "FlowStepInitHelper_2", "fi-bcm-business"));
            commitStep.set("flowstatus", LanguageUtil.getValue("已提交", "FlowStepInitHelper_3", "fi-bcm-business"));
            // Sort values 98, 99 and 100 place commit, archive and reject at the end of a
            // sort-ordered query, after the steps at -2 and -1.
            commitStep.set("sort", 98);
            commitStep.set("model", modelId);
            commitStep.set("creator", userId);
            commitStep.set("createtime", TimeServiceHelper.now());
            commitStep.set("modifier", userId);
            commitStep.set("modifytime", TimeServiceHelper.now());
            commitStep.set("steptype", FlowStepTypeEnum.COMMIT.getValue());
            commitStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(commitStep);
        }
        flag = checkNotExitsStepNew(modelId, FlowStepTypeEnum.NOSTART);
        if (flag) {

            DynamicObject notStartStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            notStartStep.set("name", LanguageUtil.getValue("启动环节", "FlowStepInitHelper_4", "fi-bcm-business"));
            notStartStep.set("flowstatus", LanguageUtil.getValue("未启动", "FlowStepInitHelper_5", "fi-bcm-business"));
            // -2 is the smallest sort value used here, so the not-started step comes first in sort
            // order.
            notStartStep.set("sort", -2);
            notStartStep.set("model", modelId);
            notStartStep.set("creator", userId);
            notStartStep.set("createtime", TimeServiceHelper.now());
            notStartStep.set("modifier", userId);
            notStartStep.set("modifytime", TimeServiceHelper.now());
            notStartStep.set("steptype", FlowStepTypeEnum.NOSTART.getValue());
            notStartStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(notStartStep);
        }
        flag = checkNotExitsStepNew(modelId, FlowStepTypeEnum.ARCHIVE);
        if (flag) {
            DynamicObject archiveStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            archiveStep.set("name", LanguageUtil.getValue("归档环节", "FlowStepInitHelper_6", "fi-bcm-business"));
            archiveStep.set("flowstatus", LanguageUtil.getValue("已归档", "FlowStepInitHelper_7", "fi-bcm-business"));
            archiveStep.set("sort", 99);
            archiveStep.set("model", modelId);
            archiveStep.set("creator", userId);
            archiveStep.set("createtime", TimeServiceHelper.now());
            archiveStep.set("modifier", userId);
            archiveStep.set("modifytime", TimeServiceHelper.now());
            archiveStep.set("steptype", FlowStepTypeEnum.ARCHIVE.getValue());
            archiveStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(archiveStep);
        }

        flag = checkNotExitsStepNew(modelId, FlowStepTypeEnum.REJECT);
        if (flag) {
            DynamicObject rejectStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            rejectStep.set("name", LanguageUtil.getValue("提交后打回", "FlowStepInitHelper_8", "fi-bcm-business"));
            rejectStep.set("flowstatus", LanguageUtil.getValue("已打回", "FlowStepInitHelper_9", "fi-bcm-business"));
            rejectStep.set("sort", 100);
            rejectStep.set("model", modelId);
            rejectStep.set("creator", userId);
            rejectStep.set("createtime", TimeServiceHelper.now());
            rejectStep.set("modifier", userId);
            rejectStep.set("modifytime", TimeServiceHelper.now());
            rejectStep.set("steptype", FlowStepTypeEnum.REJECT.getValue());
            rejectStep.set("module", StepModuleEnum.MERGE.getCode());
            initFlowSteps.add(rejectStep);
        }

        // One save writes every record built above; on a fully seeded model the array is empty.
        SaveServiceHelper.save(initFlowSteps.toArray(new DynamicObject[0]));
    }

    /**
     * Returns true when no bcm_flowstep row matches the step type, the model id and the merge
     * module together, which tells initFlowStep to create that step.
     */
    public static boolean checkNotExitsStepNew(String modelId, FlowStepTypeEnum stepType) {
		QFilter filter = new QFilter("steptype", "=", stepType.getValue());
		// The string id is converted to a long for the model comparison; getFlowStep passes its
		// long id in as a string.
		filter.and("model", "=", LongUtil.toLong(modelId));
		filter.and("module", "=", StepModuleEnum.MERGE.getCode());
		return !QueryServiceHelper.exists("bcm_flowstep", filter.toArray());
	}

}
