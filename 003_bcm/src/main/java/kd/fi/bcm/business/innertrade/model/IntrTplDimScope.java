/*
 * Serializable holder for one dimension's scope in a template: a set of selected member IDs, a
 * second member ID set, a display mode and a fixed flag. It only stores what callers set; every
 * field starts as null or false, and nothing here checks or links the two sets.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.Set;

import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

public class IntrTplDimScope implements Serializable {

	private static final long serialVersionUID = 7929495168712974229L;
	private Set<Long> memberIds;
	private Set<Long> allMemberIds;// 包括父成员的所有成员ID集合
	private IntrDimDisplayModeEnum displayMode;
	private boolean isFix;

	public Set<Long> getMemberIds() {
		return memberIds;
	}
	public void setMemberIds(Set<Long> memberIds) {
		this.memberIds = memberIds;
	}
	public IntrDimDisplayModeEnum getDisplayMode() {
		return displayMode;
	}
	public void setDisplayMode(IntrDimDisplayModeEnum displayMode) {
		this.displayMode = displayMode;
	}
	public boolean isFix() {
		return isFix;
	}
	public void setFix(boolean isFix) {
		this.isFix = isFix;
	}
	public Set<Long> getAllMemberIds() {
		return allMemberIds;
	}
	public void setAllMemberIds(Set<Long> allMemberIds) {
		this.allMemberIds = allMemberIds;
	}

}
