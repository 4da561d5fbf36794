// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;
    private final CellStyle textStyle;

    public ExportSheetStyle(Workbook wb) {
        headStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
        textStyle = wb.createCellStyle();
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }
}
