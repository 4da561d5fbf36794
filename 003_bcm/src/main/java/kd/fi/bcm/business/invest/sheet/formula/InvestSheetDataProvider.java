/*
 * Supplies formula variable values from a sheet. Keys written as Excel positions are read from
 * that cell, preferring its "number" user object over its displayed value. Any other key, and any
 * missing value, yields 0.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 投资台帐表公式公式变量处理
 */
public class InvestSheetDataProvider implements IExternalDataProvider {

    /**
     * matches() requires the whole key to fit, so only uppercase letters followed by digits pass;
     * "a1" and "$A$1" do not.
     */
    private static final Pattern pattern = Pattern.compile("[A-Z]+\\d+"); //A1,AA1这类Excel坐标
    private Sheet sheet;

    public InvestSheetDataProvider(Sheet sheet) {

        this.sheet = sheet;
    }

    @Override
    public Object get(String key) {
        if (sheet == null)
            return null;
        if (isCorrectCellAxis(key)) {
            Point point = ExcelUtils.pos2Point(key);
            // pos2Point returns the column as x and the row as y. Passing false here reads the
            // cell without asking the sheet to create it.
            Cell refCell = sheet.getCell(point.y, point.x, false);
            Object value = null;
            if (refCell != null) {
                value = refCell.getUserObject().getUserObject("number");
                // A null or blank "number" falls back to the cell value, and a missing cell or
                // null value ends up as 0.
                if (value == null || StringUtils.isBlank(value.toString()))
                    value = refCell.getValue();
            }
            return value == null ? 0 : value;
        }
        return 0;
    }

    @Override
    public boolean containsKey(String key) {

        return isCorrectCellAxis(key);
    }

    public static boolean isCorrectCellAxis(String axis) {

        return pattern.matcher(axis).matches();
    }
}
