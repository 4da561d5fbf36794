/*
 * Converts one elimination template or sheet-set entry row into a plain object. The object holds
 * account, change type, audit trail, company sources, debit/credit side, rule expression and other
 * dimension members. Instances come only from the two static factories, which call trans2Model or
 * trans2ModelFromSheetSet on a fresh object. Both read the same fields but take the rule
 * expression from different columns. Only trans2Model reads segcalculate, so isSection stays false
 * for sheet-set entries. Both finish with transOtherDimensionInfo, which fills otherDimSetting.
 */
package kd.fi.bcm.business.invest.elimination.model;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.invest.InvDataFromEnum;

public class InvElimTemplateEntry implements ITransfer {

    /**
     * 其他维度
     */
    private static List<String> otherDimKeys = Lists.newArrayList("datasource", "multigaap", "userdefine1", "userdefine2", "userdefine3", "userdefine4", "userdefine5", "userdefine6");
    private String acct;
    private long acctId;
    private String changeType;
    private long changeTypeId;

    private String audittrail;
    private long audittrailId;

    /**
     * Null when the entry's commycompany text is empty; IcCompany is always parsed.
     */
    private InvDataFromEnum mycompany;
    private InvDataFromEnum IcCompany;

    /**
     * dc 控制贷方，借方  0 贷方 1 借方
     */
    private int dc = 0;
    private String ruleExpression;

    /**
     * Keyed by dimension number, holding the member's id and number.
     */
    private Map<String, Pair<Long, String>> otherDimSetting;
    private boolean isSection = false;

    private long entryId;

    private boolean isBalanceLine = false;
    /**
     * Copied from the account's drcrdirect during conversion.
     */
    private int drcrdirect = 0;

    /**
     * 1 when entitycomb is missing, which makes isFillInvestCompany true.
     */
    private int entityType = 1;

    private int seq = 0;

    private String description;

    /**
     * Private so that instances come only from load2Model or load2ModelFromSheetSet, with the map
     * ready before conversion writes into it.
     */
    private InvElimTemplateEntry() {
        otherDimSetting = new HashMap<>();
    }

    public String getAcct() {
        return acct;
    }

    public String getChangeType() {
        return changeType;
    }


    public InvDataFromEnum getMycompany() {
        return mycompany;
    }


    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(long audittrailId) {
        this.audittrailId = audittrailId;
    }

    /**
     * True when entitycomb is 1 or was absent.
     */
    public boolean isFillInvestCompany() {
        return entityType == 1;
    }

    public InvDataFromEnum getIcCompany() {
        return IcCompany;
    }

    public long getAcctId() {
        return acctId;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public int getDc() {
        return dc;
    }

    public boolean isSection() {
        return isSection;
    }

    public int getDrcrdirect(){
        return drcrdirect;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public long getEntryId() {
        return entryId;
    }

    public Map<String, Pair<Long, String>> getOtherDimSetting() {
        return otherDimSetting;
    }

    public boolean isBalanceLine() {
        return isBalanceLine;
    }

    public int getSeq(){
        return this.seq;
    }

    public void setSeq(int seq){
        this.seq = seq;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Used for template entries; the expression text always comes from ruleexprsource, whichever
     * side dc selects.
     */
    @Override
    public void trans2Model(DynamicObject entry) {

        this.entryId = entry.getLong("id");
        acct = entry.getString("account.number");
        acctId = entry.getLong("account_id");
        drcrdirect = entry.getInt("account.drcrdirect");

        changeType = entry.getString("changetype.number");
        changeTypeId = entry.getLong("changetype_id");

        audittrail = entry.getString("audittrail.number");
        audittrailId = entry.getLong("audittrail_id");

        mycompany = StringUtils.isEmpty(entry.getString("commycompany")) ? null : InvDataFromEnum.valueof(entry.getString("commycompany"));

        IcCompany = InvDataFromEnum.valueof(entry.getString("comintercompany"));

        // The side depends only on whether ruleexpr has text, so an empty or null ruleexpr gives
        // 1.
        dc = StringUtils.isNotEmpty(entry.getString("ruleexpr")) ? 0 : 1;
        ruleExpression = entry.getString("ruleexprsource");
        // Trimming and lower-casing make " BN..." and "bn..." both count as balance lines.
        // ruleexprsource must not be null here.
        isBalanceLine = ruleExpression.trim().toLowerCase(Locale.ENGLISH).startsWith("bn");
        isSection = entry.getBoolean("segcalculate");

        // Missing entitycomb and seq both default to 1.
        entityType = entry.get("entitycomb") == null ? 1 : entry.getInt("entitycomb");
        seq = entry.get("seq") == null ? 1 : entry.getInt("seq");

        description = entry.getString("description");

        transOtherDimensionInfo(entry);

    }
    /**
     * Used for sheet-set entries. The expression comes from ruleexpr when dc is 0 and from
     * ruleexprdept when dc is 1, and segcalculate is not read.
     */
    public void trans2ModelFromSheetSet(DynamicObject entry) {

        this.entryId = entry.getLong("id");
        acct = entry.getString("account.number");
        acctId = entry.getLong("account_id");
        drcrdirect = entry.getInt("account.drcrdirect");

        changeType = entry.getString("changetype.number");
        changeTypeId = entry.getLong("changetype_id");

        audittrail = entry.getString("audittrail.number");
        audittrailId = entry.getLong("audittrail_id");

        mycompany = StringUtils.isEmpty(entry.getString("commycompany")) ? null : InvDataFromEnum.valueof(entry.getString("commycompany"));

        IcCompany = InvDataFromEnum.valueof(entry.getString("comintercompany"));

        dc = StringUtils.isNotEmpty(entry.getString("ruleexpr")) ? 0 : 1;
        ruleExpression = dc == 0 ? entry.getString("ruleexpr") : entry.getString("ruleexprdept");
        // Throws on a null expression, so a dc of 1 needs a non-null ruleexprdept.
        isBalanceLine = ruleExpression.trim().toLowerCase(Locale.ENGLISH).startsWith("bn");

        entityType = entry.get("entitycomb") == null ? 1 : entry.getInt("entitycomb");
        seq = entry.get("seq") == null ? 1 : entry.getInt("seq");
        description = entry.getString("description");

        transOtherDimensionInfo(entry);

    }

    /**
     * Keys absent from the entry are skipped. When two keys reference members of the same
     * dimension, the later key in otherDimKeys overwrites the earlier one.
     */
    private void transOtherDimensionInfo(DynamicObject entry) {
        DynamicObject dyna = null;
        for (String dim : otherDimKeys) {
            if (entry.get(dim) != null) {
                dyna = entry.getDynamicObject(dim);
                otherDimSetting.put(dyna.getString("dimension.number"), Pair.onePair(dyna.getLong("id"), dyna.getString("number")));
            }
        }
    }

    /**
     * Builds a new instance and fills it from a sheet-set entry.
     */
    public static InvElimTemplateEntry load2ModelFromSheetSet(DynamicObject dyna) {
        InvElimTemplateEntry entry = new InvElimTemplateEntry();
        entry.trans2ModelFromSheetSet(dyna);
        return entry;
    }

    /**
     * Builds a new instance and fills it from a template entry.
     */
    public static InvElimTemplateEntry load2Model(DynamicObject dyna){
        InvElimTemplateEntry entry = new InvElimTemplateEntry();
        entry.trans2Model(dyna);
        return entry;
    }
}
