/*
 * Graph node for one company in the shareholding network, keeping its holders and the companies it
 * invests in as sets. Links are made through addInvestee, which updates both sides at once.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 包含图结构节点属性
 */
public class ShareNode {

	private long id;
	private String number;

	/** 是否是外部的节点 默认不是 **/
	private boolean isOut = false;

	/** 是否是持股单位 默认不是 **/
	private boolean isHolder = false;

	private Set<ShareNode> holders;

	private Set<ShareNode> invChildren;

	public ShareNode(long holderId, String number) {
		// Both sets start empty and grow through addInvestee and addHolder.
		this.holders = new HashSet<>();
		this.invChildren = new HashSet<>();
		this.id = holderId;
		this.number = number;
	}

	public long getId () {
		return id;
	}
	public String getNumber() {
		return number;
	}
	
	public String packNode() {
		return number;
	}

	/**
	 * 添加一颗叶子
	 * 
	 * @param invChild
	 * @return
	 */
	public boolean addInvestee(ShareNode invChild) {
		// Registers this node as the child's holder first, then returns whether the child was new
		// among this node's children.
		invChild.addHolder(this);
		return this.invChildren.add(invChild);
	}

	public Set<ShareNode> getInvChildren() {
		return this.invChildren;
	}

	public boolean addHolder(ShareNode holder) {
		return this.holders.add(holder);
	}

	public Set<ShareNode> getHolders() {
		return this.holders;
	}

	public boolean isHolder() {
		return isHolder;
	}

	public void setHolder(boolean isHolder) {
		this.isHolder = isHolder;
	}

	public boolean isOut() {
		return isOut;
	}

	public void setOut(boolean isOut) {
		this.isOut = isOut;
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.id).append(this.number).toHashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ShareNode)){
			return false;
		}
		ShareNode oth = (ShareNode) other;
		// Two nodes are equal when their ids match; number is not compared.
		return this.getId() == oth.id;
	}
}
