// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.web.actions.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ExportWriter {
    /** The header block, rows 0 to 3 (data follow from row 4): the sheet's name, the field keys in row 2, their display names in row 3. */
    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        writeLine(wb, sheet, styles, new JSONArray(java.util.Collections.singletonList(format.name)), 0);
        writeLine(wb, sheet, styles, new JSONArray(new java.util.ArrayList<Object>(format.fields)), 2);
        JSONArray names = new JSONArray();
        for (String f : format.fields) {
            Map<String, Object> p = format.properties.get(f);
            names.add(p != null && p.get("DisplayName") != null ? p.get("DisplayName") : f);
        }
        writeLine(wb, sheet, styles, names, 3);
    }

    public static void writeLine(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONArray values, int rowIndex) {
        Row row = row(sheet, rowIndex);
        for (int i = 0; i < values.size(); i++) {
            set(row, i, values.get(i), rowIndex == 0 ? styles.getHeadStyle() : styles.getTextStyle());
        }
    }

    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject data, int rowIndex,
            ExportWriterFormat format, boolean withId, String fileName, boolean async) {
        Row row = row(sheet, rowIndex);
        for (int i = 0; i < format.fields.size(); i++) {
            // a field "<ref>.<field>" is read through the reference's nested object
            Object value = data;
            for (String part : data.containsKey(format.fields.get(i)) ? new String[] {format.fields.get(i)} : format.fields.get(i).split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).get(part) : null;
            }
            set(row, i, value, styles.getTextStyle());
        }
        return 1;
    }

    private static Row row(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private static void set(Row row, int col, Object value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellStyle(style);
        cell.setCellValue(value == null ? "" : value.toString());
    }
}
