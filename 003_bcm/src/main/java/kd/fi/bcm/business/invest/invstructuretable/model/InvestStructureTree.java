/*
 * Pairs a shareholder number with an investee number, optionally backed by the share relation
 * record they were read from.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import kd.bos.dataentity.entity.DynamicObject;

public class InvestStructureTree {

	private final transient String holder;
	private final transient String invest;
	private DynamicObject dy;

	public InvestStructureTree(DynamicObject dy) {
		this.holder = dy.getString("shareholder.number");
		this.invest = dy.getString("investeecompany.number");
		this.dy = dy;
	}

	public InvestStructureTree(String holder, String invest) {
		this.holder = holder;
		this.invest = invest;
	}

	/**
	 * Returns null for trees built from bare numbers until setDy supplies a record.
	 */
	public Object getValue(String fieldName) {
		return dy == null ? null : dy.get(fieldName);
	}

	public void setDy(DynamicObject dy) {
		this.dy = dy;
	}

	public String getHolder() {
		return holder;
	}

	public String getInvest() {
		return invest;
	}
}
