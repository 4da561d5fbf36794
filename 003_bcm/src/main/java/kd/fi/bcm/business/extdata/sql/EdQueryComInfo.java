/*
 * Query parameters for extension data, added on top of the shared model info: which extension
 * columns and dimensions to select, filters on columns and on dimensions, an optional QFilter, and
 * sorting. It also carries flags for summing, date conversion, use in organization saves and
 * reading unconverted data. EDResultSet builds its column order from the dimension selects first
 * and then the extension selects. The filter maps are handed out as copies and the custom filter
 * as a QFilter copy, so callers cannot change them through the getters.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 拓展查询参数<br>
 * extselects: 拓展查询列<br>
 * dimselects:拓展查询多维<br>
 * needSum：必须要sum,sql是使用sum还是自己计算sum
 */
public class EdQueryComInfo extends EdComInfo {

    private String[] extselects;
    private String[] dimselects;
    private boolean needSum;
    private QFilter customFilter;
    // 排序信息类
    private EDSortInfo sortInfo;
    private boolean transDate;
    private boolean useForOrgSave;
    private boolean isQueryOriData;
    /**
     * Maps a column name to its allowed values; addFilter accepts each column only once.
     */
    private Map<String, Object[]> filter = new HashMap<>();
    private Map<String, String[]> dimFilter = new HashMap<>();

    private Set<String> sumcols;
    private Map<String, BigDecimal> sumValue;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public Map<String, Object[]> getFilter() {
        return new HashMap<>(this.filter);
    }

    public Map<String, String[]> getDimFilter() {
        return new HashMap<>(this.dimFilter);
    }

    public void addFilter(String col, Object... values) {
        // A second filter on the same column throws a KDBizException instead of merging or
        // replacing the values.
        if (this.filter.containsKey(col)) {
            throw new KDBizException("EdCommandInfo filter repeat:" + col);
        } else {
            this.filter.put(col, values);
        }
    }

    public void addDimFilter(String col, String... values) {
        if (this.dimFilter.containsKey(col)) {
            throw new KDBizException("EdCommandInfo dimfilter repeat:" + col);
        } else {
            this.dimFilter.put(col, values);
        }
    }

    /**
     * Replaces the whole map and bypasses the duplicate check in addDimFilter.
     */
    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public boolean isNeedSum() {
        return this.needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    /**
     * Returns a copy, so a caller can combine it with other conditions without changing the stored
     * filter.
     */
    public QFilter getCustomFilter() {
        if (customFilter == null) {
            return null;
        } else {
            return this.customFilter.copy();
        }
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }

    public boolean isUseForOrgSave() {
        return this.useForOrgSave;
    }

    public void setUseForOrgSave(boolean useForOrgSave) {
        this.useForOrgSave = useForOrgSave;
    }

    /**
     * 是否是查询未转换数据
     *
     * @return
     */
    public boolean isQueryOriData() {
        return isQueryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        isQueryOriData = queryOriData;
    }


    /**
     * 保存汇总行的数据列，区别于extselects,因为分组时需要一些其他字段做分组，
     * 但是这些字段绝对不能参与合并，因此在数据库中查询出来后，不能参与汇总。
     * 如果不使用此字段，则根据extselects做合并
     * @param sumcols
     */
    public void setSumcols(Set<String> sumcols) {
        this.sumcols = sumcols;
    }

    public Set<String> getSumcols() {
        return sumcols;
    }

    public Map<String, BigDecimal> getSumValue() {
        return sumValue;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }
}
