/*
 * Maps the kinds of flow step to one-letter codes, with a lookup from code back to constant.
 */
package kd.fi.bcm.common.enums;

public enum FlowStepTypeEnum {
	
	START("A"), //发起步骤类型
	NOMAL("B"), //常规步骤类型
	END("C"), //完成步骤类型
	COMMIT("D"), //提交步骤类型
	BACK("E"), //退回步骤类型
	NOSTART("F"), //假流程步骤类型
	ARCHIVE("G"), //归档步骤类型
	REJECT("H"); //驳回步骤类型

	private String value;

	FlowStepTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * An unknown or null code returns START, not null, so callers cannot tell a missing code from
	 * a real start step.
	 */
	public static FlowStepTypeEnum getFlowStepTypeEnum(String value) {
		
		FlowStepTypeEnum[] values = FlowStepTypeEnum.values();
		
		for (FlowStepTypeEnum typeEnum : values) {
			if (typeEnum.value.equals(value)) {
				return typeEnum;
			}
		}
		
		return START;
		
	}
	
	

}
