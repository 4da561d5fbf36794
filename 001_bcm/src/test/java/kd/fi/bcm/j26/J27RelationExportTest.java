/*
 * Runs the relation search's two exports on the joined fixtures and opens each produced workbook
 * to check its rows. Each test clicks an export item and finds the first download action in the
 * page log. It takes the text up to the line end as a temp file cache key and reads that file with
 * POI. The first test covers the ratio export; the second covers the merge structure export,
 * answered through its confirm dialog.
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

/**
 * J27: the relation search's exports (j26/invcase.json, j26/sheet.json, j26/paper.json: G's direct relation E1 -> E2;
 * j26/invcase-cube.json: the model's dimensions; j26/relexport.json: G audited and in force, the export templates and their layout).
 */
class J27RelationExportTest {

    @Test
    void exportHandsTheFocusedGroupsStaticRelationsAndItsDynamicRatiosAsFiles() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // opened for a period as the other pages open it; the tree focuses the group G
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:btn_export");
        // The page caches 39 as the selected node, which is the group G the tree focuses.
        assertTrue(out.contains("pageCache.put: nodeSelected = 39\n"), out);
        String download = "client.addAction: download ";
        // at is the index just past the first download prefix, where that file's cache key begins.
        int at = out.indexOf(download) + download.length();
        // A second download after the first shows two files were handed out: the static ratios and
        // the dynamic ratios.
        assertTrue(out.indexOf(download, at) > 0, out);
        // the static ratios' file: the header block, then G's relation (type 2, E1 holds E2)
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(out.substring(at, out.indexOf('\n', at)));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            // getLastRowNum is zero-based, so 4 means five rows: rows 0 to 3 are the header block
            // and row 4 is G's single relation.
            assertEquals(4, book.getSheetAt(0).getLastRowNum());
            assertEquals("2 E1 E2", book.getSheetAt(0).getRow(4).getCell(0) + " " + book.getSheetAt(0).getRow(4).getCell(1) + " "
                    + book.getSheetAt(0).getRow(4).getCell(2));
        }
    }

    @Test
    void theMergeStructureExportListsTheGroupAndItsChildrenInAFile() throws Exception {
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json").toString();
        // the export dialog answers "1": the focused group's own children
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:structexport", "closed:structexport_confirm=\"1\"");
        // The merge info export form opens on the way to the file.
        assertTrue(out.contains("showForm: bcm_mergeinfoexport\n"), out);
        String download = "client.addAction: download ";
        int at = out.indexOf(download) + download.length();
        // the layout's org columns (3, 4): G, then E1 under G
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(out.substring(at, out.indexOf('\n', at)));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            // A last row of 5 leaves rows 4 and 5 as data rows, one for G and one for E1.
            assertEquals(5, book.getSheetAt(0).getLastRowNum());
            // The double space comes from an empty cell 4 on G's row; E1's row carries G in that
            // cell.
            assertEquals("G  E1 G", book.getSheetAt(0).getRow(4).getCell(3) + " " + book.getSheetAt(0).getRow(4).getCell(4) + " "
                    + book.getSheetAt(0).getRow(5).getCell(3) + " " + book.getSheetAt(0).getRow(5).getCell(4));
        }
    }
}
