/*
 * Carries cash-flow query filters by number strings rather than internal ids: selectors, one
 * organisation, book type, period, currency, cash-flow item numbers, accounting-dimension values
 * and group-by fields. The collections start empty through field initializers, and cfitemNumbers
 * stays null until set. Unlike the id-based variant it has no per-item assistant map and drops
 * duplicate group-by fields. toString renders the object as JSON.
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
 * 现金流量查询参数
 */
public class CashflowQueryParamApi {
    // 选择器
    private List<String> selectors = new ArrayList<>();
    // 组织
    private String orgNumber;
    // 账簿类型
    private String bookTypeNumber;
    // 期间
    private String periodNumber;
    // 币种
    private String currencyNumber;
    // 现金流量项目编码
    private String[] cfitemNumbers;
    
    // 核算维度的值
    private Map<String,Object> assgrps = new HashMap<>();

    // 分组
    private List<String> groupBys = new ArrayList<>();

    /**
     * 获取选择器
     */
    public List<String> getSelector() {
        // Returns the live list, so additions made through it go into the query.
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
    public String getOrgNumber() {
        return orgNumber;
    }

    /**
     * 设置组织，只支持单个组织
     *
     * @param orgNumber 组织
     */
    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /**
     * 获取账簿类型
     */
    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    /**
     * 设置账簿类型，只支持当个账簿类型
     *
     * @param bookTypeNumber 账簿类型
     */
    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    /**
     * 获取期间
     */
    public String getPeriodNumber() {
        return periodNumber;
    }

    /**
     * 设置期间
     *
     * @param periodNumber 期间
     */
    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    /**
     * 获取币种
     */
    public String getCurrencyNumber() {
        return currencyNumber;
    }

    /**
     * 设置币种
     *
     * @param currencyNumber 币种
     */
    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    /**
     * 获取现金流量项目
     */
    public String[] getCfitemNumbers() {
        return cfitemNumbers;
    }

    /**
     * 设置现金流量项目
     *
     * @param cfitemNumbers 现金流量项目编码
     */
    public void setCfitemNumbers(String[] cfitemNumbers) {
        // Stores the caller's array itself, so later edits to that array show up here.
        this.cfitemNumbers = cfitemNumbers;
    }
    
    /**
     * 获取核算维度
     */
    public Map<String,Object> getAssgrp() {
        return assgrps;
    }

    /**
     * 增加核算维度
     * 
     * @param asstType 核算维度
     * @param asstValue 核算维度值
     */
    public void setAssgrp(String asstType, Object asstValue) {
        // Adds or overwrites a single dimension entry by asstType; earlier entries for other types
        // remain.
        this.assgrps.put(asstType,asstValue);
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
        // Group-by fields stay unique by String equality, in first-added order.
        if(!this.groupBys.contains(groupBy)){
            this.groupBys.add(groupBy);
        }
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
}
