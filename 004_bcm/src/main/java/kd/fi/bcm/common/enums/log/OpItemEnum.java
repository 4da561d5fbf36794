/*
 * Lists the fixed operation items that history records can name: each constant pairs a short code
 * string with a MultiLangEnumBridge that supplies its display label in the current language.
 * Callers read the code through getCode and the label through getName, which asks the bridge for
 * its text on every call rather than keeping a copy. Both fields can be replaced at runtime
 * through setCode and setBridge. Because each constant is a single shared instance, such a change
 * is seen by every user of that constant. Several constants share one code string, so the constant
 * itself, not its code, is what tells them apart.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 操作项枚举 存储操作历史的操作项内容
 */
public enum OpItemEnum {

	/**
	 * Every constant passes its code first, then a bridge built from three strings: a Chinese
	 * default label, a resource key formed as OpItemEnum_ plus a number, and the project name
	 * fi-bcm-common. Where a trailing number comment is present, it matches that key suffix, for
	 * example 33 for OpItemEnum_33 here.
	 */
	ADD("add", new MultiLangEnumBridge("新增", "OpItemEnum_33", "fi-bcm-common")),// 33
	BTN_EDIT("btn_edit", new MultiLangEnumBridge("修改", "OpItemEnum_102", "fi-bcm-common")),// 102
	EDIT("edit", new MultiLangEnumBridge("编辑", "OpItemEnum_87", "fi-bcm-common")),// 87
	LOOKUP("lookup", new MultiLangEnumBridge("查看", "OpItemEnum_98", "fi-bcm-common")),// 98
	DOSUBMIT("dosubmit", new MultiLangEnumBridge("确认", "OpItemEnum_96", "fi-bcm-common")),// 96
	SAVE("save", new MultiLangEnumBridge("保存", "OpItemEnum_73", "fi-bcm-common")),// 73
	DELETE("delete", new MultiLangEnumBridge("删除", "OpItemEnum_2", "fi-bcm-common")),// 2
	QUERY("query", new MultiLangEnumBridge("查询", "OpItemEnum_76", "fi-bcm-common")),
	REFRESH("refresh", new MultiLangEnumBridge("刷新", "OpItemEnum_122", "fi-bcm-common")),// 122
	COPY("copy", new MultiLangEnumBridge("复制", "OpItemEnum_19", "fi-bcm-common")),// 19
	PASTE("paste", new MultiLangEnumBridge("粘贴", "OpItemEnum_46", "fi-bcm-common")),// 46
	/**
	 * The code is the string able, not enable, so name() gives ENABLE while getCode() gives able.
	 * Anything matching on the code must use able.
	 */
	ENABLE("able", new MultiLangEnumBridge("启用", "OpItemEnum_25", "fi-bcm-common")),// 25
	DISABLE("disable", new MultiLangEnumBridge("禁用", "OpItemEnum_26", "fi-bcm-common")), // 26

	SEND("send", new MultiLangEnumBridge("分配", "OpItemEnum_7", "fi-bcm-common")),// 7
	BACKSEND("backsend", new MultiLangEnumBridge("反分配", "OpItemEnum_8", "fi-bcm-common")), // 8
	IMPORT("import", new MultiLangEnumBridge("导入", "OpItemEnum_71", "fi-bcm-common")),// 71
	EXPORT("export", new MultiLangEnumBridge("导出", "OpItemEnum_1", "fi-bcm-common")),// 1
	MOVE("move", new MultiLangEnumBridge("移动", "OpItemEnum_27", "fi-bcm-common")), // 27
	UP("up", new MultiLangEnumBridge("上移", "OpItemEnum_9", "fi-bcm-common")), // 9
	DOWN("down", new MultiLangEnumBridge("下移", "OpItemEnum_10", "fi-bcm-common")), // 10
	DELETEPLAN("deleteplan", new MultiLangEnumBridge("删除方案", "OpItemEnum_3", "fi-bcm-common")),// 3
	PLANSAVE("plansave", new MultiLangEnumBridge("保存方案", "OpItemEnum_127", "fi-bcm-common")),// 127
	PLANSAVEAS("plansaveas", new MultiLangEnumBridge("另存方案", "OpItemEnum_4", "fi-bcm-common")),// 4
	PLANEDIT("planedit", new MultiLangEnumBridge("修改方案", "OpItemEnum_130", "fi-bcm-common")), // 130
	BATCHEXPORT_PLANSAVEAS("batchexport_plansaveas", new MultiLangEnumBridge("另存批量导出方案", "OpItemEnum_5", "fi-bcm-common")),// 5
	BATCHPRINT_PLANSAVEAS("batchprint_plansaveas", new MultiLangEnumBridge("另存批量打印方案", "OpItemEnum_6", "fi-bcm-common")),// 6
	BATCHEXPORT_PLANSAVE("batchexport_plansave", new MultiLangEnumBridge("保存批量导出方案", "OpItemEnum_128", "fi-bcm-common")),// 128
	BATCHPRINT_PLANSAVE("batchprint_plansave", new MultiLangEnumBridge("保存批量打印方案", "OpItemEnum_129", "fi-bcm-common")), // 129
	BATCHEXPORT_PLANEDIT("batchexport_planedit", new MultiLangEnumBridge("修改批量导出方案", "OpItemEnum_131", "fi-bcm-common")),// 131
	BATCHPRINT_PLANEDIT("batchprint_planedit", new MultiLangEnumBridge("修改批量打印方案", "OpItemEnum_132", "fi-bcm-common")),// 132

