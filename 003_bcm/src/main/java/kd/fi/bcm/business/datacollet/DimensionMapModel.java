/*
 * Reads the dimension mapping rows of bcm_dimensionmapnew for one model and reshapes them for data
 * collection. Rows are split by the isfloat flag. Rows flagged '1' give a map from mapped number
 * to dimension number. All other rows give the same kind of map, which is used to build a
 * pipe-joined member string and to test whether Entity is mapped. Rows flagged with the COMMON
 * index supply JSON keys that are matched against page and viewpoint dimensions. Each public call
 * runs a fresh query, and nothing is cached.
 */
package kd.fi.bcm.business.datacollet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;

public class DimensionMapModel {

    /**
     * Model id that every query filters on.
     */
    private long modelId;

    private String icNumber;

    public DimensionMapModel(long modelId){
        this.modelId=modelId;
        this.icNumber= DimTypesEnum.INTERCOMPANY.getNumber();
    }

    /**
     * Returns the intercompany dimension type number taken from the enum, not a database id.
     */
    public String getIcId(){
        return this.icNumber;
    }

    /**
     * Maps dimensionmap.number to dimension.number for rows whose isfloat is '1'. Rows with an
     * empty mapped number are dropped, and when a mapped number repeats, the last row read wins.
     */
    public Map<String,String> getDimMapKeyAsOther(){
        Map<String,String> map=new HashMap<>();
        QFilter modQ =new QFilter("model", "=",modelId);
        QFilter filter=new QFilter("isfloat", "=",'1');
        QFilter[] qs={modQ,filter};
        DynamicObjectCollection c1= QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number,dimensionmap.number", qs);
        for (DynamicObject c:c1){
            String key=c.getString("dimensionmap.number");
            String value=c.getString("dimension.number");
            if(StringUtils.isNotEmpty(key)){
                map.put(key,value);
            }
        }
        return map;
    }

	/**
	 * Both lists must be non-null, since isEmpty is called on each. The method gathers the
	 * dimension numbers of viewpoint and page entries, skipping entries with no dimension. Then,
	 * for each COMMON-flagged mapping whose dimension is among them, it maps the commonAssistKey
	 * from its JSON to that dimension's member in commonMems. A dimension missing from commonMems
	 * adds a null member. One key can gather several members, and identical key-member pairs are
	 * kept once.
	 */
	public HashMultimap<String, String> getDimMapKeyAsCommonAssist(List<ViewPointDimensionEntry> viewPointDimensionEntries,
			List<PageDimensionEntry> pageDimensionEntries, Map<String, String> commonMems) {
		HashMultimap<String, String> result = HashMultimap.create();
		QFilter modQ = new QFilter("model", "=", modelId);
		QFilter filter = new QFilter("isfloat", "=", DimmensionMappingEnum.COMMON.getIndex());
		QFilter[] qs = { modQ, filter };
		DynamicObjectCollection dimensionMaps = QueryServiceHelper.query("bcm_dimensionmapnew",
				"dimension.number, commonassist", qs);
		
		// A dimension on both lists is added twice, which is harmless because only contains()
		// reads this list.
		ArrayList<String> pageViewPointDims = new ArrayList<>(10);
		if (!viewPointDimensionEntries.isEmpty()) {
			for (ViewPointDimensionEntry dimEntry : viewPointDimensionEntries) {
				if (null != dimEntry.getDimension()) {
					pageViewPointDims.add(dimEntry.getDimension().getNumber());
				}

			}

		}

		if (!pageDimensionEntries.isEmpty()) {

			for (PageDimensionEntry dimEntry : pageDimensionEntries) {
				if (null != dimEntry.getDimension()) {
					pageViewPointDims.add(dimEntry.getDimension().getNumber());
				}
			}

		}

		for (DynamicObject dimensionMap : dimensionMaps) {

			String bcmDim = dimensionMap.getString("dimension.number");
			String commonassistStr = dimensionMap.getString("commonassist");
			// 直接根据维度过滤
			if (pageViewPointDims.contains(bcmDim)) {
				// commonassist must hold a JSON object; its commonAssistKey value becomes the
				// multimap key.
				JSONObject commonAssist = JSON.parseObject(commonassistStr);
				result.put(commonAssist.getString("commonAssistKey"), commonMems.get(bcmDim));

			}
		}
		
		return result;

	}
    
    /**
     * Same mapping as getDimMapKeyAsOther, but for rows whose isfloat is anything other than '1'.
     */
    private Map<String,String> getUnFloatDimMapKeyAsOther(){
        Map<String,String> map=new HashMap<>();
        QFilter modQ =new QFilter("model", "=",modelId);
        QFilter filter=new QFilter("isfloat", "!=",'1');
        QFilter[] qs={modQ,filter};
        DynamicObjectCollection c1= QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number,dimensionmap.number", qs);
        for (DynamicObject c:c1){
            String key=c.getString("dimensionmap.number");
            String value=c.getString("dimension.number");
            if(StringUtils.isNotEmpty(key)){
                map.put(key,value);
            }
        }
        return map;
    }

    /**
     * For each non-float mapping whose dimension has a member in viewPointDimen, appends the
     * mapped number, then '|', then the member, then '|'. Pairs come out in HashMap order, so
     * their sequence is not fixed. Example: mappings A→Entity and B→Year with viewPointDimen
     * {Entity=E1} give "A|E1". Returns null when nothing matches.
     */
    public String getCommonDimen(Map<String,String> viewPointDimen){
        Map<String,String> unfloatDimMap = getUnFloatDimMapKeyAsOther();
        Map<String,List<String>> commonDimen = new HashMap<>(16);
        unfloatDimMap.forEach((k,v)->{
            if(viewPointDimen.get(v)!=null){
                // Each list holds exactly one member, so the comma join below never inserts a
                // comma.
                List<String> members = new ArrayList<>(1);
                members.add(viewPointDimen.get(v));
                commonDimen.put(k,members);
            }
        });
        StringBuilder sb = new StringBuilder();
        commonDimen.forEach((k,v)->{
            if(v!=null&&!v.isEmpty()){
                sb.append(k)
                        .append("|")
                        .append(org.apache.commons.lang3.StringUtils.join(v,","))
                        .append("|");
            }
        });
        // Drops the trailing '|' left after the last pair.
        if(sb.length()>0){
            return sb.substring(0,sb.length()-1);
        }else{
            return null;
        }

    }

    /**
     * True when some non-float mapping targets the dimension numbered Entity. Runs a fresh query
     * on every call.
     */
    public boolean isReplaceOrg(){
        Map<String,String> unfloatDimMap = getUnFloatDimMapKeyAsOther();
       return  unfloatDimMap.containsValue("Entity");
    }


}
