/*
 * Builds the in-memory mapping model for the context's schema and model: dimension items,
 * dimension mapping relations, single-map rows and grouped source-to-target mapping rows.
 * Dimension items, relations and single maps are loaded through GlobalCacheServiceHelper under
 * keys derived from getCacheKey, so builders with the same schema and model share those nodes.
 * Grouped rows are built once per instance into groupTypesAll. Row building asks the context for
 * dimension items and for the dimension mapping relation, so the context must be able to supply
 * both before the group builders are called.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.spread.formula.EncoderService;

public class MappedModelBuilder {

	/**
	 * Source of schema, model, org, period and template ids, and the store for custom params such
	 * as exAttrMap.
	 */
	private IIntegrateContext _ctx;

	public MappedModelBuilder(IIntegrateContext ctx) {
		this._ctx = ctx;
	}

	/**
	 * Lazily filled by transDyna2Model and keyed first by srctype string, then by group number;
	 * while null, each group builder triggers a fresh query.
	 */
	Map<String, Map<Integer, MappedGroup>> groupTypesAll = null;

	/**
	 * Combine groups are those whose srctype is "1"; a new list is returned each call, and it is
	 * empty when no such rows exist.
	 */
	public List<MappedGroup> buildCombineMappedGroup() {
		Map<String, Map<Integer, MappedGroup>> groupTypes = groupTypesAll == null ? transDyna2Model() : groupTypesAll;
		Map<Integer, MappedGroup> combineGroupMap = groupTypes.get("1");
		return combineGroupMap != null ? new ArrayList<>(combineGroupMap.values()) : new ArrayList<MappedGroup>(0);
	}

	/**
	 * Formula groups are those whose srctype is "2", matching the isFromFormula test in
	 * transDyna2Model.
	 */
	public List<MappedGroup> buildFormulaMappedGroup() {
		Map<String, Map<Integer, MappedGroup>> groupTypes = groupTypesAll == null ? transDyna2Model() : groupTypesAll;
		Map<Integer, MappedGroup> formulaGroupMap = groupTypes.get("2");
		return formulaGroupMap != null ? new ArrayList<>(formulaGroupMap.values()) : new ArrayList<MappedGroup>(0);
	}

	/**
	 * 构建维度映射关系
	 */
	public DimMappedRelation buildDimMappedRelation() {
		// The loader below runs to produce the node stored under
		// "schemaP2|modelP2|DimMappedRelation".
		return GlobalCacheServiceHelper.getOrLoadNode(getCacheKey() + "|DimMappedRelation",
				() -> {
					DynamicObject[] mappeds = IntegrationUtil.queryDefaultAndMemMapping(_ctx.getSchema().p1);

					// Null or empty results stop the build with a KDBizException instead of
					// returning an empty relation.
					if (mappeds == null || mappeds.length == 0) {
						throwException(ResManager.loadKDString("找不到维度映射关系！", "MappedModelBuilder_0", "fi-bcm-business"));
					}

					// 设置 mappeds 对应的扩展属性
					setExAttr(mappeds);

					DimMappedRelation relation = new DimMappedRelation();
					for (DynamicObject dyna : mappeds) {
						int mappedType = dyna.getInt("mappedtype");
						// Type 1 is one-to-one, type 2 carries target default values, type 3
						// carries source default values, and type 4 is multi-dimension; any other
						// type throws with the number formatted into the message.
						switch (mappedType) {
						case 1:
							transSingleMapped(dyna, relation);
							break;
						case 2:
							transDefValMapped(dyna, relation, false);
							break;
						case 3:
							transDefValMapped(dyna, relation, true);
							break;
						case 4:
							transMultiDimMapped(dyna, relation);
							break;
						default:
							throwException(ResManager.loadKDString("未知维度映射类型[%d]", "MappedModelBuilder_1", "fi-bcm-business"),
									mappedType);
							break;
						}
					}
					return relation;
				});
	}

	/**
	 * Works only when the custom param issrc equals "XEXTEND"; otherwise the context is left
	 * untouched. The result is a map from mapping id to extra attributes.
	 */
	private void setExAttr(DynamicObject[] mappeds) {
		// 源系统的再处理
		if (!"XEXTEND".equals((String) _ctx.getCustomParam("issrc"))) {
			return;
		}

		Map<Long, Map<String, Object>> exAttrMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : mappeds) {
			// Mappings sharing an id write into the same attribute map.
			Map<String, Object> map = exAttrMap.computeIfAbsent(dynamicObject.getLong("id"), key -> new HashMap<>(16));

			Long inheritanceschemeId = dynamicObject.getLong("inheritancescheme_id");
			// Only positive inheritance scheme ids are recorded, together with the mapping number.
			if (inheritanceschemeId != null && inheritanceschemeId > 0) {
				map.put("inheritancescheme", inheritanceschemeId);
				map.put("number", dynamicObject.getString("number"));
			}

			DynamicObject datafiltercondition = dynamicObject.getDynamicObject("datafiltercondition");
			if (datafiltercondition != null) {
				map.put("datafiltercondition", datafiltercondition.getString("number"));
				map.put("filtervalue", dynamicObject.getString("filtervalue"));
			}

			// 如果有过滤条件赋值
			DynamicObjectCollection isdimmapsrcentry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
			// A mapping without source entries gets no filter keys, but anything already put for
			// it stays, and so does its possibly empty map.
			if (isdimmapsrcentry == null || isdimmapsrcentry.size() == 0) {
				continue;
			}
			// Only the first source entry's dimension number is taken as the filter number.
			map.put("filternumber", isdimmapsrcentry.get(0).getDynamicObject("srcdimension").getString("number"));
			map.put("reservedfield", dynamicObject.getString("reservedfield"));

		}
		// Published under exAttrMap for later integration steps that read the context.
		_ctx.putCustomParam("exAttrMap", exAttrMap);
	}

	/**
	 * 构建 1对1 映射关系
	 * 
	 * @param dyna
	 * @param relation
	 */
	private void transSingleMapped(DynamicObject dyna, DimMappedRelation relation) {
		DynamicObjectCollection srcEntry = dyna.getDynamicObjectCollection("isdimmapsrcentry");
		DynamicObjectCollection targEntry = dyna.getDynamicObjectCollection("isdimmaptargentry");

		// Only the first target entry is used; if its tagdimtype is bcm_structofextend, no pair is
		// added at all.
		DynamicObject targEntry0 = targEntry.get(0);
		// 目标维度类型为扩展结构的映射配置跳过
		if ("bcm_structofextend".equals(targEntry0.getString("tagdimtype"))) {
			return;
		}

		DimMappedRelation.DimAndDefValRela src = new DimMappedRelation.DimAndDefValRela(_ctx.getMappedDimItemById(srcEntry.get(0).getLong("srcdimension.id")));
		DimMappedRelation.DimAndDefValRela targ = new DimMappedRelation.DimAndDefValRela(_ctx.getMappedDimItemById(targEntry0.getLong("tagdimension.id")));

		// Type 1 pairs use the mapping id both as pair id and as dimMappedId.
		DimMappedRelation.SingleDimRelationPair pair = new DimMappedRelation.SingleDimRelationPair(dyna.getLong("id"), 1);
		pair.setSourceDimItem(src);
		pair.setTargetDimItem(targ);
		pair.setDimMappedId(dyna.getLong("id"));
		relation.addSingleDimRelation(pair);
	}

	/**
	 * Adds one pair per entry row: type 3 fills only the source side from the source default
	 * values, type 2 fills only the target side.
	 */
	private void transDefValMapped(DynamicObject dyna, DimMappedRelation relation, boolean isDefSrcVal) {
		DynamicObjectCollection entry = dyna.getDynamicObjectCollection(isDefSrcVal ? "isdimmapsrcentry" : "isdimmaptargentry");
		for (DynamicObject def : entry) {
			MappedDimItem dim = _ctx.getMappedDimItemById(def.getLong(isDefSrcVal ? "srcdimension.id" : "tagdimension.id"));
			DimMappedRelation.DimAndDefValRela defval = new DimMappedRelation.DimAndDefValRela(dim);

			DynamicObjectCollection entries = def.getDynamicObjectCollection(isDefSrcVal ? "isdimmapsrcdefval" : "isdimmaptargdefval");
			for (DynamicObject val : entries) {
				defval.addMappedDefaultVal(new MappedDefaultVal(val.getLong(isDefSrcVal ? "srcmemb" : "tagmemb"), 
						val.getString(isDefSrcVal ? "soucememnum" : "targetmemnum"), dim));
			}
			// These pairs are keyed by the entry row id, not the mapping id, so one mapping can
			// yield several pairs.
			DimMappedRelation.SingleDimRelationPair pair = new DimMappedRelation.SingleDimRelationPair(def.getLong("id"),
					isDefSrcVal ? 3 : 2);
			if (isDefSrcVal) {
				pair.setSourceDimItem(defval);
			} else {
				pair.setTargetDimItem(defval);
			}
			relation.addSingleDimRelation(pair);
		}
	}

	/**
	 * All type 4 mappings add into the relation's single shared multi-dimension pair; a dimension
	 * id seen twice keeps one entry.
	 */
	private void transMultiDimMapped(DynamicObject dyna, DimMappedRelation relation) {
		DynamicObjectCollection srcEntry = dyna.getDynamicObjectCollection("isdimmapsrcentry");
		DynamicObjectCollection targEntry = dyna.getDynamicObjectCollection("isdimmaptargentry");

		for (DynamicObject item : srcEntry) {
			relation.getMultiDimRelaionPair().getSourceDimMap().put(item.getLong("srcdimension.id"),
					_ctx.getMappedDimItemById(item.getLong("srcdimension.id")));
		}

		for (DynamicObject item : targEntry) {
			relation.getMultiDimRelaionPair().getTargetDimMap().put(item.getLong("tagdimension.id"),
					_ctx.getMappedDimItemById(item.getLong("tagdimension.id")));
		}
	}

	/**
	 * For example, "[%d]" with 7 becomes "[7]".
	 */
	private void throwException(String msg, Object... params) {
		throw new KDBizException(String.format(msg, params));
	}

	private void throwException(String msg) {
		throw new KDBizException(msg);
	}

	/**
	 * 构建维度映射Model
	 */
	public Map<Long, MappedDimItem> buildMappedDimModel() {
		// Merges IS base data and the model's dimension list into one map by id; the dimension
		// list is read second, so a repeated id takes its values.
		return GlobalCacheServiceHelper.getOrLoadNode(getCacheKey() + "|basedatalist",
				() -> {
					Map<Long, MappedDimItem> dimMapped = new HashMap<>();

					try (DataSet ds = IntegrationUtil.queryISBaseDataList(_ctx.getSchema().p1)) {
						packMappedDimModel(dimMapped, ds, "entitynumber");
					}
					try (DataSet ds = IntegrationUtil.queryDimensionList(_ctx.getModel().p1)) {
						packMappedDimModel(dimMapped, ds, "membermodel");
					}
					return dimMapped;
				});
	}

	/**
	 * mappedKey is simply the number; only the entity field name differs between the two sources.
	 */
	private void packMappedDimModel(Map<Long, MappedDimItem> dimMapped, DataSet ds, String entityField) {
		while (ds.hasNext()) {
			Row r = ds.next();
			Long id = r.getLong("id");
			String number = r.getString("number");
			String mappedKey = number;

			String entityNumber = r.getString(entityField);
			dimMapped.put(id, new MappedDimItem(id, number, mappedKey, entityNumber));
		}
	}

	/**
	 * Loads combine rows for the schema, org, all version templates and period, then groups them
	 * by srctype and group number. As a side effect, every row's template id is added to the
	 * context's template id set.
	 */
	private Map<String, Map<Integer, MappedGroup>> transDyna2Model() {
		DynamicObjectCollection coll = IntegrationUtil.queryCombine(_ctx.getSchema().p1, _ctx.getOrg().p1,
				_ctx.getAllVersionTemplateIds(), _ctx.getPeriod().p1);
		Map<String, Map<Integer, MappedGroup>> map = new HashMap<>();
		if (coll.size() > 0) {
			MappedGroup group = null;
			EncoderService coder = new EncoderService();
			for (Iterator<DynamicObject> itr = coll.iterator(); itr.hasNext();) {
				DynamicObject dyna = itr.next();

				String srctype = dyna.getString("srctype");
				Integer groupNum = dyna.getInt("group");
				boolean isFloat = dyna.getBoolean("isdyna");
				// srctype is read as an int here and as a string for the map key; value 2 marks a
				// formula row.
				boolean isFromFormula = dyna.getInt("srctype") == 2;
				Long templateId = dyna.getLong("templateid_id");
				int oprt = dyna.getInt("computeoprt");

				_ctx.getTemplateIds().add(templateId);
				Map<Integer, MappedGroup> tmpMap = map.computeIfAbsent(srctype, key -> new HashMap<>());
				
				// Rows with the same srctype and group number are collected into one MappedGroup.
				group = tmpMap.computeIfAbsent(groupNum, g -> new MappedGroup());

				MappedRow row;
				if (isFromFormula) {
					// A formula row uses only the first expression entry, together with a code
					// from the one EncoderService shared across this loop.
					row = new MappedRow(
							dyna.getDynamicObjectCollection("isgroupsrcexprentry").get(0).getString("expressions"),
							coder.getCode());
				} else {
					// A computeoprt of -1 sets the row's second flag to true.
					row = new MappedRow(isFloat, oprt == -1);
					DynamicObjectCollection entry = dyna.getDynamicObjectCollection("isgroupsrcmapentry");
					for (DynamicObject tmp : entry) {
						row.addMappedSourceItem(buildSourceMapped(tmp));
					}
				}
				row.setId(dyna.getLong("id"));
				DynamicObjectCollection entry = dyna.getDynamicObjectCollection("isgrouptargmapentry");
				for (DynamicObject tmp : entry) {
					row.addMappedTargetItem(buildTargetMapped(tmp));
				}

				// For each follow-value source item, the first target item whose dimension pair
				// has a single-dimension relation links that relation to the source dimension;
				// later matches are ignored.
				for (MappedSourceItem src : row.getSrcMapped().values()) {
					if (src.isFollowValue()) {
						for (MappedTargetItem targ : row.getTargMapped().values()) {
							DimMappedRelation.SingleDimRelationPair dimRela = _ctx.getMappedRelation()
									.getSingleDimRelaBySrcAndTargDim(src.getMappedDim(), targ.getMappedDim());
							if (dimRela != null) {
								row.mapSrcDim2Relation(src.getMappedDim(), dimRela);
								break;
							}
						}
					}
				}
				group.addMappedRow(row);
			}
		}
		groupTypesAll = map;
		return map;
	}

	private MappedSourceItem buildSourceMapped(DynamicObject dyna) {
		String membNum = dyna.getString("srcmembnumber");
		long membId = dyna.getLong("srcmember");
		long dimId = dyna.getLong("srcdimension");
		long prop = dyna.getLong("srcpropertyid");
		int seq = dyna.getInt("seq");
		int scope = dyna.getInt("scope");
		int priority = dyna.getInt("priority");
		boolean isFloatDim = dyna.getBoolean("isdynadim");
		boolean isFloatText = dyna.getBoolean("istext");

		MappedSourceItem item = new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, scope,
				isFloatDim, isFloatText);
		item.setPropId(prop);
		item.setPriority(priority);
		DimMappedRelation relation = _ctx.getMappedRelation();
		// The item follows value when its member number ends with "defaultall" ignoring case (e.g.
		// "ACC.DefaultAll" becomes "acc.defaultall"), or when its dimension has a type 1 relation
		// whose target dimension is not in the multi-dimension target map.
		if (membNum.toLowerCase(Locale.ENGLISH).endsWith("defaultall") || (relation.getSingeDimRelationByDimId(dimId) != null &&
				relation.getSingeDimRelationByDimId(dimId).getMappedType() == 1 &&
				!relation.getMultiDimRelaionPair().getTargetDimMap()
						.containsKey(relation.getSingeDimRelationByDimId(dimId).getTargetDimItem().getDimItem().getId()))) {
			item.setFollowValueFlag(true);
		}
		return item;
	}

	private MappedTargetItem buildTargetMapped(DynamicObject dyna) {
		String membNum = dyna.getString("tarmembnumber");
		long membId = dyna.getLong("tarmember");
		long dimId = dyna.getLong("tardimension");

		return new MappedTargetItem(membId, membNum, _ctx.getMappedDimItemById(dimId));
	}

	/**
	 * For schema number "S1" and model number "M1", the key is "S1|M1".
	 */
	private String getCacheKey() {
		return _ctx.getSchema().p2 + "|" + _ctx.getModel().p2;
	}

	/**
	 * Returns the scheme's bcm_issinglemap rows grouped by dimmapid, each list in the load order
	 * by entry seq; the map is cached and shared.
	 */
	public Map<Long, List<DynamicObject>> buildSingleMap() {
		String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,"
				+ "srcmembnumber,srcmembname,issinglemapentry.seq,issinglemapentry.srcdim,"
				+ "issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";

		// 加载映射方案的单对单映射信息
		return GlobalCacheServiceHelper.getOrLoadNode(getCacheKey() + "|singleMap", () -> {
			// 一个映射关系下的多个明细有多条，且被共享
			Map<Long, List<DynamicObject>> singleMap = new HashMap<>(16);

			QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
			DynamicObject[] col = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[] { filter },
					"issinglemapentry.seq");
			for (DynamicObject dot : col) {
				Long id = dot.getLong("dimmapid");
				singleMap.computeIfAbsent(id, k -> new ArrayList<>(10));
				List<DynamicObject> objs = singleMap.get(id);
				objs.add(dot);
			}

			return singleMap;
		});

	}

}
