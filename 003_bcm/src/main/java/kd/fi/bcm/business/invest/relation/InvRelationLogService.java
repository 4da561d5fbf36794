/*
 * Builds readable change messages for shareholding ratio rows and for period-copy and
 * recalculation runs, buffers them in memory, and writes one log record per consolidation node. A
 * caller gets an instance from one of the two factories, feeds it rows through the log and collect
 * methods during an operation, then calls saveLogs with the operation kind. Every message goes
 * through put2LogCache into the nested logs map, keyed first by node id, then by change type or
 * relation type number, then by operation code. saveLogs flattens that map into newline-joined
 * text. Only the static-change factory loads the relation type names and row labels that the
 * static collectors use.
 */
package kd.fi.bcm.business.invest.relation;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * 股权比例变更日志记录
 */
public class InvRelationLogService {

	/**
	 * Operation codes also serve as multimap keys. saveLogs walks them from the highest down, so
	 * within one type group the other-operation text comes first, then deletions, modifications
	 * and additions.
	 */
	private static final int NEW_ADD = 1;
	private static final int MODIFY = 2;
	private static final int DELETE = 3;
	private static final int OTHER_OP = 4;

	/**
	 * Maps a relation type number to the label of the ratio it logs. Only logWithStaticChange
	 * fills it; otherwise the static collectors fall back to a generic label.
	 */
	private final Map<String, String> rowNameMap;
	private final Map<Integer, String> changeTypeMap;
	/**
	 * Maps a relation type number to its localized name, filled from InvRelationTypeHelper for the
	 * model. Under logWithoutStaticChange it stays empty, so lookups return null and the message
	 * shows null.
	 */
	private final Map<String, String> number2NameMap;
	/**
	 * HashMultimap keeps each distinct message once per operation code, so an identical message
	 * logged twice is stored once. saveLogs reads this map but never clears it.
	 */
	private final Map<Long, Map<String, HashMultimap<Integer, String>>> logs;
	private final InvRelationLogContext ctx;

	/**
	 * 静态股比日志
	 * 
	 * @param ctx 日志执行上下文
	 *
	 */
	public static InvRelationLogService logWithStaticChange(InvRelationLogContext ctx) {
		InvRelationLogService invRelationLogService = new InvRelationLogService(ctx);
		invRelationLogService.rowNameMap.put(InvRelaTypeEnum.INDirectRelaType.getType(),
				ResManager.loadKDString("确认等效持股比例", "InvRelationLogService_1", "fi-bcm-business", new Object[0]));
		invRelationLogService.rowNameMap.put(InvRelaTypeEnum.DirectRelaType.getType(),
				ResManager.loadKDString("确认直接持股比例", "InvRelationLogService_2", "fi-bcm-business", new Object[0]));
		invRelationLogService.rowNameMap.put(InvRelaTypeEnum.MultiRelaType.getType(),
				ResManager.loadKDString("确认等效持股比例", "InvRelationLogService_1", "fi-bcm-business", new Object[0]));
		invRelationLogService.rowNameMap.put(InvRelaTypeEnum.MinRelaType.getType(),
				ResManager.loadKDString("联合持股比例", "InvRelationLogService_3", "fi-bcm-business", new Object[0]));
		invRelationLogService.rowNameMap.put(InvRelaTypeEnum.SameLevelRelaType.getType(),
				ResManager.loadKDString("联合持股比例", "InvRelationLogService_3", "fi-bcm-business", new Object[0]));
		// Every static relation type of the model is recorded regardless of its in-use flag, with
		// its name taken in the current locale.
		InvRelationTypeHelper.consumeStaticRelationsType(ctx.getModelId(),
				(number, name, isUse) -> invRelationLogService.number2NameMap.put(number, name.getLocaleValue()));
		return invRelationLogService;
	}

