/*
 * Renders a report-section module into a Word document as a table built from a spreadsheet-style
 * sheet. bind clears the placeholder run, inserts an empty table at the placeholder paragraph,
 * looks up any existing bookmark for the module and passes all three to createChart. createChart
 * does one of two things. It either writes the module's data message into a one-cell table, or
 * rebuilds the table from the sheet, scaling its width, formatting flagged numeric cells and
 * bookmarking diagonal cells. Both paths end in moveBookmarkStart, which places the module
 * bookmark directly before the table.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.data.RowRenderData;
import com.deepoove.poi.data.Rows;
import com.deepoove.poi.data.style.BorderStyle;
import com.deepoove.poi.policy.TableRenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.util.TableTools;
import com.deepoove.poi.util.UnitUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureBookmarkHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;
import org.w3c.dom.Node;

public class ReportSectionPoi extends AbstractPoi {

    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) {
        // Alignment defaults to 2 when the module has none. The same value sets the paragraph
        // alignment here and, through PoiHelper.tableAlignment, the table alignment below.
        int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
        String moduleId = moduleProperties.getString("id");
        // The bookmark key falls back to the module id, so the lookup below and every cell
        // bookmark name still have a base when no key is configured.
        String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
        XWPFRun where = context.getWhere();
        XWPFDocument document = where.getDocument();
        XWPFParagraph paragraph = where.getParagraph();
        paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));
        where.setText("", 0);
        XmlCursor cursor = paragraph.getCTP().newCursor();
        // The table is inserted at a cursor on the placeholder paragraph's XML, so it lands where
        // the template tag was.
        XWPFTable xwpfTable = document.insertNewTbl(cursor);
        xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));
        where.setText("", 0);

        // The lookup uses both the module id and the key. A null result makes moveBookmarkStart
        // create a fresh bookmark on the table.
        CTBookmark bookmark = PoiHelper.findBookMark(paragraph.getCTP(), new String[]{moduleId, bookMarkKey});
        createChart(xwpfTable, moduleProperties, bookmark);
    }

    public static void createChart(XWPFTable table, JSONObject moduleProperties, CTBookmark bookmark) {
        String moduleId = moduleProperties.getString("id");
        String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
        String resultCode = getDataCode(moduleProperties);
        // Any result code other than "0000" takes the message path. The table is cleared and gets
        // a single auto-width cell, centred both ways, holding the data message and a bookmark
        // named from row 0, column 0.
        if (!"0000".equals(resultCode)) {
            PoiHelper.deleteTable(table);
            String message = getDataMessage(moduleProperties);
            XWPFTableCell targetCell = table.insertNewTableRow(0).addNewTableCell();
            CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
            cellW.setType(STTblWidth.AUTO);
            targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
            // Relies on the newly added cell already holding a first paragraph to carry the
            // centring.
            targetCell.getCTTc().getPList().get(0).addNewPPr().addNewJc().setVal(STJc.CENTER);
            targetCell.setText(message);
            String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, 0, 0);
            PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
            moveBookmarkStart(table, moduleId, bookMarkKey, bookmark);
            return;
        }

        //解析表格数据
        Map<String, Object> dataObject = getData(moduleProperties);

        Sheet reportSheet = (Sheet)dataObject.get("sheet");
        // With no sheet or an empty grid the method returns before clearing, leaving the table as
        // bind inserted it and moving no bookmark.
        if (Objects.isNull(reportSheet) || CollectionUtils.isEmpty(reportSheet.getTable())) {
            return;
        }
        PoiHelper.deleteTable(table);

        List<List<Cell>> reportTable = reportSheet.getTable();
        int rowNum = reportTable.size();
        // The column count comes from the first row only; cells are still created per row from
        // each row's own length.
        int colNum = reportTable.get(0).size();
        int defColWidth = 100;//默认列宽
        //A4总宽度
        double pageWidth_A4_cm = 14.630000114440918;
        // The page width in pixels is used only for comparison with the summed column sizes. The
        // final table width uses the same centimetre value converted to twips.
        int pageWidth_A4 = UnitUtils.cm2Pixel(pageWidth_A4_cm);
        JSONArray allCols = (JSONArray)dataObject.get("sheets_columns");
        int[] colWidth = new int[colNum];
        int totalColWidth = 0;//实际总列宽
        // Width is set only when column metadata exists; otherwise the table keeps whatever width
        // it has by default.
        if (Objects.nonNull(allCols)) {
            int[] startXY = (int[])dataObject.get("sheets_area_start");
            int[] endXY = (int[])dataObject.get("sheets_area_end");
            //左上列
            int startCol = startXY[0];
            int endCol = endXY[0];

            int index = 0;
            for(int i = 0; i < allCols.size(); ++i) {
                // Only columns inside the sheet area's inclusive range count. For example, start 2
                // and end 4 take entries 2, 3 and 4, and a null entry counts as defColWidth 100.
                if (startCol <= i && i <= endCol) {
                    int size = defColWidth;
                    if (i < allCols.size() && Objects.nonNull(allCols.getJSONObject(i))) {
                        size = allCols.getJSONObject(i).getIntValue("size");
                    }
                    colWidth[index] = size;
                    ++index;
                    totalColWidth += size;
                }
            }
            //自适应宽度比
            BigDecimal adapterRate = new BigDecimal(1);
            // Narrow content shrinks the table in proportion: the rate is total column size over
            // page pixels, kept to four decimals with rounding mode 4 (half up). Content as wide
            // as the page or wider keeps rate 1.
            if (totalColWidth < pageWidth_A4) {
                adapterRate = BigDecimal.valueOf(totalColWidth).divide(BigDecimal.valueOf(pageWidth_A4), 4, 4);
            }
            //企业自定义宽度比
            BigDecimal widthRate = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "widthRate", new BigDecimal(1));
            //张数百分比(宽度比例)
            BigDecimal realWidth = BigDecimal.valueOf((long)UnitUtils.cm2Twips(pageWidth_A4_cm)).multiply(adapterRate).multiply(widthRate);
            table.setWidth(realWidth.intValue());
        }


        TableTools.borderTable(table, BorderStyle.DEFAULT);

        /*图表取值的小数位数不要影响到表格*/
        JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "reportSection");
        //判定单位知识描述内容
        if (dataFormat != null) {
            // The unit is blanked once on the shared format object, before any cell is formatted,
            // so every reformatted cell below uses it without a unit.
            dataFormat.put("unit", "");
        }

        RowRenderData rowRenderData = null;
        for (int i = 0; i < reportTable.size(); i++) {
            List<Cell> reportTableRow = reportTable.get(i);
            // Rows go in at index i after deleteTable, so table row i matches sheet row i. Cells
            // are created first because renderRow fills the row fetched by table.getRow(i).
            XWPFTableRow insertNewTableRow = table.insertNewTableRow(i);
            for (int j = 0; j < reportTableRow.size(); j++) {
                insertNewTableRow.createCell();
            }

            List<String> cellValues = new ArrayList(reportTableRow.size());
            for (Cell cell : reportTableRow) {
                String val = "";
                if (cell != null && cell.getValue() != null && !"" . equals(cell.getValue().toString())) {
                    val = cell.getValue().toString();
                    // Only cells flagged isChangeVal are reformatted. If conversion or formatting
                    // throws, the raw string is kept and a warning is logged.
                    if (cell.isChangeVal()) {
                        try {
                            BigDecimal singleValue = CalculateHelper.convertValueToDecimal(val, dataFormat);
                            DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataFormat));
                            val = df.format(singleValue);
                        } catch(Exception ex) {
                            logger.warn("reportSection conver BigDecimal error:"+val);
                        }
                    }
                }
                cellValues.add(val);
            }
            rowRenderData = Rows.of(cellValues.toArray(new String[reportTableRow.size()])).create();
            try {
                // A render failure is logged and the loop continues, so later rows are still
                // rendered.
                TableRenderPolicy.Helper.renderRow(table.getRow(i), rowRenderData);
            } catch(Exception e) {
                logger.error("dm repoertsection render error", e);
            }
            //对角线单元格插入书签
            try {
                for(int j = 0; j < reportTableRow.size(); ++j) {
                    XWPFTableCell targetCell = insertNewTableRow.getCell(j);
                    // Only cells whose row index equals their column index get bookmarks, e.g.
                    // (0,0), (1,1), (2,2). Rows past the last column get none.
                    if (i == j) {
                        String newBookmarkKey = DisclosureBookmarkHelper.createBookmarName(bookMarkKey, i, j);
                        PoiHelper.insertBookMark(targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
                    }
                }
            } catch(Exception e) {
                logger.error("dm repoertsection insertBookMark error", e);
            }
        }
        moveBookmarkStart(table, moduleId, bookMarkKey, bookmark);
    }




    /**
     *
     * @method description 将书签节点移到表格前面，没有传入书签时先给表格插入一个新书签
     */
    private static void moveBookmarkStart(XWPFTable table, String moduleId, String bookMarkKey, CTBookmark bookmark) {
        // Nothing happens without a table, module id or key. When no bookmark was passed in, one
        // is inserted on the table; if that also yields null, nothing is moved.
        if (table == null || StringUtils.isEmpty(moduleId) || StringUtils.isEmpty(bookMarkKey)) {
            return;
        }
        if (bookmark == null) {
            bookmark = PoiHelper.insertBookMark(table, moduleId, bookMarkKey);
        }

        if (bookmark != null) {
            Node tbl = table.getCTTbl().getDomNode();
            if (tbl != null && tbl.getParentNode() != null) {
                // DOM insertBefore detaches the bookmark node from its current position and puts
                // it right before the table element in the same parent.
                tbl.getParentNode().insertBefore(bookmark.getDomNode(), tbl);
            }
        }
    }
}
