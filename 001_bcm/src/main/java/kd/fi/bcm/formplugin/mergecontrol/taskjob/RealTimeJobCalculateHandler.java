/*
 * Background task that runs a report calculation once for each organisation in the serialized
 * FixedItem, reusing one deserialized ExecuteContext for every organisation. Progress is fed back
 * before each organisation. A failure on one organisation is recorded and the loop moves on. At
 * the end, a map with the success flag, the succeeded and failed organisation numbers and the
 * per-organisation error messages is fed back as custom data. Its parameters are written by
 * RealTimeJobHelper.createTask under the same keys.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class RealTimeJobCalculateHandler extends AbstractTask {

	private static final Log log = LogFactory.getLog(RealTimeJobCalculateHandler.class);

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		feedbackProgress(0,
				ResManager.loadKDString("开始执行任务", "RealTimeJobCalculateHandler_0", "fi-bcm-formplugin", new Object[0]), null);
		// Both parameters are strings produced by ObjectSerialUtil.toByteSerialized in
		// RealTimeJobHelper and are turned back into objects here.
		String fixeItemSerial = (String) map.get(RealTimeJobHelper.PARAM_FIXEDITEM);
		FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
		String executeContextSerial = (String) map.get(RealTimeJobHelper.PARAM_CTX);
		ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);

		List<SimpleItem> orgList = (List<SimpleItem>) fixedItem.getOrgList();
		Set<String> successOrgList = new HashSet<>(orgList.size());
		Set<String> failOrgList = new HashSet<>(orgList.size());
		int time = orgList.size();
		Map<String, String> errorInfo = new HashMap<>(time);// 记录失败信息
		int progress;
		String desc;
		for (int i = 0; i < orgList.size(); i++) {
			// The stop request is checked once per organisation, before any work on that
			// organisation starts.
			if (isStop()) {
				stop();// 任务中断时停止任务
			}
			SimpleItem org = orgList.get(i);
			// The shared context is pointed at the current organisation, so the service call below
			// works on that organisation.
			ctx.setOrg(org);

			// 每执行一个组织前，更改日志描述
			 desc = String.format(
					 ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "RealTimeJobCalculateHandler_1", "fi-bcm-formplugin",
							 new Object[0]),
					(i + 1), time, org.getNumber());
			// 计算进度
			 progress = 100 * i / time;
			feedbackProgress(progress, desc, null);

			ctx.setSingleCalc(true);
			try {
				MergeControlService.getInstance().fillCtxProgressIdByLeafOrg(fixedItem, ctx,
						MergeTaskTypeEnum.Calculate.getCode());
				MsServiceHelper.invokeMcCalculateService(ctx.toString());
				successOrgList.add(org.getNumber());
			} catch (Exception e) {
				errorInfo.put(org.getNumber(), e.getMessage());
				failOrgList.add(org.getNumber());
				log.error(org.getNumber() + " Calculate error:" + e.getMessage());
				log.error(e);
			}

		}
		Map<String, Object> result = new HashMap<>(4);
		// success is true only when no organisation recorded an error, which includes an empty
		// organisation list.
		boolean success = errorInfo.isEmpty();
		result.put("success", success);
		result.put("successOrgList", successOrgList);
		result.put("error", errorInfo);
		result.put("failOrgList", failOrgList);
		feedbackCustomdata(result);

	}
}