	EXPORT_FROM_WORKPAPER("export_from_workpaper", new MultiLangEnumBridge("工作底稿批量导出", "OpItemEnum_133", "fi-bcm-common")),// 133
	BATCHEXPORT_DOWNLOAD("batchexport_download", new MultiLangEnumBridge("批量导出下载", "OpItemEnum_134", "fi-bcm-common")),// 134

	CREATENEW("createnew", new MultiLangEnumBridge("新增生成", "OpItemEnum_11", "fi-bcm-common")),// 11
	COVERNEW("covernew", new MultiLangEnumBridge("覆盖新增", "OpItemEnum_12", "fi-bcm-common")), // 12
	SHAREFROMOTHER("sharefromother", new MultiLangEnumBridge("从其他组织共享", "OpItemEnum_13", "fi-bcm-common")), // 13
	SHOWCONFIG("showconfig", new MultiLangEnumBridge("显示设置", "OpItemEnum_14", "fi-bcm-common")), // 14

	/**
	 * The constant name and code differ here: name() returns OPERATION_STOP but getCode() returns
	 * stop.
	 */
	OPERATION_STOP("stop", new MultiLangEnumBridge("终止", "OpItemEnum_15", "fi-bcm-common")), // 15
	EXPORTRADIO("exportradio", new MultiLangEnumBridge("导出体系", "OpItemEnum_17", "fi-bcm-common")),// 17
	COPYRADIO("copyradio", new MultiLangEnumBridge("复制体系", "OpItemEnum_18", "fi-bcm-common")),// 18

	CLICK("click", new MultiLangEnumBridge("点击", "OpItemEnum_20", "fi-bcm-common")), // 20
	RE_CLICK("re_click", new MultiLangEnumBridge("再次点击", "OpItemEnum_21", "fi-bcm-common")), // 21

	CLICK_UPGRADE("click_upgrade", new MultiLangEnumBridge("点击立即升级", "OpItemEnum_22", "fi-bcm-common")),// 22
	OPEN_MUTI_PERIOD("open_muti_period", new MultiLangEnumBridge("打开多期间", "OpItemEnum_23", "fi-bcm-common")), // 23
	REPORT("report", new MultiLangEnumBridge("报表", "OpItemEnum_24", "fi-bcm-common")),// 24

