/*
 * Exports dimension members like its parent, but hides every column except name in the current
 * locale, number, parent name and number, and scheme name and number. Columns are matched by the
 * field keys in header row index 2.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.Arrays;
import java.util.List;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class DimOrgViewExportStrategy extends  DimensionMemberExportStrategy{

    /**
     * The logger is named after the parent class, so its entries appear under that class.
     */
    protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);


    @Override
    protected void setHiddenColumn(SXSSFSheet sheet, DimShortNumAndFieldMap dimShortNumAndFieldMap) {
        String langTag = Lang.get().getLocale().toString();
        //需要显示的列
        List<String> exportFields = Arrays.asList("name." + langTag, "number", "parent.name","parent.number","cslscheme.name","cslscheme.number");
        // Row index 2 must exist. Each cell up to its last one must exist and hold a string, or
        // the loop fails.
        int num = sheet.getRow(2).getLastCellNum();
        for (int i = 0; i < num ; i++) {
            SXSSFCell cell = sheet.getRow(2).getCell(i);
            // A column is hidden unless its key is one of the six kept fields. For example,
            // "name.zh_CN" stays visible only when the current locale is zh_CN.
            if(!exportFields.contains(cell.getStringCellValue())){
                sheet.setColumnHidden(i,true);
            }
        }
    }


}
