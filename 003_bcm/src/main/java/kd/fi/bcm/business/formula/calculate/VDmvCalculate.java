/*
 * Evaluates OLAP value formulas. groupFormulas groups them, and for each formula in a group a
 * SQLBuilder selects the money measure, filtered by the formula's dimension members. The query
 * runs through OlapServiceHelper, the result set passes through resetZeroByOrgCurrency, and
 * fillBack receives it as a map.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.fi.bcm.business.formula.model.VDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class VDmvCalculate extends AbstractFidmCalculate<VDmvFormula> {

	/**
	 * Parameter position of the model.
	 */
	private static final int MODEL_INDEX = 0;
	/**
	 * Parameter position of the dimension and member list.
	 */
	private static final int DIMS_INDEX = 1;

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
		Map<ParamItem, List<VDmvFormula>> formulaGroup = groupFormulas(formulas);
		if (formulaGroup.size() == 0) {
			return;
		}
		formulaGroup.entrySet().forEach(fs -> {
			caculateOlapValue(fs.getValue());
		});
	}

	private void caculateOlapValue(List<VDmvFormula> formulas) {
		VDmvFormula common = formulas.get(0);
		String cube = common.getCube();
		Map<String, Integer> memberNum2Dseq = common.getMemberNum2Dseq();
		// The ordering map and the short-number map come from the first formula and are shared by
		// the whole group, so kvMap is cleared for each formula. Every filter key must have a
		// sequence.
		TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
		Map<String, String> shortNumber2Num = common.getShortNumber2Num();
		formulas.forEach(f -> {
			kvMap.clear();
			HashMultimap<String, String> dim2MembMap = getSqlFilterDims(f, shortNumber2Num, getParam(f, getDimsIndex()));
			// 根据公式中的计算条件判断
			if ((f.getMemberinAllCols("E") || f.getMemberinAllCols("BP")) && f.getUseEcDcPcStr() == Boolean.TRUE) {
				// 添加"C"栏
				f.addAllCols("C");
			}
			// Adding C beforehand means a C dimension is treated as a column and not as a filter.
			// Column dimensions are skipped here.
			dim2MembMap.asMap().forEach((k, v) -> {
				if (!f.getNumbersAllCols().contains(k))
					kvMap.put(k, v);
			});

			SQLBuilder sql = new SQLBuilder(cube);
			sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
			// Each filter dimension is also selected, so the result keys include it.
			kvMap.forEach((k, v) -> {
				sql.addSelectField(k);
				sql.addFilter(k, v.toArray(new String[0]));
			});
			List<String> cols = f.getNumbersAllCols();
			if (Objects.nonNull(cols) && cols.size() > 0) {
				sql.addSelectField(cols.toArray(new String[0]));
			}
			MDResultSet rs = OlapServiceHelper.queryData(sql);
			// resetZeroByOrgCurrency runs before asMap so that fillBack receives the adjusted
			// values.
			resetZeroByOrgCurrency(rs, f);
			Map<String, Object> result = rs.asMap();
			f.fillBack(result);
		});
	}
}
