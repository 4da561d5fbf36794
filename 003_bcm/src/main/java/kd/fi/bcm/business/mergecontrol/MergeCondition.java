/*
 * Holds serializable options that choose how each step of a merge run behaves, plus a confirmed
 * flag and a list of rule catalog ids. Each int field takes its values from its own group of
 * constants. The groups reuse 1 and 2, so a value only has meaning together with the field that
 * holds it.
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;
import java.util.List;

public class MergeCondition implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for checkCondition.
	 */
	public static final int CHKCHECK_ONLY_SELF = 1;
	public static final int CHKCHECK_SELF_AND_CHILD = 2;
	/**
	 * Values for ecRuleCondition.
	 */
	public static final int ECRULE_SKIP_EXEC = 1;
	public static final int ECRULE_RE_EXEC = 2;
	/**
	 * Values for pcRuleCondition; this is the only group with a third value.
	 */
	public static final int PCRULE_SKIP_EXEC = 1;
	public static final int PCRULE_RE_EXEC = 2;
	public static final int PCRULE_SKIP_COMPLETE_EXEC = 3;
	/**
	 * Values for mergeCondition.
	 */
	public static final int MERGE_SKIP_COMPLETE_EXEC = 1;
	public static final int MERGE_FORCE_EXEC = 2;
	/**
	 * The next three pairs serve interCheckCondition, invElimCondition and
	 * commonPaperElimCondition in turn.
	 */
	public static final int INTERCHECK_SKIP_EXEC = 1;
	public static final int INTERCHECK_RE_EXEC = 2;
	public static final int INVELIM_SKIP_EXEC = 1;
	public static final int INVELIM_RE_EXEC = 2;
	public static final int COMMONPAPERELIM_SKIP_EXEC = 1;
	public static final int COMMONPAPERELIM_RE_EXEC = 2;
	/**
	 * Values for intrElimCondition.
	 */
	public static final int INTRELIM_SKIP_EXEC = 1;
	public static final int INTRELIM_RE_EXEC = 2;
	/**
	 * Values for mergeScope.
	 */
	public static final int MERGE_SCOPE_ALL = 1;
	public static final int MERGE_SCOPE_DIRECT = 2;
	
	/**
	 * Every int field starts at 1, the first value of its group. So the defaults are: skip
	 * completed merges, check only self, skip the rule, check and elimination steps, and use the
	 * full scope.
	 */
	private int mergeCondition = 1;
	private int checkCondition = 1;
	private int ecRuleCondition = 1;
	private int pcRuleCondition = 1;
	private int interCheckCondition = 1;
	private int invElimCondition = 1;
	private int commonPaperElimCondition = 1;
	private int intrElimCondition = 1;
	private int mergeScope = 1;
	
	private boolean isConfirmed = true;
	
	/**
	 * Null until set. The getter hands back the stored list itself, not a copy.
	 */
	private List<Long> ruleCatalogs;
	
	public int getInvElimCondition() {
		return invElimCondition;
	}
	
	/**
	 * Setters store any int without checking it against the constants.
	 */
	public void setInvElimCondition(int invElimCondition) {
		this.invElimCondition = invElimCondition;
	}
	
	public int getCheckCondition() {
		return checkCondition;
	}

	public void setCheckCondition(int checkCondition) {
		this.checkCondition = checkCondition;
	}

	public int getEcRuleCondition() {
		return ecRuleCondition;
	}

	public void setEcRuleCondition(int eC_RuleCondition) {
		ecRuleCondition = eC_RuleCondition;
	}

	public int getPcRuleCondition() {
		return pcRuleCondition;
	}

	public void setPcRuleCondition(int pC_RuleCondition) {
		pcRuleCondition = pC_RuleCondition;
	}

	public int getInterCheckCondition() {
		return interCheckCondition;
	}

	public void setInterCheckCondition(int interCheckCondition) {
		this.interCheckCondition = interCheckCondition;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public int getMergeCondition() {
		return mergeCondition;
	}

	public void setMergeCondition(int mergeCondition) {
		this.mergeCondition = mergeCondition;
	}

	public List<Long> getRuleCatalogs() {
		return ruleCatalogs;
	}

	public void setRuleCatalogs(List<Long> ruleCatalogs) {
		this.ruleCatalogs = ruleCatalogs;
	}

	public int getCommonPaperElimCondition() {
		return commonPaperElimCondition;
	}

	public void setCommonPaperElimCondition(int commonPaperElimCondition) {
		this.commonPaperElimCondition = commonPaperElimCondition;
	}

	public int getIntrElimCondition() {
		return intrElimCondition;
	}

	public void setIntrElimCondition(int intrElimCondition) {
		this.intrElimCondition = intrElimCondition;
	}

	public int getMergeScope() {
		return mergeScope;
	}

	public void setMergeScope(int mergeScope) {
		this.mergeScope = mergeScope;
	}
}
