/*
 * Computes shareholding ratios for GetInvPer formulas from bcm_invsharerela records. execCalculate
 * first gathers the case, change-type and shareholder numbers of all formulas and resolves each
 * group to ids with one query. It then builds, per formula, equality or in filters plus an
 * optional investdate range and reads the matching records in date order. From them it derives an
 * end, change or begin ratio divided by 100 and stores it in kvMap under the formula key. At the
 * end every formula is filled back, with null where nothing was computed.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.GetInvPerFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 获取持股比例
 */
public class GetInvPerCalculate extends AbstractCalculate<GetInvPerFormula> {

    /**
     * Formula key to computed ratio. A formula whose lookup failed, or that found no rows, has no
     * entry, so fillBack receives null for it.
     */
    private Map<String, BigDecimal> kvMap=new HashMap<>();//公式key和计算结果
    //case,changeType,ic number to id
    protected Map<String,Long> caseMap=new HashMap<>(8);
    /**
     * Maps a change-type number to a set of ids, because the same number can exist both in this
     * model and in the shared model 0.
     */
    protected Map<String,Set<Long>> changeTypeMap=new HashMap<>(8);
    protected Map<String,Long> icMap=new HashMap<>(8);

    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<GetInvPerFormula> formulas) {

        int size = formulas.size();
        Long modelId = _ctx.getModelId();
        //cache params
        Set<String> icSet=new HashSet<>(size);
        Set<String> changeTypeSet=new HashSet<>(8);
        Set<String> caseSet=new HashSet<>(formulas.size());

        // Distinct numbers are collected first so each of the three lookups below runs as a single
        // batch query rather than once per formula. Empty or None change types are left out
        // because they add no filter.
        formulas.stream().forEach(s->{
            //0:case,1:changetype,2:getType,3:ic,4:investee company,5:startdate,6:enddate
            caseSet.add(s.getParamList().get(0).toString());
            String changetype = s.getParamList().get(1).toString();
            if(!StringUtil.isEmpty(changetype)
                    && !InvChangeType.None.name().equals(changetype)){
                changeTypeSet.add(changetype);
            }
            icSet.add(s.getParamList().get(3).toString());
        });
        caseMap = getCaseMap(caseSet);
        changeTypeMap = getChangeTypeMap(changeTypeSet);
        icMap = getIcMap(icSet);

        for (GetInvPerFormula formula : formulas) {
            // The insertion order of this map fixes the order of the generated filters. Its keys
            // are field names of bcm_invsharerela.
            LinkedHashMap<String,Object> contionds=new LinkedHashMap<>(8);

            contionds.put("model",modelId);
            Object id = caseMap.get(formula.getParamList().get(0).toString());
            // Error positions are 1-based: the case is parameter 1, the shareholder parameter 4
            // and the investee parameter 5.
            if (id==null){
                String errmsg = String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 1);
                formula.setException(new InvalidParamException(errmsg));
                continue;
            }
            contionds.put("sharecase",id);

            id = icMap.get(formula.getParamList().get(3).toString());
            if (id==null){
                String errmsg = String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 4);
                formula.setException(new InvalidParamException(errmsg));
                continue;
            }
            contionds.put("shareholder",id);

            String modelnumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode invest =
                    MemberReader.findEntityMemberByNum(modelnumber, formula.getParamList().get(4).toString());
            // The investee is resolved per formula through the member cache of the model number,
            // not through the batch maps built above.
            if(IDNumberTreeNode.NotFoundTreeNode == invest){
                String errmsg = String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 5);
                formula.setException(new InvalidParamException(errmsg));
                continue;
            }
            contionds.put("investeecompany", invest.getId());

            String changetype = formula.getParamList().get(1).toString();

            // Without a change type no type filter is added, so records of every change type
            // count. The set goes in as a Collection and becomes an in filter.
            if(!StringUtil.isEmpty(changetype)
                    && !InvChangeType.None.name().equals(changetype)){
                Set<Long> types = changeTypeMap.get(formula.getParamList().get(1).toString());
                contionds.put("invchangetype", types);

            }

            //------filters
            List<QFilter> filters=getQfilters(contionds);
            ParamItem startdate = formula.getParamList().get(5);
            ParamItem enddate = formula.getParamList().get(6);
            // Both bounds are inclusive and optional; a blank parameter leaves that side of the
            // range open.
            if(!StringUtil.isEmpty(startdate.toString())){
                QFilter fromdatefilter=new QFilter("investdate",">=",startdate.toDate());
                filters.add(fromdatefilter);
            }
            if (!StringUtil.isEmpty(enddate.toString())){
                QFilter todateFilter=new QFilter("investdate","<=",enddate.toDate());
                filters.add(todateFilter);
            }


            // Ascending investdate order is what makes the first row the earliest and the last row
            // the latest record in the range.
            DynamicObjectCollection ds=QueryServiceHelper.query(this.getClass().getName(),"bcm_invsharerela",
                    "sharescale,changescale",filters.toArray(new QFilter[0]),"investdate asc");
            int count=ds.size();
            // With no rows, or with a fetch type that matches none of the three branches, no value
            // is stored.
            if(count>0){
                ParamItem typeitem = formula.getParamList().get(2);
                if (InvFetchType.EndScale.name().equalsIgnoreCase(typeitem.toString())) {//期末比例
                    // The end ratio is the latest sharescale, e.g. 60 is stored as 0.6.
                    DynamicObject obj = ds.get(count - 1);
                    kvMap.put(formula.getKey(), obj.getBigDecimal("sharescale").divide(new BigDecimal(100)));

                }else if(InvFetchType.ChangeScale.name().equalsIgnoreCase(typeitem.toString())){//本期变动比例
                    // The change ratio sums changescale over all rows in the range, e.g. 10 and 5
                    // give 15, stored as 0.15.
                    BigDecimal result= ds.stream().map(s ->s.getBigDecimal("changescale")).reduce(BigDecimal.ZERO,BigDecimal::add);

                    kvMap.put(formula.getKey(),result.divide(new BigDecimal(100)));

                }else if(InvFetchType.BeginScale.name().equalsIgnoreCase(typeitem.toString())){//期初比例
                    // The begin ratio is the earliest record's scale before its own change, e.g.
                    // sharescale 60 minus changescale 20 gives 40, stored as 0.4.
                    DynamicObject obj  =ds.get(0);
                    kvMap.put(formula.getKey(),obj.getBigDecimal("sharescale").subtract(obj.getBigDecimal("changescale")).divide(new BigDecimal(100)));
                }
            }

        }
        // Every formula, including those given an exception above, is filled back with a
        // single-entry map from its key to the kvMap value.
        formulas.forEach(e->{
            Map<String,Object> result =new HashMap<>();
            result.put(e.getKey(), kvMap.get(e.getKey()));
            e.fillBack(result);
        });

    }

    /**
     * Turns each condition into a QFilter: a Collection value becomes an in filter and any other
     * value an equality filter.
     */
    protected List<QFilter> getQfilters(LinkedHashMap<String, Object> contionds) {
        ArrayList<QFilter> filters = new ArrayList<>(contionds.size());
        contionds.forEach((k,v)->{
            if(v instanceof Collection){
                filters.add(new QFilter(k,"in",v));
            }else{
                filters.add(new QFilter(k,"=",v));
            }
        });

        return filters;
    }

    /**
     * 按编码批量查询当前体系下持股方案的id
     *
     * @param numbers 方案编码
     * @return 编码到id的映射
     */
    protected Map<String, Long> getCaseMap(Collection<String> numbers) {
        // 根据模型和方案获取
        QFilter modelQf = new QFilter("model", "=", _ctx.getModelId());
        QFilter caseQf = new QFilter("number", "in", numbers);
        DynamicObjectCollection objs = QueryServiceHelper.query("bcm_invsharecase", "id,number", new QFilter[]{modelQf, caseQf});
        // Collectors.toMap throws IllegalStateException if two returned rows share a number; the
        // model filter limits rows to one model.
        Map<String, Long> result = objs.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));
        return result;
    }

    /**
     * 按编码批量查询交易类型的id，包括当前体系及公共（model为0）的类型
     *
     * @param numbers 交易类型编码
     * @return 编码到id集合的映射
     */
    protected Map<String, Set<Long>> getChangeTypeMap(Collection<String> numbers) {
        // Types of the current model or of model 0 match. groupingBy keeps every id found for a
        // number, e.g. one per model, instead of failing on the duplicate.
        QFBuilder qfBuilder = new QFBuilder("number", "in", numbers);
        qfBuilder.and(new QFilter("model", "=", _ctx.getModelId())
                .or("model", "=", 0L));
        DynamicObjectCollection objs = QueryServiceHelper.query("bcm_invchangetype", "id,number", qfBuilder.toArray());
        Map<String, Set<Long>> result = new HashMap<>(objs.size());
        Map<String, List<DynamicObject>> temp = objs.stream().collect(Collectors.groupingBy(s -> s.getString("number")));
        temp.forEach((k,v) -> {
           result.put(k, v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
        });
        return result;
    }

    // 获取投资单位id
    protected Map<String, Long> getIcMap(Collection<String> numbers) {
        // The same batch lookup against bcm_icmembertree, limited to the current model.
        QFBuilder qfBuilder = new QFBuilder("model", "=", _ctx.getModelId());
        qfBuilder.add("number", "in", numbers);
        DynamicObjectCollection objs = QueryServiceHelper.query("bcm_icmembertree", "id,number", qfBuilder.toArray());
        Map<String, Long> result = objs.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));
        return result==null?Maps.newHashMap():result;
    }
}