	/**
	 * From here on, most trailing comments repeat the Chinese default label instead of the key
	 * number.
	 */
	CLICK_IMPORTDATA("clickimportdata", new MultiLangEnumBridge("点击导入数据按钮", "OpItemEnum_28", "fi-bcm-common")),// 点击导入数据按钮
	USER("user", new MultiLangEnumBridge("用户", "OpItemEnum_29", "fi-bcm-common")),// 用户
	USERGROUP("usergroup", new MultiLangEnumBridge("用户组", "OpItemEnum_30", "fi-bcm-common")),// 用户组
	DATAAUTHADD("dataauthadd", new MultiLangEnumBridge("数据权限新增", "OpItemEnum_31", "fi-bcm-common")),// 数据权限新增
	DATAAUTHDELETE("dataauthdelete", new MultiLangEnumBridge("数据权限删除", "OpItemEnum_32", "fi-bcm-common")),// 数据权限删除
	PERMCLASS("permclass", new MultiLangEnumBridge("权限类", "OpItemEnum_34", "fi-bcm-common")),// 权限类
	DATAAUTHEXPORTALL("dataauthexportall", new MultiLangEnumBridge("全部数据权限导出", "OpItemEnum_35", "fi-bcm-common")),// 全部数据权限导出
	DATAUNIT("dataunit", new MultiLangEnumBridge("元表", "OpItemEnum_36", "fi-bcm-common")),// 元表
	CHANGE("change", new MultiLangEnumBridge("切换", "OpItemEnum_37", "fi-bcm-common")),
	CLEAR("clear", new MultiLangEnumBridge("隐藏", "OpItemEnum_38", "fi-bcm-common")),// 隐藏
	RESTORE("restore", new MultiLangEnumBridge("还原", "OpItemEnum_39", "fi-bcm-common")),// 还原
	ORGDISPLAY("orgdisplay", new MultiLangEnumBridge("组织显示样式", "OpItemEnum_40", "fi-bcm-common")),// 组织显示样式
	NUMBER("number", new MultiLangEnumBridge("编码", "OpItemEnum_41", "fi-bcm-common")),// 编码
	NAME("name", new MultiLangEnumBridge("名称", "OpItemEnum_42", "fi-bcm-common")),// 名称
	SIMPLE("simple", new MultiLangEnumBridge("简称", "OpItemEnum_43", "fi-bcm-common")),// 简称
	NUMNAME("numname", new MultiLangEnumBridge("编码+名称", "OpItemEnum_44", "fi-bcm-common")),// 编码+名称
	NUMSIMPLE("numsimple", new MultiLangEnumBridge("编码+简称", "OpItemEnum_45", "fi-bcm-common")),// 编码+简称
	WITHSUB("withsub", new MultiLangEnumBridge("及下级", "OpItemEnum_167", "fi-bcm-common")),// 及下级
	FROM("from", new MultiLangEnumBridge("从", "OpItemEnum_48", "fi-bcm-common")),// 从
	SUB("sub", new MultiLangEnumBridge("下级", "OpItemEnum_49", "fi-bcm-common")),// 下级
	TO("to", new MultiLangEnumBridge("到", "OpItemEnum_50", "fi-bcm-common")),// 到
	COPYTASKLIST("copytasklist", new MultiLangEnumBridge("复制任务列表", "OpItemEnum_51", "fi-bcm-common")),// 复制任务列表
	SERIALNUMBER("serialnumber", new MultiLangEnumBridge("编号", "OpItemEnum_52", "fi-bcm-common")),// 编号
	CLEARPERMCACHE("clearpermcache", new MultiLangEnumBridge("清除权限缓存", "OpItemEnum_53", "fi-bcm-common")),// 清除权限缓存
	CLEARPERMCACHESUC("clearpermcachesuc", new MultiLangEnumBridge("权限缓存清理成功", "OpItemEnum_54", "fi-bcm-common")),// 权限缓存清理成功

	NODATAROW("nodatarow", new MultiLangEnumBridge("无数据行列", "OpItemEnum_55", "fi-bcm-common")),// 无数据行列
	BATCHPERM("batchperm", new MultiLangEnumBridge("批量分配权限", "OpItemEnum_56", "fi-bcm-common")),// 批量分配权限
	BATCH("batch", new MultiLangEnumBridge("批量操作", "OpItemEnum_57", "fi-bcm-common")),// 批量操作

	READ("read", new MultiLangEnumBridge("读取", "OpItemEnum_58", "fi-bcm-common")),// 读取
	WRITE("write", new MultiLangEnumBridge("写入", "OpItemEnum_59", "fi-bcm-common")),// 写入
	NOPERM("noperm", new MultiLangEnumBridge("无权", "OpItemEnum_60", "fi-bcm-common")),// 无权
	IGNORE("ignore", new MultiLangEnumBridge("忽略", "OpItemEnum_61", "fi-bcm-common")),// 忽略

