/*
 * Two-level accumulator that turns investment transactions into dynamic stock ratio records. A
 * root node, whose invChangeType is null, routes each transaction to a child keyed by change type;
 * a child keeps the transactions as details. Both levels round and accumulate scales through
 * setInvestScale. genDynamicObject then emits one level 2 summary per child, followed by one level
 * 3 record per detail.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;

/**
 * 动态占比 层级树
 *
 */
public class DynamicStockNode {

	private final InvStructureContext ctx;
	/**
	 * Stays true until the first transaction, whose share minus change becomes the opening scale.
	 */
	private boolean isInit = true;

	private Integer scale = 2;

	private BigDecimal openScale;
	private BigDecimal changeScale = BigDecimal.ZERO;
	private BigDecimal shareScale;
	private String invChangeType;

	/**
	 * Filled only while invChangeType is null. Nodes with a change type keep records in
	 * detailRecordList instead.
	 */
	private final Map<String, DynamicStockNode> childStockNodeMap = new HashMap<>(16);
	private final List<DynamicObject> detailRecordList = new ArrayList<>(3);

	public DynamicStockNode(InvStructureContext ctx, int scale) {
		this.ctx = ctx;
		this.scale = scale;
	}

	public void addChildDynamicStockInfo(DynamicObject shareRelaDy) {
		addChildDynamicStockInfo(shareRelaDy, null);
	}

	/**
	 * specInvChangeType, when given, replaces the record's own change type as the grouping key.
	 * The child is fed through the one-argument form, and its non-null invChangeType sends the
	 * record to detailRecordList.
	 */
	public void addChildDynamicStockInfo(DynamicObject shareRelaDy, String specInvChangeType) {
		setInvestScale(shareRelaDy.getBigDecimal("changescale"), shareRelaDy.getBigDecimal("sharescale"));

		if (invChangeType == null) {
			String invChangeTypeStr = specInvChangeType == null ? shareRelaDy.getString("invchangetype.number") : specInvChangeType;
			//按投资变动类型分组
			childStockNodeMap.computeIfAbsent(invChangeTypeStr, key -> new DynamicStockNode(ctx, scale))
					.setInvChangeType(invChangeTypeStr).addChildDynamicStockInfo(shareRelaDy);
		} else {
			detailRecordList.add(shareRelaDy);
		}
	}

	public List<DynamicObject> genDynamicObject() {
		List<DynamicObject> result = new ArrayList<>(16);
		if (invChangeType == null) {
			//遍历子类别
			childStockNodeMap.values().forEach(node -> result.addAll(node.genDynamicObject()));
		} else {

			//设置动态占比记录（第二层）
			DynamicObject recordDyna = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
			recordDyna.set("openscale", openScale);
			recordDyna.set("changescale", changeScale);
			recordDyna.set("sharescale", shareScale);
			recordDyna.set("confirmopenscale", openScale);
			recordDyna.set("confirmchangescale", changeScale);
			recordDyna.set("confirmsharescale", shareScale);
			// The summary row stores the change type's id, resolved through the context's change
			// type map.
			recordDyna.set("invchangetype", ctx.queryChangeTypeModel(invChangeType).getId());
			recordDyna.set("level", 2);
			result.add(recordDyna);

			//设置动态占比记录明细（第三层）
			for (DynamicObject detailRecord : detailRecordList) {
				// Each detail starts as a copy of the summary, then takes its own rounded scales,
				// date and amount. Its opening scale is its share minus its change; for example,
				// share 35 and change 5 give open 30.
				DynamicObject investStockDyna = AdjustOperationHelper.copyDynamicObject(recordDyna, false);
				investStockDyna.set("level", 3);
				BigDecimal sharescale = setScale(detailRecord.getBigDecimal("sharescale"));
				BigDecimal changescale = setScale(detailRecord.getBigDecimal("changescale"));
				investStockDyna.set("openscale", sharescale.subtract(changescale));
				investStockDyna.set("changescale", changescale);
				investStockDyna.set("sharescale", sharescale);
				investStockDyna.set("confirmopenscale", sharescale.subtract(changescale));
				investStockDyna.set("confirmchangescale", changescale);
				investStockDyna.set("confirmsharescale", sharescale);
				investStockDyna.set("investdate", detailRecord.get("investdate"));
				investStockDyna.set("investammount", detailRecord.get("investamount"));
				result.add(investStockDyna);
			}
		}
		return result;
	}

	/**
	 * The first call fixes the opening scale, the change scale is summed, and the share scale is
	 * overwritten by the latest value. For example, (change 10, share 30) then (change 5, share
	 * 35) give open 20, change 15, share 35.
	 */
	protected void setInvestScale(BigDecimal changeScale, BigDecimal sharescale) {
		changeScale = setScale(changeScale);
		sharescale = setScale(sharescale);
		if (isInit) {
			openScale = sharescale.subtract(changeScale);
			isInit = false;
		}
		this.changeScale = this.changeScale.add(changeScale);
		this.shareScale = sharescale;
	}

	public DynamicStockNode setInvChangeType(String invChangeType) {
		this.invChangeType = invChangeType;
		return this;
	}

	/**
	 * Null becomes zero. Other values are rounded half-up to scale decimals, falling back to 2
	 * when scale is null; for example, 12.345 at scale 2 becomes 12.35.
	 */
	private BigDecimal setScale(BigDecimal value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value.setScale(scale == null ? 2 : scale.intValue(), RoundingMode.HALF_UP);
	}

	public Map<String, DynamicStockNode> getChildStockNodeMap() {
		return childStockNodeMap;
	}
}
