/*
 * Maps list form numbers to JSON display settings for the guide page. Each setting names the
 * controls to hide and, for some forms, the panels to fold. getCustomsettingByFormNumber is the
 * lookup entry point and returns the raw JSON text for the caller to apply.
 */
package kd.fi.bcm.common.enums;

/**
 * 引导页菜单定制属性枚举
 *
 */
public enum GuideCustomSetEmum {

	/**
	 * 报表调整列表
	 */
	bcm_rptadjust_list("",
			"bcm_rptadjust_list",
			"{\"hidden\":[\"flexpanelap1\"],\"fold\":[\"body:lefttree\"]}"),

	/**
	 * 校验结果查询
	 */
	bcm_checkrecordlist("",
			"bcm_checkrecordlist",
			"{\"hidden\":[\"filter\"],\"fold\":[\"splitcontainerap:splitpanelap\"]}"),

	/**
	 * Settings are JSON objects: "hidden" lists the control keys to hide, and "fold" lists
	 * container:panel pairs to collapse. Forms such as this one use both.
	 */
	bcm_cwpreport_list("",
			"bcm_cwpreport_list",
			"{\"hidden\":[\"filter\"],\"fold\":[\"body:lefttree\"]}"),

	/**
	 * 汇率维护
	 */
	bcm_exchangerate_maintain("",
			"bcm_exchangerate_maintain",
			"{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 投资单位与被投资列表
	 */
	bcm_invsharerelalist("",
			"bcm_exchangerate_maintain",
			"{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 投资单位关系查询
	 */
	bcm_invrelation_search("",
			"bcm_exchangerate_maintain",
			"{\"hidden\":[\"flexpanelap1\"]}"),

	bcm_carrylist("",
			"bcm_carrylist",
			"{\"hidden\":[\"flexpanelap4\"],\"fold\":[\"splitcontainerap:splitpanelap\"]}"),
	/****
	 * 删除无效数据清单
	 */
	bcm_isschemecollectlist2("",
			"bcm_isschemecollectlist2",
			"{\"hidden\":[\"filter\"],\"fold\":[\"body:lefttree\"]}"),

	/**
	 * 发言稿查询
	 */
	bcm_chkspeechlist("",
			"bcm_chkspeechlist",
			"{\"hidden\":[\"flexpanelap22\"],\"fold\":[\"body:lefttree\"]}"),

	/**
	 * 报表调整查询
	 */
	bcm_rptadjustquery_list("", "bcm_rptadjustquery_list", "{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 维度管理
	 */
	bcm_dimensionmanager("", "bcm_dimensionmanager", "{\"hidden\":[\"flexpanelap2\"]}"),

	/**
	 * 财务公式模板
	 */
	bcm_templatelist("", "bcm_templatelist", "{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 公式
	 */
	bcm_bizrulelist("", "bcm_bizrulelist", "{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 批量上报失败查询
	 */
	bcm_checkuplist("", "bcm_checkuplist",
			"{\"hidden\":[\"flexpanelap22\"]}"),

	/**
	 * 折算方案
	 */
	bcm_convertschemelist("", "bcm_convertschemelist", "{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * 折算差异调整查询
	 */
	bcm_convertdifferencelist("", "bcm_convertdifferencelist",
			"{\"hidden\":[\"flexpanelap22\"]}"),

	/**
	 * 审计期间
	 */
	bcm_checktmpllist("", "bcm_checktmpllist", "{\"hidden\":[\"flexpanelap1\"]}"),

	/**
	 * Settings without a "fold" entry only hide a control.
	 */
	bcm_invelimlist("", "bcm_invelimlist", "{\"hidden\":[\"flexpanelap\"]}"),

	/**
	 * 科目母版设置-母版设置
	 */
	bcm_linkagemappinglist("", "bcm_linkagemappinglist", "{\"hidden\":[\"flexpanelap11\"]}"),

	/**
	 * 智能权证
	 */
	bcm_paperlist("", "bcm_paperlist", "{\"hidden\":[\"flexpanelap11\"]}"),

	/**
	 * 方案采集试算
	 */
	bcm_isschemelist("", "bcm_isschemelist", "{\"hidden\":[\"filter\"]}"),

	/**
	 * 个别财务报告
	 */
	bcm_report_list("", "bcm_report_list", "{\"hidden\":[\"filter\"]}"),

	/**
	 * 合并财务报告
	 */
	bcm_cslreport_list("", "bcm_cslreport_list", "{\"hidden\":[\"filter\"]}"),

	/**
	 * 关联单据查询
	 */
	bcm_report_search("", "bcm_report_search", "{\"hidden\":[\"filter\"]}"),

	/**
	 * 底稿列表
	 */
	bcm_workpaper_list("","bcm_workpaper_list","{\"hidden\":[\"filter\"]}"),

	/**
	 * 默认(其它)
	 */
	defaultForm("","",""),

	/**
	 * The lone semicolon ends the constant list; the trailing comma after defaultForm lets new
	 * constants be appended without editing the previous line.
	 */
	;

	private String menuid;

	private String formnumber;

	private String customsetting;

	/**
	 * Takes the menu id, form number and JSON setting, in that order. The setting is stored as
	 * text and is not parsed here.
	 */
	GuideCustomSetEmum(String menuid, String formnumber, String customsetting) {
		this.menuid = menuid;
		this.formnumber = formnumber;
		this.customsetting = customsetting;
	}

	/**
	 * Returns the setting of the first constant, in declaration order, whose form number equals
	 * the argument. A null or unmatched form number falls through to defaultForm, whose setting is
	 * empty, so callers get "" instead of null.
	 */
	public static String getCustomsettingByFormNumber(String formnumber) {
		for (GuideCustomSetEmum e : GuideCustomSetEmum.values()) {
			if(e.getFormnumber().equals(formnumber)) {
				return e.getCustomsetting();
			}
		}
		return defaultForm.getCustomsetting();
	}

	public String getMenuid() {
		return menuid;
	}

	public String getFormnumber() {
		return formnumber;
	}

	public String getCustomsetting() {
		return customsetting;
	}
}
