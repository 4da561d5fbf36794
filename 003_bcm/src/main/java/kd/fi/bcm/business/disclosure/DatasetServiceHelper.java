/*
 * Resolves disclosure-model variables to values and adds dimension member names to dataset result
 * rows. Variables are read through DMDataReader. Type "4" variables hold a member id, which is
 * loaded from the entity named in dimmembertype and turned into its member number; other types use
 * defaultvalue as text. For result rows, menberWithName groups cell values by column, maps each
 * column to a member-tree entity with getDimMembEntityNumByDimNum, and loads number/name pairs
 * into a MultiKeyMap keyed by column and number. replaceValues then rewrites each cell as
 * "value;name", and menberWithoutName cuts that suffix off again.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * description:披露模型数据集服务帮助类
 */
public class DatasetServiceHelper {
	/**
	 * An Entity value can carry a prefix before its first "_". Only the text after it is used as
	 * the member number, so "P01_E100" is looked up as "E100".
	 */
	public static final String ORG_RELA_SIGN = "_";

	/**
	 * 获取数据集变量及变量值
	 * @param datasetIds 数据集id列表
	 * @return 变量编码及值的map
	 */
	public Map<String, Object> queryDatasetsVariable(Collection<Long> datasetIds,Long chapterId) {
		// An empty map is returned when the id collection is null or empty, and when no
		// dataset-variable entries match it.
		Map<String, Object> numbermap = new HashMap<>(2);
		if (CollectionUtils.isEmpty(datasetIds)) {
			return numbermap;
		}
		QFilter qFilter = new QFilter("dataset","in", datasetIds);
		Collection<DynamicObject> entrys = DMDataReader.getDataSetVars(qFilter.toArray());
		if (entrys != null && entrys.size()>0){
			// Entries point at their variables through "variable.id". Several datasets sharing a
			// variable produce repeated ids in this list, but the in-filter still loads each
			// variable once.
			List<Long> varIds = entrys.stream().map(entry -> entry.getLong("variable.id")).collect(Collectors.toList());
			if (varIds.size()>0) {
				QFilter filter = new QFilter("id", "in", varIds);
				Collection<DynamicObject> dyns = DMDataReader.getVariables(filter.toArray());
				// On duplicate variable numbers the later entry wins; a variable whose value
				// resolves to null is kept with a null value.
				numbermap = dyns.stream().collect(HashMap<String, Object>::new, (m, s) -> m.put(s.getString("number"), getVarValue(s)), HashMap::putAll);
			}
		}else {
			return numbermap;
		}

		// Chapter override: scope "2" variables of the given chapter replace the value of a
		// same-numbered variable already in the map. Chapter variables whose number is not already
		// present are not added. The step runs only when the map is non-empty.
		if (Objects.nonNull(chapterId) && !CollectionUtils.isEmpty(numbermap)){
			QFilter qt = new QFilter("scope","=","2").and(new QFilter("chapterid","=",chapterId));
			Collection<DynamicObject> dys = DMDataReader.getVariables(qt.toArray());
			for (DynamicObject dy :dys){
				if(numbermap.containsKey(dy.getString("number"))){
					numbermap.put(dy.getString("number"),getVarValue(dy));
				}
			}
		}

		return numbermap;
	}

