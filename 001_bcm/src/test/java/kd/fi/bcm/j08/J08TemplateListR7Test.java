package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;

/** J8: the report template list (round 7). */
class J08TemplateListR7Test {

    /**
     * btn_export_memcomb: of the chosen templates, T02 (saved by dimension) is exported, one sheet row per cell with its members; T03
     * (not by dimension) is named as left out.
     */
    @Test
    void memberCombinationsOfTemplatesSavedByDimensionAreExported() throws Exception {
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.withSheet("model.json", "templates.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:81,82", "item:btn_export_memcomb");
        assertTrue(out.endsWith("showMessage: 模板【Cash flow V0.0】是无维度报表模板，未导出。\n"), out);
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            Sheet sheet = book.getSheet("T02");
            for (Row row : sheet) {
                row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append(' '));
                rows.append('|');
            }
        }
        assertEquals("单元格 Account InternalCompany |A3 1001  |B3 1001 ICNone |A4 ANone  |B4 ANone ICNone |", rows.toString());
    }
}
