/*
 * Holds one generated adjustment record for an internal-trade source row: the matched seller and
 * buyer organisations, the adjustment template, a list of debit/credit lines and the row's
 * dimension member numbers. Callers fill it through the setters and attach lines built from
 * template entries with setEntries. They then call diffProcess, which uses the template's model id
 * and, when needed, the account number to push any debit/credit imbalance onto the template's
 * balancing line. Each line keeps a reference to its template entry, and that entry decides
 * whether the line is the balancing one and which side it may carry.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * 内部交易分录--》业务单数据
 */
public class AdjustReportData {

    //分录行据当前行匹配到的卖方主体Id
    private Long salerOrgId;
    //分录行据当前行匹配到的卖方主体Number
    private String salerOrgNumber;
    //分录行据当前行匹配到的买方主体Id
    private Long buyerOrgId;
    //分录行据当前行匹配到的买方主体Number
    private String buyerOrgNumber;
    //分录行据当前行匹配到的调整分录模板
    private AdjustTmplSetting tmplSetting;
    //分录行
    private List<Entry> entries;
    //分录名称
    private String adjname;
    //原始分录行id
    private Long reportRowId;

    //以下为维度成员Number
    private String account;
    private String audittrail;
    private String dim1;
    private String dim2;
    private String dim3;
    private String dim4;
    private String dim5;
    private String dim6;
    private String datasort;
    private String multigaap;
    private String changetype;

    /**
     * The constructor sets only the template. Entries stay null, so diffProcess does nothing until
     * setEntries is called, and the template's model id is needed whenever diffProcess has to look
     * up accounts.
     */
    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }

    public void setTmplSetting(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public String getDatasort() {
        return datasort;
    }

    public void setDatasort(String datasort) {
        this.datasort = datasort;
    }

    public String getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(String multigaap) {
        this.multigaap = multigaap;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    /**
     * 校验借贷是否平衡，不平时将差额调整到平衡分录上
     */
    public void diffProcess() {
        // A null or empty line list is left unchanged and raises no error.
        if (entries == null || entries.size() <= 0) {
            return;
        }
        //匹配到用于找平的调整分录
        Optional<Entry> bnEntry = entries.stream().filter(e -> e.getTmplSettingEntry().isBn()).findFirst();
        if (!bnEntry.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。", "AdjustReportData_01", "fi-bcm-business", new Object[0]));
        }
        //计算所有分录行的借贷差额
        BigDecimal diffMoney = BigDecimal.ZERO;
        // The difference is total debit minus total credit over every line, the balancing line
        // included; for example, lines holding debit 100 and credit 80 give 20, and zero means
        // nothing is changed.
        for (Entry e : entries) {
            diffMoney = diffMoney.add(e.getDebitAmount()).subtract(e.getCreditAmount());
        }
        //如果不平
        if (BigDecimal.ZERO.compareTo(diffMoney) != 0) {
            Entry entry = bnEntry.get();
            //取相应的科目，来匹配借贷方向
            Long bnAccountId = entry.getTmplSettingEntry().getAccount();
            // When the template account is the literal $Cur, the account id is resolved from this
            // record's account member number within the template's model instead of using the
            // template's fixed id.
            if ("$Cur".equals(entry.getTmplSettingEntry().getAccountNum())) {
                bnAccountId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.tmplSetting.getModelId()), "Account", this.account).getId();
            }
            // A null id, or -1 from the lookup, means no concrete account member was resolved, and
            // the record is rejected with an error naming the account dimension.
            if (bnAccountId == null || bnAccountId == -1l) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%s]维度的当前成员未找到符合条件的具体成员。",
                        "AdjustReportData_02", "fi-bcm-business", new Object[0]), DimTypesEnum.ACCOUNT.getNumber()));
            }
            // The account member's drcrdirect property is compared with the index of
            // BORROW_PLUS_lOAN_MINUS to pick which side of the balancing line takes the
            // difference.
            boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(
                    MemberReader.findMemberById(this.tmplSetting.getModelId(), "bcm_accountmembertree", bnAccountId).getProperty("drcrdirect"));
            // The chosen side is overwritten, not added to. With a difference of 20 and a
            // balancing line that held zero, setting credit to 20 raises total credit by 20, and
            // setting debit to -20 lowers total debit by 20; either way the lines end up balanced.
            // If the template entry has no credit configured (first branch) or no debit configured
            // (second branch), the other side is used.
            if (isDcBn) {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit())) {
                    entry.setCreditAmount(diffMoney);
                } else {
                    entry.setDebitAmount(diffMoney.negate());
                }
            } else {
                if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit())) {
                    entry.setDebitAmount(diffMoney.negate());
                } else {
                    entry.setCreditAmount(diffMoney);
                }
            }
        }
    }

    /**
     * One debit/credit line tied to its template entry. Both amounts start at zero, so a line that
     * fills only one side adds nothing for the other side in diffProcess.
     */
    public static class Entry {
        private BigDecimal debitAmount = BigDecimal.ZERO;
        private BigDecimal creditAmount = BigDecimal.ZERO;
        private AdjustTmplSetting.Entry tmplSettingEntry;

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }

        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }

        public void setTmplSettingEntry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }
    }
}