	/**
	 * 不管静态股比日志
	 * 
	 * @param ctx 日志执行上下文
	 */
	public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext ctx) {
		// Leaves rowNameMap and number2NameMap empty, so only the dynamic and operation-level
		// methods produce fully named messages.
		return new InvRelationLogService(ctx);
	}

	private InvRelationLogService(InvRelationLogContext ctx) {
		this.ctx = ctx;
		// 合并节点 -> {变动类型 -> {操作类型 -> 日志; ...}; ...}
		this.logs = new HashMap<>(16);
		this.rowNameMap = new HashMap<>(16);
		this.changeTypeMap = new HashMap<>(16);
		this.number2NameMap = new HashMap<>(16);
		// 操作类型
		changeTypeMap.put(NEW_ADD,
				ResManager.loadKDString("新增", "InvRelationLogService_4", "fi-bcm-business", new Object[0]));
		changeTypeMap.put(MODIFY,
				ResManager.loadKDString("修改", "InvRelationLogService_5", "fi-bcm-business", new Object[0]));
		changeTypeMap.put(DELETE,
				ResManager.loadKDString("删除", "InvRelationLogService_6", "fi-bcm-business", new Object[0]));
		changeTypeMap.put(OTHER_OP, ResManager.loadKDString("其他记录范围的操作", "InvRelationLogService_7", "fi-bcm-business",
				new Object[0]));
	}

	/**
	 * 记录新增动态股比
	 *
	 */
	public void logDynamicAddNew(DynamicObject dy, DynamicObject changeTypeDy) {
		// Shareholder and investee numbers come from the shareholder100 and investeecompany100
		// fields when the row's entity type declares them. This lets the same method serve both
		// row layouts.
		String shareholderNumber = getShareNumber(dy);
		String investedCompanyNumber = getCompanyNumber(dy);
		String changeTypeName = getChangeTypeName(changeTypeDy);
		String changeTypeNumber = changeTypeDy.getString("number");
		// stripTrailingZeros followed by toPlainString drops padding without scientific notation:
		// 30.5000 prints as 30.5, and 100.00, which strips to 1E+2, prints as 100.
		BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
		BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale")
				.stripTrailingZeros();
		// Takes ten positional arguments: the operation label, the dynamic-ratio label, the change
		// type number and name, shareholder->investee, then the opening and change ratios, each
		// followed by a percent sign.
		String newAdd = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
				changeTypeMap.get(NEW_ADD),
				ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]),
				changeTypeNumber, changeTypeName, shareholderNumber, investedCompanyNumber,
				ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business", new Object[0]),
				confirmScale.toPlainString(),
				ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business", new Object[0]),
				confirmChangeScale.toPlainString());
		// Dynamic rows are filed under their merge field when present, else under the context's
		// base merge node. The change type number is the second-level key.
		long unitOrgId = getUnitOrgNumber(dy, "merge");
		put2LogCache(unitOrgId, changeTypeNumber, NEW_ADD, newAdd);
	}

	/**
	 * 记录修改动态股比
	 *
	 */
	public void logDynamicModify(DynamicObject dy, DynamicObject dyOld, DynamicObject changeTypeDy) {
		// The new row is read with the same helpers as logDynamicAddNew. The old row is read
		// through dotted paths, so it must carry loaded shareholder, investee and change type
		// references.
		String shareholderNumber = getShareNumber(dy);
		String investedCompanyNumber = getCompanyNumber(dy);
		String changeTypeNumber = changeTypeDy.getString("number");
		String changeTypeName = getChangeTypeName(changeTypeDy);
		BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
		BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale")
				.stripTrailingZeros();
		String shareholderNumberOld = dyOld.getString("shareholder.number");
		String investedCompanyNumberOld = dyOld.getString("investeecompany.number");
		String changeTypeNumberOld = dyOld.getString("invchangetype.number");
		// A missing localized change type name on the old row becomes an empty string rather than
		// failing.
		String changeTypeNameOld = Optional.ofNullable(dyOld.getLocaleString("invchangetype.name"))
				.map(ILocaleString::getLocaleValue).orElseGet(() -> "");
		BigDecimal confirmScaleOld = dyOld.getBigDecimal("confirmopenscale").stripTrailingZeros();
		BigDecimal confirmChangeScaleOld = dyOld.getBigDecimal("confirmchangescale")
				.stripTrailingZeros();
		// A change of shareholder, investee or change type is logged as a deletion of the old row
		// plus an addition of the new one. Otherwise only a ratio difference produces a
		// modification, and an unchanged row logs nothing.
		if (!StringUtils.equals(shareholderNumber, shareholderNumberOld)
				|| !StringUtils.equals(investedCompanyNumber, investedCompanyNumberOld)
				|| !StringUtils.equals(changeTypeNumber, changeTypeNumberOld)) {

			// 处理删除
			String delete = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
					changeTypeMap.get(DELETE),
					ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]),
					changeTypeNumberOld, changeTypeNameOld, shareholderNumberOld, investedCompanyNumberOld,
					ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",
							new Object[0]),
					confirmScaleOld.toPlainString(),
					ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",
							new Object[0]),
					confirmChangeScaleOld.toPlainString());

			// The node comes from the new row even for the deletion entry. The deletion is filed
			// under the old change type number, so the two entries can land in different type
			// groups of the same node.
			long unitOrgId = getUnitOrgNumber(dy, "merge");
			put2LogCache(unitOrgId, changeTypeNumberOld, DELETE, delete);

			// 处理新增
			String newAdd = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
					changeTypeMap.get(NEW_ADD),
					ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]),
					changeTypeNumber, changeTypeName, shareholderNumber, investedCompanyNumber,
					ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business",
							new Object[0]),
					confirmScale.toPlainString(),
					ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business",
							new Object[0]),
					confirmChangeScale.toPlainString());

			put2LogCache(unitOrgId, changeTypeNumber, NEW_ADD, newAdd);
		} else if (confirmScaleOld.compareTo(confirmScale) != 0
				|| confirmChangeScale.compareTo(confirmChangeScaleOld) != 0) {
			// Reached only when identity is unchanged and at least one ratio differs by value.
			// compareTo ignores scale, so 30 against 30.00 logs nothing.
			String modify = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
					changeTypeMap.get(MODIFY),
					ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]),
					changeTypeNumber, changeTypeName, shareholderNumber, investedCompanyNumber,
					ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business", new Object[0]),
					confirmScale.toPlainString(),
					ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business", new Object[0]),
					confirmChangeScale.toPlainString());

			long unitOrgId = getUnitOrgNumber(dy, "merge");
			put2LogCache(unitOrgId, changeTypeNumber, MODIFY, modify);
		}

	}

	/**
	 * 记录删除动态股比
	 *
	 */
	public void logDynamicDelete(DynamicObject dy) {

		// Unlike the add and modify paths, this reads the row only through dotted references. It
		// needs a non-null localized change type name, because getLocaleValue is called on it
		// directly.
		String shareholderNumber = dy.getString("shareholder.number");
		String investedCompanyNumber = dy.getString("investeecompany.number");
		String changeTypeName = dy.getLocaleString("invchangetype.name").getLocaleValue();
		String changeTypeNumber = dy.getString("invchangetype.number");
		BigDecimal confirmScale = dy.getBigDecimal("confirmopenscale").stripTrailingZeros();
		BigDecimal confirmChangeScale = dy.getBigDecimal("confirmchangescale")
				.stripTrailingZeros();

		// 处理删除
		String delete = String.format("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s%8$s%% %9$s%10$s%%",
				changeTypeMap.get(DELETE),
				ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]),
				changeTypeNumber, changeTypeName, shareholderNumber, investedCompanyNumber,
				ResManager.loadKDString("确认期初持股比例为", "InvRelationLogService_9", "fi-bcm-business", new Object[0]),
				confirmScale.toPlainString(),
				ResManager.loadKDString("确认变动持股比例", "InvRelationLogService_10", "fi-bcm-business", new Object[0]),
				confirmChangeScale.toPlainString());

		// Filed under the deleted row's own change type number, next to any other entries for the
		// same node.
		long unitOrgId = getUnitOrgNumber(dy, "merge");
		put2LogCache(unitOrgId, changeTypeNumber, DELETE, delete);
	}

	/**
	 * 收集静态股比变更日志
	 *
	 * @param newRs          最新数据行
	 * @param equivalentRows 历史数据行
	 */
	public void collectStaticChange(DynamicObject newRs, List<DynamicObject> equivalentRows) {
		// Static rows may hold references or raw ids; the helpers resolve raw ids through
		// MemberReader.
		String shareholderNumber = getShareholderNumber(newRs);
		String investedCompanyNumber = getInvestedCompanyNumber(newRs);
		BigDecimal confirmScale = newRs.getBigDecimal("confirmscale").stripTrailingZeros();
		String relationType = newRs.getString("invrelatype");
		// The relation type number selects both the type name and the ratio label. Unknown types
		// get the generic label.
		String name = number2NameMap.get(relationType);
		String propName = rowNameMap.getOrDefault(relationType,
				ResManager.loadKDString("持股比例", "InvRelationLogService_35", "fi-bcm-business", new Object[0]));
		// No earlier row means the relation is new. Otherwise only the first equivalent row is
		// compared and the rest are ignored.
		if (equivalentRows.isEmpty()) {
			String newAdd = String.format(
					ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%",
							"InvRelationLogService_11", "fi-bcm-business", new Object[0]),
					changeTypeMap.get(NEW_ADD),
					ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]),
					relationType, name, shareholderNumber, investedCompanyNumber, propName,
					confirmScale.toPlainString());
			long unitOrgId = getUnitOrgNumber(newRs, "orgunit");
			put2LogCache(unitOrgId, relationType, NEW_ADD, newAdd);
		} else {
			// 修改, 或删除后新增

			DynamicObject equivalentRow = equivalentRows.get(0);
			String shareholderNumberOld = equivalentRow.getString("shareholder.number");
			String investedCompanyNumberOld = equivalentRow.getString("investeecompany.number");
			BigDecimal confirmScaleOld = equivalentRow.getBigDecimal("confirmscale").stripTrailingZeros();
			// A change of shareholder or investee becomes delete-plus-add under the same relation
			// type key, because the relation type itself is not compared. Otherwise a different
			// confirmed ratio is a modification, and equal ratios log nothing.
			if (!StringUtils.equals(shareholderNumber, shareholderNumberOld)
					|| !StringUtils.equals(investedCompanyNumber, investedCompanyNumberOld)) {
				long unitOrgId = getUnitOrgNumber(newRs, "orgunit");
				// The deletion text keeps the new row's relation type and label, but shows the old
				// parties and the old ratio.
				String delete = String.format(
						ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%",
								"InvRelationLogService_11", "fi-bcm-business", new Object[0]),
						changeTypeMap.get(DELETE),
						ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]),
						relationType, name, shareholderNumberOld, investedCompanyNumberOld, propName,
						confirmScaleOld.toPlainString());
				put2LogCache(unitOrgId, relationType, DELETE, delete);

				String newAdd = String.format(
						ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%",
								"InvRelationLogService_11", "fi-bcm-business", new Object[0]),
						changeTypeMap.get(NEW_ADD),
						ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]),
						relationType, name, shareholderNumber, investedCompanyNumber, propName,
						confirmScale.toPlainString());
				put2LogCache(unitOrgId, relationType, NEW_ADD, newAdd);

			} else if (confirmScaleOld.compareTo(confirmScale) != 0) {
				String modify = String.format(
						ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%",
								"InvRelationLogService_11", "fi-bcm-business", new Object[0]),
						changeTypeMap.get(MODIFY),
						ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]),
						relationType, name, shareholderNumber, investedCompanyNumber, propName,
						confirmScale.toPlainString());
				long unitOrgId = getUnitOrgNumber(newRs, "orgunit");
				put2LogCache(unitOrgId, relationType, MODIFY, modify);
			}
		}
	}

	/**
	 * 收集静态股比删除日志
	 *
	 * @param row 删除的股比持股比例行
	 */
	public void collectStaticDelete(DynamicObject row) {
		// Builds the same message shape as collectStaticChange with the deletion label. It is
		// filed under the row's org unit, or the base node when the row has none.
		String shareholderNumber = getShareholderNumber(row);
		String investedCompanyNumber = getInvestedCompanyNumber(row);
		BigDecimal confirmScale = row.getBigDecimal("confirmscale").stripTrailingZeros();
		String relationType = row.getString("invrelatype");
		long unitOrgId = getUnitOrgNumber(row, "orgunit");
		String name = number2NameMap.get(relationType);
		String propName = rowNameMap.getOrDefault(relationType,
				ResManager.loadKDString("持股比例", "InvRelationLogService_35", "fi-bcm-business", new Object[0]));
		String delete = String.format(
				ResManager.loadKDString("%1$s %2$s %3$s-%4$s %5$s->%6$s %7$s 为%8$s%%", "InvRelationLogService_11",
						"fi-bcm-business", new Object[0]),
				changeTypeMap.get(DELETE),
				ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]),
				relationType, name, shareholderNumber, investedCompanyNumber, propName,
				confirmScale.toPlainString());
		put2LogCache(unitOrgId, relationType, DELETE, delete);
	}

	/**
	 * 收集期间复制日志
	 * 
	 * @param config 复制配置
	 */
	public void logCopy(Map<String, Object> config) {
		// The config must supply every key read here with the stated types. The casts unbox, so a
		// missing id or flag fails with a NullPointerException and a non-Long id fails with a
		// ClassCastException.
		long srcSceneId = (long) config.get("sceneId");
		long srcYearId = (long) config.get("yearId");
		long srcPeriodId = (long) config.get("periodId");
		String copyWay = (String) config.get("copyway");
		// Copy scope codes are the strings 1 to 3. Any other value looks up null and the message
		// shows null.
		Map<String, String> copyWayMap = new HashMap<>(16);
		copyWayMap.put("1", ResManager.loadKDString("仅当前合并节点", "InvRelationLogService_13", "fi-bcm-business", new Object[0]));
		copyWayMap.put("2",
				ResManager.loadKDString("当前合并节点及所有下级", "InvRelationLogService_14", "fi-bcm-business", new Object[0]));
		copyWayMap.put("3",
				ResManager.loadKDString("Entity及所有下级", "InvRelationLogService_15", "fi-bcm-business", new Object[0]));
		boolean mergeNode = (boolean) config.get("mergenode");
		boolean mergeStruct = (boolean) config.get("mergestruct");
		// When neither flag is set the joiner yields an empty string, so the message line stays
		// but lists nothing; the same holds for the ratio joiner below.
		StringJoiner includeMerge = new StringJoiner(";");
		if (mergeNode) {
			includeMerge.add(
					ResManager.loadKDString("合并节点信息", "InvRelationLogService_16", "fi-bcm-business", new Object[0]));
		}
		if (mergeStruct) {
			includeMerge.add(
					ResManager.loadKDString("合并架构信息", "InvRelationLogService_17", "fi-bcm-business", new Object[0]));
		}
		boolean investRef = (boolean) config.get("investref");
		boolean dynamicType = (boolean) config.get("dynamictype");
		StringJoiner includeRelaType = new StringJoiner(";");
		if (investRef) {
			includeRelaType.add(ResManager.loadKDString("静态股比信息", "InvRelationLogService_18", "fi-bcm-business",
					new Object[0]));
		}
		if (dynamicType) {
			includeRelaType.add(ResManager.loadKDString("动态股比信息", "InvRelationLogService_19", "fi-bcm-business",
					new Object[0]));
		}
		// The source scenario, year and period ids are turned back into member numbers of the
		// context's model for display.
		String srcSceneNumber = MemberReader.findScenaMemberById(this.ctx.getModelId(), srcSceneId).getNumber();
		String srcYearNumber = MemberReader.findFyMemberById(this.ctx.getModelId(), srcYearId).getNumber();
		String srcPeriodNumber = MemberReader.findPeriodMemberById(this.ctx.getModelId(), srcPeriodId).getNumber();
		String msg = ResManager.loadKDString(
				"数据来源：%1$s情景 %2$s财年 %3$s期间\n合并信息：%4$s\n持股比例信息：%5$s\n生效范围：%6$s",
				"InvRelationLogService_20", "fi-bcm-business", new Object[0]);
		// Operation-level entries all go to the base merge node under the fixed key D with the
		// other-operation code. They therefore print before any deletions, modifications and
		// additions stored under the same key.
		put2LogCache(this.ctx.getBaseMergeOrgId(), "D", OTHER_OP,
				String.format(msg, srcSceneNumber, srcYearNumber, srcPeriodNumber, includeMerge, includeRelaType,
						copyWayMap.get(copyWay)));
	}

	/**
	 * 收集重算日志
	 *
	 * @param isCalcStaticStock  是否重算静态股比
	 * @param isCalcDynamicStock 是否重算动态股比
	 * @param calcType           重算方式 1:全部重算 2:保留手动修改
	 * @param calcRange          重算范围 3:当前合并节点及其所有下级 4:仅当前合并节点
	 * @param supportRuleExc     是否执行规则
	 */
	public void logReCalculate(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange,
			boolean supportRuleExc) {
		StringJoiner includeRelaType = new StringJoiner(";");
		if (isCalcStaticStock) {
			includeRelaType.add(ResManager.loadKDString("静态股比", "InvRelationLogService_12", "fi-bcm-business", new Object[0]));
		}
		if (isCalcDynamicStock) {
			includeRelaType.add(ResManager.loadKDString("动态股比", "InvRelationLogService_8", "fi-bcm-business", new Object[0]));
		}
		// One lookup holds both the calcType codes 1 and 2 and the calcRange codes 3 and 4. A code
		// outside these prints as null.
		Map<Integer, String> map = new HashMap<>(16);
		map.put(1, ResManager.loadKDString("全部重算", "InvRelationLogService_21", "fi-bcm-business", new Object[0]));
		map.put(2, ResManager.loadKDString("保留手动修改", "InvRelationLogService_22", "fi-bcm-business", new Object[0]));
		map.put(3, ResManager.loadKDString("当前合并节点及其所有下级", "InvRelationLogService_23", "fi-bcm-business",
				new Object[0]));
		map.put(4, ResManager.loadKDString("仅当前合并节点", "InvRelationLogService_13", "fi-bcm-business", new Object[0]));
		String msg = ResManager.loadKDString("重算内容：%1$s\n重算方式：%2$s\n重算范围：%3$s\n是否执行规则：%4$s",
				"InvRelationLogService_24", "fi-bcm-business", new Object[0]);
		put2LogCache(this.ctx.getBaseMergeOrgId(), "D", OTHER_OP,
				String.format(msg, includeRelaType, map.get(calcType), map.get(calcRange),
						supportRuleExc ? ResManager.loadKDString("是", "InvRelationLogService_25", "fi-bcm-business", new Object[0])
								: ResManager.loadKDString("否", "InvRelationLogService_26", "fi-bcm-business",
										new Object[0])));
	}

	/**
	 * 将日志持久化
	 *
	 * @param logType 操作类型
	 */
	public void saveLogs(OperationEnum logType) {
		// When nothing was collected, no record is saved at all.
		if (logs.isEmpty()) {
			return;
		}
		List<DynamicObject> list = new ArrayList<>(16);
		// All records of one save share the same creator and timestamp.
		long currUserId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		logs.forEach((mergeId, typeMap) -> {
			if (typeMap.isEmpty()) {
				return;
			}
			StringJoiner stringJoiner = new StringJoiner("\n");
			// One bcm_invrelationlog record is built per consolidation node and stamped with the
			// context's model, scenario, year and period.
			DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelationlog"));
			dy.set("model", this.ctx.getModelId());
			dy.set("scenario", this.ctx.getScenarioId());
			dy.set("year", this.ctx.getFyId());
			dy.set("period", this.ctx.getPeriodId());
			// The stored org unit is the id resolved through MemberReader for the model, not the
			// raw map key.
			dy.set("orgunit", MemberReader.findEntityMemberById(this.ctx.getModelId(), mergeId).getId());
			dy.set("operation", logType.getCode());
			dy.set("creator", currUserId);
			dy.set("createtime", now);
			// Nodes and type groups are visited in HashMap order, and messages within one code in
			// HashMultimap order. The order of groups, and of lines within a code, is therefore
			// not fixed.
			typeMap.forEach((relationType, map) -> {
				if (map.isEmpty()) {
					return;
				}
				// With four operation codes, i runs 5, 4, 3, 2, 1. Code 5 never has entries, and
				// HashMultimap.get returns an empty set rather than null for an absent key, so the
				// emptiness check is enough. Example: a delete and an add in one group print as
				// the delete line, a newline, then the add line.
				for (int i = changeTypeMap.size() + 1; i > 0; i--) {
					Set<String> strings = map.get(i);
					if (!strings.isEmpty()) {
						String join = String.join("\n", strings);
						stringJoiner.add(join);// 操作类型模块间换行
					}
				}
			});
			// All groups of the node become one newline-separated text in opcontent.
			dy.set("opcontent", stringJoiner.toString());
			list.add(dy);
		});
		// Every node's record is written in a single save call.
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	private String getChangeTypeName(DynamicObject changeTypeDy) {
		// The change type name may arrive as a multi-language value or as a plain string,
		// depending on how the row was loaded. Both paths yield a String.
		Object name = changeTypeDy.get("name");
		if (name instanceof OrmLocaleValue) {
			return changeTypeDy.getLocaleString("name").getLocaleValue();
		}
		return changeTypeDy.getString("name");
	}

	private String getInvestedCompanyNumber(DynamicObject dy) {
		// A loaded reference gives its number directly. Otherwise the field holds an id, which is
		// looked up as an entity member of the model.
		if (dy.get("investeecompany") instanceof DynamicObject) {
			return dy.getDynamicObject("investeecompany").getString("number");
		}
		return MemberReader.findEntityMemberById(this.ctx.getModelId(), dy.getLong("investeecompany")).getNumber();
	}

	private String getShareholderNumber(DynamicObject dy) {
		if (dy.get("shareholder") instanceof DynamicObject) {
			return dy.getDynamicObject("shareholder").getString("number");
		}
		// Raw shareholder ids are resolved against bcm_icmembertree, not the entity tree used for
		// investees.
		return MemberReader.findMemberById(this.ctx.getModelId(), "bcm_icmembertree", dy.getLong("shareholder"))
				.getNumber();
	}

	private String getCompanyNumber(DynamicObject dy) {
		// Scans the declared properties, so rows whose type has investeecompany100 use it. Rows
		// without it fall back without reading an undeclared field.
		for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
			if (property.getName().equals("investeecompany100")) {
				return dy.getString("investeecompany100.number");
			}
		}
		return getInvestedCompanyNumber(dy);
	}

	private long getUnitOrgNumber(DynamicObject dy, String key) {
		// Returns the org id under key when the row's type declares that field, accepting either a
		// raw Long or a reference. Rows without the field go to the context's base merge node.
		for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
			if (property.getName().equals(key)) {
				Object merge = dy.get(key);
				if (merge instanceof Long) {
					return (long) merge;
				}
				return ((DynamicObject) merge).getLong("id");
			}
		}
		return ctx.getBaseMergeOrgId();
	}

	private String getShareNumber(DynamicObject dy) {
		for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
			if (property.getName().equals("shareholder100")) {
				return dy.getString("shareholder100.number");
			}
		}
		return getShareholderNumber(dy);
	}

	private void put2LogCache(long unitOrgId, String changeTypeNumber, Integer logKey, String logMsg) {
		// Creates the node and type levels on first use, so callers can log in any order without
		// setup.
		Map<String, HashMultimap<Integer, String>> typeMap = logs.computeIfAbsent(unitOrgId,
				key -> new HashMap<>(16));
		HashMultimap<Integer, String> map = typeMap.computeIfAbsent(changeTypeNumber, key -> HashMultimap.create());
		map.put(logKey, logMsg);
	}

	/**
	 * Kind of operation a saved log stands for. getCode supplies the value saveLogs stores in the
	 * operation field.
	 */
	public enum OperationEnum {
		PAGE_SAVE(1,
				new MultiLangEnumBridge("页面保存", "InvRelationLogService_27", "fi-bcm-business")),
		IMPORT_STATIC(2, new MultiLangEnumBridge("导入静态股比", "InvRelationLogService_28",
				"fi-bcm-business")),
		IMPORT_DYNAMIC(3, new MultiLangEnumBridge("导入动态股比", "InvRelationLogService_29",
				"fi-bcm-business")),
		COPY(4, new MultiLangEnumBridge("期间复制", "InvRelationLogService_30", "fi-bcm-business")),
		CALCULATE(5, new MultiLangEnumBridge("股权重算", "InvRelationLogService_31", "fi-bcm-business")),
		DISPATCH_COPY(6,
				new MultiLangEnumBridge("智能调度期间复制", "InvRelationLogService_32", "fi-bcm-business")),
		DISPATCH_CALCULATE(7,
				new MultiLangEnumBridge("智能调度重算", "InvRelationLogService_33", "fi-bcm-business")),
		MS_API_COPY(8, new MultiLangEnumBridge("二开接口期间复制", "InvRelationLogService_36",
				"fi-bcm-business")),
		MS_API_CALCULATE(9, new MultiLangEnumBridge("二开接口股权重算", "InvRelationLogService_37",
				"fi-bcm-business"));

		private int code;
		private MultiLangEnumBridge desc;

		OperationEnum(int code, MultiLangEnumBridge desc) {
			this.code = code;
			this.desc = desc;
		}

		public int getCode() {
			return code;
		}

		/**
		 * The description is localized on each call instead of being cached.
		 */
		public String getDesc() {
			return desc.loadKDString();
		}
	}
}
