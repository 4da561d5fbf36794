/*
 * Copies cell values from a serialized spreadsheet into reference formulas. initRpt parses the
 * JSON data into a SpreadManager and takes only the first sheet. For each cell position in the
 * map, it sets the value found there on every formula listed for that position.
 */
package kd.fi.bcm.spread.util;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.RefCalculate;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class RefCalculateUtils {
    public static void initRpt(Map<RefCalculate.CellInfo, List<RefFormula>> value, String data) {
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        Sheet sheet = sm.getBook().getSheet(0);
        for (Map.Entry<RefCalculate.CellInfo, List<RefFormula>> listEntry : value.entrySet()) {
            RefCalculate.CellInfo ck = listEntry.getKey();
            List<RefFormula> cv = listEntry.getValue();
            Object val = sheet.getCell(ck.row, ck.col).getValue();
            cv.forEach(e -> e.setValue(val));
        }
    }
}
