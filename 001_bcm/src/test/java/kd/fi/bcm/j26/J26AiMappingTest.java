/*
 * Checks smart mapping on the cell mapping page. aiMapped builds a source workbook and a template
 * that share headers but list their rows in swapped order. It stores both, opens the page with its
 * spread child and takes smart mapping, so both must be in place before the steps run. One test
 * saves the result and the other undoes it first; each checks the page's recorded output and the
 * mapping JSON saved in the copied data file.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** J26: smart mapping pairs each unmapped template cell with the source cell under the same headers (data j26/cell-xls.json + j26/aimap.json). */
class J26AiMappingTest {

    /** The source workbook S01.xls and the template (Cash over Loans left of B2:B3, Closing above) stored in the data; the mapping page
     * opened on them, smart mapping taken, then the given items. */
    private static String aiMapped(String data, String... more) throws Exception {
        // The source sheet puts Loans in row 2 and Cash in row 3 under Closing in B1, the reverse
        // of the template, so matching by header gives a different answer from matching by
        // position.
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("Balance");
            sheet.createRow(0).createCell(1).setCellValue("Closing");
            sheet.createRow(1).createCell(0).setCellValue("Loans");
            sheet.getRow(1).createCell(1).setCellValue("[37,1]");
            sheet.createRow(2).createCell(0).setCellValue("Cash");
            sheet.getRow(2).createCell(1).setCellValue("[36,1]");
            book.write(bytes);
            // The source is uploaded to the attachment file service as S01.xls under /bcm/S01.xls
            // before the page opens.
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("S01.xls", "/bcm/S01.xls", new ByteArrayInputStream(bytes.toByteArray())));
        }
        // the template: Cash over Loans left of the area B2:B3, Closing above it
        SpreadManager sm = new SpreadManager("Sheet1", null);
        // Cells are addressed row then column, so Closing lands in B1 and Cash and Loans in A2 and
        // A3; B2 therefore sits beside Cash and B3 beside Loans.
        sm.getBook().getSheet(0).getCell(0, 1, true).setValue("Closing");
        sm.getBook().getSheet(0).getCell(1, 0, true).setValue("Cash");
        sm.getBook().getSheet(0).getCell(2, 0, true).setValue("Loans");
        // One area anchored at B2 covers B2:B3 with empty row and column dimension domains; these
        // two cells are the ones smart mapping can fill.
        sm.getAreaManager().addArea(new PositionInfo("B2", "B2:B3"), new RowDimDomain(), new ColumnDimDomain());
        JSONObject store = J26Data.read(data);
        // The same serialised template goes into both rptdata and data of the first template
        // entity, and the whole store is then written back so the page loads this template.
        store.getJSONArray("bcm_templateentity").getJSONObject(0).fluentPut("rptdata", JsonSerializerUtil.toJson(sm)).put("data", JsonSerializerUtil.toJson(sm));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The child step binds the spread plugin to the page's spread control, the parameters pick
        // sheet mapping 9, scheme 7 and model 6, and the last step takes smart mapping.
        String[] steps = {"child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "param:sheetmappingid=\"9\"",
            "param:scheme=\"7\"", "param:KEY_MODEL_ID=\"6\"", "item:btn_aimapping"};
        // The caller's steps are appended after smart mapping, so they act on its result.
        String[] all = java.util.Arrays.copyOf(steps, steps.length + more.length);
        System.arraycopy(more, 0, all, steps.length, more.length);
        return J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, all);
    }

    @Test
    void aiMappingMapsTemplateCellsOntoTheSourceCellsWithTheSameHeadersAndSavesThem() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json", "j26/aimap.json");
        String out = aiMapped(data, "item:btn_save");
        // Cash (B2) takes the source's Cash cell B3 and Loans (B3) its B2, not the cells at their own places
        assertTrue(out.contains("{r=1, v=[B,3], c=1}") && out.contains("{r=2, v=[B,2], c=1}"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        String saved = J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson");
        // Keys are row#column, zero-based: template 1#1 (B2, Cash) maps to source 2#1 (B3) with
        // that cell's value, and 2#1 (B3, Loans) maps to 1#1 (B2).
        assertTrue(saved.contains("{\"1#1\":[\"2#1\",\"[36,1]\"]}") && saved.contains("{\"2#1\":[\"1#1\",\"[37,1]\"]}"), saved);
    }

    /** Smart mapping taken back before saving: its cells emptied, no pair saved. */
    @Test
    void removingTheSmartMappingClearsItsCellsAndSavesNoPair() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json", "j26/aimap.json");
        String out = aiMapped(data, "item:btn_removeaimapping", "item:btn_save");
        // the two cells the smart mapping filled are emptied, and the save keeps no pair
        assertTrue(out.contains("bcmreport.updataValue[[{r=1, v=null, c=1}, {r=2, v=null, c=1}]]\npageCache.put: bcm_cache_data = {}\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        // After the undo, the save stores an empty data array and keeps no pair.
        assertEquals("{\"data\":[]}", J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson"));
    }
}
