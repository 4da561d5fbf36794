/*
 * Supplies the localized texts shown when a dimension member combination fails storage validation;
 * each static getter loads one fixed message from the fi-bcm-common resources under its own
 * FormulaMessage_0 to FormulaMessage_5 id, with no arguments and no cached state.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员组合校验的提示信息
 */
public class FormulaMessage {

	public static String getDetailMseeage() {

		return ResManager.loadKDString("该维度成员组合不可存储数据。",
				"FormulaMessage_0","fi-bcm-common",new Object[0]);
	}

	public static String getProcessMseeage() {

		return ResManager.loadKDString("该维度成员组合中的过程必须是“EIRpt报表-本币”、“IRpt报表”或“CSTE合并录入”中的一个。",
				"FormulaMessage_1","fi-bcm-common",new Object[0]);
	}
	public static String getAuditTrailMseeage() {

		return ResManager.loadKDString("该维度成员组合中的审计线索成员的数据来源属性必须是“报表录入”。",
				"FormulaMessage_2","fi-bcm-common",new Object[0]);
	}
	public static String getStoragetypeMseeage() {

		return ResManager.loadKDString("该维度成员组合中包含存储类型为“标签”的成员。",
				"FormulaMessage_3","fi-bcm-common",new Object[0]);
	}
	/**
	 * This getter and the next form a pair: one is for scenarios that collect only year-to-date
	 * members, the other for current-period members.
	 */
	public static String getYtdMseeage() {

		return ResManager.loadKDString("维该度成员组合中的情景成员控制只可对“本年累计”变动类型成员进行数据采集。",
				"FormulaMessage_4","fi-bcm-common",new Object[0]);
	}
	public static String getCurrentperiodMseeage() {

		return ResManager.loadKDString("该维度成员组合中的情景成员控制只可对“本期”变动类型成员进行数据采集。",
				"FormulaMessage_5","fi-bcm-common",new Object[0]);
	}

}
