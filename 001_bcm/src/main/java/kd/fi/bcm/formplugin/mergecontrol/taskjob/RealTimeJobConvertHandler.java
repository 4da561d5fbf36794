/*
 * Background task that runs currency conversion once for each organisation in the serialized
 * FixedItem, sharing one deserialized ExecuteContext across organisations. For each organisation
 * it first calls the conversion service. When that returns no error, it loads the organisation's
 * conversion paths and, if conversion applies, converts the enabled extension data models built by
 * buildExtConvertParam. An error returned by the service, or an exception anywhere in that
 * sequence, marks the organisation as failed without stopping the loop. The collected success and
 * failure sets and error texts are fed back as custom data at the end.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class RealTimeJobConvertHandler extends AbstractTask {

	private static final Log log = LogFactory.getLog(RealTimeJobConvertHandler.class);

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		feedbackProgress(0,
				ResManager.loadKDString("开始执行任务", "RealTimeJobConvertHandler_0", "fi-bcm-formplugin", new Object[0]), null);
		String fixeItemSerial = (String) map.get(RealTimeJobHelper.PARAM_FIXEDITEM);
		FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
		String executeContextSerial = (String) map.get(RealTimeJobHelper.PARAM_CTX);
		ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);

		List<SimpleItem> orgList = (List<SimpleItem>) fixedItem.getOrgList();
		Set<String> successOrgList = new HashSet<>(orgList.size());
		Set<String> failOrgList = new HashSet<>(orgList.size());
		int time = orgList.size();
		Map<String, String> errorInfo = new HashMap<>(time);// 记录失败信息
		String desc;
		int progress;
		for (int i = 0; i < orgList.size(); i++) {
			if (isStop()) {
				stop();// 任务中断时停止任务
			}
			SimpleItem org = orgList.get(i);
			ctx.setOrg(org);
			// Unlike the calculation task, the FixedItem is also moved to the current
			// organisation. This keeps it in step with the context for the progress-id fill and
			// the conversion-path lookup, which both receive the FixedItem.
			fixedItem.setOrg(org);

			desc = String.format(
					ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "RealTimeJobConvertHandler_1", "fi-bcm-formplugin",
							new Object[0]),
					(i + 1), time, org.getNumber());
			// Integer share of organisations already finished: the third of 8 gives 100*2/8 = 25.
			// The later messages for the same organisation reuse this value.
			progress= 100 * i / time;
			feedbackProgress(progress, desc, null);

			ctx.setSingleCalc(true);
			try {
				MergeControlService.getInstance().fillCtxProgressIdByLeafOrg(fixedItem, ctx,
						MergeTaskTypeEnum.Convert.getCode());
				// The service reports failure by returning a message rather than throwing. An
				// empty result counts as success and lets the path lookup run.
				String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
				if (StringUtils.isEmpty(error)) {
					// 兼容 标准和扩展维模型方案
					desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算",
							"RealTimeJobConvertHandler_2", "fi-bcm-formplugin", new Object[0]), org.getNumber());
					feedbackProgress(progress, desc, null);

					PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(fixedItem);
					// The paths are stored on the context before the check below, which receives
					// only the context.
					ctx.setNowPaths(cvtPaths.toList());
					// 是否存在折算
					boolean isExitRate = cvtPaths.size() > 0 && !ConvertUtil.checkFromReportAndNoExchange(ctx);
					if (isExitRate) {
						// 存在折算，判断是否存在维度扩展
						desc = String.format(
								ResManager.loadKDString("组织 %s 正在执行拓展维数据模型折算", "RealTimeJobConvertHandler_3",
										"fi-bcm-formplugin", new Object[0]),
								org.getNumber());
						feedbackProgress(progress, desc, null);

						// The list can be empty, for example when the organisation has the same
						// currency as its parent; then nothing extra is converted.
						List<ConvertExtParam> params = buildExtConvertParam(ctx);
						ExtConvertServiceHelper.convertByPathOfExtendModel(params);
					}
					// The organisation counts as succeeded once the service returned no error and
					// any extension step returned without throwing.
					successOrgList.add(org.getNumber());

				} else {
					// A returned error skips the path lookup and extension conversion for this
					// organisation.
					errorInfo.put(org.getNumber(), error);
					failOrgList.add(org.getNumber());
				}

			} catch (Exception e) {
				failOrgList.add(org.getNumber());
				errorInfo.put(org.getNumber(), e.getMessage());
				log.error(org.getNumber() + " Convert error:" + e.getMessage());
				log.error(e);
			}
		}
		Map<String, Object> result = new HashMap<>(4);
		boolean success = errorInfo.isEmpty();
		result.put("success", success);
		result.put("successOrgList", successOrgList);
		result.put("error", errorInfo);
		result.put("failOrgList", failOrgList);
		feedbackCustomdata(result);

	}

	/**
	 * Builds one extension-conversion parameter for each enabled, convertible extension model of
	 * the context's model, converting from the organisation's currency to its parent's. It returns
	 * an empty list when the organisation has no parent, when its parent is numbered "Entity", or
	 * when both have the same currency.
	 */
	List<ConvertExtParam> buildExtConvertParam(ExecuteContext ctx) {
		Long modelId = (Long) ctx.getModel().getId();
		Long orgId = (Long) ctx.getOrg().getId();
		// orgNode is used without a null check, so the context's organisation id must be found
		// among the model's entity members.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		IDNumberTreeNode parentNode = orgNode.getParent();
		List<ConvertExtParam> params = new ArrayList<>(16);
		if (parentNode != null && !"Entity".equals(parentNode.getNumber())
				&& !orgNode.getCurrency().equals(parentNode.getCurrency())) {
			// Dimension filter shared by every extension model. Organisation, year, period and
			// scenario come from the context, the currency is the organisation's own, and process
			// and audit trail are fixed members.
			Map<String, String[]> map = new HashMap<>(8);
			map.put(DimTypesEnum.ENTITY.getNumber(), new String[] { ctx.getOrg().getNumber() });
			map.put(DimTypesEnum.YEAR.getNumber(), new String[] { ctx.getFy().getNumber() });
			map.put(DimTypesEnum.PERIOD.getNumber(), new String[] { ctx.getPeriod().getNumber() });
			map.put(DimTypesEnum.SCENARIO.getNumber(), new String[] { ctx.getScenario().getNumber() });
			map.put(DimTypesEnum.CURRENCY.getNumber(), new String[] { orgNode.getCurrency() });
			map.put(DimTypesEnum.PROCESS.getNumber(), new String[] { "ERpt" });
			map.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] { "ATTotal" });// 审计轨迹固定填写ATTotal
			// Only extension models of this model that are enabled, marked for conversion and
			// whose group type is not "3" are loaded.
			QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1')
					.and("extendsgroup.grouptype", "!=", "3");
			DynamicObject[] allEnableDataModel = BusinessDataServiceHelper.load("bcm_extendsmodel",
					"id,number,extendsgroup.number", qFilter.toArray());
			if (null != allEnableDataModel) {
				for (DynamicObject extModel : allEnableDataModel) {
					// Every model gets the same currency pair and dimension map. The models differ
					// only by their group number and model number.
					ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(
							Pair.onePair(orgNode.getCurrency(), parentNode.getCurrency()), map,
							extModel.getString("extendsgroup.number"), extModel.getString("number"),
							SimpleItem.toPair(ctx.getModel()), SimpleItem.toPair(ctx.getOrg()),
							SimpleItem.toPair(ctx.getFy()), SimpleItem.toPair(ctx.getPeriod()),
							SimpleItem.toPair(ctx.getScenario()));
					params.add(param);
				}
			}
		}
		return params;
	}

}