	SELECT("select", new MultiLangEnumBridge("选中", "OpItemEnum_62", "fi-bcm-common")),// 选中
	NOSELECT("noselect", new MultiLangEnumBridge("反选", "OpItemEnum_63", "fi-bcm-common")),// 反选
	DATAPERM("dataperm", new MultiLangEnumBridge("数据权限", "OpItemEnum_64", "fi-bcm-common")),// 数据权限

	SHOWHISTORY("showhistory", new MultiLangEnumBridge("显示历史版本", "OpItemEnum_65", "fi-bcm-common")),// 显示历史版本
	HIDEHISTORY("hidehistory", new MultiLangEnumBridge("隐藏历史版本", "OpItemEnum_66", "fi-bcm-common")),

	/**
	 * The default label is the tail of a sentence ending in a full stop, roughly records assigned
	 * successfully, so it only reads as intended when placed after a count. NUMOFLOG below is a
	 * similar count suffix without the sentence ending.
	 */
	SENDNUM("sendnum", new MultiLangEnumBridge("条记录分配成功。", "OpItemEnum_67", "fi-bcm-common")),
	DATATRACE("datatrace", new MultiLangEnumBridge("数据追溯", "OpItemEnum_68", "fi-bcm-common")),// 数据追溯
	COPYHIS("copyhis", new MultiLangEnumBridge("获取上年同期数", "OpItemEnum_69", "fi-bcm-common")),// 获取上年同期数

	DATACOLLECT("datacollect", new MultiLangEnumBridge("公式取数", "OpItemEnum_70", "fi-bcm-common")),// 公式取数
	SETFETCHINGORDER("setfetchingorder", new MultiLangEnumBridge("设置取数顺序", "OpItemEnum_72", "fi-bcm-common")),// 设置取数顺序

