/*
 * Describes one account tab: a key built once in the constructor from the account number and id,
 * plus selection state and the set of effective pc keys. The set always starts with "1", and
 * removing any key puts "1" back, while clearEffivePCkey empties it fully.
 */
package kd.fi.bcm.business.invest;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.fi.bcm.common.tab.AbstractTabInfo;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * 页签信息
 */
public class AccountTabInfo extends AbstractTabInfo {

    private String accountNumber;   //科目编码
    private long accountId = 0l;    //科目ID
    private boolean isSelected = false;
    private int pcKeysize = 1;
    private Set<String> effectivePCkeys; // 有效的核算维度pckey,必须添加默认的

    public AccountTabInfo(String accountNumber, long accountId, String tabName) {
        super();
        this.accountNumber = accountNumber;
        this.accountId = accountId;
        // Number A01 with id 42 gives the tab key a01!42; the setters later change the number and
        // id but leave the key as it was.
        this.tabKey = accountNumber + '!' + accountId;
        this.tabKey = tabKey.toLowerCase(Locale.ENGLISH);
        this.tabName = tabName;
        this.effectivePCkeys = new HashSet<String>();
        this.effectivePCkeys.add("1");
    }

    public void addEffivePCkey(String pckey) {
        this.effectivePCkeys.add(pckey);
    }

    /**
     * Removing "1" itself has no lasting effect, because it is added back at once.
     */
    public void removeEffivePCkey(String pckey) {
        this.effectivePCkeys.remove(pckey);
        this.effectivePCkeys.add("1");
    }

    public Set<String> getEffectivePCkeys() {

        return this.effectivePCkeys;
    }

    public void clearEffivePCkey() {
        this.effectivePCkeys.clear();
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Compares only tab keys, so two tabs built from the same account number and id match whatever
     * their names or selection state.
     */
    public boolean equal(Object obj) {
        boolean isEquals = false;
        if (obj instanceof AccountTabInfo) {
            AccountTabInfo o = (AccountTabInfo) obj;
            isEquals = new EqualsBuilder().append(this.tabKey, o.getTabKey()).isEquals();
        }
        return isEquals;
    }

    public int getPcKeysize() {
        return pcKeysize;
    }

    public void setPcKeysize(int pcKeysize) {
        this.pcKeysize = pcKeysize;
    }
}
