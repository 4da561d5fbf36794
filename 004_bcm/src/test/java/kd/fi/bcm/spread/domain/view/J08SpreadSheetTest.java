package kd.fi.bcm.spread.domain.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/** The report sheet model as templates (J8) store it and elimination sheets (J27) grow it. */
class J08SpreadSheetTest {

    private static SpreadManager sheetWithArea(PositionInfo area) {
        SpreadManager sm = new SpreadManager("T01", new FilterView(new ViewPointDimDomain(), new PageDimDomain()));
        sm.getAreaManager().addArea(area, new RowDimDomain(), new ColumnDimDomain());
        return sm;
    }

    /** Two rows inserted in columns A:B above rows holding data: column C keeps its rows, its last value included. */
    @Test
    void insertingTwoRowsInABandLeavesTheOtherColumnsInPlace() {
        Sheet sheet = new Sheet("S");
        for (int r = 0; r < 4; r++) {
            sheet.getCell(r, 2, true).setValue("C" + (r + 1));
        }
        sheet.insertRangeRows(0, 1, 1, 2);
        for (int r = 0; r < 4; r++) {
            assertEquals("C" + (r + 1), sheet.getCell(r, 2).getValue());
        }
        assertNull(sheet.getCell(4, 2).getValue());
    }

    /** A whole-number cell (as long arithmetic yields it) of a small value is read back from the stored sheet. */
    @Test
    void aSmallWholeNumberCellIsReadBack() {
        SpreadManager sm = sheetWithArea(new PositionInfo("A1", "A1:B2"));
        sm.getBook().getSheet(0).getCell(0, 0, true).setValue(new Variant(5L, Variant.VT_BIGINTEGER));
        Sheet read = JsonSerializerUtil.toSpreadManager(JsonSerializerUtil.toJson(sm)).getBook().getSheet(0);
        assertEquals(BigInteger.valueOf(5), read.getCell(0, 0).getValue());
    }

    /** Once the rows of an area are deleted, its former cells lie in no area. */
    @Test
    void aDeletedAreaNoLongerHoldsItsCells() {
        PositionInfo area = new PositionInfo("A3", "A3:B4");
        SpreadManager sm = sheetWithArea(area);
        assertSame(area, sm.getInAreaPositionByRow(2, 0));
        area.adjustRange(new AdjustRangeEvent(0, AdjustRangeEvent.OPRT_ROW, -5));
        assertNull(sm.getInAreaPositionByRow(2, 0));
    }

    /** In a row base point B3:D3 growing downward, cell C3 is the line one column from its start. */
    @Test
    void aCellOfARowBasePointGetsTheLineAtItsColumn() {
        PositionInfo area = new PositionInfo("B3", "B3:D6");
        BasePointInfo basePoint = new BasePointInfo("B3:D3", BasePointInfo.DIRECT_V);
        for (int offset = 0; offset < 3; offset++) {
            BasePointInnerLineInfo line = new BasePointInnerLineInfo(basePoint, null, false);
            line.setOffset(offset);
            basePoint.addBasePointInnerLineInfo(line);
        }
        area.getBasePoints().add(basePoint);
        BasePointInnerLineInfo[] lines = sheetWithArea(area).getBasePointInnerLineInfos(2, 2);
        assertEquals(1, lines.length);
        assertEquals(1, lines[0].getOffset());
    }

    /** A cell formula squaring a sum keeps the sum's brackets, in full and in reduced print. */
    @Test
    void aSquaredSumKeepsItsBracketsWhenPrinted() throws Exception {
        Expression squaredSum = ExcelFormulaPaserHelper.parse("(A1+B1)^2");
        assertEquals("(A1+B1)^2", squaredSum.toString());
        assertEquals("(A1+B1)^2", ExcelFormulaPaserHelper.toReducedBracketsString(squaredSum));
    }

    /** A percent stays after its number when a formula is printed with reduced brackets. */
    @Test
    void aPercentStaysAfterItsNumberInReducedPrint() throws Exception {
        assertEquals("A1*(10)%", ExcelFormulaPaserHelper.toReducedBracketsString(ExcelFormulaPaserHelper.parse("A1*10%")));
    }
}
