/*
 * Writes templates into a new XSSF workbook, one sheet per template, and returns the path that
 * ImportAndExportUtil.writeFile gives for it. Each template's stored spread json (rptdata) is
 * turned back into a model by cells, and its first sheet's cells become rows. export writes cell,
 * value and formula, or only cell and formula. exportMemCombin writes one column per dimension
 * found in the template's cells. newSheet names each sheet after the template number and writes
 * the header row.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Exports templates to a workbook, one sheet per template, and returns its download url.
 */
public class TemplateExportPlugin {

    /** The cells of each template with their values and formulas, or only the cells with formulas. */
    public String export(String entityName, Object[] ids, String fileName, boolean isExportFormula) throws IOException {
        // Only id, number, name and rptdata are read, which is all that cells and newSheet use.
        List<DynamicObject> templates = QueryServiceHelper.query(entityName, "id,number,name,rptdata", new QFilter("id", "in", ids).toArray());
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (DynamicObject t : templates) {
                // In formula mode the layout is cell and formula; otherwise it is cell, value and
                // formula. The cell writes below must follow the same column indexes.
                Sheet sheet = newSheet(wb, t, isExportFormula ? new String[]{cellTitle(), formulaTitle()}
                        : new String[]{cellTitle(), ResManager.loadKDString("值", "TemplateExportPlugin_1", "fi-bcm-formplugin"), formulaTitle()});
                for (Cell c : cells(t)) {
                    // Formula mode skips cells without a formula, while value mode writes every
                    // cell of the sheet.
                    if (isExportFormula && !c.hasFormula()) {
                        continue;
                    }
                    // Row 0 holds the header, so getLastRowNum()+1 appends each cell after it.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    row.createCell(0).setCellValue(ExcelUtils.xy2Pos(c.getCol(), c.getRow()));
                    if (!isExportFormula) {
                        row.createCell(1).setCellValue(c.getValue() == null ? "" : String.valueOf(c.getValue()));
                    }
                    // The formula column is 1 or 2 depending on the layout chosen above.
                    row.createCell(isExportFormula ? 1 : 2).setCellValue(c.hasFormula() ? c.getFormula() : "");
                }
            }
            // A timestamp to the second is appended to the file name. The try block closes the
            // workbook after writing.
            return ImportAndExportUtil.writeFile(wb, fileName + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        }
    }

    /** The dimension members of each cell of the templates (those with "number" and "rptdata"). */
    public String exportMemCombin(List<DynamicObject> templates) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (DynamicObject t : templates) {
                List<Cell> cells = new ArrayList<>();
                // A LinkedHashSet keeps the dimensions in first-seen order, and that order becomes
                // the column order.
                Set<String> dims = new LinkedHashSet<>();
                for (Cell c : cells(t)) {
                    // Cells without dimension members are left out, and they add no columns.
                    if (!c.getMemberFromUserObjectDimNumbers().isEmpty()) {
                        cells.add(c);
                        dims.addAll(c.getMemberFromUserObjectDimNumbers().keySet());
                    }
                }
                List<String> titles = new ArrayList<>(dims);
                titles.add(0, cellTitle());
                Sheet sheet = newSheet(wb, t, titles.toArray(new String[0]));
                for (Cell c : cells) {
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    row.createCell(0).setCellValue(ExcelUtils.xy2Pos(c.getCol(), c.getRow()));
                    Map<String, String> members = c.getMemberFromUserObjectDimNumbers();
                    for (int i = 1; i < titles.size(); i++) {
                        // A cell without a member of a column's dimension gets an empty text.
                        row.createCell(i).setCellValue(members.getOrDefault(titles.get(i), ""));
                    }
                }
            }
            return ImportAndExportUtil.writeFile(wb, ResManager.loadKDString("模板成员组合_", "TemplateExportPlugin_3", "fi-bcm-formplugin")
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        }
    }

    private static List<Cell> cells(DynamicObject template) {
        List<Cell> cells = new ArrayList<>();
        String data = template.getString("rptdata");
        if (data != null && !data.isEmpty()) {
            // Only the first sheet is read. An empty rptdata gives no cells, so the template's
            // sheet holds just the header.
            JsonSerializerUtil.toSpreadManager(data).getBook().getSheet(0).iteratorCells(cells::add);
        }
        return cells;
    }

    private static Sheet newSheet(XSSFWorkbook wb, DynamicObject template, String[] titles) {
        String name = WorkbookUtil.createSafeSheetName(template.getString("number"));
        // Templates with the same number get suffixes, e.g. two numbered "T" become sheets "T" and
        // "T_1".
        for (int i = 1; wb.getSheet(name) != null; i++) {
            name = WorkbookUtil.createSafeSheetName(template.getString("number") + "_" + i);
        }
        Sheet sheet = wb.createSheet(name);
        Row head = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            head.createCell(i).setCellValue(titles[i]);
        }
        return sheet;
    }

    private static String cellTitle() {
        return ResManager.loadKDString("单元格", "TemplateExportPlugin_0", "fi-bcm-formplugin");
    }

    private static String formulaTitle() {
        return ResManager.loadKDString("公式", "TemplateExportPlugin_2", "fi-bcm-formplugin");
    }
}
