/*
 * Holds the rows of one account tab as InvChangeModel objects, together with a pc key count, and
 * AccountCacheService serializes it whole into the page cache under its tab key.
 */
package kd.fi.bcm.business.invest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * tab模型
 */
public class AccountTabModel implements Serializable {

    private static final long serialVersionUID = 1l;

    private int pckeyNum;
    private List<InvChangeModel> dyLists;
    private String tabKey;

    /**
     * The pc key count stays 0 and the row list starts empty.
     */
    public AccountTabModel(String tabKey) {
        this.dyLists = new ArrayList<>();
        this.tabKey = tabKey;
    }

    /**
     * The given list is stored as it is, not copied, so later changes to it show up in this model.
     */
    public AccountTabModel(int pckeyNum, List<InvChangeModel> dyLists, String tabKey) {
        super();
        this.pckeyNum = pckeyNum;
        this.dyLists = dyLists;
        this.tabKey = tabKey;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getPckeyNum() {
        return pckeyNum;
    }

    public void setPckeyNum(int pckeyNum) {
        this.pckeyNum = pckeyNum;
    }

    public List<InvChangeModel> getDyLists() {
        return dyLists;
    }

    public void setDyLists(List<InvChangeModel> dyLists) {
        this.dyLists = dyLists;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

}
