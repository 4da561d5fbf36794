package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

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

    /**
     * btn_sync_formulas: the formulas of the client sheet of each new template (T01, j08/syncformula.json: B4 = B3*2) are put into its
     * stored sheets in the background; the template's sync report says which cells changed. Templates not marked new are left alone.
     * (The button shows when the model's formula-sync parameter is on.)
     */
    @Test
    void formulasOfTheClientSheetAreSyncedIntoTheStoredSheets() throws Exception {
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(),
                "data:" + J08Data.withSheet("model.json", "templates.json", "syncformula.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "item:btn_sync_formulas");
        assertTrue(out.endsWith("showSuccessNotification: 模板公式批量同步修复中，请稍后查看结果。\n"), out);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null);
        for (int i = 0; i < 50 && !"3".equals(reports.get(0).getString("status")); i++) {
            Thread.sleep(100);
            reports = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status,reportdetails", null);
        }
        assertEquals("[80/3/data :Balance: B4。 rptdata :Balance: B4]", reports.stream()
                .map(r -> r.getString("template") + "/" + r.getString("status") + "/" + r.getString("reportdetails")).collect(Collectors.toList()).toString());
        assertEquals("B3*2", JsonSerializerUtil.toSpreadManager(BusinessDataServiceHelper.loadSingle(80L, "bcm_templateentity").getString("rptdata"))
                .getBook().getSheet(0).getCell(3, 1).getFormula());
    }
}
