/*
 * Carries the same balance-query filters as the id-based variant, but names organisations, book
 * type, period, currency, account table and accounts by their number strings, and adds an
 * inner-company map. The collections start empty through field initializers, and orgNumbers stays
 * null until set. Selectors keep call order, duplicate group-by fields are dropped, and empty or
 * repeated assistant combinations are dropped. toString emits JSON and leaves out comassist when
 * that map is empty.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 余额表查询参数
 */
public class BalanceQueryParamApi {
    // 选择器
    private List<String> selectors = new ArrayList<>();
    // 组织
    private String orgNumber;
    //多组织
    private Set<String> orgNumbers;
    // 账簿类型
    private String bookTypeNumber;
    // 期间
    private String periodNumber;
    // 币种
    private String currencyNumber;
    //核算体系
    private String accountTableNumber;
    // 科目辅助属性
    private Map<String, List<Map<String, String>>> accountAssgrp = new HashMap<>();
    //内部公司
    private Map<String, List<String>> comassist = new HashMap<>(1);
    // 分组
    private List<String> groupBys = new ArrayList<>();

    /**
     * 是否排除财务损益
     */
    private boolean isSubstractPL = false;
    /**
     * Defaults to true, whereas isSubstractPL defaults to false.
     */
    private boolean isSpecialAccount = true;

    public BalanceQueryParamApi() {
    }

    /**
     * 获取选择器
     */
    public List<String> getSelector() {
        // Returns the same live list as getSelectors.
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

    public List<String> getSelectors() {
        return selectors;
    }

    /**
     * Replaces the list object, so a later addSelector writes into the caller's list.
     */
    public void setSelectors(List<String> selectors) {
        this.selectors = selectors;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public Map<String, List<Map<String, String>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void setAccountAssgrp(Map<String, List<Map<String, String>>> accountAssgrp) {
        this.accountAssgrp = accountAssgrp;
    }

    /**
     * 增加科目辅助属性
     *
     * @param account 科目
     * @param asstTypeValue 科目辅助属性
     */
    public void addAccountAssgrp(String account, Map<String, String> asstTypeValue) {
        // Trace: add("1001", {}) stores "1001" with an empty list. Then add("1001", {type=C01})
        // appends that map, and repeating it changes nothing. An empty map is never appended here,
        // unlike in BalanceQueryParam.
        List<Map<String, String>> list = this.accountAssgrp.getOrDefault(account, new ArrayList<>(10));
        if(!asstTypeValue.isEmpty() && !hasExit(list, asstTypeValue)) {
            list.add(asstTypeValue);
        }
        // The put is needed because a list from getOrDefault is new and stays out of the map until
        // stored here.
        this.accountAssgrp.put(account, list);
    }

    /**
     * Matches with Map.equals, so the insertion order of keys does not matter.
     */
    private boolean hasExit(List<Map<String, String>> list, Map<String, String> asstTypeValue) {
        for (Map<String, String> map : list) {
            if (map.equals(asstTypeValue)) {
                return true;
            }
        }
        return false;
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
        // Group-by fields are kept unique by String equality, in first-added order.
        if(!this.groupBys.contains(groupBy)){
            this.groupBys.add(groupBy);
        }
    }

    /**
     * 重写toString
     */
    @Override
    public String toString() {
        try {
            // The object is serialized once and parsed back into a map so that a key can be
            // removed, then serialized again. An empty comassist is left out of the output, while
            // a non-empty one is kept.
            String s = JSONUtils.toString(this);
            Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(s, Map.class);
            if (((Map<String, List<String>>) map.get("comassist")).size() == 0) {
                map.remove("comassist");
            }
            return JSONUtils.toString(map);
        } catch (Exception e) {
            // Any exception during this round trip, including a failed cast, is rethrown as a
            // KDException with the system-error code.
            throw new KDException(BosErrorCode.systemError, e);
        }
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

    public Map<String, List<String>> getComassist() {
        return comassist;
    }

    public void setComassist(Map<String, List<String>> comassist) {
        this.comassist = comassist;
    }
}
