/*
 * Computes formulas that read rows from a model's extension-dimension table. execCalculate groups
 * formulas by model and, for each formula, builds an ExtSQLBuilder: dimension short codes and
 * user-defined dimensions are mapped to table columns. Filters are ordered by dimension sequence,
 * and group-by, order-by, top and select fields are added. The query runs through
 * DataSetExtService and its rows are filled back under the formula key. updatebyVs stores the
 * row/column split and keeps only group-by and order-by items that are dimension short codes or
 * ext model fields. The index overrides place the model, ext model, dimensions and measures at
 * parameters 0 to 3.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.VSDmExFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * @description: 模型调用扩展维表数据
 */
public class VSDmExCalculate extends AbstractFidmExtCalculate<VSDmExFormula> {

    /**
     * 分组维度
     */
    private final static int GROUP_INDEX = 4;
    /**
     * 排序维度
     */
    private final static int ORDER_INDEX = 5;
    /**
     * 是否升序
     */
    private final static int ASC_INDEX = 6;
    /**
     * top
     */
    private final static int TOP_INDEX = 7;


    @Override
    protected void execCalculate(List formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        // 按模型分组
        Map<ParamItem, List<VSDmExFormula>> formulaGroup = groupFormulas(formulas);
        // An empty grouping means nothing to calculate, so no query is built.
        if (formulaGroup.size() == 0) {
            return;
        }
        // 按组计算
        formulaGroup.entrySet().forEach(model -> caculateExtValue(model.getValue()));
    }

