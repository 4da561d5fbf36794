/*
 * Renders a table module into a Word document from a configured column list and row data. bind
 * clears the placeholder run, inserts an empty table at its paragraph and looks up the module
 * bookmark. createChart then either writes the data message into one cell or builds the full
 * table. getCellData supplies a header row plus data rows in column order, getColWidths supplies
 * percentage widths for the same columns, and getTitle supplies an optional title row merged
 * across all columns. Both paths end in moveBookmarkStart, which puts the module bookmark directly
 * before the table.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.util.TableTools;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureBookmarkHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;
import org.w3c.dom.Node;

public class TablePoi extends AbstractPoi {

    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) {
        // Alignment defaults to 2 and drives both the paragraph alignment and the table alignment.
        int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
        String moduleId = moduleProperties.getString("id");
        String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
        XWPFRun where = context.getWhere();
        XWPFDocument document = where.getDocument();
        XWPFParagraph paragraph = where.getParagraph();
        paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));
        where.setText("", 0);
        XmlCursor cursor = paragraph.getCTP().newCursor();
        XWPFTable xwpfTable = document.insertNewTbl(cursor);
        xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));
        // The lookup uses the module id and key; null lets moveBookmarkStart insert a new bookmark
        // instead.
        CTBookmark bookmark = PoiHelper.findBookMark(paragraph.getCTP(), new String[]{moduleId, bookMarkKey});
        createChart(xwpfTable, moduleProperties, bookmark);
    }

    public static void createChart(XWPFTable table, JSONObject moduleProperties, CTBookmark bookmark) {
        String moduleId = moduleProperties.getString("id");
        String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
        String resultCode = getDataCode(moduleProperties);
        // Any code other than "0000" replaces the table with one auto-width, centred cell showing
        // the data message, bookmarked at row 0, column 0, and then returns.
        if (!"0000".equals(resultCode)) {
            PoiHelper.deleteTable(table);
            String message = getDataMessage(moduleProperties);
            XWPFTableCell targetCell = table.insertNewTableRow(0).addNewTableCell();
            CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
            cellW.setType(STTblWidth.AUTO);
            targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
            targetCell.getCTTc().getPList().get(0).addNewPPr().addNewJc().setVal(STJc.CENTER);
            targetCell.setText(message);
            String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, 0, 0);
            PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
            moveBookmarkStart(table, moduleId, bookMarkKey, bookmark);
            return;
        }

        // Both lists are read from the same property array, so colWidths has one entry per header
        // column, which the per-cell width lookups below depend on.
        List<String[]> tableList = getCellData(moduleProperties);
        List<Integer> colWidths = getColWidths(moduleProperties);
        // Without column properties the method returns before clearing the table, drawing rows or
        // moving a bookmark.
        if (tableList == null) return;

        PoiHelper.deleteTable(table);

        int width = DisclosureJsonHelper.getValue(moduleProperties, "width", 15);
        int height = DisclosureJsonHelper.getValue(moduleProperties, "height", 10);
        // Width defaults to 15 and height to 10. withdConstant is the full width in the DXA units
        // set below, e.g. 15 × 567 = 8505.
        int withdConstant = width * 567;
        int sumVal = 0;
        for(Integer v : colWidths) {
            sumVal += v;
        }
        // The table width is the full width scaled by the summed percentages. For example, columns
        // 30, 35 and 35 sum to 100 and give 8505 × 100 / 100 = 8505.
        int tableWitdh = withdConstant * sumVal / 100;
        CTTblPr tablePr = table.getCTTbl().addNewTblPr();
        CTTblWidth tableWidth = tablePr.addNewTblW();
        tableWidth.setW(tableWitdh);
        tableWidth.setType(STTblWidth.DXA);
        String title = getTitle(moduleProperties);
        int start = 0;
        // A non-empty title adds row 0 and, through start, shifts every data row down by one.
        if (StringUtils.isNotEmpty(title)) {
            start = 1;
            XWPFTableRow targetRow = table.insertNewTableRow(0);
            CTHeight ht = targetRow.getCtRow().addNewTrPr().addNewTrHeight();
            // Every row, title included, gets a height of height × 36, e.g. 360 for the default
            // height 10.
            ht.setVal(BigInteger.valueOf((long)(height * 36)));

            // The title row gets one cell per header column so the merge below can span them all.
            // Only the first cell holds the title text, and each cell gets a bookmark from row 0
            // and its column.
            for(int j = 0; j < tableList.get(0).length; j++) {
                XWPFTableCell targetCell = targetRow.addNewTableCell();
                CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
                cellW.setType(STTblWidth.DXA);
                // A non-positive product (zero percentage) falls back to width 10. Otherwise the
                // cell gets its share, e.g. 8505 × 30 / 100 = 2551 after integer division.
                if (withdConstant * colWidths.get(j) <= 0) {
                    cellW.setW(10);
                } else {
                    cellW.setW(BigInteger.valueOf(withdConstant * colWidths.get(j) / 100));
                }
                targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
                targetCell.getCTTc().getPList().get(0).addNewPPr().addNewJc().setVal(STJc.CENTER);
                if (j == 0) {
                    targetCell.setText(title);
                } else {
                    targetCell.setText("");
                }
                String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, 0, j);
                PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
            }

            try {
                // Merges columns 0 through the last one in row 0 into a single cell. A failure is
                // logged and rethrown as KDBizException, which aborts the render.
                TableTools.mergeCellsHorizonal(table, 0, 0, tableList.get(0).length-1);
            } catch(Exception e) {
                logger.error("ModuleGeneral TableTools.mergeCellsHorizonal renderRow error", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }


        //表格内容部分
        for(int i = start; i < tableList.size()+start; i++) {
            XWPFTableRow targetRow = table.insertNewTableRow(i);
            CTHeight ht = targetRow.getCtRow().addNewTrPr().addNewTrHeight();
            ht.setVal(BigInteger.valueOf((long)(height * 36)));
            String[] strings = tableList.get(i-start);
            for(int j = 0; j < strings.length; j++) {
                XWPFTableCell targetCell = targetRow.addNewTableCell();
                CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
                cellW.setType(STTblWidth.DXA);
                if (withdConstant * colWidths.get(j) <= 0) {
                    cellW.setW(10);
                } else {
                    cellW.setW(BigInteger.valueOf(withdConstant * colWidths.get(j) / 100));
                }

                targetCell.setText(strings[j]);
                // The diagonal test uses the data index, while the bookmark name uses the table
                // row. For example, with a title the header's first cell is bookmarked from row 1,
                // column 0.
                if (i-start == j) {
                    String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, i, j);
                    PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
                }
            }
        }

        moveBookmarkStart(table, moduleId, bookMarkKey, bookmark);
    }

    //获取表格中所有的单元格数据（二维数组形式）
    private static List<String[]> getCellData(JSONObject moduleProperties) {
        List<String[]> cellData = new LinkedList<>();
        Map<String, Object> map = getData(moduleProperties);
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        // Returns null when the module has no column properties; createChart then returns without
        // drawing.
        if (tableProp == null || tableProp.size() == 0) return null;

        List<String> renameTitles = new ArrayList<>(tableProp.size());
        for (Object columnObject : tableProp) {
            JSONObject column = (JSONObject)columnObject;
            if (StringUtils.isNotEmpty(column.getString("column_name"))) {
                // A header label comes from column_name, then column_default_name, then the column
                // key itself.
                renameTitles.add(column.getString("column_name"));
            } else {
                if (StringUtils.isNotEmpty(column.getString("column_default_name"))) {
                    renameTitles.add(column.getString("column_default_name"));
                } else {
                    renameTitles.add(column.getString("column"));
                }
            }
        }
        // The header row is always the first entry, ahead of all data rows.
        cellData.add(renameTitles.toArray(new String[tableProp.size()]));

        List<Map<String, String>> rows = (List)map.get("list");
        // Each row's values are picked in property order by column key, with "" for missing keys.
        // For example, column a (named A) and column b, with row {a: 1}, give header [A, b] and
        // row [1, ""].
        for (Map<String, String> row : rows) {
            List<String> cells = new ArrayList(tableProp.size());
            for (Object columnObject : tableProp) {
                JSONObject column = (JSONObject)columnObject;
                String columnName = column.getString("column");
                if (row.containsKey(columnName)) {
                    cells.add(row.get(columnName));
                } else {
                    cells.add("");
                }
            }
            cellData.add(cells.toArray(new String[0]));
        }
        return cellData;
    }

    //根据json（moduleProperties）中的column_width数据，获取列宽度
    private static List<Integer> getColWidths(JSONObject moduleProperties) {
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProp == null || tableProp.size() == 0) return null;

        List<Integer> colWidths = new ArrayList<>(2);
        for (Object columnObject : tableProp) {
            JSONObject column = (JSONObject)columnObject;
            Long width = LongUtil.toLong(column.get("column_width"));
            // Values that convert to a positive long are kept. Anything else becomes a null
            // placeholder that receives a share computed below.
            if (width != null && width.longValue() > 0L) {
                colWidths.add(Integer.valueOf(width.intValue()));
            } else {
                colWidths.add(null);
            }
        }

        long nullCount = 0L;
        int sumVal = 0;

        for (Integer v : colWidths) {
            if (v == null) {
                nullCount += 1L;
                continue;
            }
            sumVal += v;
        }

        // Null slots split what is left of 100 equally by integer division, floored at 0. For
        // example, [30, null, null] gives (100 − 30) / 2 = 35, so [30, 35, 35]; [80, 40, null]
        // gives −20, so 0. With no null slots the widths are returned as given, even if they don't
        // sum to 100.
        if (nullCount > 0) {
            List<Integer> widths = new ArrayList<>(colWidths.size());
            // int minus long makes this a long division, cast back to int.
            Integer w = Integer.valueOf((int)((100 - sumVal) / nullCount));
            if (w.intValue() < 0) {
                w = Integer.valueOf(0);
            }
            for (Integer v : colWidths) {
                if (v == null) {
                    widths.add(w);
                    continue;
                }
                widths.add(v);
            }
            colWidths = widths;
        }

        return colWidths;
    }


    private static String getTitle(JSONObject moduleProperties) {
        // The title is visible by default. A hidden title yields "", so createChart adds no title
        // row.
        boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties, "title", "visible", true);
        String titleName = DisclosureJsonHelper.getValue(moduleProperties, "title", "name", "");
        return titleVisible ? titleName : "";
    }


    /**
     *
     * @method description 将书签节点移到表格前面，没有传入书签时先给表格插入一个新书签
     */
    private static void moveBookmarkStart(XWPFTable table, String moduleId, String bookMarkKey, CTBookmark bookmark) {
        // Nothing happens without a table, module id or key. tempBookmark holds either the passed
        // bookmark or one newly inserted on the table; if both are null, nothing is moved.
        if (table == null || kd.bos.util.StringUtils.isEmpty(moduleId) || kd.bos.util.StringUtils.isEmpty(bookMarkKey)) {
            return;
        }
        CTBookmark tempBookmark = bookmark;
        if (bookmark == null) {
            tempBookmark = PoiHelper.insertBookMark(table, moduleId, bookMarkKey);
        }
        if (tempBookmark != null) {
            Node tbl = table.getCTTbl().getDomNode();
            if (tbl != null && tbl.getParentNode() != null) {
                // DOM insertBefore removes the bookmark node from where it was and places it
                // immediately before the table element under the same parent.
                tbl.getParentNode().insertBefore(tempBookmark.getDomNode(), tbl);
            }
        }
    }
}
