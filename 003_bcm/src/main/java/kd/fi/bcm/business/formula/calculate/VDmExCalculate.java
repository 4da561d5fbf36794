/*
 * Evaluates formulas that read values from extension tables. Formulas are first grouped by
 * groupFormulas, and each group is processed one formula at a time. For each formula the code maps
 * its extension fields to columns and splits them into numeric and non-numeric sets. It then
 * builds an ExtSQLBuilder with measures, selected fields, dimension filters ordered by member
 * sequence, and group-by and order-by clauses. The query runs through DataSetExtService, and
 * numeric values are summed into one result under the formula key, which is written back with
 * fillResult.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * 计算拓展表取值公式
 */
public class VDmExCalculate extends AbstractFidmExtCalculate<VDmExFormula> {

    /**
     * Parameter position of the optional group-by expression; when it is empty, the fallback
     * grouping further down is used.
     */
    private static final int GROUP_INDEX = 4;

    /**
     * Parameter position of the optional order-by expression; when it is empty, no ordering is
     * added.
     */
    private static final int ORDER_INDEX = 5;
    private static final String PROJECT = "fi-bcm-business";

    @Override
    protected void execCalculate(List formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        Map<ParamItem, List<VDmExFormula>> formulaGroup =groupFormulas(formulas);
        if (formulaGroup.size() == 0) {
            return;
        }
        formulaGroup.entrySet().forEach(f -> {
            caculateExtValue(f.getValue());
        });
    }

