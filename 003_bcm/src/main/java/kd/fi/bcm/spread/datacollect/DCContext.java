/*
 * Carries the request for one data-collection run. It holds the model, scenario, year and period
 * from the parent context, plus a multimap from organization id to the template ids to collect. It
 * also stores the run options (sort, re-collect, dynamic-dimension flag), a batch number, the rows
 * picked on screen, two sets of organization strings and the id of the user who built it.
 * DataCollectService serializes the whole object for message-queue dispatch and splits it per
 * organization into an OrgDCContext.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

public class DCContext extends AbstractContext implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keys are organization ids and values are template ids. DataCollectService both queries and
     * dispatches by this map.
     */
    private Multimap<Long, Long> map;
    private boolean isSort = false;//是否排序
    private boolean isReCollect = true;//是否重收
    private Map<String, Object> result; //结果
    private boolean hasDim = true;//采集数据范围节点是否包含动态维，默认包含
    private String currency;
    /**
     * getOrgDCContext passes an organization's entry on only when re-collect is off.
     */
    private Multimap<Long, Long> realSelectRow;//前台选中的行
    private String userId;
    /**
     * Defaults to 0 when no batch is set. It is written into every status row and into the collect
     * record.
     */
    private Long group = 0L;// 批次
    private Set<String> noPermOrgs;
    private Set<String> rateOrgs;

    // 要执行的模板和组织
    public DCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Multimap<Long, Long> map) {
        super(model, scenario, fy, period);
        this.map = map;
        // Captured when the context is built, so it keeps the creating request's user even after
        // the context is deserialized elsewhere.
        this.userId = RequestContext.get().getUserId();
    }

    public Multimap<Long, Long> getMap() {
        return map;
    }

    public boolean isReCollect() {
        return isReCollect;
    }

    public boolean isSort() {
        return isSort;
    }

    public void setReCollect(boolean reCollect) {
        isReCollect = reCollect;
    }

    public void setSort(boolean sort) {
        isSort = sort;
    }

    public Map<String, Object> getResult() {
        // Created on first access so callers can add results without a null check.
        if (result == null) {
            result = new HashMap<String, Object>();
        }
        return result;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public Multimap<Long, Long> getRealSelectRow() {
        return realSelectRow;
    }

    public void setRealSelectRow(Multimap<Long, Long> realSelectRow) {
        this.realSelectRow = realSelectRow;
    }

    public String getUserId() {
        return userId;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Set<String> getNoPermOrgs() {
        return noPermOrgs;
    }

    public void setNoPermOrgs(Set<String> noPermOrgs) {
        this.noPermOrgs = noPermOrgs;
    }

    public Set<String> getRateOrgs() {
        return rateOrgs;
    }

    public void setRateOrgs(Set<String> rateOrgs) {
        this.rateOrgs = rateOrgs;
    }
}
