/*
 * Uploads a small workbook S01.xls before each test and drives the cell mapping page with its
 * spread child, checking the mapping shown and what is saved. The Balance sheet holds source
 * references at B2 and B3 (zero-based rows 1 and 2, column 1). Excel mapping places those
 * references on the template cells at the same positions. One test saves and reads mappingjson
 * back from bcm_iscellmappingdata. The other leaves the page, answering No and then Yes to the
 * save prompt, and checks that the store changes only on Yes.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;

/** J26: Excel mapping of a sheet mapping onto the source cells at the same places, saved or left (data j26/cell-xls.json, workbook S01.xls). */
class J26ExcelMappingTest {

    /**
     * Puts the spread child, sheet mapping 9, scheme 7 and model 6 ahead of the caller's steps, so
     * every run opens the same mapping.
     */
    private static String mapping(String data, String... steps) {
        String[] open = {"child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "param:sheetmappingid=\"9\"",
            "param:scheme=\"7\"", "param:KEY_MODEL_ID=\"6\""};
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, all);
    }

    /**
     * Runs before every test, so each test finds S01.xls under /bcm in the attachment file
     * service.
     */
    @BeforeEach
    void workbook() throws Exception {
        // try-with-resources closes the workbook and the stream once the bytes have been uploaded.
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("Balance");
            // Zero-based row 1, column 1 is cell B2. Its text is the source reference the mapping
            // should carry.
            sheet.createRow(1).createCell(1).setCellValue("[36,1]");
            sheet.createRow(2).createCell(1).setCellValue("[37,1]");
            book.write(bytes);
            // The finished workbook's bytes are wrapped in a new input stream, so the upload reads
            // the complete file.
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("S01.xls", "/bcm/S01.xls", new ByteArrayInputStream(bytes.toByteArray())));
        }
    }

    @Test
    void excelMappingMapsTheTemplatesCellsOntoTheSameSourceCellsAndSavesThem() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        String out = mapping(data, "item:btn_excelmapping", "item:btn_save");
        // B2 and B3 show the source cells at their own places; the saved B3 -> source (1,1) of the data gives way to (2,1)
        assertTrue(out.contains("{r=1, v=[B,2], c=1}") && out.contains("{r=2, v=[B,3], c=1}"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        String saved = J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson");
        // Keys are row#col: 1#1 maps to itself with [36,1], and 2#1 with [37,1], matching B2 and
        // B3.
        assertTrue(saved.contains("{\"1#1\":[\"1#1\",\"[36,1]\"]}") && saved.contains("{\"2#1\":[\"2#1\",\"[37,1]\"]}"), saved);
    }

    @Test
    void leavingWithUnsavedMappingsAsksAndSavesThemOnlyOnYes() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        // The stored mapping before any run, so the check after No can show it unchanged.
        String before = J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson");
        String no = mapping(data, "item:btn_excelmapping", "item:btn_exit", "confirm:exitPage=No");
        // No success tip may appear after the No answer, since leaving must not save.
        assertTrue(no.contains("showConfirm: 单元格映射发生变化，是否进行保存？ [exitPage]\n") && !no.contains("保存成功"), no);
        assertEquals(before, J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson"));
        // Yes on exit saves, so the last output is the success tip and the store now holds the 2#1
        // entry.
        assertTrue(mapping(data, "item:btn_excelmapping", "item:btn_exit", "confirm:exitPage=Yes").endsWith("showSuccessNotification: 保存成功\n"));
        assertTrue(J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson").contains("{\"2#1\":[\"2#1\",\"[37,1]\"]}"));
    }
}
