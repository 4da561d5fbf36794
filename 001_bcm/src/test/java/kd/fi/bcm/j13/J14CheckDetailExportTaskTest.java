/*
 * Tests the check detail export in two stages. First the check page is driven to tick a record and
 * press export, and the test checks the job form it opens with the task class and its parameters.
 * Then the task is run directly with those same parameters. Its output must report success with a
 * file URL. The workbook is read back from the temporary file cache with POI, and cells of the
 * first sheet are checked.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J14: the detail report of the check records ticked on the check page, exported by the background task the page starts. */
class J14CheckDetailExportTaskTest {

    @Test
    void tickedRecordsAreExportedToAWorkbook() throws Exception {
        Path data = J13Data.copy("checkrecord.json");
        // createtype is set at init and record 7001 ticked before the export item is pressed.
        String page = Launcher.run("form", "bcm_checkmainpage", "kd.fi.bcm.formplugin.check.CheckMainPagePlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1001", "init:createtype=\"1\"", "select:billlistap=bcm_checkrecord:7001", "item:btn_exportdetail");
        // userScale=null shows the page passes no scale when none is set; the second test supplies
        // one.
        assertTrue(page.contains("showForm: bos_jobform {taskClassname=kd.fi.bcm.formplugin.check.CheckDetailExportTask, "
                + "params={showStyle=numbername, ids=[7001], createType=1, userScale=null, modelId=1001}}"), page);

        // The task gets the same values the job form received, as key=value steps.
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.check.CheckDetailExportTask", "data:" + data,
                "modelId=1001", "ids=[7001]", "createType=\"1\"", "showStyle=\"numbername\"");
        // The URL is everything up to the next comma or brace, and only counts when success=true
        // follows it.
        Matcher url = Pattern.compile("fileUrl=([^,}]+), success=true").matcher(out);
        assertTrue(url.find(), out);
        // try-with-resources closes the workbook and the stream in turn.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the header and row 1 the first exported record, CK0001.
            assertEquals("对账单号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("CK0001", sheet.getRow(1).getCell(0).getStringCellValue());
        }
    }

    // J14: the check detail export task (CheckDetailExportTask) with the model's layout and the user's scale.
    /**
     * The model's check layout shows the debit column (j13/checkscale.json); CK0001's debit 1234.567 is written rounded to the user's scale
     * of one decimal, under the column's name.
     */
    @Test
    void debitColumnOfTheLayoutWrittenAtTheUsersScale() throws Exception {
        // checkscale.json is layered over checkrecord.json to add the model's layout showing the
        // debit column.
        Path data = J08Data.join("../j13/checkrecord.json", "../j13/checkscale.json");
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.check.CheckDetailExportTask", "data:" + data,
                "modelId=1001", "ids=[7001]", "createType=\"1\"", "showStyle=\"numbername\"", "userScale=1");
        Matcher url = Pattern.compile("fileUrl=([^,}]+), success=true").matcher(out);
        assertTrue(url.find(), out);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("借方金额", sheet.getRow(0).getCell(1).getStringCellValue());
            // 1234.567 at one decimal gives 1234.6; the compare is exact, so the cell must store
            // the rounded number.
            assertEquals(1234.6, sheet.getRow(1).getCell(1).getNumericCellValue());
        }
    }
}
