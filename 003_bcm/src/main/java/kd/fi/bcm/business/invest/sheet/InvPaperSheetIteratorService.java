/*
 * Walks the cells of an investment paper sheet laid out around an anchor cell (startRow, startCol)
 * read from the sheet's user objects. The spread type sets the orientation: for FLOAT_COL the
 * relation heads run across the columns right of startCol and stack downward from startRow, with
 * accounts down column startCol; in the other layout rows and columns swap roles. Each method
 * derives cell coordinates from the anchor, the head length and the float count, and hands the
 * cells or coordinates to a caller-supplied consumer.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.HexaConsumer;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class InvPaperSheetIteratorService {
    /**
     * 底稿起始列标识
     */
    public static final String START_COL = "startCol";
    /**
     * 底稿起始行标识
     */
    public static final String START_ROW = "startRow";
    /**
     * 浮动轴方向
     */
    private final String spreadType;

    /**
     * 底稿起始行
     */
    private final int startRow;

    /**
     * 底稿起始列
     */
    private final int startCol;

    /**
     * 浮动轴的维度数
     */
    private final int floatCount;

    /**
     * 底稿
     */
    private final Sheet sheet;
    /**
     * 被投资公司的行号或列号偏移量
     */
    private final int investedCompanyOffSet;
    /**
     * 股东的行号或列号偏移量
     */
    private final int shareholderOffSet;
    /**
     * 合并单位的行号或列号偏移量
     */
    private final int orgOffSet;

    /**
     * startRow and startCol must be present as Integer user objects, since a missing value fails
     * when unboxed; a missing relation count means zero float positions.
     */
    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        this.spreadType = spreadType;
        this.startRow = (int) sheet.getUserObject(START_ROW);
        this.startCol = (int) sheet.getUserObject(START_COL);
        this.floatCount = sheet.getUserObject("inv_relation_count") == null ? 0 : (int) sheet.getUserObject("inv_relation_count");
        // Head offsets count back from the end of the head: with a head length of 4, org sits 1,
        // shareholder 2 and invested company 3 rows (or columns) past the anchor, while the
        // relation head itself is at offset 0.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String) this.sheet.getUserObject("dimSetting_V2.0"));
        this.investedCompanyOffSet = sheetHeadLength - 1;
        this.shareholderOffSet = sheetHeadLength - 2;
        this.orgOffSet = sheetHeadLength - 3;
    }


    /**
     * 遍历科目列(行)单元格
     *
     * @param consumer 操作行为
     */
    public void iterationAccCell(Consumer<Cell> consumer) {
        // The account axis starts right after the head: with startRow 2 and head length 4,
        // FLOAT_COL scans column startCol from row 6 up to maxRowCount; the other layout scans row
        // startRow from column startCol plus the head length.
        if (InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)) {
            int maxRowCount = sheet.getMaxRowCount();
            sheet.iteratorRangeCells(startRow + InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0")),
                    maxRowCount, startCol, startCol, consumer);
        } else {
            int maxColumnCount = sheet.getMaxColumnCount();
            sheet.iteratorRangeCells(startRow, startRow, startCol + InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0")),
                    maxColumnCount, consumer);
        }
    }

    /**
     * 关系头单元格遍历
     * @param consumer  执行操作
     */
    public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> consumer) {
        // Visits the floatCount positions right after the anchor: startCol 2 and floatCount 3 give
        // columns 3, 4 and 5; a float count of 0 makes no calls.
        if (spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())) {
            for (int i = startCol + 1; i < startCol + floatCount + 1; i++) {
                Cell rltCell = sheet.getCell(startRow, i);
                Cell orgCell = sheet.getCell(startRow + orgOffSet, i);
                Cell shareholderCell = sheet.getCell(startRow + shareholderOffSet, i);
                Cell investedCell = sheet.getCell(startRow + investedCompanyOffSet, i);
                consumer.accept(rltCell, orgCell, shareholderCell, investedCell);
            }
        } else {
            for (int i = startRow + 1; i < startRow + floatCount + 1; i++) {
                Cell rltCell = sheet.getCell(i, startCol);
                Cell orgCell = sheet.getCell(i, startCol + orgOffSet);
                Cell shareholderCell = sheet.getCell(i, startCol + shareholderOffSet);
                Cell investedCell = sheet.getCell(i, startCol + investedCompanyOffSet);
                consumer.accept(rltCell, orgCell, shareholderCell, investedCell);
            }
        }
    }

    /**
     * 遍历值单元格及其对应的头单元格
     * @param consumer  执行操作
     */
    public void iterationValueCellAxis(HexaConsumer<Cell, Cell, Cell, Cell, Cell, Cell> consumer) {
        // Not limited to the data area: every row from 0 through maxRowCount is paired with every
        // column from 0 through maxColumnCount, head and account cells included, so the consumer
        // runs (maxColumnCount + 1) × (maxRowCount + 1) times and must skip cells it doesn't want.
        int maxColumnCount = sheet.getMaxColumnCount();
        int maxRowCount = sheet.getMaxRowCount();
        if (spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())) {
            for (int i = 0; i < maxColumnCount + 1; i++) {
                Cell rltCell = sheet.getCell(startRow, i);// 关系头
                Cell orgCell = sheet.getCell(startRow + orgOffSet, i);
                Cell shareholderCell = sheet.getCell(startRow + shareholderOffSet, i);
                Cell investedCell = sheet.getCell(startRow + investedCompanyOffSet, i);
                // Head cells depend only on the outer index, so they are fetched once per outer
                // position and reused for every inner one.
                for (int j = 0; j < maxRowCount + 1; j++) {
                    Cell accCell = sheet.getCell(j, startCol); // 科目
                    Cell valueCell = sheet.getCell(j, i); // 值cell
                    consumer.accept(rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell);
                }
            }
        }
        else {
            for (int i = 0; i < maxRowCount + 1; i++) {
                Cell rltCell = sheet.getCell(i, startCol);
                Cell orgCell = sheet.getCell(i, startCol + orgOffSet);
                Cell shareholderCell = sheet.getCell(i, startCol + shareholderOffSet);
                Cell investedCell = sheet.getCell(i, startCol + investedCompanyOffSet);
                for (int j = 0; j < maxColumnCount + 1; j++) {
                    Cell accCell = sheet.getCell(startRow, j);
                    Cell valueCell = sheet.getCell(i, j);
                    consumer.accept(rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell);
                }
            }
        }
    }

    /**
     * 计算轴上的公式项单元格遍历
     *
     * @param consumer 操作行为
     */
    public void iterationFormulaCell(Consumer<Cell> consumer) {
        // The formula item sits at the first float position next to the account axis, startCol + 1
        // for FLOAT_COL or startRow + 1 otherwise, over the same span as the account cells.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        if (InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)) {
            int maxRowCount = sheet.getMaxRowCount();
            sheet.iteratorRangeCells(startRow + sheetHeadLength, maxRowCount, startCol + 1, startCol + 1,
                    consumer);
        } else {
            int maxColumnCount = sheet.getMaxColumnCount();
            sheet.iteratorRangeCells(startRow + 1, startRow + 1, startCol + sheetHeadLength, maxColumnCount, consumer);
        }
    }

    /**
     * 查找行上或列上的头Cell, 直接遍历不一定每一个行列上都存在头Cell, 因此直接查找
     *
     * @param row      行号
     * @param col      列号
     * @param consumer 执行动作
     */
    public void findHeadCells(int row, int col, PentaConsumer<Cell, Cell, Cell, Cell, Cell> consumer) {
        Cell rltCell, orgCell, shareholderCell, investedCell, accCell;
        // In FLOAT_COL the four relation heads depend only on col and the account cell only on
        // row; the other layout reverses this.
        if (spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())) {
            rltCell = sheet.getCell(startRow, col);
            orgCell = sheet.getCell(startRow + orgOffSet, col);
            shareholderCell = sheet.getCell(startRow + shareholderOffSet, col);
            investedCell = sheet.getCell(startRow + investedCompanyOffSet, col);
            accCell = sheet.getCell(row, startCol);
        } else {
            rltCell = sheet.getCell(row, startCol);
            orgCell = sheet.getCell(row, startCol + orgOffSet);
            shareholderCell = sheet.getCell(row, startCol + shareholderOffSet);
            investedCell = sheet.getCell(row, startCol + investedCompanyOffSet);
            accCell = sheet.getCell(startRow, col);
        }
        consumer.accept(rltCell, orgCell, shareholderCell, investedCell, accCell);
    }

    /**
     * 沿浮动轴方向, 对每一行或列传入起始行号、起始列号及浮动出的行数、列数执行动作
     *
     * @param action 执行动作的方法
     */
    public void newCellsFromCell(QuadraConsumer<Integer, Integer, Integer, Integer> action) {
        // Unlike iterationValueCellAxis, this loop stops before maxRowCount (or maxColumnCount).
        // Each call passes a span of 1 along the fixed axis and floatCount - 1 along the float
        // axis, e.g. floatCount 3 gives 2, or 0 when there are no float positions.
        if (spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())) {
            int maxRowCount = sheet.getMaxRowCount();
            for (int i = 0; i < maxRowCount; i++) {
                action.accept(i, startCol + 1, 1, floatCount > 0 ? floatCount - 1 : 0);
            }
        } else {
            int maxColumnCount = sheet.getMaxColumnCount();
            for (int i = 0; i < maxColumnCount; i++) {
                action.accept(startRow + 1, i, floatCount > 0 ? floatCount - 1 : 0, 1);
            }
        }
    }

}
