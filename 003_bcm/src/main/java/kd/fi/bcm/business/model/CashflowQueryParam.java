/*
 * Collects the filters for a cash-flow query by internal id: selectors, one organisation, book
 * type, period, currency, cash-flow item ids, accounting-dimension values, group-by fields and
 * per-item assistant-dimension combinations. The constructor creates all four collections, while
 * cfitemIds stays null until set. setAssgrp and addcfitemAssgrp each add a single entry, and
 * addcfitemAssgrp skips duplicate combinations per item. toString renders the whole object as
 * JSON.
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
public class CashflowQueryParam {
    // 选择器
    private List<String> selectors;
    // 组织
    private long orgId;
    // 账簿类型
    private long bookTypeId;
    // 期间
    private long periodId;
    // 币种
    private long currencyId;
    // 现金流量项目ID
    private long[] cfitemIds;
    
    // 核算维度的值
    private Map<String,Object> assgrps;
    
    // 分组
    private List<String> groupBys;

    
 // 现金流量项目 辅助属性
    private Map<Long, List<Map<String, Long>>> cfitemAssgrp;
    
    /**
     * The initial capacities only size the backing storage; all four collections start empty.
     */
    public CashflowQueryParam() {
        this.selectors = new ArrayList<>(10);
        this.assgrps = new  HashMap<>(16);
        this.groupBys = new ArrayList<>(10);
        this.cfitemAssgrp = new HashMap<>(16);
    }

    /**
     * 获取选择器
     */
    public List<String> getSelector() {
        return selectors;
    }

    /**
     * 增加选择器
     * 
     * @param selector 选择器
     */
    public void addSelector(String selector) {
        // No duplicate check is made, so a selector added twice is listed twice.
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
     * 获取现金流量项目
     */
    public long[] getCfitemIds() {
        return cfitemIds;
    }

    /**
     * 设置现金流量项目
     * 
     * @param cfitemIds 现金流量项目
     */
    public void setCfitemIds(long[] cfitemIds) {
        this.cfitemIds = cfitemIds;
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
        // Despite its name, this adds one entry. Calling it again with the same asstType
        // overwrites the earlier value, and entries for other types are kept.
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
        // No duplicate check is made here, so a field added twice is listed twice.
        this.groupBys.add(groupBy);
    }

    /**
     * 重写toString
     */
    @Override
    public String toString() {
        try {
            // Any exception from the JSON conversion is rethrown as a KDException with the
            // system-error code.
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
    
    public Map<Long, List<Map<String, Long>>> getCfitemAssgrp() {
        return cfitemAssgrp;
    }

    /**
     * Replaces the whole map with the caller's map, dropping anything added before.
     */
    public void setCfitemAssgrp(Map<Long, List<Map<String, Long>>> cfitemAssgrp) {
        this.cfitemAssgrp = cfitemAssgrp;
    }

    public void addcfitemAssgrp(Long cfitemId, Map<String, Long> asstTypeValue) {
        // Trace: add(7, {}) stores 7 with an empty list. Then add(7, {type=3}) appends that map,
        // and repeating it changes nothing. A later add(7, {}) appends the empty map, because it
        // is skipped only while the list is empty. The put in each branch stores a list newly made
        // by getOrDefault.
        List<Map<String, Long>> list = this.cfitemAssgrp.getOrDefault(cfitemId, new ArrayList<>(10));
        if(list.isEmpty() && asstTypeValue.isEmpty()) {
            this.cfitemAssgrp.put(cfitemId, list);
        } else {
            if (!hasExit(list, asstTypeValue)) {
                list.add(asstTypeValue);
            }
            this.cfitemAssgrp.put(cfitemId, list);
        }
        
    }
    
    /**
     * A linear scan that compares with Map.equals, so key order does not matter.
     */
    private boolean hasExit(List<Map<String, Long>> list, Map<String, Long> asstTypeValue) {
        for (Map<String, Long> map : list) {
            if (map.equals(asstTypeValue)) {
                return true;
            }
        }
        return false;
    }

   

}
