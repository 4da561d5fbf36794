/*
 * Works on the cell-mapping, dimension-mapping and execute-detail pages against data copied from
 * the j26 resources. A one-time setup puts the scheme's Excel attachment into the file service,
 * and the spread pages read it from there. Selections are fed as spread CELL_SELECT events. Each
 * page skips its first, load-time selection, so the tests send every selection twice. dimMapping
 * prefixes the shared model, mapping and scheme parameters for the combination-setting form. Tests
 * that save check the rewritten data file after the run.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;

/**
 * J26 cell mapping (data j26/cell-xls.json): sheet mapping 9 of scheme S01 maps sheet "Balance" of the scheme's Excel attachment
 * (S01.xls, kept in the file service) onto template T01.
 */
class J26IntegrationActionsTest {

    /**
     * Runs once before all tests. It builds S01.xls in memory and uploads it, so every page that
     * loads sheet mapping 9 finds the workbook.
     */
    @BeforeAll
    static void attachment() throws Exception {
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A sheet called "Other" comes first. The spread page must therefore find "Balance" by
            // the mapping's sheet name rather than by position.
            book.createSheet("Other").createRow(0).createCell(0).setCellValue("x");
            Sheet sheet = book.createSheet("Balance");
            sheet.createRow(0).createCell(0).setCellValue("Item");
            sheet.getRow(0).createCell(1).setCellValue("Amount");
            sheet.createRow(1).createCell(0).setCellValue("Cash");
            // The cell holds the text "[36,1]". The tests later expect exactly this string as the
            // source value stored in a mapping.
            sheet.getRow(1).createCell(1).setCellValue("[36,1]");
            book.write(out);
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("S01.xls", "/bcm/S01.xls", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    @Test
    void sourceSpreadShowsTheMappedSheetOfTheSchemesWorkbookLocked() throws Exception {
        // then the user's selection (the first, made while loading, is skipped) is kept for the mapping page
        String sel = "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}";
        String out = J26Data.form("bcm_iscellmappingspread", ISSchemeCellMapppingSpreadPlugin.class, J26Data.copy("j26/cell-xls.json"),
                "param:sheetmappingid=\"9\"", sel, sel);
        // the first workbook sheet named as the mapping's: its values, then the whole sheet locked
        assertTrue(out.startsWith("pageCache.put: jqsheetname = Balance\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: jqreport.updataValue[[{r=0, v=Item, c=0}, {r=0, v=Amount, c=1}, {r=1, v=Cash, c=0}, "
                + "{r=1, v=[36,1], c=1}]]\nclient.invokeControlMethod: jqreport.lockSheet[[jqreport_sp]]\npageCache.put: KEY_SPREAD_MODEL = "), out);
        // jqreport_data_1 is cached empty by the skipped first selection, and jqreport_data holds
        // the user's selection.
        assertTrue(out.contains("pageCache.put: jqreport_data_1 = \n") && out.contains("pageCache.put: jqreport_data = {\"selCols\":[1],\"selRows\":[1]}\n"), out);
    }

    @Test
    void mappingPageShowsTheSavedMappingsAndOpensTheSheetListAndGroupSetting() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        // Mapping page for model 6. The sheet-list button opens the sheet list in single
        // selection, and group setting opens with template 51 and no saved grouping.
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", "item:btn_changesheet", "item:btn_groupsetting");
        // the saved mapping B2 -> source cell (1,1) shown on the template as the source's position
        assertTrue(out.contains("client.invokeControlMethod: bcmreport.updataValue[[{r=2, v=[B,2], c=1}]]\n"), out);
        assertTrue(out.contains("showForm: bcm_iscellmappingspread {sheetmappingid=9}\nshowForm: bcm_issheetmapping {multiSelect=false}\n"
                + "showForm: bcm_isgroupsetting4export {modelId=6, template_id=51, groupSetting=null}\n"), out);
    }

    /**
     * Builds the step list for the combination-setting form. Model 7, mapping 11 and scheme 7 fill
     * the first three slots, and the caller's steps are copied in after them in their order.
     */
    private static String dimMapping(String data, String... steps) {
        String[] all = new String[3 + steps.length];
        all[0] = "param:KEY_MODEL_ID=\"7\"";
        all[1] = "param:dimmapid=11";
        all[2] = "param:schemeid=7";
        System.arraycopy(steps, 0, all, 3, steps.length);
        return J26Data.form("bcm_isdimmemberandcomsetting", ISDimMemberAndComSettingPlugin.class, data, all);
    }

    @Test
    void combinationRowTypedIntoTheSheetIsSavedWithItsTargetAndSourceMembers() throws Exception {
        // mapping 11 (data j26/dimmap-savedrow.json) holds one saved row (group 1) on sheet row 2; a second row typed on row 3
        String data = J26Data.copy("j26/dimmap-savedrow.json");
        // Types a row on sheet row 3: target member A1 in column 2, operator 减 in 3, scope 等于 in
        // 4, and source members 1001 and O1 in 5 and 6.
        String typed = "spread:UPDATE_MULVALUE={\"values\":[{\"r\":3,\"c\":2,\"v\":\"A1\"},{\"r\":3,\"c\":3,\"v\":\"减\"},"
                + "{\"r\":3,\"c\":4,\"v\":\"等于\"},{\"r\":3,\"c\":5,\"v\":\"1001\"},{\"r\":3,\"c\":6,\"v\":\"O1\"}]}";
        // the same row as the saved one (operator 加) is refused
        assertTrue(dimMapping(data, typed.replace("减", "加"), "item:bar_save").endsWith("exception: kd.bos.exception.KDBizException: 第3行与第4行数据重复。\n"));
        String out = dimMapping(data, typed, "item:bar_save");
        // After save each member cell is redrawn as number|name, which shows the typed numbers
        // were resolved to members.
        assertTrue(out.contains("{r=3, v=A1|Cash, c=2}") && out.contains("{r=3, v=1001|Cash at bank, c=5}, {r=3, v=O1|Org 1, c=6}]]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_isgroupmap");
        assertEquals(2, rows.size());
        JSONObject row = rows.getJSONObject(1);
        // The new row takes group 2, following the saved group 1.
        assertEquals(2, row.getIntValue("group"));
        // operator and scope kept as their codes (减 = -1, 等于 = 1)
        assertEquals("-1", row.getString("computeoprt"));
        // Scope and members are stored by code and id: target 94 from A1, sources 95 and 96 from
        // 1001 and O1, in column order.
        assertEquals("1", row.getJSONArray("isgroupsrcmapentry").getJSONObject(0).getString("scope"));
        assertEquals(94L, row.getJSONArray("isgrouptargmapentry").getJSONObject(0).getLongValue("tarmember"));
        assertEquals(95L, row.getJSONArray("isgroupsrcmapentry").getJSONObject(0).getLongValue("srcmember"));
        assertEquals(96L, row.getJSONArray("isgroupsrcmapentry").getJSONObject(1).getLongValue("srcmember"));
    }

    @Test
    void savedRowIsRedrawnAndTheSelectedRowDeleted() throws Exception {
        String data = J26Data.copy("j26/dimmap-savedrow.json");
        // Loading redraws the saved row on sheet row 2. Selecting row 2 and deleting then removes
        // that sheet row and the stored row.
        String out = dimMapping(data, "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[2]}", "item:bar_delrow");
        assertTrue(out.contains("report.updataValue[[{r=2, v=1, c=0}, {r=2, v=A1|Cash, c=2}, {r=2, v=加, c=3}, {r=2, v=等于, c=4}, "
                + "{r=2, v=O1|Org 1, c=6}, {r=2, v=1001|Cash at bank, c=5}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.deleteRow[[{count=1, index=2}]]\n"), out);
        // The deleted row was the mapping's only one, so the store no longer holds the
        // bcm_isgroupmap key.
        assertFalse(J26Data.read(data).containsKey("bcm_isgroupmap"));
    }

    @Test
    void selectedMappedCellOfTheTemplateIsUnmapped() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        // the page's first selection is the one made while loading (skipped); the user's selects the mapped B3 (row 2, col 1)
        String sel = "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[1]}";
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", sel, sel, "item:btn_delete");
        // Delete clears the selected template cell and empties the cached mappings. hasModify is
        // set, so the change still needs a save.
        assertTrue(out.contains("pageCache.put: bcmreport_data = {\"selCols\":[1],\"selRows\":[2]}\n"
                + "client.invokeControlMethod: bcmreport.updataValue[[{r=2, v=null, c=1}]]\n"), out);
        assertTrue(out.endsWith("pageCache.put: bcm_cache_data = {}\npageCache.put: hasModify = true\n"), out);
    }

    @Test
    void executeDetailOpenedFromATraceLinkQueriesTheConvertedRowsOfTheSchemesTablesAndSwitchesSteps() throws Exception {
        // opened as LinkQueryService opens it (data j26/di.json: DI scheme 32, its table route FY2024/M_M01 -> t_di_32_1(_cp), mapping
        // "account-acct", execute record 87); the period is not open
        String out = J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, J26Data.copy("j26/di.json"), "param:modelId=8",
                "param:schemeId=32", "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84",
                "param:periodNumber=\"M_M01\"", "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "param:linkId=501", "item:btn_look",
                "tabselect:tabap=tabpageap", "tabselect:tabap=tabpageap2", "item:btn_turn");
        // The scheme's extension table and its _cp table are resolved from the FY2024/M_M01 route
        // and cached before any query.
        assertTrue(out.contains("pageCache.put: extendstable = t_di_32_1\npageCache.put: extendstable_cp = t_di_32_1_cp\n"), out);
        // the converted rows of the traced record: id, source and target columns of the mapping, the scheme's metric
        assertTrue(out.contains("reportfilterap.search[{otherFilter= and ftraceid = 501, curStep=step2, columnNames=[fidnew, facct_s, faccount_t, "
                + "famount_s, fmsg, fmatchingstatus], isSrc=DI,"), out);
        // btn_look needs a converted row to be selected. Here none is, so it only tips.
        assertTrue(out.contains("showTipNotification: 请选择一条转换的数据\n"), out);
        // the import tab: the imported rows' columns
        assertTrue(out.contains("curStep=step1, columnNames=[facct, famount, fdatafrom], isSrc=DI,"), out);
        // the export tab: the stored rows, each its own trace
        assertTrue(out.contains("reportfilterap.search[{otherFilter= and fidnew = ftraceid , curStep=step3, columnNames=[fidnew, faccount_t, "
                + "famount_sum_s, fmsg, folapstatus], isSrc=DI,"), out);
        // btn_turn is refused because the period is not open, and it is the last thing logged.
        assertTrue(out.endsWith("showTipNotification: 当前期间未开启，不能操作。\n"), out);
    }