	/**
	 * The default label ends with a hyphen, and RPTDIMSEL and FORMULADIMSEL end with a colon, so
	 * their text reads as a prefix for whatever is appended after it.
	 */
	MEMBERSET("memberset", new MultiLangEnumBridge("默认页面维成员设置-", "OpItemEnum_74", "fi-bcm-common")),// 默认页面维成员设置
	DISPALYSTYLE("dispalystyle", new MultiLangEnumBridge("显示样式", "OpItemEnum_75", "fi-bcm-common")),// 显示样式
	SYNC("sync", new MultiLangEnumBridge("同步", "OpItemEnum_77", "fi-bcm-common")),// 同步
	QUICKSYNC("quicksync", new MultiLangEnumBridge("同步动态计算-快速同步", "OpItemEnum_78", "fi-bcm-common")),// 快速同步
	ALLSYNC("allsync", new MultiLangEnumBridge("同步动态计算-全量同步", "OpItemEnum_79", "fi-bcm-common")),// 全量同步
	INTRODUCE("introduce", new MultiLangEnumBridge("引入", "OpItemEnum_80", "fi-bcm-common")),// 引入
	/**
	 * The key suffix 168 sits out of numeric order among its neighbours. Keys are matched as whole
	 * strings, so their order in this list has no effect.
	 */
	EXPORTEXCEL("exportexcel", new MultiLangEnumBridge("引出", "OpItemEnum_168", "fi-bcm-common")),// 引出
	LEVEL("level", new MultiLangEnumBridge("平级", "OpItemEnum_81", "fi-bcm-common")),// 平级
	ENUMITEM("enumitem", new MultiLangEnumBridge("枚举项", "OpItemEnum_82", "fi-bcm-common")),// 枚举项
	DIMENSION("dimension", new MultiLangEnumBridge("维度", "OpItemEnum_83", "fi-bcm-common")),// 维度
	NOINTRODUCEMEM("nointroducemem", new MultiLangEnumBridge("没有引入成员,同步失败", "OpItemEnum_84", "fi-bcm-common")),// 没有引入成员,同步失败
	FINISH("finish", new MultiLangEnumBridge("完成", "OpItemEnum_85", "fi-bcm-common")),// 完成
	TOTAL("total", new MultiLangEnumBridge("全量", "OpItemEnum_86", "fi-bcm-common")),// 全量
	CHANGETO("changeto", new MultiLangEnumBridge("修改为", "OpItemEnum_88", "fi-bcm-common")),// 修改为
	ENUM("enum", new MultiLangEnumBridge("枚举", "OpItemEnum_89", "fi-bcm-common")),// 枚举
	ENUMVALUE("enumvalue", new MultiLangEnumBridge("枚举值", "OpItemEnum_90", "fi-bcm-common")),// 枚举值
	APPLY("apply", new MultiLangEnumBridge("应用", "OpItemEnum_91", "fi-bcm-common")),// 应用
	BATCHACTION("batchaction", new MultiLangEnumBridge("批量", "OpItemEnum_92", "fi-bcm-common")),// 批量
	NUMOFLOG("numoflog", new MultiLangEnumBridge("条记录", "OpItemEnum_93", "fi-bcm-common")),// 条记录
	ERRORTIPS("errortips", new MultiLangEnumBridge("中断错误，执行失败", "OpItemEnum_94", "fi-bcm-common")),// 中断错误，执行失败
	ALL("all", new MultiLangEnumBridge("全部", "OpItemEnum_95", "fi-bcm-common")),// 全部
	DETIALREPORT("detialreport", new MultiLangEnumBridge("对账明细报告", "OpItemEnum_97", "fi-bcm-common")),// 对账明细报告
	/**
	 * CHECKSUMREPORT reuses the code detialreport from DETIALREPORT but keeps its own key
	 * OpItemEnum_172. The two therefore return the same getCode() and different getName() texts.
	 * values() lists DETIALREPORT first, so a scan over values() that stops at the first matching
	 * code returns DETIALREPORT.
	 */
	CHECKSUMREPORT("detialreport", new MultiLangEnumBridge("对账汇总报告", "OpItemEnum_172", "fi-bcm-common")),// 对账汇总报告
	DEFINEDPROPERTY("definedproperty", new MultiLangEnumBridge("自定义属性", "OpItemEnum_99", "fi-bcm-common")),// 自定义属性
	ISSHOW("isshow", new MultiLangEnumBridge("是否显示", "OpItemEnum_100", "fi-bcm-common")),// 是否显示
	ISOPEN("isopen", new MultiLangEnumBridge("是否启用", "OpItemEnum_101", "fi-bcm-common")),// 是否启用
	SPECIALFORMULA("specialformula", new MultiLangEnumBridge("特殊折算公式", "OpItemEnum_103", "fi-bcm-common")),// 特殊折算公式
	SPECIALRATE("specialrate", new MultiLangEnumBridge("高级折算配置", "OpItemEnum_104", "fi-bcm-common")),
	ORDERNUMBER("ordernumber", new MultiLangEnumBridge("序号", "OpItemEnum_105", "fi-bcm-common")),
	EXPORTALL("exportall", new MultiLangEnumBridge("全部导出", "OpItemEnum_106", "fi-bcm-common")),
	DEFINEDPROPERTYVALUE("definedpropertyvalue", new MultiLangEnumBridge("自定义属性值", "OpItemEnum_107", "fi-bcm-common")),
	CLEARLOG("clearlog", new MultiLangEnumBridge("清除日志", "OpItemEnum_108", "fi-bcm-common")),
	CLEARSUCCESS("clearsuccess", new MultiLangEnumBridge("清除成功", "OpItemEnum_109", "fi-bcm-common")),
	ENTITY("entity", new MultiLangEnumBridge("组织", "OpItemEnum_110", "fi-bcm-common")),
	FYEAR("fyear", new MultiLangEnumBridge("财年", "OpItemEnum_111", "fi-bcm-common")),
	PERIOD("period", new MultiLangEnumBridge("期间", "OpItemEnum_112", "fi-bcm-common")),
	DIMSELECT("dimselect", new MultiLangEnumBridge("维度选择", "OpItemEnum_113", "fi-bcm-common")),
	RPTDIMSEL("rptdimsel", new MultiLangEnumBridge("报表项维度显示选择:", "OpItemEnum_114", "fi-bcm-common")),
	FORMULADIMSEL("formuladimsel", new MultiLangEnumBridge("公式维度显示选择:", "OpItemEnum_115", "fi-bcm-common")),
	SETSUCCESS("setsuccess", new MultiLangEnumBridge("设置成功", "OpItemEnum_116", "fi-bcm-common")),//设置成功
	LASTIMPORTVIEW("lastimportview", new MultiLangEnumBridge("最近导入预览", "OpItemEnum_117", "fi-bcm-common")),//最近导入预览
	MULTIEXPORT("multiexport", new MultiLangEnumBridge("批量打印-打印", "OpItemEnum_118", "fi-bcm-common")),//批量打印-打印
	PRINTSUCCESS("printsuccess", new MultiLangEnumBridge("打印成功", "OpItemEnum_119", "fi-bcm-common")),//打印成功
	LOADORG("loadorg", new MultiLangEnumBridge("获取变动组织", "OpItemEnum_120", "fi-bcm-common")),//获取变动组织
	OPENLOG("openlog", new MultiLangEnumBridge("打开执行日志", "OpItemEnum_121", "fi-bcm-common")),//打开执行日志
	EXCUTE("excute", new MultiLangEnumBridge("执行", "OpItemEnum_123", "fi-bcm-common")),//执行
	CALLBACK("callback", new MultiLangEnumBridge("撤回", "OpItemEnum_124", "fi-bcm-common")),//撤回
	DELETEALL("deleteall", new MultiLangEnumBridge("清空", "OpItemEnum_125", "fi-bcm-common")),//清空
	DATA_COLLECT("data_collect", new MultiLangEnumBridge("数据采集", "OpItemEnum_169", "fi-bcm-common")),//数据采集
	VERSION("version", new MultiLangEnumBridge("版本化", "OpItemEnum_137", "fi-bcm-common")),//版本化
	CANCELVERSION("cancelversion", new MultiLangEnumBridge("撤销版本化", "OpItemEnum_138", "fi-bcm-common")),//撤销版本化
	CREATEREPORT("createreport", new MultiLangEnumBridge("生成报告", "OpItemEnum_139", "fi-bcm-common")),//生成报告
	SHOW_TABLE("show_table", new MultiLangEnumBridge("列表结构显示设置", "OpItemEnum_149", "fi-bcm-common")),
	SHOW_TREE("show_tree", new MultiLangEnumBridge("树形结构显示设置", "OpItemEnum_150", "fi-bcm-common")),
	EXEC_CALCULATE("exec_calculate", new MultiLangEnumBridge("报表计算", "OpItemEnum_151", "fi-bcm-common")),
	EXEC_CONVERT("exec_convert", new MultiLangEnumBridge("报表折算", "OpItemEnum_152", "fi-bcm-common")),
	/**
	 * EXEC_CONTRIBUTION shares the code exec_convert with EXEC_CONVERT but takes its label from
	 * key 153 instead of 152. The code alone cannot distinguish the two, but the constants and
	 * their labels can.
	 */
	EXEC_CONTRIBUTION("exec_convert", new MultiLangEnumBridge("合并贡献", "OpItemEnum_153", "fi-bcm-common")),
	EXEC_KEYMERGE("exec_keymerge", new MultiLangEnumBridge("智能合并", "OpItemEnum_154", "fi-bcm-common")),
	EXEC_ALLMERGE("exec_allmerge", new MultiLangEnumBridge("全部合并", "OpItemEnum_155", "fi-bcm-common")),
	/**
	 * The code exec_mergesum drops the underscore that the constant name has, and key 174 is
	 * placed between 155 and 156. Code and name must each be written exactly as given.
	 */
	EXEC_MERGE_SUM("exec_mergesum", new MultiLangEnumBridge("合并汇总", "OpItemEnum_174", "fi-bcm-common")),
	/**
	 * The code is the shorter exec_chk, not a lower-cased form of EXEC_CHKCHECK.
	 */
	EXEC_CHKCHECK("exec_chk", new MultiLangEnumBridge("勾稽检查", "OpItemEnum_156", "fi-bcm-common")),
	EXEC_COMPLETECHECK("exec_completecheck", new MultiLangEnumBridge("对账完成", "OpItemEnum_170", "fi-bcm-common")),
	EXEC_UNCHECK("exec_uncheck", new MultiLangEnumBridge("反确认", "OpItemEnum_171", "fi-bcm-common")),
	ARCHIVE("archive", new MultiLangEnumBridge("归档", "OpItemEnum_157", "fi-bcm-common")),
	/**
	 * CANCEL_ARCHIVE uses the code exec_allmerge, the same as EXEC_ALLMERGE, and not a variant of
	 * ARCHIVE's code archive. Only its key OpItemEnum_158, versus 155, separates its label from
	 * that of EXEC_ALLMERGE.
	 */
	CANCEL_ARCHIVE("exec_allmerge", new MultiLangEnumBridge("反归档", "OpItemEnum_158", "fi-bcm-common")),
	FORCE_COMMIT("force_commit", new MultiLangEnumBridge("强制提交", "OpItemEnum_159", "fi-bcm-common")),
	TRANSFERADIO("transferadio", new MultiLangEnumBridge("迁移体系", "OpItemEnum_160", "fi-bcm-common")),
	TRANSFER("transfer", new MultiLangEnumBridge("迁移", "OpItemEnum_161", "fi-bcm-common")),
	CELLHISTORYDATATRACE("cellhistorydatatrace", new MultiLangEnumBridge("单元格历史数据追踪", "OpItemEnum_162", "fi-bcm-common")),
	OPEN_PERIOD("open_period", new MultiLangEnumBridge("打开数据期间", "OpItemEnum_163", "fi-bcm-common")),
	CLOSE_PERIOD("close_period", new MultiLangEnumBridge("关闭数据期间", "OpItemEnum_164", "fi-bcm-common")),
	OPEN_ADJUSTPERIOD("open_adjustperiod", new MultiLangEnumBridge("打开调整分录期间", "OpItemEnum_165", "fi-bcm-common")),
	CLOSE_ADJUSTPERIOD("close_adjustperiod", new MultiLangEnumBridge("关闭调整分录期间", "OpItemEnum_166", "fi-bcm-common")),
	CANCEL("cancel", new MultiLangEnumBridge("取消", "OpItemEnum_173", "fi-bcm-common")),
	MEMBERPERM("memberperm", new MultiLangEnumBridge("成员权限", "OpItemEnum_175", "fi-bcm-common")),
	MERGE_REMINDER("merge_reminder", new MultiLangEnumBridge("按流程状态催报", "OpItemEnum_176", "fi-bcm-common")),
	/**
	 * The semicolon closes the constant list. Declaration order fixes ordinal() and the order of
	 * values(), so inserting a constant anywhere but the end renumbers the ordinal of every
	 * constant after it.
	 */
	TASK_REMINDER("task_reminder", new MultiLangEnumBridge("按任务状态催报", "OpItemEnum_177", "fi-bcm-common"));

