/*
 * Reads a consolidation scheme's dimension and member mappings and turns them into RelationModel
 * lists, and provides recursive Cartesian-product helpers that combine per-dimension values.
 * queryMemberMapping covers every target dimension except internal company. It queries each
 * mapping entry's source members one by one and narrows them by the context's organizations or
 * currency. queryICMemberMapping covers the internal-company dimension using two batched queries.
 * getSrcDimsOfTarDim groups a scheme's dimension-mapping rows by target dimension. The descartes
 * methods are meant to start at layer 0 with an empty current list, and they fill the caller's
 * result list.
 */
package kd.fi.bcm.business.integration.converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.MappingModel;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 2、通过子口径映射关系：根据子口径和目标值，分别进行各维度查询和转换【根据子口径和目标值迭代，结果做笛卡尔积】（公司，币种，内部公司）、
 */

public class SchemeConverter implements IConverter{

	/**
	 * 通过成员映射关系：
	 * 1、设置源目链接端关系
	 * 2、将各维度和成员映射关系整理为<目标,关系>
	 */
	public List<RelationModel> queryMemberMapping(IIntegrationContext ctx){
		List<RelationModel> result = new ArrayList<>();
		// The scheme is matched on the first element of the context's scheme pair.
		// Internal-company mappings are excluded here because queryICMemberMapping handles them.
		QFilter schemefilter = new QFilter("scheme", QCP.equals, ctx.getScheme().p1);
		QFilter dimfilter = new QFilter("tagdim.number",QCP.not_equals,PresetConstant.INTERNALCOMPANY_DIM);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimmembermapping", 
				"tagdim.number, srcdim.number, entryentity.id, entryentity.tagdimmembnumber, entryentity.periodnumber", new QFilter[] {schemefilter, dimfilter});

		// Becomes true once an entry that carries a period number matches the context's period and
		// year. If no entry matches, the whole call fails after the loop.
		boolean haveCorrectYearPeriod = false;
		for(DynamicObject dyn : doc) {
			//查询源值
			QFBuilder qfbuilder = new QFBuilder();
			// One query per mapping entry fetches the source members linked to that entry.
			// buildFilter narrows the query further for the entity and currency dimensions.
			qfbuilder.add("dimmembentry", QCP.equals, dyn.getString("entryentity.id"));
			buildFilter(ctx, qfbuilder, dyn.getString("tagdim.number"));
			
			DynamicObjectCollection srcMembers = QueryServiceHelper.query("bcm_srcdimmembentry",
					"srcdimmembnumber, relation", qfbuilder.toArray());
			if(srcMembers !=null && srcMembers.size()>0) {
				// The relation of the first source row stands for the whole entry. Entries with no
				// source rows are dropped.
				RelationEnum relation = RelationEnum.getEnum(srcMembers.get(0).getInt("relation"));
				List<String> values = new ArrayList<String>();
				String pnumber =  dyn.getString("entryentity.periodnumber");
				// An entry without a period number keeps all its source member numbers. An entry
				// with a period number keeps only its first source member, and only if its period
				// number equals the context period's second element and its target member number
				// equals the context year's second element. For example, with context period P and
				// year Y, an entry (P, Y) yields one value, while an entry (P, other) is skipped.
				if(StringUtils.isEmpty(pnumber)) {
					values = srcMembers.stream().map(e -> e.getString("srcdimmembnumber")).collect(Collectors.toList());
				}
				//只取时间期间维度转换第一个源值
				else if(dyn.getString("entryentity.periodnumber").equals(ctx.getPeriod().p2)
						&& dyn.getString("entryentity.tagdimmembnumber").equals(ctx.getYear().p2)) {
					values.add(srcMembers.get(0).getString("srcdimmembnumber"));
					haveCorrectYearPeriod = true;
				}else if(!(dyn.getString("entryentity.periodnumber").equals(ctx.getPeriod().p2)
						&& dyn.getString("entryentity.tagdimmembnumber").equals(ctx.getYear().p2))) {
					continue;
				}

				result.add(new RelationModel(dyn.getString("tagdim.number"), dyn.getString("entryentity.tagdimmembnumber"), dyn.getString("srcdim.number"), relation, values));
			}
		}
		// At least one period-bearing entry must match the context's year and period. Otherwise a
		// KDBizException stops the call, even if other dimensions produced relations.
		if(!haveCorrectYearPeriod) {
			throw new KDBizException(ResManager.loadKDString("采集时缺少有效的财年期间参数", "SchemeConverter_2", "fi-bcm-business", new Object[0]));
		}
		
