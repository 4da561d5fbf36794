/*
 * Enumerates the skip, failure and status texts that the merge flow reports. Each constant pairs a
 * code with a MultiLangEnumBridge that holds a default Chinese template, a resource key and the
 * project name fi-bcm-business. Callers pick a constant and call getText, which loads the string
 * through the bridge at that moment. Templates with %s, %1$s or %2$s placeholders still have to be
 * filled in by the caller. The section comments group the constants into overall messages, grouped
 * status texts and per-organization failure reasons.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @description：合并流程中的提示信息。
 */
public enum MergeMessage {

	// 【总提示】 根据任务数量，一般是提交操作时，可能会使用
	// 无可处理数据
	EMPTY_DATA("", new MultiLangEnumBridge("无可处理的数据", "MergeMessage_0", "fi-bcm-business")),
	// %s 任务单据名称/流程节点编号/组织编号等
	// 或 %1$s 任务单据名称/流程节点编号/组织编号等， %2$s 组织编号名称等
	// 表示没有操作权限
	NONE_PERM("", new MultiLangEnumBridge("%s跳过处理：无该组织操作权限", "MergeMessage_1", "fi-bcm-business")),
	// 表示已归档
	HAS_ARCHIVE("", new MultiLangEnumBridge("%s跳过处理：组织已归档", "MergeMessage_2", "fi-bcm-business")),
	// 表示已提交
	HAS_SUBMIT("", new MultiLangEnumBridge("%s跳过处理：默认币流程已提交", "MergeMessage_3", "fi-bcm-business")),
	// 表示未计算完成
	NOT_CALC("", new MultiLangEnumBridge("%s跳过处理：计算未完成", "MergeMessage_4", "fi-bcm-business")),
	// 表示总账未结账
	NOT_SETTLE("", new MultiLangEnumBridge("%s跳过处理：总账未结账", "MergeMessage_5", "fi-bcm-business")),
	// 表示请求的审批环节必须高于已审批环节
	MUST_HIGN("", new MultiLangEnumBridge("%s跳过处理：请求的审批环节必须高于已审批环节", "MergeMessage_6", "fi-bcm-business")),
	// %1$s 任务单据名称 ， %2$s 下级组织编号名称等
	// 表示请求的审批环节不能高于下级组织
	CANT_HIGN("", new MultiLangEnumBridge("%1$s跳过处理：请求的审批环节不能高于下级组织%2$s", "MergeMessage_7", "fi-bcm-business")),
	// %1$s 任务单据名称 ， %2$s 上级组织编号名称等
	// 表示请求的审批环节不能低于上级组织
	CANT_LOW("", new MultiLangEnumBridge("%1$s跳过处理：请求的审批环节不能低于上级组织%2$s", "MergeMessage_17", "fi-bcm-business")),
	// %1$s 任务单据名称 %2$s 组织编号等
	// 表示组织下折算币已提交
	HAS_PCCOMMIT("", new MultiLangEnumBridge("%1$s跳过处理：组织%2$s下折算币已提交", "MergeMessage_8", "fi-bcm-business")),
	// 表示流程状态为处理中
	HAS_PROCESSING("", new MultiLangEnumBridge("%s跳过处理：流程状态为处理中", "MergeMessage_9", "fi-bcm-business")),
	// 表示折算未完成
	NOT_CONVERT("", new MultiLangEnumBridge("%s跳过处理：折算未完成", "MergeMessage_10", "fi-bcm-business")),
	// 表示为默认币流程未提交
	NOT_SUBMIT("", new MultiLangEnumBridge("%s跳过处理：默认币流程未提交", "MergeMessage_11", "fi-bcm-business")),
	// 表示组织未归档
	NOT_ARCHIVE("", new MultiLangEnumBridge("%s跳过处理：组织未归档", "MergeMessage_12", "fi-bcm-business")),
	// 无法待办，没有能够针对该组织处理的待办任务
	NONE_TASK("", new MultiLangEnumBridge("%s跳过处理：无可处理的流程任务", "MergeMessage_13", "fi-bcm-business")),
	// 非明细组织只能选一条处理
	ONLY_ONE("", new MultiLangEnumBridge("处理失败：非明细组织只能选一条", "MergeMessage_14", "fi-bcm-business")),
	// 表示所属组织默认币流程未提交，所有数据不做处理
	SKIP_SUBMIT("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未提交，所有数据不做处理", "MergeMessage_15", "fi-bcm-business")),
	// 表示所属组织默认币流程未归档，所有数据不做处理
	SKIP_ARCHIVE("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未归档，所有数据不做处理", "MergeMessage_16", "fi-bcm-business")),
	// %1$s 任务单据名称， %2$s 已提交的上级组织编号
	// 表示上级组织的默认币流程已提交
	PARENT_HASSUBMIT("", new MultiLangEnumBridge("%1$s处理失败:上级组织%2$s默认币流程已提交", "MergeMessage_18", "fi-bcm-business")),

	// 【分组提示】 按照类型统计处理结果。
	// %s 视图名称
	// 表示已切换到查看方案OrgView
	TIP_SCHEMA("", new MultiLangEnumBridge("切换到视图[%s]", "MergeMessage_20", "fi-bcm-business")),
	// 流程的状态描述
	FLOW_PENDING("", new MultiLangEnumBridge("待处理", "MergeMessage_21", "fi-bcm-business")),
	// 表示处理中
	FLOW_UNDONE("", new MultiLangEnumBridge("处理中", "MergeMessage_22", "fi-bcm-business")),
	// 表示已提交
	FLOW_SUBMIT("", new MultiLangEnumBridge("已提交", "MergeMessage_23", "fi-bcm-business")),
	// %s 组织编号名称等，表示勾稽检查不通过
	NOT_CHECKUP("", new MultiLangEnumBridge("%s处理失败：勾稽检查不通过", "MergeMessage_24", "fi-bcm-business")),
	// 表示该环节不存在
	NONE_STEP("", new MultiLangEnumBridge("处理失败：审批环节不存在", "MergeMessage_25", "fi-bcm-business")),

	// 【组织失败原因，单条明细提示】 按照每一个组织分别给出失败原因。
	// %1$s 上级组织编号， %2$s 折算币流程未提交的下级组织编号
	// 表示下级组织的折算币流程未提交
	HAS_PCNOTCOMMIT("", new MultiLangEnumBridge("%1$s跳过处理：下级组织%2$s折算币流程未提交", "MergeMessage_26", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示根节点无需处理折算币
	ROOT_CANTPC("", new MultiLangEnumBridge("%1$s跳过处理：根节点无需处理折算币", "MergeMessage_27", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示不涉及折算
	SKIP_NONEPC("", new MultiLangEnumBridge("%1$s跳过处理：不涉及折算", "MergeMessage_28", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示无当前组织或者父级组织读写权限
	NONE_PARENTPERM("", new MultiLangEnumBridge("%s跳过处理：无当前组织或者父级组织读写权限", "MergeMessage_29", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示对账状态未确认
	NO_CHECKSTATUS("", new MultiLangEnumBridge("%s跳过处理：对账状态未确认", "MergeMessage_30", "fi-bcm-business")),

	// %s 组织编号名称等
	// 表示对账状态已确认
	HAS_CHECKED("", new MultiLangEnumBridge("%s跳过处理：对账状态已确认", "MergeMessage_41", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示存在无读写权限的组织
	NO_ORGPERM("", new MultiLangEnumBridge("存在无读写权限的组织[%s]，取消处理", "MergeMessage_31", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示上级没版本化
	PARENT_NOTVERSIONED("", new MultiLangEnumBridge("上级[%s]未版本化，下级不能处理", "MergeMessage_32", "fi-bcm-business")),
	// %s 组织编号名称等
	// 表示下级版本化
	CHILD_NOTVERSIONED("", new MultiLangEnumBridge("下级[%s]已版本化，上级不能撤销", "MergeMessage_33", "fi-bcm-business")),

	/**
	 * Has no placeholder, so the text from getText can be shown as it is, without formatting.
	 */
	ONLY_VERSIONED("", new MultiLangEnumBridge("只有版本化情景才支持此操作", "MergeMessage_34", "fi-bcm-business")),

	/**
	 * Takes one argument, the item being skipped, and blocks submitting the flow while a
	 * reconciliation check is still running.
	 */
	CHK_CHECKING("", new MultiLangEnumBridge("%s跳过处理：正在执行勾稽检查，不能提交流程", "MergeMessage_40", "fi-bcm-business")),

	/**
	 * Pairs with NOT_VERSIONED below: each takes one argument and reports a skip because the item
	 * is already versioned or is not yet versioned.
	 */
	HAS_VERSIONED("", new MultiLangEnumBridge("%s跳过处理：已版本化无需处理", "MergeMessage_36", "fi-bcm-business")),

	/**
	 * Mirror of HAS_VERSIONED, with the same single placeholder.
	 */
	NOT_VERSIONED("", new MultiLangEnumBridge("%s跳过处理：未版本化无需处理", "MergeMessage_37", "fi-bcm-business")),

	/**
	 * Narrower than NONE_PARENTPERM because it names only the current organization's read-write
	 * permission; it takes one placeholder.
	 */
	NONE_WRITEPERM("", new MultiLangEnumBridge("%s跳过处理：无当前组织读写权限", "MergeMessage_38", "fi-bcm-business")),

	/**
	 * The semicolon after this constant ends the list. A new message goes before it and needs its
	 * own MergeMessage_ key, or it would share another constant's translation.
	 */
	NOT_OPENPERIOD("", new MultiLangEnumBridge("%s跳过处理：数据期间未打开", "MergeMessage_39", "fi-bcm-business"));

	/**
	 * Set from the first constructor argument. Every constant above passes the same value, so
	 * constants are told apart by identity or name() rather than by getCode.
	 */
	private final String code;

	/**
	 * Holds this constant's default template, resource key and project, and is the only source of
	 * its text.
	 */
	private final MultiLangEnumBridge bridge;

	public String getCode() {
		return this.code;
	}

	/**
	 * Resolves the text through the bridge on every call and caches nothing, so the result is
	 * whatever loadKDString returns at call time. Placeholders are left in place. A caller using
	 * String.format must pass as many arguments as the highest placeholder index, for example two
	 * for CANT_HIGN; missing ones throw and extra ones are ignored.
	 */
	public String getText() {
		return this.bridge.loadKDString();
	}

	/**
	 * Implicitly private. Each constant above calls it once during class initialization, and
	 * because both fields are final, a message's code and bridge never change afterwards.
	 */
	private MergeMessage(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}
}
