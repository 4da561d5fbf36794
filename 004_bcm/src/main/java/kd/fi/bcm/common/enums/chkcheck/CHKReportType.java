/*
 * Lists five report contexts, each identified by a lowercase sign string such as "cslreport". The
 * name passed to the constructor is dropped, and getName maps the sign back to its ResManager
 * lookup on every call. Adding a constant therefore needs both a new loader method and a new
 * switch case, or getName returns null for it.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CHKReportType {
	NORMALREPORT(getNORMALREPORT(),"normalreport"),
	CSLREPORT(getCSLREPORT(),"cslreport"),
	CWPREPORT(getCWPREPORT(),"cwpreport"),
	QUERYREPORT(getQUERYREPORT(),"queryreport"),
	mergecombine(getmergecombine(),"mergecombine");

	private String  sign;


	private CHKReportType(String name ,String sign) {
		this.sign = sign;
	}

	public String getName() {
		switch (sign){
			case "normalreport" : return getNORMALREPORT();
			case "cslreport" : return getCSLREPORT();
			case "cwpreport" : return getCWPREPORT();
			case "queryreport" : return getQUERYREPORT();
			case "mergecombine" : return getmergecombine();

		}
		// Reached only for a sign without a case; each of the five constants matches one.
		return null;
	}

	public String getSign() {
		return sign;
	}

	private static String getNORMALREPORT() {
		return ResManager.loadKDString("普通报表编制", "CHKReportType_0", "fi-bcm-common", new Object[0]);
	}
	private static String getCSLREPORT() {
		return ResManager.loadKDString("合并报表编制", "CHKReportType_1", "fi-bcm-common", new Object[0]);
	}
	private static String getCWPREPORT() {
		return ResManager.loadKDString("底稿式报表编制", "CHKReportType_2", "fi-bcm-common", new Object[0]);
	}
	private static String getQUERYREPORT() {
		return ResManager.loadKDString("报表查询", "CHKReportType_3", "fi-bcm-common", new Object[0]);
	}
	private static String getmergecombine() {
		return ResManager.loadKDString("智能合并", "CHKReportType_4", "fi-bcm-common", new Object[0]);
	}
}