    @Test
    void sourceCellSelectedBesideTheTemplateCellIsMappedAndSaved() throws Exception {
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        // each page's first selection is the load-time one (skipped): source cell (1,1) [36,1], then template cell B2 (1,1)
        String src = "spread@bcm_iscellmappingspread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}";
        String tpl = "spread:CELL_SELECT={\"selRows\":[1],\"selCols\":[1]}";
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data,
                "child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", src, src, tpl, tpl, "item:btn_mapping", "item:btn_save");
        // the source page shows the sheet; its selected cell lights the template cell already mapped to it (B3)
        assertTrue(out.contains("child.pageCache.put: jqreport_data = {\"selCols\":[1],\"selRows\":[1]}\n"
                + "client.invokeControlMethod: bcmreport.setCellStyle[[{cc=1, rc=1, r=2, style={bkc=#00ff00}, c=1}]]\n"), out);
        // mapped: the template cell shows the source position, both selections are used up, then saved
        assertTrue(out.contains("client.invokeControlMethod: bcmreport.updataValue[[{r=1, v=[B,2], c=1}]]\nchild.pageCache.put: jqreport_data = null\n"), out);
        // Mapping clears the child's selection, so a new pair of selections is needed for the next
        // mapping.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功\n"), out);
        JSONObject saved = J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0);
        // mappingjson keeps one "fixed" list. Each entry maps a template cell "row#col" to the
        // source "row#col" and the source value. "2#1" is B3's earlier mapping, and "1#1" is B2's
        // new one, both pointing at source cell 1#1, whose value is [36,1].
        assertEquals("{\"data\":[{\"fixed\":[{\"2#1\":[\"1#1\",\"[36,1]\"]},{\"1#1\":[\"1#1\",\"[36,1]\"]}]}]}", saved.getString("mappingjson"));
    }
}