    /**
     * The cube and the member-to-sequence map are taken from the first formula, so the list must
     * be non-empty and its formulas are expected to share them.
     */
    private void caculateExtValue(List<VDmExFormula> formulas) {
        VDmExFormula common = formulas.get(0);
        String cube = common.getCube();
        Map<String, Integer> originmemberNum2Dseq = common.getMemberNum2Dseq();
        // This working copy receives extra mapped-field keys below, so the formula's own map is
        // not changed. It is refilled on every loop pass and keeps keys from earlier formulas.
        Map<String, Integer> memberNum2Dseq = new HashMap<>(originmemberNum2Dseq.size());
        DataSetExtService extService =new DataSetExtService();
        for (VDmExFormula formula : formulas) {
            String extNumber = formula.getExtModel().p2;
            String dimAndMembers = getParam(formula, getDimsIndex());
            ExtFieldMappedService mapService = new ExtFieldMappedService(formula.getModel().p1,formula.getExtGroup().p1);
            Map<String,String> fieldMappedForCols = mapService.getColsFieldMapped(formula.getExtfields());
            Map<String,String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtfields(),formula.getModel().p1,formula.getExtGroup().p1);
            //数值型的字段
            Map<String,String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,"cal");
            //非数值型的字段
            Map<String,String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,"uncal");
            // The common group type reads from bcm_extenddata; every other group type reads from
            // bcm_extenddata_bus.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(formula.getExtGroup().p2) ? "bcm_extenddata" : "bcm_extenddata_bus";

            Set<String> userdifinenumbers = extService.getUserDimNumbers(formula.getModel().p1);
            Map<String,String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
            
            HashMultimap<String, String> dim2MembMap = getSqlFilterDims(formula, formula.getShortNumber2Num(), dimAndMembers,userdefinedims);
            // Each user-defined dimension also gets its sequence under its mapped field name. For
            // example, if dimension D has sequence 7 and maps to field F, then F also gets 7, so
            // the comparator below can order filters keyed by F.
            memberNum2Dseq.putAll(originmemberNum2Dseq);
            //自定义的用map来转换，再把之替换成userdefine编码
            userdefinedims.entrySet().forEach(s -> {
                if (memberNum2Dseq.containsKey(s.getKey()))
                    memberNum2Dseq.put(s.getValue(), memberNum2Dseq.get(s.getKey()));
            });

            ExtSQLBuilder sql = new ExtSQLBuilder(cube);
            sql.setModelnumber(formula.getModel().p2);
            sql.setExtmodelnumber(extNumber);
            sql.setEntityname(extendEntity);
            //主维度、逻辑表中的维度是数值型
            sql.addMeasures(fieldcals.values().toArray(new String[0]));//添加需要计算数据的字段，使用重命名之后的字段

            //主维度、逻辑表中的维度是非数值型
            sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));//查询数据的字段
            sql.setMultiRow(formula.getMultiRow());
            sql.setFieldMappedForCols(fieldMappedForCols);
            sql.setShortnumbermaps(formula.getShortNumber2Num());
            sql.setFieldMappedForDims(userdefinedims);

            // Filters are ordered by dimension sequence, so every filter key must be present in
            // memberNum2Dseq. Two keys with the same sequence count as one key in this map.
            TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
            kvMap.clear();
            //根据公式中的计算条件判断
            if ((formula.getMemberinAllCols("E") || formula.getMemberinAllCols("BP"))
                    && formula.getUseEcDcPcStr() == Boolean.TRUE) {
                // 添加"C"栏
                formula.addAllCols("C");
            }
            // When E or BP appears among the column members and the flag is TRUE, C has already
            // been added to the columns. Any dimension in the columns is skipped as a filter
            // because it is selected as a column further down.
            dim2MembMap.asMap().forEach((k,v)->{
                if (!formula.getNumbersAllCols().contains(k))
                    kvMap.put(k, v);
            });
            kvMap.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
            if (StringUtils.isNotEmpty(getParam(formula, GROUP_INDEX))) {
                sql.addGroupby(getParam(formula, GROUP_INDEX));
            }
            if (StringUtils.isNotEmpty(getParam(formula, ORDER_INDEX))) {
                sql.addOrderby(getParam(formula, ORDER_INDEX));
            }
            List<String> cols = formula.getNumbersAllCols();
            if (Objects.nonNull(cols) && cols.size() > 0) {
                sql.addSelectField(cols.toArray(new String[0]));
            }
            //非数值型字段作为维度进行分组
            if (sql.getGroupby().length == 0) {
                if (Objects.nonNull(cols) && cols.size() > 0) {
                    cols.forEach(e -> {
                        if (!fieldcals.values().contains(e)) {
                            sql.addGroupby(e);
                        }
                    });
                }
                //过滤非数值型字段的编码[非数字型，字段编码]
                fielduncals.entrySet().forEach(s -> {
                    if (!cols.contains(s.getValue()))
                        sql.addGroupby(s.getValue());
                });
            }

            List<Map<String,Object>> result = extService.queryMultiData(sql,formula);
            Map<String,Object> res = new HashMap<>(1);
            if (!CollectionUtils.isEmpty(result)){
                //统计非数字型的多行记录
                /**
                 * 字段 100*cs
                 * 用户表： 用户名 编号 cs
                 *         张三  0001 10
                 *         张三  0002  8
                 *
                 */
                if (fielduncals.size()>0 && result.size()>1){
                    // Several rows that contain non-numeric fields cannot reduce to one value. The
                    // formula gets an exception, and continue moves to the next formula without
                    // filling a result.
                    formula.setException(new InvalidParamException(
                            ResManager.loadKDString("拓展维返回的非数值型存在多条记录。","VDmExCalculate_0",PROJECT)));
                    continue;
                }else {
                    // For each extension field, the value from every row that holds it is added to
                    // the total through BigDecimal parsed from toString. For example, rows with 10
                    // and 8 give 18. The total is shared across fields under the same key, and
                    // fillResult is called after each field with the running total.
                    for (String extfield : formula.getExtfields()) {
                        for (Map<String, Object> map : result) {
                            if (map.containsKey(extfield)){
                                Object o = res.get(formula.getKey());
                                if (Objects.nonNull(o)){
                                    res.put(formula.getKey(),new BigDecimal(o.toString()).add(new BigDecimal(map.get(extfield).toString())));
                                }else{
                                    res.put(formula.getKey(),map.get(extfield));
                                }
                            }
                        }
                        formula.fillResult(res);
                    }
                }

            }else{
                // An empty query result is filled as zero rather than left unset.
                res.put(formula.getKey(),new BigDecimal("0"));
                formula.fillResult(res);
            }
        }

    }

    /**
     * Positions of the formula parameters: model 0, extension model 1, dimensions 2, measures 3.
     */
    @Override
    int getModelIndex() {
        return 0;
    }

    @Override
    int getDimsIndex() {
        return 2;
    }
    @Override
    int getExtModelIndex() {
        return 1;
    }
    @Override
    int getMeasuresIndex() {
        return 3;
    }

    /**
     * Has no body, so it does nothing for this formula type.
     */
    @Override
    void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right) {

    }

}