	/**
	 * This field is not final, so setCode can overwrite the code after class initialization. The
	 * new value then applies to this constant for every caller in the same class loader.
	 */
	private String operateCode;
	/**
	 * Holds the label source rather than the label text. getName reads through it on each call, so
	 * a bridge installed by setBridge decides the very next label returned.
	 */
	private MultiLangEnumBridge multiLangEnumBridge;

	/**
	 * Enum constructors are implicitly private. This one runs once per constant, in declaration
	 * order, while the class initializes. It stores both arguments as given, with no check, so a
	 * null bridge would only fail later when getName is called.
	 */
	OpItemEnum(String operateCode, MultiLangEnumBridge multiLangEnumBridge) {
		this.operateCode = operateCode;
		this.multiLangEnumBridge = multiLangEnumBridge;
	}

	/**
	 * Returns the constructor's code unless setCode has replaced it since. Because several
	 * constants share a code, the result does not identify a single constant.
	 */
	public String getCode() {
		return operateCode;
	}

	/**
	 * Overwrites the code on the shared constant without any check. A null passed here is what
	 * getCode returns afterwards, and any comparison made later sees the new string rather than
	 * the one declared above.
	 */
	public void setCode(String operateCode) {
		this.operateCode = operateCode;
	}

	/**
	 * Delegates to the bridge's loadKDString on every call and caches nothing. The text returned
	 * therefore follows whatever the bridge resolves at that moment, and after setBridge it comes
	 * from the replacement bridge.
	 */
	public String getName() {
		return this.multiLangEnumBridge.loadKDString();
	}

	/**
	 * Replaces the label source for this constant for all users of it. Passing null makes every
	 * later getName call throw a NullPointerException, since getName calls loadKDString on this
	 * field directly.
	 */
	public void setBridge(MultiLangEnumBridge multiLangEnumBridge) {
		this.multiLangEnumBridge = multiLangEnumBridge;
	}
}
