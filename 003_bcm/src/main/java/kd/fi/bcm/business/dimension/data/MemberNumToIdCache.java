/*
 * Looks up dimension member ids for one model, keyed by member number or by a chosen custom field,
 * and loads each dimension's members only once. getIds calls cacheDimMem, which builds a query
 * from the model, the dimension number and any filters recorded by setFilter, then keeps the rows
 * as a multimap from key to ids. The custom key, the storage-type flag and the filters are read
 * only when a dimension is first loaded. They must be set before that dimension's first getIds
 * call, and later changes do not reach dimensions already cached.
 */
package kd.fi.bcm.business.dimension.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 维度成员编码和id缓存
 */
public class MemberNumToIdCache {
	/**
	 * Dimension number to (key to ids); once a dimension has an entry here, even an empty one, it
	 * is never queried again.
	 */
	private Map<String, Multimap<String, Long>> result;// 缓存结果集
	private long modelId;
	/**
	 * Per dimension, field name to accepted values; getFilter turns each field into an "in"
	 * condition.
	 */
	private Map<String, Multimap<String, Object>> filter;
	/**
	 * When non-null, this field's value replaces number as the lookup key and is added to the
	 * select list.
	 */
	private String customkey;
	private boolean needStoragetype = false;
	// 成员id到存储类型的映射
	private Map<Long, Integer> storagetype;


	public MemberNumToIdCache(long modelId) {
		this.modelId = modelId;
		result = new HashMap<>();
		filter = new HashMap<>();
		storagetype = new HashMap<>();
	}


	public void setCustomkey(String customkey) {
		this.customkey = customkey;
	}

	public void setNeedStoragetype(boolean needStoragetype) {
		this.needStoragetype = needStoragetype;
	}
	/**
	 * 返回成员编码对应的id集合
	 * @param dimNum 维度编码
	 * @param memNum 成员编码
	 * @return id集合
	 */
	public Set<Long> getIds(String dimNum,String memNum){
		cacheDimMem(dimNum);
		Multimap<String,Long> mulmap=result.get(dimNum);
		// One key can map to several ids, for example two members with the same number;
		// HashMultimap returns a Set view here.
		Object o=mulmap.get(memNum);
		if(o!=null){
			Set<Long> ids=(Set<Long>)o;
			return ids;
		}
		return null;
	}
	private void cacheDimMem(String dimNum){
		Object mapObj = result.get(dimNum);
		if (mapObj == null) {
			Multimap<String,Long> map = HashMultimap.create();
			// The base condition limits rows to this model and this dimension.
			QFilter qf = QFilter.of("model = ? and dimension.number = ?", modelId, dimNum);
			QFilter customFilter = getFilter(dimNum);
			if (customFilter != null) {
				qf.and(customFilter);
			}
			String select = needStoragetype ? "name,number,id,storagetype" : "name,number,id";
			// The custom key is appended unless it is already selected, e.g. "number" leaves
			// "name,number,id" unchanged, while "parent" gives "name,number,id,parent".
			if (customkey != null && !Arrays.asList(select.split(",")).contains(customkey)) {
				select = select + "," + customkey;
			}
			Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
					select, new QFilter[] { qf });
			if (doc != null) {
				for (DynamicObject obj : doc.values()) {
					// Rows with the same key value collect their ids under that key, and an
					// identical key-id pair is stored only once.
					if (customkey != null) {
						map.put(obj.getString(customkey), obj.getLong("id"));
					} else {
						map.put(obj.getString("number"), obj.getLong("id"));
					}
					if(needStoragetype){
						storagetype.put(obj.getLong("id"),obj.getInt("storagetype"));
					}
				}
			}
			// The entry is stored even when nothing loaded, so the dimension is not queried again.
			result.put(dimNum, map);
		}
	}
	private QFilter getFilter(String dimNumn) {
		Multimap<String, Object> fils = this.filter.get(dimNumn);
		if (null != fils) {
			// The "1 = 1" start gives each field a condition to chain onto. Example: isleaf=true,
			// level=2 and level=3 give 1=1 and isleaf in (true) and level in (2,3).
			QFilter qf = new QFilter("1", "=", 1);
			for (String filed : fils.keySet()) {
				qf.and(filed, "in", fils.get(filed));
			}
			return qf;
		}
		return null;
	}
	/**
	 * 设置维度下自定义filed
	 *
	 * @param dimNum 维度编码
	 * @param filed 字段
	 * @param value 字段值
	 */
	public void setFilter(String dimNum, String filed, Object value) {
		// Creates the dimension's multimap on first use, and repeated identical field-value pairs
		// collapse into one.
		if (!filter.containsKey(dimNum)) {
			Multimap<String, Object> map = HashMultimap.create();
			filter.put(dimNum, map);
		}
		Multimap<String, Object> mulMap = filter.get(dimNum);
		mulMap.put(filed, value);
	}

	public int getStoreType(long id){
		return storagetype.get(id);

	}
}
