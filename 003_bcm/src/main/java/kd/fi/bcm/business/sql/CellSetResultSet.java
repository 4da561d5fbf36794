/*
 * Wraps an OLAP data reader together with the select command that produced it and the connection
 * it came from, and carries two flags and a map of lazy filters for whoever reads the rows. The
 * constructor fills an MDDataChecker with default members taken from the query's filter. Only
 * dimension keys in commDimKeys whose filter lists exactly one value are used. Column names are
 * the query's dimensions followed by its measures.
 */
package kd.fi.bcm.business.sql;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.PresetConstant;

/**
 * OLAP查询的结果集
 */
public class CellSetResultSet {

	private SelectCommandInfo queryInfo;

	private OlapDataReader cs;
	
	/**
	 * 是否包含空值
	 */
	private boolean isIncludeNull = false;
	
	/**
	 * 是否仅包含数值的数据
	 */
	private boolean isOnlyNumber = false;

	private OlapConnection conn = null;
	
	private MDDataChecker dataChecker = null;
	
	private String modelNum = null;
	
	/**
	 * Stays null unless setLazyFilters is called; nothing in this class reads it.
	 */
	private Map<String, Set<ISqlLazyFilter>> lazyFilters;

	/**
	 * Built with Guava as a plain hash set, so membership is the only thing used; iteration order
	 * is not kept.
	 */
	private static final Set<String> commDimKeys = Sets.newHashSet(PresetConstant.PROCESS_DIM, PresetConstant.ENTITY_DIM,
			PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);

	public CellSetResultSet(String modelNum, OlapDataReader cs, SelectCommandInfo queryInfo, OlapConnection conn) {
		this.cs = cs;
		this.queryInfo = queryInfo;
		this.conn = conn;
		this.modelNum = modelNum;
		dataChecker = new MDDataChecker();
		// 公共维度过滤值唯一时，作为校验的默认成员
		dataChecker.build(container -> {
			queryInfo.getFilter().forEach(f -> {
				if (commDimKeys.contains(f.getName()) && f.getValues() != null && f.getValues().size() == 1) {
					container.put(f.getName(), f.getValues().get(0));
				}
			});
		});
	}

	public OlapConnection getConnection() {
		return this.conn;
	}

	/**
	 * Builds a new list on each call, with dimensions first and measures after, so a measure's
	 * position is offset by the number of dimensions.
	 */
	public List<String> getMetaData() {
		List<String> metaDatas = new ArrayList<>();
		metaDatas.addAll(queryInfo.getDimensions());
		metaDatas.addAll(queryInfo.getMeasures());
		return metaDatas;
	}

	public OlapDataReader getOlapDataReader() {
		return this.cs;
	}
	
	
	/**
	 * Only the first measure of the query is returned; any further measures are not seen here.
	 */
	protected String getMeasure() {
		return queryInfo.getMeasures().get(0);
	}



	public boolean isIncludeNull() {
		return isIncludeNull;
	}



	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}



	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}



	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public MDDataChecker getDataChecker() {
		return dataChecker;
	}

	public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
		return lazyFilters;
	}

	public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
		this.lazyFilters = lazyFilters;
	}
	
}
