/*
 * Extends the shared column settings with four dimension/member pairs: organization, process,
 * audit trail and currency. getAllDimensionMemberPair gathers them in a fixed order. copy builds a
 * column whose Member objects are new instances carrying only id, name and number, while the
 * Dimension objects stay shared with the source. Audit trail is the only pair both methods skip
 * when it is null. copy reads p1 and p2 of org, process and currency directly, so those three must
 * be set before it is called.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;

public class Column extends AbstractColumn{
    private static final long serialVersionUID = 6959132502377461315L;
    private Pair<Dimension, Member> org; //组织维度成员
    private Pair<Dimension, Member> process; //流程维度成员
    private Pair<Dimension, Member> auditTrial;//审计环节维度成员
    private Pair<Dimension, Member> currency;//币种维度成员

    public Column(String number, String headerName, int colIndex, boolean displayChild, String formula, boolean loanShow){
        super(number, headerName, colIndex, displayChild, formula, loanShow);
    }

    public Pair<Dimension, Member> getOrg() {
        return org;
    }

    public void setOrg(Pair<Dimension, Member> org) {
        this.org = org;
    }

    public Pair<Dimension, Member> getProcess() {
        return process;
    }

    public void setProcess(Pair<Dimension, Member> process) {
        this.process = process;
    }

    public Pair<Dimension, Member> getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(Pair<Dimension, Member> auditTrial) {
        this.auditTrial = auditTrial;
    }

    public Pair<Dimension, Member> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Dimension, Member> currency) {
        this.currency = currency;
    }

    /**
     * The order is org, process, currency, then audit trail only when present. The first three are
     * added even when null, so the list always has three or four entries.
     */
    public List<Pair<Dimension, Member>> getAllDimensionMemberPair() {
        List<Pair<Dimension, Member>> list = new ArrayList<>();
        list.add(getOrg());
        list.add(getProcess());
        list.add(getCurrency());
        if(getAuditTrial() != null){
            list.add(getAuditTrial());
        }
        return list;
    }

    public Column copy() {
        // The cached use-default flag is not passed to the clone, so the clone works it out again
        // from its header name on first use.
        Column clone = new Column(getNumber(),getHeaderName(),getColIndex(),getDisplayChild(),getFormula(),getLoanShow());
        clone.setOrg(Pair.onePair(getOrg().p1,copyMember(getOrg().p2)));
        clone.setProcess(Pair.onePair(getProcess().p1,copyMember(getProcess().p2)));
        if(getAuditTrial() != null){
            clone.setAuditTrial(Pair.onePair(getAuditTrial().p1, copyMember(getAuditTrial().p2)));
        }
        clone.setCurrency(Pair.onePair(getCurrency().p1,copyMember(getCurrency().p2)));
        clone.setDisplayChild(getDisplayChild());
        clone.setLoanShow(getLoanShow());
        // debitCredit has no constructor argument, so it has to be copied here or the clone would
        // leave it null.
        clone.setDebitCredit(getDebitCredit());
        return clone;
    }

    /**
     * copy 维度成员
     */
    private Member copyMember(Member old){
        // Only id, name and number are carried across. Any other state of the source Member is
        // left at the new instance's defaults, and old must not be null.
        Member mNew = new Member();
        mNew.setId(old.getId());
        mNew.setName(old.getName());
        mNew.setNumber(old.getNumber());
        return mNew;
    }

    public boolean hasFormula() {
        return StringUtils.isNotEmpty(getFormula());
    }
}
