/*
 * Runs the disclosure dimension manager on a prepared data file, presses the export item with two
 * tree rows selected, and reads the sheet handed to the client. data builds that file by joining
 * two JSON fixtures, keeping one import template and optionally dropping the consolidation
 * schemes. export launches the form on the file and returns the launcher's transcript. The test
 * pulls the download URL out of the transcript, opens the cached workbook and compares its member
 * rows, then exports again without schemes to check the refusal.
 */
package kd.fi.bcm.j19;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.dimension.DiscDimensionManagerPlugin;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.j13.J13Data;

/**
 * J17: DiscDimensionManagerPlugin bar_export of the entity dimension of model 100 (j17/model100.json with
 * j19/entity-export.json: one entity import template, the members' organisation views): the members written to the exported
 * sheet, and the refusal when the organisation view tree has no node to focus.
 */
class J17DimensionExportTest {

    /**
     * Each string is one launcher step, run in order: form and plugin, data file, app and model
     * parameter, two boolean fields, a click on tree node 302, entry rows 0 and 1 selected, and
     * last the export item, so the selection exists before the export fires.
     */
    private static String export(Path file) throws Exception {
        return Launcher.run("form", "fidm_dimension", DiscDimensionManagerPlugin.class.getName(), "data:" + file, "app:fidm", "param:dmmodelid=22",
                "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=302", "select:treeentryentity=0,1", "item:bar_export");
    }

    /**
     * Rewrites the file that join returns, so the launched form reads the filtered records rather
     * than the raw join.
     */
    private static Path data(boolean schemes) throws Exception {
        Path file = J08Data.join("../j17/model100.json", "../j19/entity-export.json");
        JSONObject records = J13Data.read(file);
        // the entity template alone (the scenario's two would open the picker)
        records.getJSONArray("bos_importtemplate").removeIf(t -> ((JSONObject) t).getLongValue("id") != 44L);
        // Without the scheme table the organisation view tree has no node, which leads to the
        // refusal asserted at the end of the test.
        if (!schemes) {
            records.remove("bcm_cslscheme");
        }
        // UTF-8 is named so the Chinese text in the records survives the rewrite whatever the
        // platform default is.
        Files.write(file, records.toJSONString().getBytes("UTF-8"));
        return file;
    }

    @Test
    void theEntityMembersAreExportedAndNotWithoutAnOrganisationView() throws Exception {
        String out = export(data(true));
        String download = "client.addAction: download ";
        assertTrue(out.contains(download), out);
        // The URL runs from just after the marker to the end of that transcript line; indexOf with
        // a start position finds the newline after the marker, not an earlier one.
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        StringBuilder rows = new StringBuilder();
        try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            // Rows 0 to 3 are skipped and only rows from 4 on are compared; each row becomes its
            // cell texts, each closed by a bar, one line per row.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                for (org.apache.poi.ss.usermodel.Cell cell : sheet.getRow(r)) {
                    rows.append(cell).append('|');
                }
                rows.append('\n');
            }
        }
        // both members of the focused organisation view (DefaultScheme), each with its parent; the root Entity is left out
        assertEquals("Group|Group|Entity|DefaultScheme|\nNorth|North|Group|DefaultScheme|\n", rows.toString());
        // a model whose organisation views were never upgraded: the view tree is left without a node, so nothing is exported
        out = export(data(false));
        assertTrue(out.contains("showErrorNotification: 请先进入【应用体系列表】升级组织视图。\n")
                && out.endsWith("showTipNotification: 请先选择组织视图或分类\n") && !out.contains(download), out);
    }
}
