/*
 * Entry points that produce merged working-paper data for intertrade reports. Both generateData
 * and caculateData build an IntrMergeContext from the parameters, hand it to IntrMergeService, and
 * turn any Throwable into a failed IntrMergeResult instead of throwing. generate4SmartMerge drives
 * these two calls for every template version of one non-leaf entity. It then saves each result as
 * a report and sets the report to reported, with one transaction per template.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 内部交易数据合并工具类
 *
 */
public class IntrMergeHelper {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrMergeHelper.class);

	/**
	 * Full generation through IntrMergeService.generate. A KDBizException shows its own message;
	 * any other error shows the whole ThrowableHelper text.
	 */
	public static IntrMergeResult generateData(IntrMergeParam param) {
		try {
			log.startWatch();
			IntrMergeContext ctx = new IntrMergeContext(param);
			log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));
			IntrMergeResult result = new IntrMergeService(ctx).generate();
			log.info(String.format("组织：%s，生成底稿数据merge方法耗时", param.getEntity()));
			log.infoEnd(String.format("组织：%s，生成底稿数据总耗时", param.getEntity()));
			return result;
		} catch (Throwable t) {
			String displayMessage = ThrowableHelper.toString(t);
			log.error(String.format("组织：%s，生成底稿数据发生错误。", param.getEntity()), t);
			if (t instanceof KDBizException) {
				displayMessage = t.getMessage();
			}
			return IntrMergeResult.fail(displayMessage);
		}
	}

	/**
	 * 智能合并生成底稿数据
	 */
	public static void generate4SmartMerge(
			Long userId,
			SimpleItem modelItem,
			SimpleItem sceneItem,
			SimpleItem yearItem,
			SimpleItem periodItem,
			SimpleItem entityItem) {
		Long modelId = (Long) modelItem.getId();
		String modelNum = modelItem.getNumber();
		Long entityId = (Long) entityItem.getId();
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, entityId);
		// Leaf entities have nothing to merge, so the method returns without touching any report.
		if (orgNode.isLeaf()){
			return;
		}
		//共享成员使用其源成员
		if (orgNode.isShare()) {
			entityId = orgNode.getCopyfromId();
			orgNode = orgNode.getBaseTreeNode();
		}
		String modelShowlNum = MemberReader.findModelSNumberById(modelId);
		Pair<Long, String> model = Pair.onePair(modelId, modelShowlNum);
		Pair<Long, String> scene = SimpleItem.toPair(sceneItem);
		Pair<Long, String> year = SimpleItem.toPair(yearItem);
		Pair<Long, String> period = SimpleItem.toPair(periodItem);
		Pair<Long, String> entity = Pair.onePair(entityId, entityItem.getNumber());
		// The currency is the entity's own currency, found by number in the model, and it becomes
		// part of the report key used below.
		Long ecId = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency()).getId();
		Pair<Long, String> currency = Pair.onePair(ecId, orgNode.getCurrency());

		DynamicObjectCollection tmpls = IntrTemplateHelper.queryVersionTmplByOrgIds(model.p1, scene.p1, year.p1,
				period.p1, Sets.newHashSet(entity.p1));
		// With no template versions for this entity, the method returns before any transaction or
		// log.
		if (tmpls == null || tmpls.size() == 0) {
			return;
		}
		Tuple<Long, String, String> orgTupl = Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber());
		log.info(String.format("组织“%s”运行智能合并，需要运算的模板数量：%s", orgTupl.p2, tmpls.size()));
		for (DynamicObject tmpl : tmpls) {
			// Each template gets its own TX.required handle. On a failure it is marked for
			// rollback and the exception is rethrown, which also stops the loop, so later
			// templates are not processed.
			try (TXHandle tx = TX.required()) {
				try {
					//查询报表底稿信息
					DynamicObject report = IntrReportHelper.getReportInfo(model.p1, tmpl.getLong("id"), entity.p1,
							scene.p1, year.p1, period.p1, currency.p1);
					// An already reported report is first set to rejected, so it can be
					// regenerated and reported again at the end.
					if (report != null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))){
						log.info(String.format("组织“%s”运行智能合并，由于模板“%s”的底稿状态已提交，自动执行打回底稿提交记录和生成的分录。",
								orgTupl.p2, tmpl.getString("number")));
						IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REJECTED.value);
					}

					//生成底稿数据
					IntrMergeParam param = new IntrMergeParam(model, tmpl.getLong("id"), orgTupl, scene, year, period,
							currency);
					param.setModelNumber(modelNum);
					param.setSmartMerge(Boolean.TRUE);

					IntrMergeResult result = null;
					//存量报表需要重新计算底稿数据
					if ("1".equals(tmpl.getString("usage"))){
						// Templates with usage "1" recalculate the rows already queried for these
						// parameters instead of generating fresh data.
						result = caculateData(param, QueryIntrDataHelper.queryIntrDataByParam(param).getRows());
					} else {
						result = generateData(param);
					}
					// A failed result becomes a KDBizException, so the catch below rolls this
					// template back.
					if (!result.isSuccess()) {
						log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错，错误信息：%s",
								orgTupl.p2, tmpl.getString("number"), result.getMessage()));
						throw new KDBizException(result.getMessage());
					}

					//保存底稿数据
					String spreadJson = " ";
					String data = " ";
					if ("1".equals(tmpl.getString("usage")) && report != null) {
						DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache(report.getLong("id"),
								"bcm_intrreportentity", "id,spreadjson,data");
						spreadJson = rpt.getString("spreadjson");
						data = rpt.getString("data");
						// The prefix is added only once: "#MERGE#abc" stays as it is, and "abc"
						// becomes "#MERGE#abc".
						if (!spreadJson.startsWith("#MERGE#")) {
							spreadJson = "#MERGE#" + spreadJson;
						}
					}
					IntrReportData rptData = new IntrReportData(userId, tmpl.getLong("id"), model, orgTupl,
							scene, year, period, currency, spreadJson, data, result.getTable());
					Long rptId = IntrReportHelper.saveReport(rptData);

					// A first save has no prior report, so it is loaded by the new id to get the
					// id used for the status update.
					if (report == null) {
						report = BusinessDataServiceHelper.loadSingleFromCache(rptId, "bcm_intrreportentity",
								"id,reportstatus,currency.id");
					}
					// Whether it is new or was rejected above, every successfully saved report
					// ends in the reported status.
					IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value);
				} catch (Exception e) {
					tx.markRollback();
					log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错。", orgTupl.p2, tmpl.getString("number")), e);
					throw e;
				}
			}
		}
	}

	/**
	 * Recalculates formulas over rows that are passed in. The rows become the service's merge
	 * table before caculate4CslReport runs. Errors are reported the same way as in generateData.
	 */
	public static IntrMergeResult caculateData(IntrMergeParam param, List<IntrRow> allRowData) {
		try {
			log.startWatch();
			IntrMergeContext ctx = new IntrMergeContext(param);
			// A null or empty row list skips the service and returns success with a table that has
			// the merge fields as its head and that same row list.
			if (CollectionUtils.isEmpty(allRowData)) {
				return IntrMergeResult.success(new IntrTable(ctx.getMergeFieldList(), allRowData));
			}
			log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));

			IntrMergeService service = new IntrMergeService(ctx);
			service.setMergeTable(new IntrTable(ctx.getMergeFieldList(), allRowData));
			IntrMergeResult result = service.caculate4CslReport();
			log.info(String.format("组织：%s，底稿录入的公式计算耗时", param.getEntity()));
			log.infoEnd(String.format("组织：%s，底稿录入的公式计算总耗时", param.getEntity()));
			return result;
		} catch (Throwable t) {
			String displayMessage = ThrowableHelper.toString(t);
			log.error(String.format("组织：%s，底稿录入的公式计算发生错误。", param.getEntity()), t);
			if (t instanceof KDBizException) {
				displayMessage = t.getMessage();
			}
			return IntrMergeResult.fail(displayMessage);
		}
	}

}
