/*
 * Resolves which organizations each template is distributed to within a model, and the reverse
 * lookup from organization to templates. The distribution rows are turned into member ranges.
 * Ranges with an apply effect add their matching entity base members, and ranges with an exception
 * effect then remove theirs. The resulting template-to-org map is cached per model number as a
 * serialized string in the app cache. The partial-cache variant also keeps it in a common cache
 * and rebuilds it only for templates it has not seen. The public lookups all read this map, and
 * one method normalises old effect-way values in the database.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.collect.DisBitSet;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 封装有关模板下发的一些基础功能
 */
public class TemplateDistributionOrgUtil {
	/**
	 * Fields loaded for each distribution row; getTemplateDispenseMap reads template, entity,
	 * definedpropertyvalue, memrangdecombo and effectway from them.
	 */
	private static final String TEMPLATE_DIS_SELECTFIELDS = "id,template,entity,memrangdecombo,definedproperty,definedpropertyvalue,effectway";// 查询的时候，选择的字段

	/**
	 * 获取[当前组织模板]下发的模板
	 */
	public static Set<String> getOrgDisTemplateSet(Object modelId, Long orgId) {
		Set<String> templateIds = new HashSet<>(16);
		// Template ids are converted to strings one by one; an org with no distributions yields an
		// empty set.
		Set<Long> disTemplateByOrg = getDisTemplateByOrg(modelId, orgId);
		if (!disTemplateByOrg.isEmpty()) {
			disTemplateByOrg.forEach(k -> templateIds.add(Long.toString(k)));
		}
		return templateIds;
	}

	/**
	 * 获取某个组织的的模板下发
	 */
	public static Set<Long> getDisTemplateByOrg(Object modelId, Long orgId) {
		Set<Long> templateIds = new HashSet<>(16);
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		template2OrgMapOfDispense.forEach((k, v) -> {
			if (v.contains(orgId)) {
				templateIds.add(k);
			}
		});
		return templateIds;
	}

	/**
	 * 获取某个模板的的组织下发<br>
	 * 
	 * delegate to {@link #getTemplate2OrgMapOfDispense(Long)}
	 */
	public static Set<Long> getOrgIdsByTemplateDis(Object modelId, Long templateId) {
		Set<Long> orgSet = new HashSet<>(16);
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		// When the template is present, the set stored in the map itself is returned rather than a
		// new one; otherwise an empty set is returned.
		if (template2OrgMapOfDispense.get(templateId) != null) {
			orgSet = template2OrgMapOfDispense.get(templateId);
		}
		return orgSet;
	}

	/**
	 * 获取orgId 的 模板下方信息<br>
	 * 
	 * delegate to {@link #getTemplate2OrgMapOfDispense(Long)}
	 */
	public static Map<Long, Set<Long>> getOrgDisTemplateMap(Object modelId, Set<Long> orgIds) {
		Map<Long, Set<Long>> orgDisTempl = new HashMap<>(16);
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		// With no distributions or no requested orgs, an empty map is returned, so no org gets an
		// entry.
		if (template2OrgMapOfDispense.isEmpty() || orgIds.isEmpty()) {
			return orgDisTempl;
		}
		// Every requested org gets an entry even if no template covers it. For example, templates
		// {10:{1,2}, 20:{2}} and orgIds {2,3} give {2:{10,20}, 3:{}}.
		template2OrgMapOfDispense.forEach((k, v) -> {
			orgIds.forEach(orgId -> {
				if (orgDisTempl.get(orgId) == null) {
					orgDisTempl.put(orgId, new HashSet<>(16));
				}
				if (v.contains(orgId)) {
					Set<Long> templates = orgDisTempl.get(orgId);
					templates.add(k);
				}
			});
		});
		return orgDisTempl;
	}

