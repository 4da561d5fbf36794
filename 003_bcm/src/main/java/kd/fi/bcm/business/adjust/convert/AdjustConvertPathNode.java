/*
 * Holds one conversion path: the converting organization, the source and target currency ids, and
 * a map from dimension number to member id. Callers fill it through the setters and read it back
 * when they resolve a rate. It also renders itself as "org(src->tar)" for error messages, and
 * clear resets every field so that one instance can be reused from entry to entry.
 */
package kd.fi.bcm.business.adjust.convert;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 折算路径上的关键属性，被封装到了这里面
 */
public class AdjustConvertPathNode {
    private Long cvtOrg;
    private Long srcCurrency;
    private Long tarCurrency;
    /**
     * Keyed by dimension number. Setting the same dimension again overwrites the earlier member
     * id.
     */
    private final Map<String, Long> dimComb = new HashMap<>(16);

    public Long getCvtOrg() {
        return cvtOrg;
    }

    public void setCvtOrg(Long cvtOrg) {
        this.cvtOrg = cvtOrg;
    }

    public Long getSrcCurrency() {
        return srcCurrency;
    }

    public void setSrcCurrency(Long srcCurrency) {
        this.srcCurrency = srcCurrency;
    }

    public Long getTarCurrency() {
        return tarCurrency;
    }

    public void setTarCurrency(Long tarCurrency) {
        this.tarCurrency = tarCurrency;
    }

    public void setDimComb(String dimNum, Long memId) {
        dimComb.put(dimNum, memId);
    }

    public Map<String, Long> getDimComb() {
        return dimComb;
    }

    /**
     * Turns the dimension number into its member entity and looks up the id stored in dimComb. If
     * that dimension was never set, the id passed is null.
     */
    public IDNumberTreeNode queryDimMemNode(Long modelId, String dimNum) {
        return MemberReader.findMemberById(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), dimComb.get(dimNum));
    }

    /**
     * A member that cannot be found prints as an empty string. For example, an unknown target
     * currency gives "ORG(SRC->)", so the message stays readable even for a broken path.
     */
    public String getShowMsg(Long modelId) {
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, cvtOrg);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode srcCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, srcCurrency);
        IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, tarCurrency);
        StringBuilder sb = new StringBuilder();
        sb.append(IDNumberTreeNode.NotFoundTreeNode == entityMember ? "" : entityMember.getNumber())
                .append("(")
                .append(IDNumberTreeNode.NotFoundTreeNode == srcCurrencyNode ? "" : srcCurrencyNode.getNumber())
                .append("->")
                .append(IDNumberTreeNode.NotFoundTreeNode == tarCurrencyNode ? "" : tarCurrencyNode.getNumber())
                .append(")");
        return sb.toString();
    }

    public void clear() {
        cvtOrg = null;
        srcCurrency = null;
        tarCurrency = null;
        dimComb.clear();
    }
}
