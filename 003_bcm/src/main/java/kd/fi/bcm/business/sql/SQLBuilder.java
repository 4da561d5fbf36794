/*
 * Collects the parts of a cube query: the catalog, selected dimension fields, per-dimension value
 * filters, lazy filters grouped by dimension, measure fields, a row limit and several flags.
 * Selected fields and measures reject duplicates. Filters are an ordered list of (dimension,
 * values) pairs; replaceOrAddFilter and mergeOrAddFilter update the first pair for a dimension,
 * while addFilter always appends. checkSelf requires a catalog and at least one selected field.
 * reset clears only the selection, filters and measures, leaving lazy filters, top and flags as
 * they were.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

/**
 * 组织SQL查询条件
 */
public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _cubecatalog;

    /**
     * Insertion order is kept, so getSelectField returns fields in the order they were added.
     */
    private List<String> selector = new LinkedList<>();

    /**
     * May hold several pairs for one dimension when addFilter is called repeatedly; getFilter and
     * the replace/merge methods act only on the first.
     */
    private List<Pair<String, String[]>> filter = new ArrayList<>();

    /**
     * 需要动态加载的过滤器，key=维度标识，value=该维度的延迟过滤器集合
     */
    private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<>(8); // NOSONAR

    private List<String> measures = new LinkedList<>();

    /**
     * Stays -1 until setTop is called.
     */
    private int top = -1;

    private boolean isIncludeNull = false;

    /**
     * 是否过滤掉所有数值都为0
     */
    private boolean excludeNullData = false;

    /**
     * 是否 查询时需要中断？
     */
    private boolean isCancel = false;

    /**
     * 仅取纯数值
     */
    private boolean isOnlyNumber = false;
    
    /**
     * 是否排除动态数据
     */
    private boolean excludeDynaData = false;

    public SQLBuilder(String cubecatalog) {
        _cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return _cubecatalog;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public void addSelectField(String... dimKeys) {
        for (String f : dimKeys) {
            // Each key is checked against earlier keys, including earlier keys of the same call;
            // on a duplicate the exception is thrown after the keys before it were already added.
            if (selector.contains(f)) {
                throw new MDQueryException(String.format("set repeated field:%s", f));
            }
            selector.add(f);
        }
    }

    public String[] getSelectField() {
        return selector.toArray(new String[0]);
    }

    public void addFilter(String dimKey, String... values) {
        filter.add(Pair.onePair(dimKey, values));
    }

    /**
     * 添加延迟过滤器
     *
     * @param dimKey  维度标识
     * @param filter  延迟过滤器
     */
    public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
        // The first filter for a dimension creates its set; later ones join that set, and a filter
        // equal to one already present is not added twice.
        lazyFilter.compute(dimKey, (k, v) -> {
            Set<ISqlLazyFilter> set = null;
            if (v == null) {
                set = new HashSet<>();
                set.add(filter);
            } else {
                set = v;
                set.add(filter);
            }
            return set;
        });
    }

    public Map<String, Set<ISqlLazyFilter>> getLazyFilter() {
        return lazyFilter;
    }

    public boolean containFilter(String dimKey) {
        // True when any pair has this dimension, even one with an empty value array.
        return getFilter(dimKey) != null;
    }

    public void replaceOrAddFilter(String dimKey, String... values) {
        boolean isReplace = false;
        for (int i = 0; i < filter.size(); i++) {
            // Only the first matching pair is replaced; for example with pairs (D,[a]) and
            // (D,[b]), calling with (D,[c]) gives (D,[c]) and (D,[b]).
            if (dimKey.equals(filter.get(i).p1)) {
                filter.set(i, Pair.onePair(filter.get(i).p1, values));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            addFilter(dimKey, values);
        }
    }

    public void mergeOrAddFilter(String dimKey, Set<String> values) {
        boolean isReplace = false;
        for (int i = 0; i < filter.size(); i++) {
            if (dimKey.equals(filter.get(i).p1)) {
                // The caller's set receives the existing values, so it must be mutable and is
                // changed; for example existing [A,B] merged with {B,C} leaves the set and the
                // stored array holding A, B and C once each.
                values.addAll(Arrays.asList(filter.get(i).p2));
                filter.set(i, Pair.onePair(filter.get(i).p1, values.toArray(new String[0])));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            addFilter(dimKey, values.toArray(new String[0]));
        }
    }

    public List<Pair<String, String[]>> getFilters() {
        return filter;
    }

    public Pair<String, String[]> getFilter(String dimNum) {
        // Returns the first pair for this dimension, or null when none exists.
        return filter.stream().filter(f -> f.p1.equals(dimNum)).findFirst().orElse(null);
    }

    public void addMeasures(String... measures) {
        for (String m : measures) {
            if (this.measures.contains(m)) {
                throw new MDQueryException(String.format("set repeated measure:%s", m));
            }
            this.measures.add(m);
        }
    }

    public String[] getMeasures() {
        // With no measures added, the money field is returned as the single default measure.
        return measures.isEmpty() ? new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() }
                : measures.toArray(new String[0]);
    }

    /**
     * Lazy filters, top and the flags are kept.
     */
    public void reset() {
        selector.clear();
        filter.clear();
        measures.clear();
    }

    public void checkSelf() {
        // Throws when the catalog is empty or no field is selected; filters and measures are not
        // required.
        if (StringUtils.isEmpty(_cubecatalog) || selector.isEmpty()) {
            throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
        }
    }

    public int getTop() {
        return top;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isIncludeNull() {
        return isIncludeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.isIncludeNull = isIncludeNull;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public boolean isOnlyNumber() {
        return isOnlyNumber;
    }

    public void setOnlyNumber(boolean isOnlyNumber) {
        this.isOnlyNumber = isOnlyNumber;
    }

	public boolean isExcludeDynaData() {
		return excludeDynaData;
	}

	public void setExcludeDynaData(boolean excludeDynaData) {
		this.excludeDynaData = excludeDynaData;
	}
}
