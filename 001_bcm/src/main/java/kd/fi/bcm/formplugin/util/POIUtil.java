/*
 * Copies a sheet between XSSF workbooks cell by cell. Each non-null row is recreated with its
 * height. Each non-null cell gets its value and a style cloned into the target workbook. Column
 * widths and merged regions are copied last. Styles are cloned once per source style index through
 * the cache, so sharing one map across sheets avoids duplicate styles in the target.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.fi.bcm.formplugin.report.export.SheetInfo;

/** 跨工作簿复制工作表：值、样式、行高列宽、合并区域 */
public class POIUtil {

    /** styleCache 按源样式序号缓存目标样式，可为null */
    public static void copySheet(XSSFWorkbook targetWorkbook, XSSFSheet source, XSSFSheet target, SheetInfo sheetInfo,
            Map<Short, XSSFCellStyle> styleCache) {
        Map<Short, XSSFCellStyle> styles = styleCache == null ? new HashMap<>(16) : styleCache;
        int lastRow = source.getLastRowNum();
        // No SheetInfo, or a negative max row, keeps every row. Otherwise rows past the max are
        // dropped. Example: last row 99 with max 49 copies rows up to 49.
        if (sheetInfo != null && sheetInfo.getMaxRow() >= 0) {
            lastRow = Math.min(lastRow, sheetInfo.getMaxRow());
        }
        int maxCol = 0;
        for (int r = source.getFirstRowNum(); r <= lastRow; r++) {
            XSSFRow srcRow = source.getRow(r);
            if (srcRow == null) {
                continue;
            }
            XSSFRow newRow = target.createRow(r);
            newRow.setHeight(srcRow.getHeight());
            // getFirstCellNum is -1 for a row without cells, hence the clamp to zero.
            // getLastCellNum is one past the last cell, so the bound is exclusive.
            for (int c = Math.max(srcRow.getFirstCellNum(), 0); c < srcRow.getLastCellNum(); c++) {
                XSSFCell srcCell = srcRow.getCell(c);
                if (srcCell == null) {
                    continue;
                }
                // Tracks the highest column holding a cell, so widths are copied only up to that
                // column.
                maxCol = Math.max(maxCol, c);
                XSSFCell newCell = newRow.createCell(c);
                // The source style belongs to the source workbook, so a clone made in the target
                // workbook is set instead, keyed by the source style index.
                XSSFCellStyle style = styles.computeIfAbsent(srcCell.getCellStyle().getIndex(), k -> {
                    XSSFCellStyle s = targetWorkbook.createCellStyle();
                    s.cloneStyleFrom(srcCell.getCellStyle());
                    return s;
                });
                newCell.setCellStyle(style);
                copyValue(srcCell, newCell);
            }
        }
        for (int c = 0; c <= maxCol; c++) {
            target.setColumnWidth(c, source.getColumnWidth(c));
        }
        for (CellRangeAddress region : source.getMergedRegions()) {
            // Regions starting at or before the last copied row are kept, even when they reach
            // past it.
            if (region.getFirstRow() <= lastRow) {
                target.addMergedRegion(region.copy());
            }
        }
    }

    private static void copyValue(Cell src, Cell dest) {
        switch (src.getCellType()) {
            // Formulas are copied as text without cached results. Blank, error and other types
            // leave the new cell empty apart from its style.
            case NUMERIC:
                dest.setCellValue(src.getNumericCellValue());
                break;
            case BOOLEAN:
                dest.setCellValue(src.getBooleanCellValue());
                break;
            case FORMULA:
                dest.setCellFormula(src.getCellFormula());
                break;
            case STRING:
                dest.setCellValue(src.getStringCellValue());
                break;
            default:
                break;
        }
    }
}
