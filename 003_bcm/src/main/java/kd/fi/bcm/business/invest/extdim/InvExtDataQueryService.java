/*
 * Loads investment extension-dimension rows from bcm_extenddata_inv and returns them sorted by id.
 * populate runs query, which builds the select list with getSelectCols and the filter with
 * setFilter from one EdQueryComInfo, then passes the loaded array to orderRowById. Dimension
 * numbers in both the select list and the dimension filter are translated to storage field names
 * through getFieldMappedForDims.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * 
 * 投资扩展维度的查询服务
 *
 */
public class InvExtDataQueryService {

	
	public InvExtDataQueryService() {
		
	}
	
	public DynamicObject[] populate(final EdQueryComInfo edQueryComInfo) {
		
		DynamicObject[] querys = this.query(edQueryComInfo);
		
		DynamicObject[] orderByRows = this.orderRowById(querys);
		
		return orderByRows;
	}
	
	
	private DynamicObject[] query(final EdQueryComInfo edQueryComInfo) {
		//这里查询使用含有扩展属性的模型来查询 查询已有数据
		String selectCols = getSelectCols(edQueryComInfo);
		
		QFilter qFilter = setFilter(edQueryComInfo);
		DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_extenddata_inv",selectCols,new QFilter[] { qFilter});
		return datas;
	}
	
	
	/**
	 * 
	 * 查询条件
	 *
	 * @param edQueryComInfo
	 * @return
	 */
	private QFilter setFilter(EdQueryComInfo edQueryComInfo) {
		
		QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber())
				.and("extendsgroup", "=", edQueryComInfo.getExtGroup())
				.and("datamodel", "=", edQueryComInfo.getDatamodel());
		
		Map<String, Object[]> filter = edQueryComInfo.getFilter();
		Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
		
		// The mapping is fetched once for all dimension-filter keys. When it comes back empty,
		// every dimension filter is skipped.
		Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims( dimFilter.keySet().toArray(new String[0]));
		
		// Plain filters use their key directly as the field name, unlike the dimension filters
		// below, which go through the mapping.
		if(filter.size() != 0) {
			filter.forEach((dimNumber,filterValue) -> {
				qFilter.and(dimNumber, "in", filterValue);
			});
		}
		if(fieldMappedForDims.size() != 0) {
			dimFilter.forEach((dimNumber,filterValue) ->{
				String mapped = fieldMappedForDims.get(dimNumber);
				qFilter.and(mapped, "in", filterValue);
			});
		}
		
		if(edQueryComInfo.getCustomFilter() != null){
			qFilter.and(edQueryComInfo.getCustomFilter());
		}
		
		return qFilter;
	}
	
	
	/**
	 * 
	 * select 字段
	 *
	 * @param edQueryComInfo
	 * @return
	 */
	private String getSelectCols(EdQueryComInfo edQueryComInfo) {
		// Column order is the five fixed keys, then mapped dimension fields, then extension
		// selects, then the three typed value columns numext, dateext and textext.
		StringJoiner stringJoiner = new StringJoiner(",");
		
		//默认要查询的字段
		stringJoiner
			.add("id")
			.add("sid")
			.add("modelnumber")
			.add("extendsgroup")
			.add("datamodel");
		
		String[] dimSelects = edQueryComInfo.getDimselects();
		String[] extSelects = edQueryComInfo.getExtselects();
		
		if(dimSelects != null) {
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
			Arrays.stream(dimSelects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
		}
		if(extSelects != null) {
			Arrays.stream(extSelects).forEach(extSelect -> stringJoiner.add(extSelect));
		}
		stringJoiner.add("numext").add("dateext").add("textext");
		return stringJoiner.toString();
	}
	
	/**
	 * 
	 * 对查询的数据进行排序
	 *
	 * @param mergeRows
	 * @return
	 */
	private DynamicObject[] orderRowById(DynamicObject[] mergeRows) {
		// Null or empty input is returned unchanged. Otherwise a new array in ascending id order
		// is built, e.g. ids 7, 3, 5 come back as 3, 5, 7.
		DynamicObject[] orderRows = mergeRows;
		if(mergeRows != null && mergeRows.length != 0) {
			//sort by id
			orderRows = Arrays.stream(mergeRows).sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getLong("id")))
					.collect(Collectors.toList()).toArray(new DynamicObject[0]);
		}
		return orderRows;
	}
	
	
}