		return result;
	}
	
	private void buildFilter(IIntegrationContext ctx, QFBuilder qfbuilder, String tarDim) {
		// For the entity dimension, keeps only source entries whose target member is one of the
		// context's organization numbers. A null or empty organization list adds no restriction.
		if (PresetConstant.ENTITY_DIM.equals(tarDim)) {
			// 公司超集处理
			List<String> orgs = ctx.getOrgNumbers();
			if(orgs!=null && !orgs.isEmpty()) {
				qfbuilder.add("tagdimmembnumber", QCP.in, orgs);
			}
		} else if(PresetConstant.CURRENCY_DIM.equals(tarDim)) {
			String currency = ctx.getCurrency().p2;
			if(!StringUtils.isEmpty(currency)) {
				qfbuilder.add("tagdimmembnumber", QCP.equals, currency);
			}
		}
	}
	/**
	 * 获取各维度之间的口径口径映射关系
	 * 1、各维度的口径映射关系：根据口径映射关系的表头目标维度，分到不同的列表<目标维度, 源维度的集合>
	 * @param schemeid 口径id
	 * @return 
	 */
	public static Map<String, List<DynamicObject>> getSrcDimsOfTarDim(Long schemeid){
		// Each dimension-mapping row is appended to the list keyed by its target dimension value.
		// So a target fed by two source dimensions ends up with two rows, and a scheme with no
		// rows gives an empty map.
		Map<String, List<DynamicObject>> map = new HashMap<>();
		QFilter schemeIdFilter = new QFilter("scheme", QCP.equals, schemeid);
		DynamicObjectCollection dimmappings = QueryServiceHelper.query("bcm_dimmapping",
				"entryentity.srctocombine, entryentity.srcdim, entryentity.srcdim.number, entryentity.tagdim", new QFilter[] {schemeIdFilter});
		for(DynamicObject dyn : dimmappings) {
			List<DynamicObject> list = new ArrayList<DynamicObject>();
			if(map.containsKey(dyn.getString("entryentity.tagdim"))) {
				list = map.get(dyn.getString("entryentity.tagdim"));
			}
			
			list.add(dyn);
			map.put(dyn.getString("entryentity.tagdim"), list);
		}
		
		return map;
	}
	
	/**
	 * Builds relations for the internal-company dimension only. Unlike queryMemberMapping, it
	 * loads all source members in one query over the collected entry ids. It does not filter by
	 * organization, currency, year or period, and it never throws for a missing period.
	 */
	public static List<RelationModel> queryICMemberMapping(IIntegrationContext ctx){
		List<RelationModel> result = new ArrayList<>();
		QFilter schemefilter = new QFilter("scheme", QCP.equals, ctx.getScheme().p1);
		QFilter dimfilter = new QFilter("tagdim.number",QCP.equals,PresetConstant.INTERNALCOMPANY_DIM);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimmembermapping", 
				"tagdim.number, srcdim.number, entryentity.id, entryentity.tagdimmembnumber", new QFilter[] {schemefilter, dimfilter});
		
		List<String> entryentityids = new ArrayList<String>();
		for(DynamicObject dy :  doc) {
			entryentityids.add(dy.getString("entryentity.id"));
		}
		QFilter qf = new QFilter("dimmembentry", "in", entryentityids);
		DynamicObjectCollection srcMembers = QueryServiceHelper.query("bcm_srcdimmembentry",
				"dimmembentry, srcdimmembnumber, relation", new QFilter[] {qf});
		// Groups source rows by the id of the entry they belong to. A row already in that entry's
		// list, as judged by equals, is not added again.
		Map<String, List<DynamicObject>> map = new HashMap<String, List<DynamicObject>>();
		for(DynamicObject d : srcMembers) {
			List<DynamicObject> list = new ArrayList<DynamicObject>();
			if(map.containsKey(d.getString("dimmembentry"))) {
				list = map.get(d.getString("dimmembentry"));
			}
			if(!list.contains(d)) {
				list.add(d);
			}
			map.put(d.getString("dimmembentry"), list);
		}

		for(DynamicObject dyn : doc) {
			List<DynamicObject> srcMemberss = map.get(dyn.getString("entryentity.id"));
			if(srcMemberss !=null && srcMemberss.size()>0) {
				// The first source row's relation applies to the whole entry, and all of its
				// source numbers are kept. Entries with no source rows add nothing.
				RelationEnum relation = RelationEnum.getEnum(srcMemberss.get(0).getInt("relation"));
				List<String> values = srcMemberss.stream().map(e -> e.getString("srcdimmembnumber")).collect(Collectors.toList());
				result.add(new RelationModel(dyn.getString("tagdim.number"), dyn.getString("entryentity.tagdimmembnumber"), dyn.getString("srcdim.number"), relation, values));
			}
		}
		return result;
	}
	
	/**
	 * 笛卡尔积，不同类目字段乘积
	 */
	public static void descartes(List<List<Pair<String, String>>> dimvalue, List<List<Pair<String, String>>> result, int layer, List<Pair<String, String>> curList){
        // Walks the layers depth-first and copies the current path before each addition, so
        // branches never share a list. An empty layer is skipped rather than wiping out every
        // combination. For example, [[a,b],[],[c]] yields [a,c] and [b,c]. An empty dimvalue adds
        // nothing, because layer 0 is neither below nor equal to -1.
        if (layer < dimvalue.size() - 1){//不是最后一层 
            if (dimvalue.get(layer).size() == 0){
            	descartes(dimvalue, result, layer + 1, curList);
            }
            else{
                for (int i = 0; i < dimvalue.get(layer).size(); i++){
                    List<Pair<String, String>> list = new ArrayList<Pair<String, String>>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    descartes(dimvalue, result, layer + 1, list);//递归调用函数本身，并将当前节点加入到当前路径中去
                }
            }
        }
        else if (layer == dimvalue.size() - 1){//最后一层特殊处理 
            // An empty last layer adds the current path object itself to the result, not a copy.
            if (dimvalue.get(layer).size() == 0){
                result.add(curList);
            }else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    List<Pair<String, String>> list = new ArrayList<Pair<String, String>>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    result.add(list);
                }
            }
        }
                
	} 
	
	/**
	 * Same recursion as descartes, but over plain strings. For example, [[x],[y,z]] yields [x,y]
	 * and [x,z], and [[x],[]] yields [x].
	 */
	public static void descartesString(List<List<String>> dimvalue, List<List<String>> result, int layer, List<String> curList) {
		if (layer < dimvalue.size() - 1) {//不是最后一层 
            if (dimvalue.get(layer).size() == 0){
            	descartesString(dimvalue, result, layer + 1, curList);
            }
            else{
                for (int i = 0; i < dimvalue.get(layer).size(); i++){
                    List<String> list = new ArrayList<String>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    descartesString(dimvalue, result, layer + 1, list);
                }//递归调用函数本身，并将当前节点加入到当前路径中去
            }				
		} else if (layer == dimvalue.size() - 1){//最后一层特殊处理 
			if (dimvalue.get(layer).size() == 0) {
				result.add(curList);
			} else {
				for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    List<String> list = new ArrayList<String>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    result.add(list);
                }
			}
		}
	}

	@Override
	public List<MappingModel> convert(IIntegrationContext ctx) {
		return null;
	}
}
