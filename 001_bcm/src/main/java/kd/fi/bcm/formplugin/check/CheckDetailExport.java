/*
 * initService loads the model's layout, turns its shown columns into an index-to-(sign, name) map
 * through CheckHelper, and queries the chosen records with one field per column. exportDetail
 * writes a header row and one row per result row, then hands the workbook to ExportUtil.
 * exportDetail runs initService itself when it has not run yet, and progress is reported after
 * each written row.
 */
package kd.fi.bcm.formplugin.check;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;

/**
 * Exports the entries of the chosen check records to one workbook, in the columns of the model's
 * check report layout. Amounts are rounded to the user's scale when one is given.
 */
public class CheckDetailExport {

    private final long modelId;
    private final List<Long> ids;
    private final String createType;
    private final String showStyle;
    /**
     * Null means amounts are written unrounded.
     */
    private final Integer scale;
    private final IntConsumer progress;
    /**
     * Set by initService; null means the layout is not loaded yet.
     */
    private Map<Integer, Pair<String, String>> columns;
    private DynamicObjectCollection rows;

    public CheckDetailExport(long modelId, List<Long> ids, String createType, String showStyle, Integer scale, IntConsumer progress) {
        this.modelId = modelId;
        this.ids = ids;
        this.createType = createType;
        this.showStyle = showStyle;
        this.scale = scale;
        this.progress = progress;
    }

    /** Reads the layout and the entries to export. */
    public void initService() {
        DynamicObject[] layouts = BusinessDataServiceHelper.load(CheckConstant.CHECKTMPL_LAYOUT,
                "id,iscompany,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder", new QFilter("model", "=", modelId).toArray());
        List<String> signs = new ArrayList<>(16);
        // Without a layout no columns are shown, and the records are treated as company-level
        // ("1").
        String isCompany = "1";
        if (layouts.length > 0) {
            isCompany = layouts[0].getString("iscompany");
            // Keeps only the shown entries, ordered by sortorder.
            signs = layouts[0].getDynamicObjectCollection("entryentity").stream().filter(e -> e.getBoolean("isshow"))
                    .sorted(Comparator.comparing(e -> e.getInt("sortorder"))).map(e -> e.getString("columnnumber")).collect(Collectors.toList());
        }
        columns = CheckHelper.getColumnConfigBySortedSign(signs, modelId, createType, isCompany);
        StringBuilder fields = new StringBuilder("id,number");
        // Signs starting with "entry" are read from the entry entity and aliased back to the sign,
        // so data.get(sign) finds them; e.g. "entrydebit" adds ",entryentity.entrydebit as
        // entrydebit" and "myentity" adds ",myentity as myentity".
        columns.values().forEach(p -> fields.append(p.p1.startsWith("entry") ? ",entryentity." : ",").append(p.p1).append(" as ").append(p.p1));
        rows = QueryServiceHelper.query(CheckConstant.FORM_CHECKRECORD, fields.toString(),
                new QFilter("id", "in", ids).toArray(), "number");
    }

    /** Writes the workbook and returns its download address. */
    public String exportDetail() {
        if (columns == null) {
            initService();
        }
        // SXSSF keeps only a window of 500 rows in memory; try-with-resources closes the workbook
        // after the file is written.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            Sheet sheet = wb.createSheet(showStyle == null ? "detail" : showStyle);
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue(ResManager.loadKDString("对账单号", "CheckDetailExport_0", "fi-bcm-formplugin", new Object[0]));
            // Column 0 holds the record number, so layout column i is written to sheet column i +
            // 1.
            columns.forEach((i, p) -> head.createCell(i + 1).setCellValue(p.p2));
            for (int r = 0; r < rows.size(); r++) {
                DynamicObject data = rows.get(r);
                Row row = sheet.createRow(r + 1);
                row.createCell(0).setCellValue(data.getString("number"));
                for (Map.Entry<Integer, Pair<String, String>> col : columns.entrySet()) {
                    Object value = data.get(col.getValue().p1);
                    if (value instanceof BigDecimal) {
                        // Rounds HALF_UP, e.g. 12.345 with scale 2 gives 12.35, before the value
                        // is written as a double.
                        BigDecimal num = scale == null ? (BigDecimal) value : ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
                        row.createCell(col.getKey() + 1).setCellValue(num.doubleValue());
                    } else if (value != null) {
                        // A referenced object is written by its number; a null value leaves the
                        // cell empty.
                        row.createCell(col.getKey() + 1).setCellValue(value instanceof DynamicObject
                                ? ((DynamicObject) value).getString("number") : value.toString());
                    }
                }
                if (progress != null) {
                    // Integer percentage of rows written, e.g. three rows give 33, 66 and 100;
                    // with no rows the loop never runs, so there is no division by zero.
                    progress.accept((r + 1) * 100 / rows.size());
                }
            }
            return ExportUtil.writeFile(wb, ResManager.loadKDString("明细对账报告", "CheckDetailExport_1", "fi-bcm-formplugin", new Object[0]) + ".xlsx");
        } catch (IOException e) {
            // I/O failures are rethrown unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