	/**
	 * 获取下发组织
	 * 
	 * template -> orgIds
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(final Long modelId) {
		// A null model yields a fresh empty map, and no cache is read or written.
		if (modelId == null) {
			return new HashMap<>();
		}
		Map<Long, Set<Long>> map = new HashMap<>();
		final String modelNum = MemberReader.findModelNumberById(modelId);
		String cache = AppCacheServiceHelper.getTemplateDispenseCache(modelNum);
		
		if (StringUtils.isNotEmpty(cache)) {
			// A cache string not in the byte-serialized form is deserialized and returned
			// directly, skipping the empty-map rebuild below.
			if (!DisBitSet.isByteSerialized(cache)) {
				return (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cache);
			}
			try {
				map = new DisBitSet(cache, Long.class, Long.class).toMap();
			} catch (Exception e) {
				// A failed decode sets map to null, which forces the rebuild and re-cache below.
				map = null;
			}
		}
		if (map == null || map.isEmpty()) {
			// Passing null template ids loads distributions for every template of the model, and
			// the full result is written back to the app cache.
			map = getTemplate2OrgMapOfDispense(modelId, null);
			DisBitSet<Long, Long> ds = new DisBitSet<>(map);
			AppCacheServiceHelper.cacheTemplateDispenseCache(modelNum, ds.toByteSerialized());
		}
		return map;
	}

	/**
	 * 获取和组织的下发
	 * 
	 * @return template -> org
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(final Long modelId, final Set<Long> templateIds,
			final Set<Long> dispenseOrgIds) {
		Map<Long, Set<Long>> map = new HashMap<>();
		final String modelNum = MemberReader.findModelNumberById(modelId);

		// The common cache is filled from the partial app cache on first use, trying the
		// byte-serialized form, then JSON, then a database build for the requested templates.
		Map<Long, Set<Long>> localCache = (Map<Long, Set<Long>>) GlobalCacheServiceHelper
				.getOrLoadFromCommonCache("template_dis_cache_" + modelNum, () -> {
					String serial = AppCacheServiceHelper.getTemplateDispenseCacheByPart(modelNum);
					if (DisBitSet.isByteSerialized(serial)) {
						try {
							return new DisBitSet(serial, Long.class, Long.class).toMap();
						} catch (Exception e) {
							serial = null;
						}
					}
					if (StringUtils.isNotEmpty(serial)) {
						return ObjectSerialUtil.parseObject(serial, new TypeReference<Map<Long, Set<Long>>>() {
						});
					}
					return getTemplate2OrgMapOfDispense(modelId, templateIds);
				});
		templateIds.forEach(id -> {
			Set<Long> allOrgSet = localCache.get(id);
			if (allOrgSet != null) {
				// An empty dispenseOrgIds means no org filter and returns a copy of all orgs;
				// otherwise only the listed orgs that the template reaches are kept.
				map.put(id, dispenseOrgIds.isEmpty() ? new HashSet<>(allOrgSet)
						: dispenseOrgIds.stream().filter(p -> allOrgSet.contains(p)).collect(Collectors.toSet()));
			}
		});
		// This changes the caller's templateIds set, leaving only the ids that were missing from
		// the cache.
		templateIds.removeAll(localCache.keySet());
		if (!templateIds.isEmpty()) {
			Map<Long, Set<Long>> diffMap = getTemplate2OrgMapOfDispense(modelId, templateIds);
			templateIds.forEach(id -> {
				if (diffMap.containsKey(id)) {
					Set<Long> allOrgSet = diffMap.get(id);
					map.put(id, dispenseOrgIds.isEmpty() ? new HashSet<>(allOrgSet)
							: dispenseOrgIds.stream().filter(p -> allOrgSet.contains(p)).collect(Collectors.toSet()));
				}
			});
			// Templates with no distribution rows are stored with an empty set, so later calls
			// find them cached instead of querying again.
			templateIds.forEach(e -> localCache.compute(e, (k, v) -> diffMap.containsKey(e) ? diffMap.get(e)
					: new HashSet<Long>(0)));
			DisBitSet<Long, Long> ds = new DisBitSet<>(localCache);
			// The merged map is written to both the app cache and the common cache, so both levels
			// agree.
			AppCacheServiceHelper.cacheTemplateDispenseCacheByPart(modelNum, ds.toByteSerialized());
			GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "template_dis_cache_" + modelNum,
					localCache);
		}

		return map;
	}

	/**
	 * 获取和组织的下发
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(final Long modelId, final Set<Long> templateIds) {
		Map<Long, Set<Long>> map = new HashMap<>();
		HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId, templateIds);
		// First pass: only apply ranges add members, each expanded to entity base members. The
		// expansion is kept in ThreadCache under the range's key, so a range repeated in the same
		// thread is not matched again.
		dispenses.entries().forEach(e -> {
			if (!map.containsKey(e.getKey())) {
				map.put(e.getKey(), new HashSet<>());
			}
			Set<Long> temp = map.get(e.getKey());
			MembRangeItem membRangeItem = e.getValue();// 会匹配到子集
			if (membRangeItem.isApply()) {
				temp.addAll((Collection<Long>) ThreadCache.get(membRangeItem.genKey(null), () -> {
					Set<Long> ids = new HashSet<>();
					membRangeItem.matchItems(c -> {
						ids.add((Long) c.id);
					});
					return MemberReader.change2BaseMember(modelId, "bcm_entitymembertree", ids);
				}));
			}
		});
		// Second pass: exception ranges subtract their members only after every apply range has
		// been added, so the result does not depend on multimap iteration order. A template with
		// no added orgs is skipped.
		dispenses.entries().forEach(e -> {
			if (!map.containsKey(e.getKey())) {
				map.put(e.getKey(), new HashSet<>());
			}
			Set<Long> temp = map.get(e.getKey());
			if (temp.isEmpty()) {
				return;
			}
			MembRangeItem membRangeItem = e.getValue();
			if (!membRangeItem.isApply()) {
				temp.removeAll((Collection<Long>) ThreadCache.get(membRangeItem.genKey(null), () -> {
					Set<Long> ids = new HashSet<>();
					membRangeItem.matchItems(c -> {
						ids.add((Long) c.id);
					});
					return MemberReader.change2BaseMember(modelId, "bcm_entitymembertree", ids);
				}));
			}
		});
		return map;
	}

	/**
	 * 获取模板下的的组织下发
	 */
	public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId, Set<Long> templateIds) {
		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
		// The model id is passed as a string and turned back into a long inside the query; null
		// templateIds removes the template filter.
		DynamicObject[] coll = queryDistributeCollectionByTemplate(templateIds, modelId.toString());
		for (DynamicObject dis : coll) {
			DynamicObject dyna = dis.getDynamicObject("entity");
			// An entity row becomes a member range on that entity with the custom-property flag
			// false. Otherwise a row with a defined property value becomes a range on that value
			// with the flag true, and a row with neither is ignored.
			if (dyna != null) {
				long org = dyna.getLong("id");
				dispenses.put(dis.getLong("template.id"),
						new MembRangeItem("bcm_entitymembertree", org, dyna.getString("longnumber"),
								dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false,
								modelId, DisEffectWayEnum.isApply(dis.getInt("effectway"))));
				continue;
			}
			dyna = dis.getDynamicObject("definedpropertyvalue");
			if (dyna != null) {
				dispenses.put(dis.getLong("template.id"),
						new MembRangeItem("bcm_entitymembertree", dyna.getLong("id"),
								dyna.getString("longnumber"), dyna.getString("number"),
								RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), true, modelId,
								DisEffectWayEnum.isApply(dis.getInt("effectway"))));
			}

		}
		return dispenses;
	}

	/**
	 * 查询分配
	 * 
	 * @param tempalteIds 模板标识，为空时不按模板过滤
	 * @param modelid     模型标识
	 */
	private static DynamicObject[] queryDistributeCollectionByTemplate(Collection<Long> tempalteIds, Object modelid) {
		QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));
		if (tempalteIds != null) {
			filter1.and(new QFilter("template", "in", tempalteIds));
		}
		return BusinessDataServiceHelper
				.loadFromCache("bcm_distributionentity", TEMPLATE_DIS_SELECTFIELDS,
						filter1.toArray())
				.values().toArray(new DynamicObject[0]);
	}

	/**
	 * Returns every template id that has a distribution row in the model; the LinkedHashSet keeps
	 * load order and merges repeats.
	 */
	public static Set<Long> getDispenseTemplateIds(Object modelId) {
		Collection<DynamicObject> collection = BusinessDataServiceHelper
				.loadFromCache("bcm_distributionentity", "template.id",
						new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)) })
				.values();
		Set<Long> ids = new LinkedHashSet<>(16);
		collection.forEach(dyo -> ids.add(dyo.getLong("template.id")));
		return ids;
	}

	/**
	 * Sets the effect way to APPLY on rows of the model whose value is neither APPLY nor
	 * EXCEPETION. The select checks first, so the update runs only when such rows exist. Values
	 * are compared as index strings.
	 */
	public static void updateOldDistribuition(long modelId) {
		String sql = "select feffectway from t_bcm_distribution where fmodel = ? and feffectway not in (?,?)";

		try (TXHandle tx = TX.required()) {
			try {
				DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[] { modelId,
						DisEffectWayEnum.APPLY.getIndex() + "", DisEffectWayEnum.EXCEPETION.getIndex() + "" });
				if (dataSet.hasNext()) {
					sql = "update t_bcm_distribution set feffectway = ? where fmodel = ? and feffectway not in (?,?)";
					DB.update(BCMConstant.DBROUTE, sql, new Object[] { DisEffectWayEnum.APPLY.getIndex() + "", modelId,
							DisEffectWayEnum.APPLY.getIndex() + "", DisEffectWayEnum.EXCEPETION.getIndex() + "" });
				}
			} catch (Exception e) {
				// Any failure rolls back the transaction and is rethrown as a KDBizException
				// carrying the error text.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
	}

}
