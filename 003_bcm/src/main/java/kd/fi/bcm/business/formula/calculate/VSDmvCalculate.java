/*
 * Computes VSDmv formulas from a cube's OLAP data. The formulas are grouped, and each formula
 * becomes one query. Its filters come from its dimension parameter. Its selected fields come from
 * its group-by parameter or its filter dimensions, plus its all-columns list. The first formula of
 * each group supplies the cube, the dimension order and the short-number map for the whole group.
 * Each result set goes through resetZeroByOrgCurrency and then the formula's fillBack; a failing
 * query records the exception on that formula instead.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VSDmvCalculate extends AbstractFidmCalculate<VSDmvFormula> {
	
    /**
     * Positions in the formula's parameter list: 0 is the model, 1 the dimension filters and 3 the
     * group-by members.
     */
    private static final int MODEL_INDEX = 0;
    private static final int DIMS_INDEX = 1;
    private static final int GROUPBY_INDEX = 3;
    private static final int DEFAUT_SIZE = 10000;

    @Override
    int getModelIndex() {
        return MODEL_INDEX;
    }

    @Override
    int getDimsIndex() {
        return DIMS_INDEX;
    }

    @Override
    protected void execCalculate(List formulas) {
        if (formulas.isEmpty()) {
            return;
        }

        // Each group is computed on its own; an empty grouping ends the run with nothing queried.
        Map<ParamItem, List<VSDmvFormula>> formulaGroup = groupFormulas(formulas);
        if (formulaGroup.size() == 0) {
            return;
        }

        formulaGroup.entrySet().forEach(entry -> caculateOlapValue(entry.getValue()));
    }

    private void caculateOlapValue(List<VSDmvFormula> formulas) {
        VSDmvFormula common = formulas.get(0);
        String cube = common.getCube();
        Map<String, Integer> memberNum2Dseq = common.getMemberNum2Dseq();
        // Orders filters by each dimension's sequence number, so the query lists them in dimension
        // order. The map is cleared and reused for each formula.
        TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
        Map<String, String> shortNumber2Num = common.getShortNumber2Num();

        formulas.forEach(formula -> {
            Set<String> filedsselected = new HashSet(16);
            kvMap.clear();
            HashMultimap<String, String> dim2MembMap = getSqlFilterDims(formula, shortNumber2Num, getParam(formula, getDimsIndex()));
            // With the EcDcPc option on, a formula that has E or BP among its all-columns
            // dimensions also gets C added to that list.
            if (formula.getUseEcDcPcStr() == Boolean.TRUE) {
                if (formula.getMemberinAllCols("E") || formula.getMemberinAllCols("BP")) {
                    formula.addAllCols("C");
                }
            }

            // Dimensions in the all-columns list get no filter here; they are added further down
            // as selected fields instead.
            dim2MembMap.asMap().forEach((k, v) -> {
                if (!formula.getNumbersAllCols().contains(k)) {
                    kvMap.put(k, v);
                }

            });
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            List<String> groupList = VSDmvFormula.getNeedListByIndex(shortNumber2Num, formula, VSDmvCalculate.this.GROUPBY_INDEX);
            if (!CollectionUtils.isEmpty(groupList)) {
                groupList.forEach(e -> {
                    filedsselected.addAll(groupList);
                });
            }

            sql.setTop(10000);
            // Without a group-by list, each filtered dimension is also selected, so rows come back
            // split by those dimensions' members.
            kvMap.forEach((k, v) -> {
                if (CollectionUtils.isEmpty(groupList)) {
                    filedsselected.add(k);
                }

                sql.addFilter(k, v.toArray(new String[0]));
            });
            List<String> cols = formula.getNumbersAllCols();
            if (Objects.nonNull(cols) && cols.size() > 0) {
                filedsselected.addAll(cols);
            }

            sql.addSelectField(filedsselected.toArray(new String[0]));
            MDResultSet rs = null;

            // If the query or the reset throws, only this formula skips fillBack; the return
            // leaves the lambda, not the loop over formulas.
            try {
                rs = OlapServiceHelper.queryData(sql);
                this.resetZeroByOrgCurrency(rs, formula);
            } catch (Exception e) {
                log.error(e);
                formula.setException(e);
                return;
            }

            formula.fillBack(rs);
        });
    }

    /**
     * Returns the parameter at index as text: a StringExpr's value, otherwise the parameter's
     * toString. The initial blank is always overwritten.
     */
    public String getParam(Formula formula, int index) {
        ParamItem modelParam = formula.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr)modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }

        return paramStr;
    }

}