	/**
	 * valuetype must be non-null, because a switch on a null String throws NullPointerException.
	 * Type "4" treats defaultvalue as a member id; any other type returns defaultvalue as a
	 * string. The result is null when the needed fields are missing.
	 */
	private static Object getVarValue(DynamicObject s) {
		Object value = null;
		switch (s.getString("valuetype")) {
			case "4":
				if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
					String entity = s.getString("dimmembertype");
					String defaultvalue = s.getString("defaultvalue");
					// The member is loaded by primary key from the entity named in dimmembertype.
					// If no member is found, the value stays null.
					DynamicObject mem = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(defaultvalue), entity);
					if (Objects.nonNull(mem)) {
						value = mem.getString("number");
					}
				}
				break;
			default:
				if (Objects.nonNull(s.get("defaultvalue"))) {
					value = s.getString("defaultvalue");
				}
				break;
		}
		return value;
	}

	/**
	 * Returns every variable of the model keyed by number, or an empty map for an invalid model
	 * id. Type "4" members are read with loadSingleFromCache using only id and number.
	 */
	public Map<String, Object> queryDatasetsVariable(Long modelId) {
		if (!LongUtil.isvalidLong(modelId)) {
			return new HashMap<>();
		}

		QFilter filter = new QFilter("model","=",modelId);
		DynamicObject[] dyns = DMDataReader.getVariables(filter.toArray()).toArray(new DynamicObject[0]);
		Map<String, Object> numbermap = new HashMap<>(dyns.length);
		Arrays.stream(dyns).forEach(s -> {
			// On duplicate numbers the first variable returned is kept. The chapter-scoped
			// overload above keeps the later one instead.
			if (numbermap.containsKey(s.getString("number"))) {
				return;
			}
			Object value = null;
			switch (s.getString("valuetype")) {
				case "4":
					if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
						String entity = s.getString("dimmembertype");
						String defaultvalue = s.getString("defaultvalue");
						DynamicObject mem = BusinessDataServiceHelper.loadSingleFromCache(entity,"id,number",new QFilter("id","=",LongUtil.toLong(defaultvalue)).toArray());
						if (Objects.nonNull(mem)) {
							value = mem.getString("number");
						}
					}
					break;
				default:
					if (Objects.nonNull(s.get("defaultvalue"))) {
						value = s.getString("defaultvalue");
					}
					break;
			}
			numbermap.put(s.getString("number"), value);
		});
		return numbermap;
	}

	/**
	 * 根据维度获取其在模型中维度成员实体
	 * @param dimNum 维度编码
	 * @param isbcm 是否财务云模型
	 * @return 维度成员实体标识
	 */
	public static String getDimMembEntityNumByDimNum(String dimNum,
													 Boolean isbcm) {
		// Matching ignores case (English locale). isbcm picks the bcm or epm tree entity and must
		// be non-null, because it is unboxed. multigaap, datasort, mycompany, extends and bperiod
		// return one entity either way. Any unlisted dimension number falls to the user-defined
		// member tree.
		switch (dimNum.toLowerCase(Locale.ENGLISH)) {
			case "entity":
				if (isbcm) {
					return "bcm_entitymembertree";
				} else {
					return "epm_entitymembertree";
				}
			case "account":
				if (isbcm) {
					return "bcm_accountmembertree";
				} else {
					return "epm_accountmembertree";
				}
			case "year":
				if (isbcm) {
					return "bcm_fymembertree";
				} else {
					return "epm_yearmembertree";
				}
			case "period":
				if (isbcm) {
					return "bcm_periodmembertree";
				} else {
					return "epm_periodmembertree";
				}
			case "scenario":
				if (isbcm) {
					return "bcm_scenemembertree";
				} else {
					return "epm_scenemembertree";
				}
			case "process":
				if (isbcm) {
					return "bcm_processmembertree";
				} else {
					return "epm_processmembertree";
				}
			case "currency":
				if (isbcm) {
					return "bcm_currencymembertree";
				} else {
					return "epm_currencymembertree";
				}
			case "audittrail":
				if (isbcm) {
					return "bcm_audittrialmembertree";
				} else {
					return "epm_audittrialmembertree";
				}
			case "changetype":
				if (isbcm) {
					return "bcm_changetypemembertree";
				} else {
					return "epm_changetypemembertree";
				}
			case "internalcompany":
				if (isbcm) {
					return "bcm_icmembertree";
				} else {
					return "epm_icmembertree";
				}
			case "multigaap":
				return "bcm_rulemembertree";
			case "version":
				if (isbcm) {
					return "bcm_eb_versionmembertree";
				} else {
					return "epm_versionmembertree";
				}
			case "datatype":
				if (isbcm) {
					return "eb_datetypemembertree";
				} else {
					return "epm_datatypemembertree";
				}
			case "datasort":
				return "bcm_datasortmembertree";
			case "mycompany":
				return "bcm_mycompanymembertree";
			case "metric":
				if (isbcm) {
					return "epm_metricmembertree";
				} else {
					return "eb_metricmembertree";
				}
			case "extends":
				return "bcm_structofextend";
			case "bperiod":
				return "epm_bperiodmembertree";
			default:
				if (isbcm) {
					return "bcm_userdefinedmembertree";
				} else {
					return "epm_userdefinedmembertree";
				}
		}
	}

	/**
	 * 根据维度成员实体编码生存各维度成员名称
	 * @param originresult 维度成员编码
	 * @param modelId 模型id
	 * @param isbcm 模型是否是财务云模型
	 * @return 维度成员编码及名称组合结果
	 */
	public static List<Map<String, Object>> menberWithName(List<Map<String, Object>> originresult, Long modelId, Boolean isbcm,Long extendsmodelid) {
		// A null input gives an empty list. The input maps are not modified, and new maps are
		// built for the result.
		if(Objects.isNull(originresult)){
			return new ArrayList<>();
		}

		// Maps extension-model field number to field name. Columns named here are skipped in the
		// member lookup and copied through unchanged.
		HashMap<String, String> fiedNumbers = new HashMap<>(8);
		if(LongUtil.isvalidLong(extendsmodelid)){
			QFilter fieldFilter = new QFilter("extmodelid","=",extendsmodelid);
			DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", "extfield,extfield.number,extfield.name", new QFilter[]{fieldFilter});
			fieldCols.forEach(s -> {
				fiedNumbers.put(s.getString("extfield.number"), s.getString("extfield.name"));
			});
		}

		// The multimap keeps the distinct values of each column. Money and fmoney columns are
		// excluded regardless of case, and null cells become "" so they can still serve as lookup
		// keys.
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		originresult.stream()
				.flatMap(m -> m.entrySet().stream())
				.forEach(s -> {
					if (!"money".equals(s.getKey().toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(s.getKey().toLowerCase(Locale.ENGLISH))
							&& !fiedNumbers.containsKey(s.getKey())) {
						dim2MembMap.put(s.getKey(), Objects.isNull(s.getValue()) ? "" : s.getValue().toString());
					}
				});

		Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
		MultiKeyMap map = new MultiKeyMap();

		dim2members.forEach((key, value) -> {
			// Each remaining column key is treated as a dimension number. Its dimension id and the
			// model id limit the member query to this model's members.
			String entity = getDimMembEntityNumByDimNum(key, isbcm);
			DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(key, modelId,
					isbcm ? "bcm_dimension" : "epm_dimension");

			QFBuilder qf = new QFBuilder("number","in",value);
			Set<String> numbers = new HashSet(value.size());
			// Entity values drop everything up to the first "_" before the query, so "P01_E100"
			// queries "E100". Values without "_" are used as they are.
			if ("Entity".equalsIgnoreCase(key)) {
				for (String s : value) {
					if (s.contains(ORG_RELA_SIGN)) {
						int index = s.indexOf(ORG_RELA_SIGN);
						numbers.add(s.substring(index +1));
					} else {
						numbers.add(s);
					}
				}
				qf = new QFBuilder("number", "in", numbers);
			}
			qf.and("dimension", "=",dim.getLong("id"));
			qf.and("model", "=", modelId);
			DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
			// Names are stored under the pair (column key, member number). replaceValues looks
			// them up with the same pair, using the stripped Entity value.
			allmembers.forEach(s-> map.put(key, s.getString("number"), s.getString("name")));
		});

		return replaceValues(originresult,map,fiedNumbers);//补充成员组合
	}

	/**
	 * 去除维度部分尾缀信息
	 * @param originresult 原数据
	 * @return 维度部分信息正确的结果
	 */
	public static List<Map<String, Object>> menberWithoutName(List<Map<String, Object>> originresult) {
		// Reverses menberWithName. For non-money columns whose value contains ";", only the part
		// before the first ";" is kept, so "E100;Head office" becomes "E100". Values of these
		// columns must be non-null, because toString is called on them.
		List<Map<String, Object>> result = new ArrayList<>(originresult.size());
		for (final Map<String, Object> data : originresult) {
			// A LinkedHashMap keeps the columns in their original order.
			Map<String, Object> map = new LinkedHashMap<>(data.size());
			data.forEach((key, value) -> {
				if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH))
						&& value.toString().contains(";")) {
					String[] splited =  value.toString().split(";");
					map.put(key,splited[0]);
				} else {
					map.put(key, value);
				}
			});
			result.add(map);
		}
		return result;
	}

	/**
	 * 将维度成员编码替换为"编码;名称"的组合
	 */
	private static List<Map<String, Object>> replaceValues(List<Map<String, Object>> originresult, MultiKeyMap map,HashMap<String, String> fiedNumbers) {
		// Each looked-up cell becomes the original value plus ";" plus the member name. An Entity
		// cell keeps its prefix in the output while the lookup uses the stripped number, so
		// "P01_E100" with name "Head" gives "P01_E100;Head". A missing name is concatenated as
		// "null".
		List<Map<String, Object>> result = new ArrayList<>(originresult.size());
		for (Map<String, Object> temp : originresult) {
			Map<String, Object> replacedData = new LinkedHashMap<>(temp.size());
			temp.forEach((key, value) -> {
				Object originvalue = value;
				if ("Entity".equalsIgnoreCase(key) && value != null && value.toString().contains(ORG_RELA_SIGN)) {
					int index = value.toString().indexOf(ORG_RELA_SIGN);
					value = value.toString().substring(index + 1);
				}
				if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH))
						&& !fiedNumbers.containsKey(key)) {
					replacedData.put(key, originvalue + ";"+ map.get(key, value));
				} else {
					replacedData.put(key, originvalue);
				}
			});
			result.add(replacedData);
		}
		return result;
	}


	/**
	 * 数据集结果中增加成员名称维护操作
	 * 此处不包括扩展表增加的列信息
	 * @param dim2MembMap
	 * @return
	 */
	public static MultiKeyMap getmenberNameMap(HashMultimap<String, String> dim2MembMap,String modelNum) {
		// Always uses bcm entities and bcm_dimension, and finds the model by its number in
		// bcm_model. Unlike menberWithName, it does not strip Entity prefixes or skip money
		// columns, so every key passed in must be a dimension number.
		Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
		MultiKeyMap map = new MultiKeyMap();
		QFilter modelqf = new QFilter("number", "=", modelNum);
		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number", modelqf.toArray());
		for (Map.Entry<String, Collection<String>> data : dim2members.entrySet()) {
			String entity = getDimMembEntityNumByDimNum(data.getKey(), true);
			DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(data.getKey(), model.getLong("id"), "bcm_dimension");
			QFBuilder qf = new QFBuilder("number", "in", data.getValue());
			qf.and("dimension", "=", dim.getLong("id"));
			qf.and("model", "=", model.getLong("id"));
			DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
			allmembers.forEach(s -> map.put(data.getKey(), s.getString("number"), s.getString("name")));
		}
		return map;
	}

}
