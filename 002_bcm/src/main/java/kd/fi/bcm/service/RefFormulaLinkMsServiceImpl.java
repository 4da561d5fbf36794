/*
 * Turns a JSON request of default dimension ids plus per-formula parameter lists into one map per
 * formula, holding member ids, a template id and a cell reference. getCommonParam seeds each map
 * with the default model, entity, scenario, year, period and currency ids. Non-empty positions 0–4
 * of a formula list override those defaults after a lookup by number. getShowTemplateId then
 * resolves the template number to the version valid for the chosen year and period. A failed
 * member lookup, a missing template or a disabled template throws KDBizException and aborts the
 * whole call.
 */
package kd.fi.bcm.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class RefFormulaLinkMsServiceImpl implements RefFormulaLinkMsService{

	@Override
	public List<Map<String, Object>> getLinkParam(String paramJson) {
		Map<String, Object> argsMap = (Map<String, Object>) ObjectSerialUtil.parseObject(paramJson, Map.class);
		Map<String, Object> common = (Map<String, Object>) argsMap.get("commParam");
		Map<String, Long> commonParam = getCommonParam(common);
		Long modelId = commonParam.get("model");
		String modelNum = MemberReader.findModelNumberById(modelId);
		//value=list,list(0)=组织，list(1)=情景，list(2)=财年，list(3)=期间，list(4)=币别，list(5)=模板，list(6)=单组织取哪个格子
		Map<String, List<String>>  formulaParam = (Map<String, List<String>> ) argsMap.get("param");
		List<Map<String, Object>> result = new ArrayList<>();
		// The key k is unused; each formula gets its own copy of the common ids, so overrides
		// never leak between formulas.
		formulaParam.forEach((k,v)->{
			Map<String, Object> map = new HashMap<>(commonParam);
			// Quotes are stripped first, so a value of "\"\"" becomes empty and the default id
			// from commParam is kept.
			if(v.get(0).replaceAll("\"", "").length()!=0){
				long memberId = MemberReader.findEntityMemberByNum(modelNum, v.get(0).replaceAll("\"", "")).getId();
				// A lookup that finds no member yields id -1, which is turned into a user-facing
				// error here rather than stored.
				if(memberId == -1){
					throw new KDBizException(ResManager.loadKDString("未查询到对应组织，请检查联查公式","RefFormulaLinkMsServiceImpl_0", "fi-bcm-mservice"));
				}
				map.put("entity", memberId);
			}
			if(v.get(1).replaceAll("\"", "").length()!=0){
				long memberId = MemberReader.findScenaMemberByNum(modelNum, v.get(1).replaceAll("\"", "")).getId();
				if(memberId == -1){
					throw new KDBizException(ResManager.loadKDString("未查询到对应情景，请检查联查公式","RefFormulaLinkMsServiceImpl_1", "fi-bcm-mservice"));
				}
				map.put("scene", memberId);
			}
			if(v.get(2).replaceAll("\"", "").length()!=0){
				long memberId = MemberReader.findFyMemberByNum(modelNum, v.get(2).replaceAll("\"", "")).getId();
				if(memberId == -1){
					throw new KDBizException(ResManager.loadKDString("未查询到对应财年，请检查联查公式","RefFormulaLinkMsServiceImpl_2", "fi-bcm-mservice"));
				}
				map.put("fyear", memberId);
			}
			if(v.get(3).replaceAll("\"", "").length()!=0){
				long memberId = MemberReader.findPeriodMemberByNum(modelNum, v.get(3).replaceAll("\"", "")).getId();
				if(memberId == -1){
					throw new KDBizException(ResManager.loadKDString("未查询到对应期间，请检查联查公式","RefFormulaLinkMsServiceImpl_3", "fi-bcm-mservice"));
				}
				map.put("period", memberId);
			}
			if(v.get(4).replaceAll("\"", "").length()!=0){
				long memberId = MemberReader.findCurrencyMemberByNum(modelNum, v.get(4).replaceAll("\"", "")).getId();
				if(memberId == -1){
					throw new KDBizException(ResManager.loadKDString("未查询到对应币别，请检查联查公式","RefFormulaLinkMsServiceImpl_4", "fi-bcm-mservice"));
				}
				map.put("currency", memberId);
			}
			String template = v.get(5).replaceAll("\"", "");
			// Unboxing fyear and period requires both to be present, either from commParam or from
			// positions 2 and 3 of the list.
			long tempId = getShowTemplateId(template, (long) map.get("fyear"), (long) map.get("period"), modelId);
			// Zero is getShowTemplateId's starting value, left unchanged when no template number
			// matched or no versioned id came back.
			if(tempId == 0){
				throw new KDBizException(ResManager.loadKDString("未查询到对应模板，请检查联查公式","RefFormulaLinkMsServiceImpl_5", "fi-bcm-mservice"));
			}

			//模板被禁用，公式联查不出来
			DynamicObject obj =  QueryServiceHelper.queryOne("bcm_templateentity", "status",
					new QFilter[]{new QFilter("id", "=", tempId)});
			if(!obj.getBoolean("status"))
				throw new KDBizException(ResManager.loadKDString("模板已被禁用，如需要请联系管理员","RefFormulaLinkMsServiceImpl_6", "fi-bcm-mservice"));

			map.put("tem", tempId);
			// Position 6 names the cell to read when a single organization is linked; it is stored
			// as a string without lookup.
			map.put("cell", v.get(6).replaceAll("\"", ""));
			result.add(map);
		});
		return result;
	}

	/**
	 * Maps the DimTypesEnum-numbered entries of commParam onto the fixed keys used in results;
	 * absent entries become null, and values must already be Long or the casts fail.
	 */
	private Map<String, Long> getCommonParam(Map<String, Object> commonParam) {
		Long modelId = (Long) commonParam.get("model");
		Map<String, Long> result = new HashMap<>();
		result.put("model", modelId);
		result.put("entity", (Long) commonParam.get(DimTypesEnum.ENTITY.getNumber()));
		result.put("scene", (Long) commonParam.get(DimTypesEnum.SCENARIO.getNumber()));
		result.put("fyear", (Long) commonParam.get(DimTypesEnum.YEAR.getNumber()));
		result.put("period", (Long) commonParam.get(DimTypesEnum.PERIOD.getNumber()));
		result.put("currency", (Long) commonParam.get(DimTypesEnum.CURRENCY.getNumber()));
		return result;
	}

	/**
	 * Queries template ids with this number in the model, excluding the MSN and OTHERWP types, and
	 * asks TemplateUtil for the version that applies to the given year and period.
	 */
	private long getShowTemplateId(String templateNum, long fyid, long periodid, long modelid) {
		long tempId = 0;
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("number", "=", templateNum);
		qfBuilder.add("model", "=", modelid);
		qfBuilder.add("templatetype","not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "",TemplateTypeEnum.OTHERWP.getType() + ""));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
		Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid,fyid,periodid,ids,true);
		// If several templates share the number, the value of whichever entry the map iterates
		// last is returned.
		for (Map.Entry<Long,Long> entry:id2Right.entrySet()){
			tempId = entry.getValue();
		}
		return tempId;
	}


}
