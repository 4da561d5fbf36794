/*
 * Writes a value into a POI cell by its runtime type. Null blanks the cell, any Number is stored
 * as a double, Boolean and Date keep their types, and anything else is written as its toString
 * text.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;

/** 按值的类型写入单元格 */
public class SXSSFUtil {

    public static void setCellValue(Cell cell, Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
