/*
 * Identifies one equity investment relation by its consolidation node, shareholder, invested
 * company, relation type and categorized value, with an optional temporary number. Equality and
 * hashing use those five fields and ignore tempNumber, so instances can act as set or map keys
 * that merge duplicates of the same relation.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Objects;

/**
 * 股权投资关系信息
 */
public class InvShareRelationInfo {
    /**
     * 合并节点编码
     */
    private String unitOrgNumber;
    /**
     * 股东编码
     */
    private String shareholderNumber;
    /**
     * 被投公司编码
     */
    private String investedCompanyNumber;

    /**
     * 临时编码
     */
    private String tempNumber;

    /**
     * 直接或间接
     */
    private String relationType;
    /**
     * 能合并或不能合并
     */
    private String categorized;


    public InvShareRelationInfo(String unitOrgNumber, String shareholderNumber, String investedCompanyNumber,
                                String relationType, String categorized) {
        this.unitOrgNumber = unitOrgNumber;
        this.shareholderNumber = shareholderNumber;
        this.investedCompanyNumber = investedCompanyNumber;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    /**
     * tempNumber is only carried along; two instances that differ only in it are equal and count
     * as the same hash key.
     */
    public InvShareRelationInfo(String unitOrgNumber, String shareholderNumber, String investedCompanyNumber,
                                String relationType, String categorized, String tempNumber) {
        this.unitOrgNumber = unitOrgNumber;
        this.shareholderNumber = shareholderNumber;
        this.investedCompanyNumber = investedCompanyNumber;
        this.tempNumber = tempNumber;
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getShareholderNumber() {
        return shareholderNumber;
    }

    public String getInvestedCompanyNumber() {
        return investedCompanyNumber;
    }

    public String getTempNumber() {
        return tempNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a subclass instance never equals an instance of this class;
        // null fields are equal only to null fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InvShareRelationInfo that = (InvShareRelationInfo) o;
        return Objects.equals(unitOrgNumber, that.unitOrgNumber) &&
                Objects.equals(shareholderNumber, that.shareholderNumber) &&
                Objects.equals(investedCompanyNumber, that.investedCompanyNumber) &&
                Objects.equals(relationType, that.relationType) && Objects.equals(categorized, that.categorized);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unitOrgNumber, shareholderNumber, investedCompanyNumber, relationType, categorized);
    }
}
