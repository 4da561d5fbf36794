/*
 * Resolves formula links given as "dimension short number.member" strings into member ids and one
 * matching report template. getLinkParam lays each formula's members over the common member map
 * and skips formulas that leave any model dimension unset or match no template. getMatchTemplate
 * gathers templates that are distributed to the organization and permitted to the current user,
 * versioned for the year and period. It tests each template's page-view members and then its row
 * and column members against the request, reading the spreadsheet for floating dimensions. The
 * first template that passes is the only one returned.
 */
package kd.fi.bcm.service;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class VFormulaLinkMsServiceImpl implements VFormulaLinkMsService{

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(VFormulaLinkMsServiceImpl.class);

	@Override
	public List<Map<String, Object>> getLinkParam(String paramJson) {
		Map<String, Object> argsMap = (Map<String, Object>) ObjectSerialUtil.parseObject(paramJson, Map.class);
		Map<String, Object> common = (Map<String, Object>) argsMap.get("commParam");
		long modelId = (long) common.get("model");
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
		Map<String,String> dimMemberMap = (Map<String,String>)common.get("memberMap");
		//value=list,list包含了每个维度以及维度成员例如(E.a1,S.a2)
		Map<String, List<String>>  formulaParam = (Map<String, List<String>> ) argsMap.get("param");
		List<Map<String, Object>> result = new ArrayList<>();

		formulaParam.forEach((k,v)->{

			Map<String,String> map = new HashMap<>(dimMemberMap);
			v.forEach(e->{
				int index = e.indexOf(".");
				// Only entries with a prefix before the first dot count; "E.a1" maps the full
				// dimension number found for "E" to "a1", and later dots stay in the member.
				if(index>0) {
					map.put(dimShort2Num.get(e.substring(0, index)), e.substring(index + 1));
				}
			});
			String org = map.get("Entity");
			//组织编码含下划线时取下划线后的部分
			if(!StringUtils.isEmpty(org)&& org.contains("_")){
				map.put("Entity",org.split("_")[1]);
			}
			// A formula whose merged map does not have one entry per model dimension is skipped
			// silently and adds no result.
			if(map.size()!= dimShort2Num.size()){
				return;
			}
			Set<Long> matchTemplates = getMatchTemplate(modelId, modelNum, map);
			if(matchTemplates.isEmpty()){
				return;
			}
			// getMatchTemplate returns as soon as one template matches, so the set holds at most
			// one id.
			long templateId = matchTemplates.iterator().next();

			Map<String, Object> temp = new HashMap<>();
			temp.put("entity", MemberReader.findEntityMemberByNum(modelNum, map.get("Entity")).getId());
			temp.put("scene", MemberReader.findScenaMemberByNum(modelNum, map.get("Scenario")).getId());
			temp.put("fyear", MemberReader.findFyMemberByNum(modelNum, map.get("Year")).getId());
			temp.put("period", MemberReader.findPeriodMemberByNum(modelNum, map.get("Period")).getId());
			temp.put("currency", MemberReader.findCurrencyMemberByNum(modelNum, map.get("Currency")).getId());
			temp.put("tem",templateId);
			temp.put("model",modelId);
			// The full dimension-number-to-member-number map is passed on alongside the resolved
			// ids.
			temp.put("numtomems",map);

			result.add(temp);
		});
		return result;
	}


	/**
	 * 返回能匹配上维度成员的模板id,如果有多个模板满足条件，只取第一个符合条件的模板
	 * @param modelId
	 * @param modelNum
	 * @param dimMemberMap
	 * @return
	 */
	public static Set<Long> getMatchTemplate(long modelId,String modelNum,Map<String,String> dimMemberMap){

		log.startWatch();
		Map<String,Long> memberIdMap = getMemberNumIdMap(modelId,dimMemberMap);

		// Candidates are already filtered by organization distribution, user permission and
		// year/period version before any member is checked.
		Set<Long> templateIds =  getTemplateIds(modelId,memberIdMap);

		QFBuilder builder = new QFBuilder("template","in",templateIds);

		DynamicObject[] templateMembers = BusinessDataServiceHelper.load("bcm_templatemember",
				"template,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat"
				,builder.toArray());

		int size = templateMembers == null ? 0:templateMembers.length;

		log.info("VFormulaLink queryTemplate size:"+size+" -->"+"spendtime");

		Set<Long> matchTemplate = new HashSet<>(16);
		if(templateMembers== null|| templateMembers.length == 0){
			return matchTemplate;
		}
		// The label lets the inner loops reject a template with continue, or end the whole search
		// with break once one matches.
		l1:
		for(DynamicObject templateMember : templateMembers){
			String pageViewDimString =  templateMember.getString("pageviewdim");
			if(!StringUtil.isEmptyString(pageViewDimString)){
				// pageviewdim and pageviewmember are parallel pipe-separated lists, so
				// "Entity|Currency" with "a1|CNY" pairs a1 with Entity.
				String[] pageViewDim = pageViewDimString.split("\\|");
				String[] pageViewMember = templateMember.getString("pageviewmember").split("\\|");
				for(int i=0;i<pageViewDim.length;i++){
					String dim = pageViewDim[i];
					String member = pageViewMember[i];
					Set<String> realMembers = getRealMembers(modelId, modelNum, dim, member);
					// An Entity page view configured with "null" accepts any organization, so this
					// dimension is not checked.
					if("Entity".equals(dim) && realMembers.contains("null")){
						//如果是组织维度,且配置了空值,则直接放行
					}else if(!realMembers.contains(dimMemberMap.get(dim))){
						continue l1;
					}
				}
			}
			DynamicObjectCollection rowColMembers = templateMember.getDynamicObjectCollection("rowcolinfo");
			boolean existFloat = false;
			String rowColDim = null;
			// Fixed rows and columns match only when every "Dim:Mem" pair of their "#"-joined
			// member string equals the requested member; the first mismatch stops counting.
			for(DynamicObject object:rowColMembers){
				boolean isFloat = object.getBoolean("isfloat");
				if(isFloat){
					//如果是浮动维度
					rowColDim = object.getString("dimension");
					existFloat = true;
				}else {
					String[] rowColMember =  object.getString("member").split("#");
					int matchCount = 0;
					for(String member : rowColMember){
						String[] temp = member.split(":");
						if(temp[1].equals(dimMemberMap.get(temp[0]))){
							matchCount++;
						}else{
							break;
						}
					}
					if(matchCount == rowColMember.length){
						matchTemplate.add(templateMember.getLong("template.id"));
						// A fully matching fixed row or column ends the search across all
						// templates, not only this one.
						break l1;
					}
				}
			}
			// Reaching here means no fixed row or column matched, so the floating dimensions are
			// checked against members read from the template's sheet.
			if(existFloat&&rowColDim!=null){
				String[] dims = rowColDim.split("\\|");
				TemplateModel t = TemplateServiceHelper.getTemplateModelById(templateMember.getLong("template.id"));
				//解析sheet页
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
				List<Map<String,Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm,t,dims);
				for (Map<String, Set<String>> member : members) {
					boolean flag = true;
					for (Map.Entry<String,Set<String>> entry : member.entrySet()) {
						// An empty member set places no restriction on that dimension; a non-empty
						// one must contain the requested member.
						if(!entry.getValue().isEmpty() && !entry.getValue().contains(dimMemberMap.get(entry.getKey()))){
							flag = false;
							break;
						}
					}
					if(flag){
						matchTemplate.add(t.getId());
						log.info("VFormulaLink getMatchTemplate -->"+"spendtime");
						return matchTemplate;
					}
				}
			}
		}
		log.info("VFormulaLink getMatchTemplate -->"+"spendtime");
		return matchTemplate;
	}

	/**
	 * Expands a page-view member spec into plain member numbers: "@" separates items, and an item
	 * "num#n" is replaced by the numbers queryMemberNumbersByRange returns for member num and
	 * range n.
	 */
	private static Set<String> getRealMembers(long modelId, String modelNum, String dim, String member) {
		Set<String> result = new HashSet<>(16);
		List<String> memberInfo = new ArrayList<>(10);

		if(member.contains("@")){
			String[] mems = member.split("@");
			memberInfo.addAll(Arrays.asList(mems));
		}else {
			memberInfo.add(member);
		}
		memberInfo.forEach(m->{
			if(m.contains("#")){
				String[] temp = m.split("#");
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum,dim,temp[0]);
				Set<String> numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(
						DimensionServiceHelper.getDimMembEntityNumByDimNum(dim),
						node.getId(), node.getNumber(), Integer.parseInt(temp[1]), String.valueOf(modelId), DetailTypeEnum.OTHERS);
				result.addAll(numbers);
			}else{
				result.add(m);
			}
		});

		return result;
	}

	/**
	 * Returns an empty set when no template is both distributed to the organization and permitted;
	 * otherwise the ids are replaced by their year/period versions, so memberIdMap must hold
	 * Entity, Year and Period.
	 */
	private static Set<Long> getTemplateIds(long modelId,Map<String,Long> memberIdMap){
		//处理有权限的模板，把有权限的所有模板id放进去
		Set<Long> havePermIds = new HashSet<>(16);

		long orgId = memberIdMap.get("Entity");
		dealHavePermTemplates(orgId,modelId,havePermIds);

		Set<Long> result = new HashSet<>(10);

		if(havePermIds.size()>0){
			long yearId = memberIdMap.get("Year");
			long periodId = memberIdMap.get("Period");
			Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
			havePermIds.clear();
			havePermIds.addAll(source2Right.values());
			return havePermIds;

		}
		return result;

	}

	/**
	 * Fills havePermIds with templates distributed to the organization; a user with root
	 * permission on the model gets all of them, and anyone else loses the ids listed under key "1"
	 * of the permission map.
	 */
	private static void dealHavePermTemplates(long orgId,Long modelId,Set<Long> havePermIds) {

		//获取匹配的到报表
		Set<Long> templateIds = TemplateUtil.getTempDisOrgs(modelId, orgId);

		//根据权限过滤
		boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		if (ifUserHasRootPermByModel) {
			havePermIds.addAll(templateIds);
			return;
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
		List<Long> noPermIds = map.get("1");
		templateIds.forEach(e-> {
			if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(e)) {
				havePermIds.add(e);
			}
		});
	}

	/**
	 * Resolves only the Entity, Scenario, Period and Year numbers to ids; other dimensions are
	 * ignored, and the fall-through into the empty default does nothing.
	 */
	private static Map<String,Long> getMemberNumIdMap(long modelId,Map<String,String> dimMemberMap){
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String,Long> result = new HashMap<>(4);
		dimMemberMap.forEach((k,v)->{
			switch (k){
				case "Entity":
				case "Scenario":
				case "Period":
				case "Year":
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum,k,v);
					result.put(k,node.getId());
				default:
			}
		});
		return result;
	}
}