    /**
     * The cube, dimension sequence map and short-code map are taken from the first formula of the
     * group and used for every formula in it. memberNum2Dseq is shared across the loop, so entries
     * added for user-defined columns by one formula remain for the next.
     */
    private void caculateExtValue(List<VSDmExFormula> formulas) {
        VSDmExFormula common = formulas.get(0);
        String cube = common.getCube();
        Map<String, Integer> originmemberNum2Dseq = common.getMemberNum2Dseq();
        Map<String, Integer> memberNum2Dseq = new HashMap<>(originmemberNum2Dseq.size());
        Map<String, String> shortNumber2Num = common.getShortNumber2Num();
        DataSetExtService extService = new DataSetExtService();

        for (VSDmExFormula formula : formulas) {
            String extNumber = formula.getExtModel().p2;
            String dimAndMembers = getParam(formula, getDimsIndex());
            // The COMMON ext group reads bcm_extenddata; every other group reads
            // bcm_extenddata_bus.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(formula.getExtGroup().p2)
                    ? "bcm_extenddata" : "bcm_extenddata_bus";
            // 维度编码(小写)映射维度缩写
            Map<String, String> shortmapsToCol = new HashMap<>(shortNumber2Num.size());
            // Inverts the short-code map into lower-case dimension number to short code; if two
            // short codes share a number, the last one iterated wins.
            shortNumber2Num.entrySet().stream().forEach(s -> {
                String s1 = shortmapsToCol.put(s.getValue().toLowerCase(Locale.ENGLISH), s.getKey());
            });
            Set<String> userdifinenumbers = extService.getUserDimNumbers(formula.getModel().p1);
            ExtFieldMappedService mapService = new ExtFieldMappedService(formula.getModel().p1, formula.getExtGroup().p1);
            // Maps the model's user-defined dimension numbers to the field columns that hold them
            // in this ext group.
            Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
            HashMultimap<String, String> dim2MembMap = getSqlFilterDims(formula, shortNumber2Num, dimAndMembers, userdefinedims);
            Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(formula.getExtfields());
            Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtfields(), formula.getModel().p1, formula.getExtGroup().p1);
            // Fields typed "cal" become measures; "uncal" fields are selected and grouped as plain
            // columns further down.
            Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "cal");
            Map<String, String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "uncal"); //非度量字段
            //补充自定义维映射列的维度顺序
            memberNum2Dseq.putAll(originmemberNum2Dseq);
            // Gives each user-defined column the same sequence as its dimension, so the TreeMap
            // comparator below can order filters on those columns.
            userdefinedims.entrySet().forEach(s -> {
                if (memberNum2Dseq.containsKey(s.getKey())) {
                    memberNum2Dseq.put(s.getValue(), memberNum2Dseq.get(s.getKey()));
                }
            });
            ExtSQLBuilder sql = new ExtSQLBuilder(cube);
            sql.setModelnumber(formula.getModel().p2);
            sql.setExtmodelnumber(extNumber);
            sql.setEntityname(extendEntity);
            sql.addMeasures(fieldcals.values().toArray(new String[0]));
            sql.setShortmapsToCol(shortmapsToCol);
            sql.setShortnumbermaps(shortNumber2Num);
            sql.setFieldMappedForCols(fieldMappedForCols);
            sql.setMultiRow(formula.getMultiRow());
            sql.setFieldMappedForDims(userdefinedims);
            // Filters are ordered by dimension sequence. Every key must have a sequence in
            // memberNum2Dseq, and two keys with equal sequence count as one key, so the later put
            // replaces the earlier.
            TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
            kvMap.clear();
            // When the E or BP dimension is among the value columns and the formula uses the
            // EC/DC/PC string option, C is also treated as a value column, so no filter is added
            // for it.
            if (formula.getUseEcDcPcStr() == Boolean.TRUE && (formula.getMemberinAllCols("E") || formula.getMemberinAllCols("BP"))) {
                formula.addAllCols("C");
            }
            dim2MembMap.asMap().forEach((k, v) -> {
                // 排除已作为取值列的维度
                if (!formula.getNumbersAllCols().contains(k)) {
                    kvMap.put(k, v);
                }
            });
            kvMap.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
            sql.addGroupby(formula.getGroupby());
            sql.addOrderby(formula.getOrderby());
            sql.setTop(formula.getTop());
            // Explicit group-by short codes are replaced by their column (user-defined first, else
            // dimension number) and added to both select and group-by. Without them, the row
            // dimensions and then all formula dimensions are grouped instead.
            if (sql.getGroupby().length != 0) {
                String[] originGroupby = sql.getGroupby();
                sql.clearGroupby();
                Arrays.stream(originGroupby).forEach(s -> {
                    if (userdefinedims.containsKey(s)) {
                        sql.addSelectField(userdefinedims.get(s));
                        sql.addGroupby(userdefinedims.get(s));
                    } else {
                        sql.addSelectField(shortNumber2Num.get(s));
                        sql.addGroupby(shortNumber2Num.get(s));
                    }
                });
            } else if (sql.getGroupby().length == 0) {
                Arrays.stream(formula.getMultiRow().p1).forEach(s -> {
                    if (userdefinedims.containsKey(s)) {
                        sql.addSelectField(userdefinedims.get(s));
                        sql.addGroupby(userdefinedims.get(s));
                    } else {
                        sql.addSelectField(shortNumber2Num.get(s));
                        sql.addGroupby(shortNumber2Num.get(s));
                    }
                });
                Arrays.stream(formula.getAllDimShortNumber()).forEach(s -> {
                    if (userdefinedims.containsKey(s)) {
                        sql.addSelectField(userdefinedims.get(s));
                        sql.addGroupby(userdefinedims.get(s));
                    } else {
                        sql.addSelectField(shortNumber2Num.get(s));
                        sql.addGroupby(shortNumber2Num.get(s));
                    }
                });
            }
            // Non-measure fields are grouped as well as selected, so aggregation keeps one row per
            // distinct value.
            if (fielduncals.size() > 0) {
                fielduncals.values().forEach(s -> {
                    sql.addSelectField(s);
                    sql.addGroupby(s);
                });
            }
            // Order-by short codes are translated the same way as group-by: user-defined column
            // first, else dimension number.
            if (sql.getOrderby().length != 0) {
                String[] originOrderby = sql.getOrderby();
                sql.clearOrderby();
                Arrays.stream(originOrderby).forEach(s -> {
                    if (userdefinedims.containsKey(s)) {
                        sql.addOrderby(userdefinedims.get(s));
                    } else {
                        sql.addOrderby(shortNumber2Num.get(s));
                    }
                });
            }
            // 行维度字段
            Arrays.stream(formula.getMultiRow().p1).forEach(
                    s -> {
                        // Row dimension columns are selected so each result row can be placed on
                        // its row.
                        sql.addSelectField(userdefinedims.containsKey(s) ? userdefinedims.get(s) : shortNumber2Num.get(s));
                    }
            );
            // Every mapped extension field column is selected, measures and non-measures alike.
            sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));
            List<Map<String, Object>> result = extService.queryMultiData(sql, formula);
            //科学计数法表示的数值转为普通数值
            if (!CollectionUtils.isEmpty(result) && fieldcals != null) {
                for (Map<String, Object> map : result) {
                    for (Map.Entry<String, String> extfield : fieldcals.entrySet()) {
                        if (map.containsKey(extfield.getKey())) {
                            Object o = map.get(extfield.getKey());
                            // Measure values whose text has an exponent become BigDecimal; for
                            // example the string "1.50E+3" becomes a BigDecimal equal to 1500.
                            // Lookups use the keys of fieldcals, so only values stored under those
                            // keys are converted.
                            if (o != null && (o.toString().indexOf("E") >= 0 || o.toString().indexOf("e") >= 0)) {
                                map.put(extfield.getKey(), new BigDecimal(o.toString()).stripTrailingZeros());
                            }
                        }
                    }
                }
            }
            // The result is wrapped in a one-entry map keyed by the formula's key, which is the
            // form fillMResult takes.
            Map<String, List<Map<String, Object>>> res = new HashMap<>(1);
            res.put(formula.getKey(), result);
            formula.fillMResult(res);
        }
    }

    /**
     * Returns an empty array when the parameter is empty. Otherwise, for "ent,amount" with ENT in
     * the short-code map, the result holds "ENT", plus "amount" only if a bcm_extmodelfield row
     * links it to the ext model.
     */
    private String[] getValidateMembers(FidmExtCommonFormula f, Map<String, String> shortNumber2Num, int index) {
        List<String> list = new ArrayList<>(8);
        // 表属性
        String dimAndMembers = getParam(f, index);
        if (StringUtils.isEmpty(dimAndMembers)) {
            return list.toArray(new String[0]);
        }
        String[] dim2MemArr = dimAndMembers.split(",");
        String extnumber = getParam(f, getExtModelIndex());
        // 校验扩展维模型
        QFilter extmodelFilter = new QFilter("number", "=", extnumber)
                .and("model.shownumber", "=", getParam(f, getModelIndex()));
        // The ext model is found once, by its number together with the model's shownumber, and
        // reused for every field check in the loop.
        DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extmodelFilter});

        for (String item : dim2MemArr) {
            // Empty items, as from "a,,b", are skipped; each non-dimension item costs one field
            // query.
            if (!StringUtils.isEmpty(item)) {
                // Dimension short codes are matched and added in upper case; any other item is
                // kept only if it is a field of the ext model.
                if (shortNumber2Num.containsKey(item.toUpperCase(Locale.ENGLISH))) {
                    list.add(item.toUpperCase(Locale.ENGLISH));
                } else {
                    // 判断字段列
                    QFilter fieldFilter = new QFilter("extmodelid", "=", extmodel.getLong("id"))
                            .and("extfield.number", "=", item);
                    DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number", new QFilter[]{fieldFilter});
                    if (!Objects.isNull(fieldCol)) {
                        list.add(item);
                    }
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * The index overrides below fix the parameter layout: model 0, ext model 1, dimensions and
     * members 2, measures 3.
     */
    @Override
    int getModelIndex() {
        return 0;
    }

    @Override
    int getExtModelIndex() {
        return 1;
    }

    @Override
    void updatebyVs(FidmExtCommonFormula f, List<String> left, List<String> right) {
        // 行列参数
        f.setMultiRow(new Pair(left.toArray(new String[0]), right.toArray(new String[0])));
        Map<String, String> shortNumber2Num = f.getShortNumber2Num();
        // 聚合维度
        f.addGroupby(getValidateMembers(f, shortNumber2Num, GROUP_INDEX));
        // 排序维度
        f.addOrderby(getValidateMembers(f, shortNumber2Num, ORDER_INDEX));
        // The asc parameter is parsed directly, so empty or non-numeric text throws
        // NumberFormatException; top is parsed only when non-empty.
        f.setAsc(Integer.parseInt(getParam(f, ASC_INDEX)));
        if (StringUtils.isNotEmpty(getParam(f, TOP_INDEX))) {
            f.setTop(Integer.parseInt(getParam(f, TOP_INDEX)));
        }
    }

    @Override
    int getDimsIndex() {
        return 2;
    }

    @Override
    int getMeasuresIndex() {
        return 3;
    }
}
