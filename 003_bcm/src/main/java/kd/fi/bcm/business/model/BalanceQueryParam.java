/*
 * Collects the filters for a balance-table query by internal id: selectors, one or several
 * organisations, account table, book type, period, currency, per-account assistant-dimension
 * combinations and group-by fields, plus two flags. The constructor creates the three collections,
 * so the add methods work at once, while orgIds stays null until set. addAccountAssgrp builds each
 * account's list of combinations without duplicates. toString turns the whole object into JSON.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 余额表查询参数
 */
public class BalanceQueryParam {
    // 选择器
    private List<String> selectors;
    // 组织
    private long orgId;
    //多组织
    private long[] orgIds;
    // 核算体系
    private long accountTableId;
    // 账簿类型
    private long bookTypeId;
    // 期间
    private long periodId;
    // 币种
    private long currencyId;
    // 科目辅助属性
    private Map<Long, List<Map<String, Long>>> accountAssgrp;
    // 分组
    private List<String> groupBys;

    /**
     * 是否排除财务损益
     */
    private boolean isSubstractPL = false;
    /**
     * Defaults to true, while isSubstractPL defaults to false.
     */
    private boolean isSpecialAccount = true;

    public BalanceQueryParam() {
        this.selectors = new ArrayList<>();
        this.accountAssgrp = new HashMap<>();
        this.groupBys = new ArrayList<>();
    }

    /**
     * 获取选择器
     */
    public List<String> getSelector() {
        // Returns the live list, so changes made through it go straight into the query.
        return selectors;
    }

    /**
     * 增加选择器
     * 
     * @param selector 选择器
     */
    public void addSelector(String selector) {
        this.selectors.add(selector);
    }

    /**
     * 获取组织
     */
    public long getOrgId() {
        return orgId;
    }

    /**
     * 设置组织，只支持单个组织
     * 
     * @param orgId 组织
     */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * 获取账簿类型
     */
    public long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * 设置账簿类型，只支持当个账簿类型
     * 
     * @param bookTypeId 账簿类型
     */
    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    /**
     * 获取期间
     */
    public long getPeriodId() {
        return periodId;
    }

    /**
     * 设置期间
     * 
     * @param periodId 期间
     */
    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * 获取币种
     */
    public long getCurrencyId() {
        return currencyId;
    }

    /**
     * 设置币种
     * 
     * @param currencyId 币种
     */
    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * 获取科目辅助属性
     */
    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * 增加科目辅助属性
     * 
     * @param accountId 科目
     * @param asstTypeValue 科目辅助属性
     */
    public void addAccountAssgrp(Long accountId, Map<String, Long> asstTypeValue) {
        // A default list is new and not yet in the map, so each branch below must put it back or
        // it would be lost.
        List<Map<String, Long>> list = this.accountAssgrp.getOrDefault(accountId, new ArrayList<>());
        // An account first added with an empty combination is stored with an empty list. Trace:
        // add(1001, {}) gives {1001=[]}. Then add(1001, {type=5}) gives [{type=5}], and repeating
        // it changes nothing. A later add(1001, {}) gives [{type=5}, {}], because the empty map is
        // skipped only while the list is still empty.
        if (list.isEmpty() && asstTypeValue.isEmpty()) {
            this.accountAssgrp.put(accountId, list);
        } else {
            if (!hasExit(list, asstTypeValue)) {
                list.add(asstTypeValue);
            }
            this.accountAssgrp.put(accountId, list);
        }
    }

    /**
     * Duplicates are found with Map.equals, so two maps with the same keys and values match
     * whatever their insertion order. The scan is linear in the list size.
     */
    private boolean hasExit(List<Map<String, Long>> list, Map<String, Long> asstTypeValue) {
        for (Map<String, Long> map : list) {
            if (map.equals(asstTypeValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置科目辅助属性
     * 
     * @param accountId 科目
     * @param asstTypeValues 科目辅助属性
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        // Replaces the account's whole list with the caller's list itself, with no duplicate
        // check.
        this.accountAssgrp.put(accountId, asstTypeValues);
    }

    /**
     * 获取分组，默认不需要分组
     */
    public List<String> getGroupBy() {
        return groupBys;
    }

    /**
     * 增加分组
     * 
     * @param groupBy 分组
     */
    public void addGroupBy(String groupBy) {
        this.groupBys.add(groupBy);
    }

    /**
     * 重写toString
     */
    @Override
    public String toString() {
        // Any exception from the JSON conversion is rethrown as a KDException with the
        // system-error code.
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean isSubstractPL) {
        this.isSubstractPL = isSubstractPL;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean isSpecialAccount) {
        this.isSpecialAccount = isSpecialAccount;
    }

}
