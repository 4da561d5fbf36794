/*
 * Joins a concat formula's arguments, 1 to 253 of them, into one string. An area argument is first
 * flattened into the joined values of its cells.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

/**
 * @description concat函数计算: concat(字符串1,字符串2,字符串3...) 比如：concat(A1:A2,"3")
 */
public class CONCATCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula f) {
        // Appends each value of paramMap in the map's iteration order with no separator, e.g.
        // values "ab" and "3" give "ab3".
        StringBuilder sb = new StringBuilder();
        paramMap.forEach((k, v) -> {
            sb.append(v);
        });
        f.setValue(sb.toString());
    }

    @Override
    protected int getMaxParamSize() {
        return 253;
    }

    @Override
    protected int getMinParamSize() {
        return 1;
    }

    /**
     * 对区域做计算:只支持对单个sheet范围内计算
     */
    @Override
    protected Object calcAreaRef(AreaReference param) {
        StringBuilder sb = new StringBuilder();
        CellReference[] area = param.getCells();
        int rowStart = area[0].getRow();
        int rowEnd = area[1].getRow();
        short colStart = area[0].getCol();
        short colEnd = area[1].getCol();

        // Walks the area row by row, left to right within a row, from the first corner cell to the
        // second. If the first corner's row or column lies past the second's, the loops run zero
        // times and the result is an empty string.
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                String cell = ExcelUtils.xy2Pos(c, r);
                // 支持嵌套引用公式计算后的值
                Object refValue = getRefValue(cell, new ParamItem(cell));
                // Only an Integer zero and an empty string are skipped, e.g. cells holding "x", 0
                // and "y" give "xy". A zero of any other numeric type is still appended.
                if (refValue instanceof Integer && ((Integer) refValue).intValue() == 0) {
                    // Do nothing
                } else if (refValue instanceof String && "".equals(refValue)) {
                    // Do nothing
                } else {
                    sb.append(refValue);
                }
            }
        }

        return sb.toString();
    }

}
