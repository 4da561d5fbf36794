/*
 * Starts the realtime background jobs behind a form's calculation, conversion and merge-sum
 * actions, and opens the job progress form on the caller's view. Each create method fills an
 * ExecuteContext from the FixedItem and the view condition through MergeControlService. It
 * serializes that context and the FixedItem into the job parameters under PARAM_FIXEDITEM and
 * PARAM_CTX, which the handler tasks read back. The handler class is named by its fully qualified
 * string. When the job form closes, the plugin receives a close callback whose action id tells
 * which job ran.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class RealTimeJobHelper  {
	
	
	/**
	 * These keys are shared with the handler tasks, which read the serialized FixedItem and
	 * ExecuteContext under exactly these names.
	 */
	public static final String PARAM_FIXEDITEM = "fixedItem";
	public static final String PARAM_CTX = "executeContext";
	/**
	 * Action ids given to the CloseCallBack, so the calling plugin can tell which job form closed.
	 */
	public static final String CLOSE_CALLBACK_CALCULATE = "calculateTaskCloseBack";
	public static final String CLOSE_CALLBACK_CONVERT  = "convertTaskCloseBack";
	public static final String CLOSE_CALLBACK_MERGE_SUM  = "mergeSumTaskCloseBack";
	/**
	 * Handlers are referenced only by these strings, so renaming or moving a handler class means
	 * updating them too.
	 */
	private static final String CALCULATE_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobCalculateHandler";
	private static final String CONVERT_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler";
	private static final String MERGE_SUM_HANDLER_CLASS_NAME = "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobMergeSumHandler";

	/**
	 * 视图维度打开的后台任务，目前只有报告计算和折算
	 * @param plugin formplugin
	 * @param condition 视图上的维度条件信息
	 * @param fixedItem 承载组织信息
	 * @param type 1 == 报告计算，否则是折算
	 */
	public static void createTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem, String type) {	
		JobInfo jobInfo = new JobInfo();
		IFormView view = plugin.getView();
		// The job runs under the service app of the showing form, taken from its show parameter.
		jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setId(UUID.randomUUID().toString());// 新建的任务需要给予任务id
		String jobTitle;
		// The comparison is null-safe, so a null type also starts the conversion handler.
		if("1".equals(type)) {
			jobTitle = ResManager.loadKDString("报表计算","RealTimeJobHelper_0", "fi-bcm-formplugin",new Object[0]);
			jobInfo.setTaskClassname(CALCULATE_HANDLER_CLASS_NAME);// 调整类名
		}else {
			jobTitle = ResManager.loadKDString("报表折算", "RealTimeJobHelper_1", "fi-bcm-formplugin",
					new Object[0]);
			jobInfo.setTaskClassname(CONVERT_HANDLER_CLASS_NAME);// 调整类名
		}
		jobInfo.setName(jobTitle);
		Map<String, Object> params = new HashMap<>();
		// The handler deserializes this context and reuses it for every organisation in the
		// FixedItem.
		ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);
		params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
		params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(executeContext));
		
		jobInfo.setParams(params);
		// The current request's language and user are recorded on the job, so the handler runs for
		// the user who started it.
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		// The same type test as above picks the callback id, keeping the chosen handler and its
		// close action in step.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "1".equals(type) ? CLOSE_CALLBACK_CALCULATE : CLOSE_CALLBACK_CONVERT);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);// 该参数控制后台按钮
		clientJobInfo.setTimeout(3600);
		// The parent page id attaches the job form to the calling view, whose plugin also receives
		// the close callback.
		clientJobInfo.setParentPageId(view.getPageId());// 设置父页面
		JobForm.dispatch(clientJobInfo, view);		
	}
	
	
	
	
	/**
	 * 合并汇总的后台任务
	 * @param plugin formplugin
	 * @param condition 视图上的维度条件信息
	 * @param fixedItem 承载组织信息
	 */
	public static void createMergeSumTask(AbstractFormPlugin plugin, MergeCondition condition, FixedItem fixedItem) {	
		// Same steps as createTask, but with a fixed title, the merge-sum handler and its own
		// close callback id.
		JobInfo jobInfo = new JobInfo();
		IFormView view = plugin.getView();
		jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setId(UUID.randomUUID().toString());// 新建的任务需要给予任务id
		String jobTitle = ResManager.loadKDString("合并汇总", "RealTimeJobHelper_2", "fi-bcm-formplugin",
				new Object[0]);
		jobInfo.setTaskClassname(MERGE_SUM_HANDLER_CLASS_NAME);// 调整类名
		jobInfo.setName(jobTitle);
		Map<String, Object> params = new HashMap<>();
		ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);
		params.put(PARAM_FIXEDITEM, ObjectSerialUtil.toByteSerialized(fixedItem));
		params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(executeContext));
		
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_CALLBACK_MERGE_SUM);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);// 该参数控制后台按钮
		clientJobInfo.setTimeout(3600);
		clientJobInfo.setParentPageId(view.getPageId());// 设置父页面
		JobForm.dispatch(clientJobInfo, view);		
	}
	
	
	
	
}
