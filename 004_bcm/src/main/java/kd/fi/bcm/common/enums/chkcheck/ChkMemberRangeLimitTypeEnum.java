/*
 * Carries three limit-type codes "1", "2" and "3" as final strings. Callers read them with
 * getLimitType, and no lookup from code back to constant is provided.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * @description: 校验维度成员集合的属性限制方式
 */
public enum ChkMemberRangeLimitTypeEnum {
	INBOUND("1"), //收敛
	OUTBOUND("2"), //放开
	COMMON("3");//通用

	private final String limitType;

	ChkMemberRangeLimitTypeEnum(String limitType) {
		this.limitType = limitType;
	}

	public String getLimitType() {
		return limitType;
	}
}
