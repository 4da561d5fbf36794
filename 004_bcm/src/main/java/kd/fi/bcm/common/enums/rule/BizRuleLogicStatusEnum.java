/*
 * Status of a logic unit, each holding a string code: VALID "0", DELETE "1", NEW "2".
 */
package kd.fi.bcm.common.enums.rule;

/**
 * @describtion 逻辑单元状态
 */
public enum BizRuleLogicStatusEnum {
    VALID("0"), DELETE("1"),NEW("2");

    private String status;

    BizRuleLogicStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
