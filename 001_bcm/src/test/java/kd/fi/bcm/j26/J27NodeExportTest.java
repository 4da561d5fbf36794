/*
 * Runs the relation search's node export for the focused group and reads the workbook it produces.
 * The download key is cut from the host output, and the file is fetched from the platform's temp
 * file cache. The sheet's last row must hold G and its saved data source rule.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the relation search's merge node export (data as J27RelationExportTest; j26/nodeexport.json: G's saved data source rule 2, the node layout). */
class J27NodeExportTest {

    @Test
    void nodeExportOfTheFocusedGroupHandsItsSavedDataSourceRuleInAFile() throws Exception {
        // nodeexport.json supplies G's saved rule 2 and the node layout that the sheet follows.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/nodeexport.json").toString();
        // the export dialog answers "1": the focused group alone
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:nodeexport", "closed:nodeexport_confirm=\"1\"");
        // The file key is the text after this marker, up to the end of its line.
        String download = "client.addAction: download ";
        int at = out.indexOf(download) + download.length();
        // Try-with-resources closes both the cached stream and the workbook, even when an assert
        // fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(out.substring(at, out.indexOf('\n', at)));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            // getLastRowNum is zero-based, so 4 means five rows, and the data row is the last one.
            assertEquals(4, book.getSheetAt(0).getLastRowNum());
            // The cells print as their text, so the string is org number G and rule 2.
            assertEquals("G 2", book.getSheetAt(0).getRow(4).getCell(0) + " " + book.getSheetAt(0).getRow(4).getCell(1));
        }
    }
}
