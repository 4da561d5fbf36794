/*
 * Buffers collected cell values per template into OLAP save commands and cell sets, then writes
 * them to the cube once a template's expected number of cells has arrived. It also marks report
 * records as collecting or collected, builds error log records, and loads the reports whose
 * currency matches the collection. The two saveSpreadData overloads share the same flow. The first
 * value for a key builds and caches a SaveCommandInfo whose fixed dimensions come from the common
 * member map, minus the row and column dimensions. Later values are reordered by checkMems into
 * the command's dimension order. When the cell count equals dcsize, the cell set is removed from
 * the shared map and passed to saveOlap, which may swap a fixed DC currency for the actual
 * currency before OlapServiceHelper.saveData.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DataCollectServiceHelper {

	private static final String NUMBER = "number";

	/**
	 * saveOlap uses this logger to time each OLAP save and to log its start and end.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DataCollectServiceHelper.class);

	/**
	 * @param temId                 模板id
	 * @param rowCol                需要赋值的行列成员
	 * @param rowcolMemNum          需要赋值的成员编码
	 * @param value                 数据
	 * @param orgNum                要采集得到的组织编码
	 * @param dataCollectModel      采集的上下文数据包装类
	 * @param dcsize                某模板需要设置的数据个数
	 */
	public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value,
			String orgNum, DataCollectModel dataCollectModel, int dcsize) {
		// 主要是fixDimension 部分
		if (dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum) == null) {
			// The first value for this template and organization builds the save command once and
			// caches it under "temId!orgNum"; the member map itself is keyed "temId||orgNum".
			SaveCommandInfo info = new SaveCommandInfo();
			// Precondition: an id-map entry must exist for this key. Writing the organization
			// number under "Entity" mutates that shared map, so Entity becomes a fixed dimension
			// unless it is one of the row or column dimensions.
			dataCollectModel.getIdMaps().get(temId + "||" + orgNum).put("Entity", orgNum);

			List<String> rowcolMemNumList = Arrays.asList(rowCol);

			// Every member-map entry not on a row or column becomes a fixed dimension. For
			// example, map {Entity:E1, Currency:CNY, Account:A1} with rowCol [Account] fixes
			// Entity=E1 and Currency=CNY.
			for (String key : dataCollectModel.getIdMaps().get(temId + "||" + orgNum).keySet()) {
				if (rowcolMemNumList.contains(key)) {
					continue;
				}
				info.addfixedDimension(new String[]{key, dataCollectModel.getIdMaps().get(temId + "||" + orgNum).get(key)});
			}
			info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			info.setDimensions(rowCol);
			dataCollectModel.getTemCmdInfos().put(temId + "!" + orgNum, info);
		}

		// 主要是dimension 部分
		Map<String, CellSet> temCellSets = dataCollectModel.getTemCellSets();
		// The first value creates the cell set in rowCol order, so its member numbers are used as
		// passed.
		if (temCellSets.get(temId + "!" + orgNum) == null) {
			CellSet cellSets = new CellSet(rowCol, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			cellSets.setFromQuery(false);
			cellSets.set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
			temCellSets.put(temId + "!" + orgNum, cellSets);
		} else {
			// Later values are reordered into the cached command's dimension order, so callers may
			// list the same dimensions in a different order.
			rowcolMemNum = checkMems(dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum).getDimensions(), rowCol,
					rowcolMemNum);
			temCellSets.get(temId + "!" + orgNum).set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);

		}
		// The cell set is removed from the shared map when flushed, so the next value for this key
		// starts a new cell set while the cached command is reused.
		int count = temCellSets.get(temId + "!" + orgNum).getCount();
		if (count == dcsize) {
			// The organization's base tree node id, not its member id, is passed to saveOlap as
			// the org id.
			Long baseOrgId = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getBaseTreeNode()
					.getId();
			saveOlap(dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum),
					temCellSets.remove(temId + "!" + orgNum), dataCollectModel.getModelDy(),baseOrgId,
					dataCollectModel.getFyid(), dataCollectModel.getPeriodid());
		}
	}

	/**
	 * @param dcsize 该模板需要设置的数据个数
	 */
	public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value,
									  String orgNum, OrgDCContext ctx, int dcsize) {
		// 主要是fixDimension 部分
		List<String> rowcolLists = new ArrayList<>(10);
		// Here the command and the cell set are cached under the template id alone.
		if (ctx.getTemCmdInfos().get(temId) == null) {
			SaveCommandInfo info = new SaveCommandInfo();
			ctx.getComMemMaps().get(temId).put("Entity", orgNum);

			Collections.addAll(rowcolLists, rowCol);

			for (String key : ctx.getComMemMaps().get(temId).keySet()) {
				String currency = ctx.getComMemMaps().get(temId).get(DimTypesEnum.CURRENCY.getNumber());
				if (rowcolLists.contains(key)) {
					continue;
				}
				// A fixed Currency of DC or EC is not kept as a fixed dimension. It becomes a cell
				// dimension instead, so each cell can carry a resolved currency. For example,
				// Currency=DC with rowCol [Account] gives dimensions [Account, Currency].
				if (DimTypesEnum.CURRENCY.getNumber().equals(key)
						&& ("DC".equals(currency) || "EC".equals(currency))) {
					rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
					continue;
				}
				info.addfixedDimension(new String[]{key, ctx.getComMemMaps().get(temId).get(key)});
				}
			info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			info.setDimensions(rowcolLists.toArray(new String[0]));
			ctx.getTemCmdInfos().put(temId, info);
			// The list is cleared so it can be refilled with only rowCol below.
			rowcolLists.clear();
		}

		// 主要是dimension 部分
		List<String> numberLists = new ArrayList<>(10);
		Collections.addAll(rowcolLists, rowCol);
		Collections.addAll(numberLists, rowcolMemNum);
		// Currency, process and organization are read from the cell's own members when that
		// dimension is on a row or column, and otherwise from the common map. For example, rowCol
		// [Account, Currency] with members [A1, EC] gives currency EC.
		String currency = rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.CURRENCY.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()));
		String process = rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.PROCESS.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()));
		String org = rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()) == -1
				? ctx.getComMemMaps().get(temId).get(DimTypesEnum.ENTITY.getNumber())
				: numberLists.get(rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()));

		Pair<String, String> msg = null;
		Map<Long, CellSet> temCellSets = ctx.getTemCellSets();
		if (temCellSets.get(temId) == null) {
			// Both branches resolve members before storing them, so numberLists ends up in the
			// command's dimension order, including any appended currency.
			collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);
			// The cell set uses the command's dimensions, which may be longer than rowCol because
			// Currency was appended at 114.
			CellSet cellSets = new CellSet(ctx.getTemCmdInfos().get(temId).getDimensions().toArray(new String[0]),
					new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			cellSets.setFromQuery(false);
			cellSets.set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
			temCellSets.put(temId, cellSets);
		} else {
			collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);
			temCellSets.get(temId).set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
		}
		int count = temCellSets.get(temId).getCount();
		// The flush works as in the other overload, but the context's base org id and model number
		// are used directly.
		if (count == dcsize) {
			saveOlap(ctx.getTemCmdInfos().get(temId), temCellSets.remove(temId), ctx.getModelNum(),
					ctx.getBaseOrgId(),
					ctx.getFyId(), ctx.getPeriodId());
		}
	}


	/**
	 * Reorders the cell's members into command order, replaces the contents of numberLists, then
	 * resolves a DC or EC currency in place.
	 */
	private static void collectDims(long temId, String[] rowCol, String[] rowcolMemNum, OrgDCContext ctx, List<String> rowcolLists, List<String> numberLists, String currency, String process, String org) {
		rowcolMemNum = checkMems(ctx.getTemCmdInfos().get(temId).getDimensions(), rowCol, rowcolMemNum);
		numberLists.clear();
		Collections.addAll(numberLists, rowcolMemNum);

		changeCurrencyForCell(ctx, rowcolLists, numberLists, currency, process, org);
	}

	/**
	 * The cube argument names the target cube. Fixed dimensions are adjusted just before the save.
	 */
	private static void saveOlap(SaveCommandInfo info, CellSet cellSet, String cube, long orgId, long yearId, long periodId) {
		logger.startWatch();
		// 这里的币种也要特殊处理一下,只有当币种时DC时才能做，其他不用
		String bpNum = null;
		String crNum = null;
		// Records the fixed process and currency members, if any.
		for (FixedDimension ff : info.getFixedDimensions()) {
			if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
				bpNum = ff.getValue();
			}
			if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())) {
				crNum = ff.getValue();
			}
		}

		// The fixed currency is converted only when a process member is fixed and the currency is
		// DC; EC is left unchanged here. The DC entry is removed and re-added with the currency
		// returned for this organization, year and period.
		if (bpNum != null && "DC".equals(crNum)) {
			for (int i = 0; i < info.getFixedDimensions().size(); i++) {
				FixedDimension ff = info.getFixedDimensions().get(i);
				if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
					info.getFixedDimensions().remove(ff);
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(cube, orgId, bpNum, "DC", yearId, periodId);
					info.addfixedDimension(new String[]{DimTypesEnum.CURRENCY.getNumber(), msg.p2});
				}
			}
		}
		// save数据
		logger.info("bcm_olapSave_calculateByTemplate: begin olapSave");
		// Writes every cell in the set under the command's fixed dimensions and money measure.
		OlapServiceHelper.saveData(info, cellSet, cube);
		logger.infoEnd("bcm_olapSave_calculateByTemplate: end olapSave");
	}

	private static void changeCurrencyForCell(OrgDCContext ctx, List<String> rowcolLists, List<String> numberLists, String currency, String process, String org) {
		// Currency codes other than DC and EC pass through unchanged.
		if ("DC".equals(currency) || "EC".equals(currency)) {
			// 按组织把 DC/EC 转换成实际币种
			long orgid = MemberReader.findEntityMemberByNum(ctx.getModelNum(), org).getId();
			Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getModelNum(), orgid, process, currency, 0, 0);
			// If the code came from the cell's members, every list element equal to it is replaced
			// by msg.p2. Otherwise Currency is appended to both lists, matching the dimension
			// added when the command was built.
			if (numberLists.contains(currency)) {
				Collections.replaceAll(numberLists, currency, msg.p2);
			} else {
				rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
				numberLists.add(msg.p2);
			}
		}
	}

	/**
	 * 按保存命令的维度顺序重排行列成员编码
	 *
	 */
	private static String[] checkMems(List<String> dims, String[] rowCol, String[] rowcolMemNum) {
		// For each i, the member for rowCol[i] goes to that dimension's index in dims. For
		// example, dims [Account, Entity], rowCol [Entity, Account] and members [E1, A1] give [A1,
		// E1]. Each rowCol name must appear in dims at an index below the array length.
		String[] newMems = new String[rowcolMemNum.length];
		for (int i = 0; i < rowCol.length; i++) {
			newMems[dims.indexOf(rowCol[i])] = rowcolMemNum[i];
		}
		return newMems;
	}

	/**
	 * 执行数据采集的方法，已废弃
	 * @param msg ,需要执行采集的数据上下文
	 * @deprecated 请使用 DataCollectUtil.easyBatchExecuteDC
	 */
	public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel) {
		// Delegates to the three-argument version, which always throws, so both entry points fail.
		excuteDataCollect(msg, dataCollectModel, false);
	}

	/**
	 *
	 * @param msg 错误信息收集
	 * @param dataCollectModel 上下文
	 * @param excuteBizRules 校验业务规则的标识，当前未使用
	 */
	public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel, boolean excuteBizRules) {

		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}

	/**
	 * 设置报表状态为已采集，并按实体类型分组保存
	 * @param list 组织和报表单据对象
	 */
	public static void saveDataCollectsComplete(List<DynamicObject> list) {
		// A null or empty list does nothing.
		if (list != null && !list.isEmpty()) {

			for (int i = 0; i < list.size(); i++) {
				// All records are marked EXECUTED before any save.
				list.get(i).set("collectstatus",DataCollectRecordEnum.EXECUTED.index);
			}

			List<DynamicObject> updateList = new ArrayList<>();
			List<DynamicObject> newList = new ArrayList<>();
			// Records whose entity type differs, by reference, from the first record go to a
			// second batch. That batch is saved under the type of its own first element.
			updateList.add(list.get(0));
			for (int i = 1; i < list.size(); i++) {
				if (list.get(0).getDynamicObjectType() != list.get(i).getDynamicObjectType()) {
					newList.add(list.get(i));
				} else {
					updateList.add(list.get(i));
				}
			}
			if (!newList.isEmpty()) {
				SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
			}
			if (!updateList.isEmpty()) {
				SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
			}
		}
	}

	/**
	 * 设置报表状态为采集中
	 * @param list 组织和报表单据对象
	 */
	public static void saveDataCollecting(List<DynamicObject> list) {
		// The list must not be null. An empty list does nothing; otherwise all records are set to
		// EXCUTING and saved in one batch typed by the first record.
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).set("collectstatus",DataCollectRecordEnum.EXCUTING.index);
			}
			SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
		}
	}

	/**
	 *
	 * @param msg 采集上下文
	 */
	public static DynamicObject getLog(OrgDCContext msg, String error) {
		// Builds an unsaved context-level error log; the caller decides when to persist it.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("model", msg.getModelId());
		log.set("collecttime", TimeServiceHelper.now());
		log.set("collector", msg.getUserId());
		log.set("fy", msg.getFyId());
		log.set("period", msg.getPeriodId());
		log.set("scenario", msg.getScenarioId());
		log.set("type", DataCollectLogEnum.ERROR.index);

		subLog(error, log);

		return log;
	}

	/**
	 * Builds a cell-level error log that also records the source formula, template, organization,
	 * cell id and dimension text. The collector is the current request user.
	 */
	public static DynamicObject getLog(String formula, Long tmpId, Long orgId, Integer cellId, Long modelId,
			Long periodId, Long scenarioId, Long yearId, String error,String dims) {

		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("model", modelId);
		log.set("collecttime", TimeServiceHelper.now());
		log.set("period", periodId);
		log.set("scenario", scenarioId);
		log.set("collector", RequestContext.get().getUserId());
		log.set("fy", yearId);

		subLog(error, log);
		log.set("datafrom", formula);
		log.set("template", tmpId);
		log.set("org", orgId);
		log.set("cellid", cellId);
		log.set("dims", dims);
		log.set("type", DataCollectLogEnum.ERROR.index);

		return log;
	}

	/**
	 * A null or empty error leaves the field unset. Text containing "java" or "kd" is wrapped in a
	 * localized message with the trace id and cut to 500 characters. Other text longer than 500
	 * characters is cut with a trace id prefix. For example, a 600-character message becomes
	 * "traceId:<id>" plus its first 500 characters.
	 */
	private static void subLog(String error, DynamicObject log) {
		if (StringUtils.isNotEmpty(error)) {
			if (error.contains("java") || error.contains("kd")) {
				log.set("error", String.format(ResManager.loadKDString("%1$s接口内部异常：%2$s", "DataCollectServiceHelper_1",
						"fi-bcm-business", new Object[0]), "traceId:" + RequestContext.get().getTraceId(), error.length() > 500
						? error.substring(0,500) : error));
			} else {
				log.set("error",error.length() > 500 ? "traceId:" + RequestContext.get().getTraceId() + error.substring(0, 500) : error);
			}
		}
	}

	/**
	 * Same as the OrgDCContext version, with the values read from DataCollectModel getters.
	 */
	public static DynamicObject getLog(DataCollectModel msg, String error) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set("model", msg.getModelid());
		log.set("collecttime", TimeServiceHelper.now());
		log.set("collector", msg.getUserId());
		log.set("fy", msg.getFyid());
		log.set("period", msg.getPeriodid());
		log.set("scenario", msg.getScenarioid());
		log.set("type", DataCollectLogEnum.ERROR.index);

		subLog(error, log);

		return log;
	}


	/**
	 * 加载数据采集过程需要写入的报表
	 *
	 * @param dataCollectModel,请求上下文
	 * @param orgId,             组织id
	 * @param orgNum,           组织编码
	 * @param tmpids,             需要涉及的模板id
	 */
	public static Map<Long, DynamicObject> getReports(DataCollectModel dataCollectModel, long orgId, String orgNum, List<Long> tmpids) {
		// Loads every report for this fiscal year, period, scenario and organization.
		QFilter qf = QFilter.of("fyear=? and period=? and scene=? and entity=?",
				dataCollectModel.getFyid(), dataCollectModel.getPeriodid(), dataCollectModel.getScenarioid(), orgId
		);

		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
				"template.id,currency,spreadjson,data,reportstatus,modifier,modifytime,reporttype", qf.toArray());
		Map<Long, DynamicObject> map = new HashMap<>(16);
		if (doc != null)
			for (DynamicObject d : doc) {
				long tempId = d.getLong("template.id");
				// The expected currency is the Currency member for this template and organization.
				// It falls back to the organization member's own currency when that member is
				// absent or empty.
				String currency = null;
				if (dataCollectModel.getIdMaps().get(tempId + "||" + orgNum) != null) {
					currency = dataCollectModel.getIdMaps().get(tempId + "||" + orgNum).get("Currency");
				}
				if (StringUtils.isEmpty(currency)) {
					currency = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency();
				}
				// Keeps only reports whose currency number matches, keyed by template id. A later
				// match for the same template replaces an earlier one.
				if (d.getDynamicObject("currency") != null && currency != null && currency.equals(d.getDynamicObject("currency").getString(NUMBER)))
					map.put(d.getLong("template.id"), d);
			}
		return map;
	}

	/**
	 * 加载数据采集过程需要写入的报表
	 *
	 * @param ctx,请求上下文
	 * @param orgId,             组织id
	 * @param orgNum,           组织编码
	 * @param tmpids,             需要涉及的模板id
	 */
	public static Map<Long, DynamicObject> getReports(OrgDCContext ctx, long orgId, String orgNum, List<Long> tmpids) {
		QFilter qf = QFilter.of("fyear=? and period=? and scene=? and entity=?",
				ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId(), orgId
		);

		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
				"template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qf.toArray());
		Map<Long, DynamicObject> map = new HashMap<>();
		if (doc != null)
			for (DynamicObject d : doc) {
				long tempId = d.getLong("template.id");
				String currency = null;
				if (ctx.getComMemMaps().get(tempId) != null) {
					// The template's currency comes from the context; the fallback and matching
					// work as in the other overload.
					currency = ctx.getCurrency(tempId);
				}
				if (StringUtils.isEmpty(currency)) {
					currency = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency();
				}
				if (d.getDynamicObject("currency") != null && currency != null && currency.equals(d.getDynamicObject("currency").getString(NUMBER)))
					map.put(d.getLong("template.id"), d);
			}
		return map;
	}

	/**
	 * 填充报表状态的公共字段
	 *
	 * @param status,             当前的报表单据
	 * @param ctx,上下文
	 */
	public static void fixStatusComMsg(DynamicObject status, AbstractContext ctx) {

		// Sets the common status fields from the context and stamps the current time and user.
		// Nothing is saved here.
		status.set("scenario", ctx.getScenarioId());
		status.set("fy", ctx.getFyId());
		status.set("period", ctx.getPeriodId());
		status.set("model", ctx.getModelId());
		status.set("modifydate", TimeServiceHelper.now());
		status.set("modifier", RequestContext.get().getUserId());
	}

}
