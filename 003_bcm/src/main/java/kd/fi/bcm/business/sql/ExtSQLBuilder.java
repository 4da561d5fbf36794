/*
 * Collects the parts of a multidimensional query: cube catalog, selected fields, measures,
 * filters, order and group fields, top and sort direction. It also holds mapping tables between
 * column names, short numbers and dimension numbers, and the currencies and orgs seen in results.
 * The add methods for the list-backed parts skip values already present, so first insertion order
 * is kept without duplicates. Filters are a list of key/values pairs: addFilter allows repeated
 * keys, while replaceOrAddFilter replaces the first match. checkSelf rejects a builder with an
 * empty catalog or no selected field.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

import org.apache.commons.collections4.map.MultiKeyMap;

public class ExtSQLBuilder implements Serializable {
	private static final long serialVersionUID = 1L;
	private String _cubecatalog;
	private String modelnumber; 
	private static String SPLIT_STR = "#@#";
	private List<String> measures = new LinkedList<>();
	private List<String> selector = new LinkedList<>();
	private List<String> orderby = new LinkedList<>();
	private List<String> groupby = new LinkedList<>();
	/**
	 * An ArrayList of pairs rather than a map, so the same dimension key can appear more than once
	 * when added through addFilter.
	 */
	private List<Pair<String, String[]>> filter = new ArrayList<Pair<String, String[]>>();
	/**
	 * Starts at 0 until setTop is called.
	 */
	private int top;
	private Map<String, String> fieldMappedForCols; //组织编码、币种-》多维字段名 (Column、DCID）

	

	private Map<String, String> fieldMappedForDims;// 多维字段名-OrgNumber、Currency// 字段映射表 (name、number）
	/**
	 * getNumbersAllCols looks up every allCols entry here; it is null until setShortnumbermaps is
	 * called.
	 */
	Map<String, String> shortnumbermaps;
	MultiKeyMap orgCurrencyMap;
	/**
	 * A boxed Boolean that stays null until set, so callers reading it should not unbox it
	 * blindly.
	 */
	private  Boolean  useEcDcPcStr;//在三币种处理分表问题时，会将维度成员转换为字符串，字符串格式：#ec#字段名EC+#dc#字段名DC+#pc#字段名PC
	private Set<String> pcorgs = new HashSet<>(16); //查询结果报合并组织
	private Set<String> currencys = new HashSet<>(16); //查询结果币种维度

	/**
	 * A LinkedList filled by addAllCols, so it keeps insertion order and contains checks walk the
	 * whole list.
	 */
	private List<String>	allCols = new LinkedList<>();
	Map<String, String> shortmapsToCol;
	private Pair<String[], String[]> multiRow;//超级表头处理

	/**
	 * Returns the live list, unlike getSelectField, which returns a copy as an array.
	 */
	public List<String> getSelector() {
		return selector;
	}

	public String[] getGroupby() {
		return groupby.toArray(new String[0]);
	}

	public void setSelector(List<String> selector) {
		this.selector = selector;
	}

	public Pair<String[], String[]> getMultiRow() {
		return multiRow;
	}

	public Map<String, String> getShortmapsToCol() {
		return shortmapsToCol;
	}

	public Map<String, String> getShortnumbermaps() {
		return shortnumbermaps;
	}

	public void setShortnumbermaps(Map<String, String> shortnumbermaps) {
		this.shortnumbermaps = shortnumbermaps;
	}

	public void setShortmapsToCol(Map<String, String> shortmapsToCol) {
		this.shortmapsToCol = shortmapsToCol;
	}

	public void setMultiRow(Pair<String[], String[]> multiRow) {
		this.multiRow = multiRow;
	}

	/**升序方式 1 升序 降序 0*/
	private int asc;
	public int getAsc() {
		return asc;
	}

	public void setAsc(int asc) {
		this.asc = asc;
	}

	private String entityname ;
	public String getEntityname() {
		return entityname;
	}

	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}

	public Map<String, String> getFieldMappedForCols() {
		return fieldMappedForCols;
	}

	public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
		this.fieldMappedForCols = fieldMappedForCols;
	}

	public Map<String, String> getFieldMappedForDims() {
		return fieldMappedForDims;
	}

	public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
		this.fieldMappedForDims = fieldMappedForDims;
	}

	public String getModelnumber() {
		return modelnumber;
	}

	public void setModelnumber(String modelnumber) {
		this.modelnumber = modelnumber;
	}

	

	/**
	 * Leaves modelnumber null; only the catalog and the ext model number are set here.
	 */
	public ExtSQLBuilder(String cubecatalog,String extmodelnumber) {
		_cubecatalog = cubecatalog;
		this.extmodelnumber = extmodelnumber;
	}

	public ExtSQLBuilder(String cubecatalog) {
		_cubecatalog = cubecatalog;
	}

	private String extmodelnumber;

	public String getExtmodelnumber() {
		return extmodelnumber;
	}

	public void setExtmodelnumber(String extmodelnumber) {
		this.extmodelnumber = extmodelnumber;
	}

	public String getCubecatalog() {
		return _cubecatalog;
	}

	/**
	 * Skips values already selected, including repeats within one call. Example:
	 * addSelectField("A","B","A") then addSelectField("B") leaves [A, B].
	 */
	public void addSelectField(String... dimKeys) {
		for (String f : dimKeys) {
			if (!selector.contains(f))
				selector.add(f);
		}

	}
	public  void addOrderby(String... fields) {
		for (String f : fields) {
			if (!orderby.contains(f))
				orderby.add(f);
		}
	}
	public  void addCurrency(String... fields) {
		for (String f : fields) {
			if (!currencys.contains(f))
				currencys.add(f);
		}
	}
	public  Set<String> getCurrencys() {
		return currencys;
	}
	public  void clearOrderby()
	{
		orderby.clear();
	}
	public  void clearGroupby()
	{
		groupby.clear();
	}

	public void addGroupby(String... fields) {

		for (String f : fields) {
			if (!groupby.contains(f))
				groupby.add(f);
		}
	}

	public String[] getOrderby() {
		return orderby.toArray(new String[0]);
	}

	public String[] getSelectField() {
		return selector.toArray(new String[0]);
	}

	/**
	 * Stores the varargs array as given and never checks for an existing pair with the same key.
	 */
	public void addFilter(String dimKey, String... values) {
		filter.add(Pair.onePair(dimKey, values));
	}
	
	/**
	 * Only the first pair whose key equals dimKey is replaced, and it keeps its position; any
	 * later pairs with that key stay. dimKey must be non-null, because equals is called on it.
	 */
	public void replaceOrAddFilter(String dimKey, String... values) {
		boolean isReplace = false;
		for(int i=0;i<filter.size();i++) {
			if(dimKey.equals(filter.get(i).p1)) {
				filter.set(i, Pair.onePair(filter.get(i).p1, values));		
				isReplace = true;
				break;
			}
		}
		if(!isReplace) {
			addFilter(dimKey,values);
		}
	}

	/**
	 * Returns the live list, so changes made by the caller alter this builder's filters.
	 */
	public List<Pair<String, String[]>> getFilters() {
		return filter;
	}


	public void addMeasures(String... measures) {
		for (String m : measures) {
			if (!this.measures.contains(m))
				this.measures.add(m);
		}

	}

	public String[] getMeasures() {
		return measures.toArray(new String[0]);
	}

	/**
	 * Order and group fields, allCols, the currency and org sets, top and all mappings survive a
	 * reset, so a reused builder still carries them.
	 */
	public void reset() {
		this.selector.clear();
		this.filter.clear();
		this.measures.clear();
	}

	/**
	 * The exception message embeds a deep string dump of the whole builder.
	 */
	public void checkSelf() {
		if (StringUtils.isEmpty(_cubecatalog) || selector.isEmpty())
			throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", 
					ToStringHelper.deepToString(this)));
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
	
	public MultiKeyMap getOrgCurrencyMap() {
		return orgCurrencyMap;
	}

	public void setOrgCurrencyMap(MultiKeyMap orgCurrencyMap) {
		this.orgCurrencyMap = orgCurrencyMap;
	}

	public  void addAllCols(String... fields) {
		for (String f : fields) {
			if (!allCols.contains(f))
				allCols.add(f);
		}
	}
	public  String[] getAllCols() {
		return allCols.toArray(new String[0]);
	}
	/**
	 * Exact string match against the names collected by addAllCols.
	 */
	public  boolean getMemberinAllCols(String number ) {
		return allCols.contains(number );
	}
	public  List<String> getNumbersAllCols() {
		// Maps each collected column through shortnumbermaps in insertion order; a column missing
		// from the map gives null at that position, and shortnumbermaps must be set first.
		return allCols.stream().map(s -> shortnumbermaps.get(s)).collect(Collectors.toList());
	}

	public  void addPCOrgs(String... fields) {
		for (String f : fields) {
			if (!pcorgs.contains(f))
				pcorgs.add(f);
		}
	}


	public  Set<String> getPCOrgs() {
		return pcorgs;
	}

	public Boolean getUseEcDcPcStr() {
		return useEcDcPcStr;
	}

	public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
		this.useEcDcPcStr = useEcDcPcStr;
	}

	

}
