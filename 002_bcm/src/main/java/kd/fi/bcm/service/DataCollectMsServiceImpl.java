/*
 * Runs a data collection for a model, year, period and scenario taken from a JSON argument map.
 * The model key is first mapped from its display number to its model number. The "org" and
 * "template" values are parsed as JSON lists of numbers. The templates are resolved to the version
 * valid for the year and period. The templates' dispensed orgs are then narrowed to storage-type
 * entity members, giving an org-to-templates multimap. The collection service then runs on that
 * multimap with sorting and re-collection switched on.
 */
package kd.fi.bcm.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;

public class DataCollectMsServiceImpl implements DataCollectMsService {
	@Override
	public void dataCollect(String paramJson){
		@SuppressWarnings("rawtypes")
		Map argsMap = ObjectSerialUtil.parseObject(paramJson, Map.class);
		// computeIfPresent writes the model number back into the map and returns it; if the
		// "model" key is absent, modelNum is null.
		String modelNum = (String)argsMap.computeIfPresent("model", (k,v)-> MemberReader.findModelNumberByShowNum((String)v));
		long modelId = MemberReader.findModelIdByNum(modelNum);
		String fy = (String)argsMap.get("fy");
		String period = (String)argsMap.get("period");
	    String scenario = (String)argsMap.get("scenario");
		IDNumberTreeNode fyNode = MemberReader.findFyMemberByNum(modelNum, fy);
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNum, period);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNum, scenario);
		Long fyId = fyNode.getId();
		Long periodId = periodNode.getId();
		// Absent "org" or "template" keys become empty strings before parsing.
		String org = argsMap.get("org") == null ? "" : String.valueOf(argsMap.get("org"));
		String tmp = argsMap.get("template") == null ? "" :String.valueOf(argsMap.get("template"));
		List<String> orgNums = (List<String>)ObjectSerialUtil.parseObject(org,List.class);
		List<String> tmpNums = (List<String>)ObjectSerialUtil.parseObject(tmp,List.class);
		// The values of this map are the versioned template ids; only they are used below.
		Map<Long,Long> rightTmp2VerIds = getTempDys(modelId,fyId,periodId,tmpNums);
		Set<Long> orgids = getOrgIds(orgNums, modelId);
		// Maps each versioned template to the orgs it is dispensed to; the third argument is
		// passed as an empty set.
		Map<Long, Set<Long>> orgMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, rightTmp2VerIds.values().stream().collect(Collectors.toSet()), new HashSet<>());
		HashMultimap multimap = HashMultimap.create();
		for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
			long templateId = entry.getKey().longValue();
			for (Iterator<Long> iterator = entry.getValue().iterator(); iterator.hasNext();) {
				long orgId = iterator.next().longValue();
				// Only orgs that are storage-type members (and in the requested list, if given)
				// are kept. For example, template 10 dispensed to orgs {1, 2} with orgids {2}
				// yields the single entry 2→10.
				if (orgids.contains(Long.valueOf(orgId))) {
					((Multimap) multimap).put(Long.valueOf(orgId), Long.valueOf(templateId));
				}
			}
		}
		DCContext ctx = new DCContext(SimpleItem.newOne(modelId, modelNum),
			SimpleItem.newOne(sceneNode.getId(), scenario),
			SimpleItem.newOne(fyId, fy),
			SimpleItem.newOne(periodId, period),
			(Multimap) multimap);
		//排序关联引用
		ctx.setSort(true);
		// Re-collection is forced on each call, and no selected rows are given, so selection is
		// not narrowed by row.
		ctx.setReCollect(true);
		ctx.setRealSelectRow(null);
		new DataCollectService(ctx).excute();
	}

	/**
	 * Uses the named templates when any are given and otherwise every dispensed template of the
	 * model. The result maps each template id to the version valid for the year and period.
	 */
	private Map<Long, Long> getTempDys(long modelId,Long fyId,Long periodId,List<String> tmpNums) {
		Set<Long> templateids = new HashSet<Long>(16);
		if ((tmpNums != null) && (!tmpNums.isEmpty())) {
			DynamicObjectCollection temps = TemplateUtil.getTempByNumber(tmpNums, modelId, "id");
			templateids = temps.stream().map(t -> {
				return Long.valueOf(t.getLong("id"));
			}).collect(Collectors.toSet());
		} else {
			templateids = TemplateDistributionOrgUtil.getDispenseTemplateIds(modelId);
		}
		return TemplateUtil.getRightTplIdByVersioned(Long.valueOf(modelId), fyId, periodId, templateids);
	}
	/**
	 * Loads entity member ids of the model whose storage type is STORAGE. A null or empty number
	 * list means no number filter, so every such member is returned.
	 */
	private Set<Long> getOrgIds(List<String> orgNums,long modelId){
		QFilter modelQF = new QFilter("model.id", "=", Long.valueOf(modelId));
		if ((orgNums != null) && (!orgNums.isEmpty())) {
			QFilter orgFilter = new QFilter("number", "in", orgNums);
			// The org-number condition is joined onto the model condition rather than passed as a
			// separate filter.
			modelQF.and(orgFilter);
		}
		QFilter typeQF = new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.getOIndex());
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[] { modelQF, typeQF });
		Set<Long> orgids = new HashSet<Long>(16);
		for (DynamicObject dy : dys) {
			orgids.add(Long.valueOf(dy.getLong("id")));
		}
		return orgids;
	}
}
