/*
 * Codes the business sources that linked adjustments map from, such as investment elimination
 * papers and check records, as the string types "1" to "4".
 */
package kd.fi.bcm.common.enums.adjust;

public enum LinkAdjustMappingEnum {
    // 内部投资抵消分录
    INV_ELIM_PAPER("1"),
    // 内部交易抵销参数设置
    INTER_TRADE_ADJSETTING("2"),
    INTER_TRADE_EXTDATA("3"),
    // 检查记录
    CHECK_RECORD("4");

    private String bizType;
    LinkAdjustMappingEnum(String bizType){
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
