/*
 * Quotes a sheet name only when it must: Sheet1 stays as it is, 2024 becomes '2024', and A'B
 * becomes 'A''B'.
 */
package kd.fi.bcm.spread.formula.util;

/**
 * 单元格引用辅助
 */
public class CellReferenceHelper {

    private CellReferenceHelper() {
    }

    /**
     * 表名只含字母、数字、下划线且不以数字开头时原样返回，否则加单引号（内部单引号写两次）
     */
    public static String reviseSheetName(String sheetName) {
        if (sheetName == null || sheetName.isEmpty()) {
            return "";
        }
        // Character.isLetterOrDigit also accepts non-ASCII letters, so a Chinese sheet name stays
        // unquoted. The loop stops at the first character of any other kind.
        boolean plain = !Character.isDigit(sheetName.charAt(0));
        for (int i = 0; plain && i < sheetName.length(); i++) {
            char c = sheetName.charAt(i);
            plain = Character.isLetterOrDigit(c) || c == '_';
        }
        return plain ? sheetName : "'" + sheetName.replace("'", "''") + "'";
    }
}
