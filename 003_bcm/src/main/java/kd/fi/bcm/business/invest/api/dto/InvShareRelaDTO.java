/*
 * Holds one shareholding relation as exchanged with external callers. The holding company,
 * investee, change type, currency and case are referenced by their number strings rather than by
 * ids, and only the model is given as a Long id. The ratio and amount use BigDecimal. It has no
 * logic, and getters return the stored objects directly.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description 持股关系维护对外封装对象
 */
public class InvShareRelaDTO {
    // 模型ID
    private Long modelId;
    //持股公司Holder
    private String shareHolderNum;
    //被投资公司Eptity
    private String investeeCompanyNum;
    //投资变动类型invchangetype
    private String invChangeTypeNum;
    //是否控制iscontrol
    private Boolean iscontrol;
    //持股比例（%）sharescale
    private BigDecimal shareScale;
    //投资日期investdate
    private Date investDate;
    //本币投资金额investamount_local
    private BigDecimal investAmount;
    //持股币种holder_currency
    private String holderCurrencyNum;
    //备注
    private String remark;
    //持股案例编码
    private String shareCaseNum;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * The holder and investee are identified by number strings. Resolving them to members happens
     * outside this class.
     */
    public String getShareHolderNum() {
        return shareHolderNum;
    }

    public void setShareHolderNum(String shareHolderNum) {
        this.shareHolderNum = shareHolderNum;
    }

    public String getInvesteeCompanyNum() {
        return investeeCompanyNum;
    }

    public void setInvesteeCompanyNum(String investeeCompanyNum) {
        this.investeeCompanyNum = investeeCompanyNum;
    }

    public String getInvChangeTypeNum() {
        return invChangeTypeNum;
    }

    public void setInvChangeTypeNum(String invChangeTypeNum) {
        this.invChangeTypeNum = invChangeTypeNum;
    }

    /**
     * Returns the Boolean wrapper, which is null when unset. A caller that unboxes it directly
     * would get NullPointerException.
     */
    public Boolean isIscontrol() {
        return iscontrol;
    }

    public void setIscontrol(Boolean iscontrol) {
        this.iscontrol = iscontrol;
    }

    /**
     * Per the field's note, the ratio is expressed in percent. It is kept as BigDecimal so decimal
     * values are not rounded through floating point.
     */
    public BigDecimal getShareScale() {
        return shareScale;
    }

    public void setShareScale(BigDecimal shareScale) {
        this.shareScale = shareScale;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this DTO's date
     * too.
     */
    public Date getInvestDate() {
        return investDate;
    }

    public void setInvestDate(Date investDate) {
        this.investDate = investDate;
    }

    /**
     * Per the field's note, the amount is in local currency, while holderCurrencyNum names the
     * holder's currency.
     */
    public BigDecimal getInvestAmount() {
        return investAmount;
    }

    public void setInvestAmount(BigDecimal investAmount) {
        this.investAmount = investAmount;
    }

    public String getHolderCurrencyNum() {
        return holderCurrencyNum;
    }

    public void setHolderCurrencyNum(String holderCurrencyNum) {
        this.holderCurrencyNum = holderCurrencyNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getShareCaseNum() {
        return shareCaseNum;
    }

    public void setShareCaseNum(String shareCaseNum) {
        this.shareCaseNum = shareCaseNum;
    }
}
