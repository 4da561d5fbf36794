/*
 * Uploads its own S01.xls in place of the shared workbook, then runs Excel mapping on sheet
 * mapping 9 of the scheme whose source is JQ. It expects only the tip that there is no cell to
 * map.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;

/**
 * J26: Excel mapping of a desktop (JQ) source maps only source cells written as [row,col] (page and data as J26ExcelMappingTest,
 * j26/cell-xls.json; j26/jqsource.json: the scheme's source JQ; workbook S01.xls with the cells written without brackets).
 */
class J26JqMappingTest {

    @Test
    void aDesktopSourceWithoutBracketedCellsHasNothingToMap() throws Exception {
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("Balance");
            // B2 and B3 hold coordinates without brackets. Only cells written like the bracketed
            // [36,1] in the saved mapping of J26GroupSettingTest count as source cells.
            sheet.createRow(1).createCell(1).setCellValue("36,1");
            sheet.createRow(2).createCell(1).setCellValue("37,1");
            book.write(bytes);
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("S01.xls", "/bcm/S01.xls", new ByteArrayInputStream(bytes.toByteArray())));
        }
        // The JQ source file is copied over the shared cell mapping data, so the page and the
        // mapping stay the same while only the scheme's source changes.
        String data = J26Data.copy("j26/cell-xls.json", "j26/jqsource.json");
        J26Data.withSpread(data);
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data,
                "child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", "item:btn_excelmapping");
        assertTrue(out.endsWith("showTipNotification: 没有可映射的单元格。\n"), out);
    }
}
