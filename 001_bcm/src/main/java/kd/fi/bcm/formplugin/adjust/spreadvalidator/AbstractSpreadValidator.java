/*
 * Base of the sheet checks: a caller sets the error catcher, the context and the data (model plus
 * sheet), then calls validate, which runs the subclass's beforeValidate and then its dealValidate.
 * Subclasses walk the entry rows through iterator, find columns by header sign or dimension
 * number, and report through addErrorMessage or addWarnMessage. The entry rows are worked out once
 * per setCheckData and shared by every later call on the same instance.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Base of the checks run on the adjustment sheet before an operation. Row 0 is the header; a row
 * below it takes part (is an effect row) when any of its cells holds a value or a member.
 * Errors on row -1 concern the whole sheet.
 */
public abstract class AbstractSpreadValidator {

    /**
     * Receives every message; setErrorCatcher must be called before any message is added, or the
     * add methods throw a NullPointerException.
     */
    private AdjustErrorCatcher errorCatcher;
    private AdjustOperationContext ctx;
    private AdjustModel adjustModel;
    private Sheet sheet;
    /**
     * Cache of the entry row indexes; null means they are not yet worked out for the current
     * sheet.
     */
    private List<Integer> effectRows;

    public void setErrorCatcher(AdjustErrorCatcher errorCatcher) {
        this.errorCatcher = errorCatcher;
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public void setCheckData(AdjustModel adjustModel, Sheet sheet) {
        this.adjustModel = adjustModel;
        this.sheet = sheet;
        // Clears the cached rows so the next getEffectRows scans the new sheet instead of
        // returning the rows of the previous one.
        this.effectRows = null;
    }

    public AdjustModel getAdjustModel() {
        return adjustModel;
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Needs setCheckData to have been called first.
     */
    public long getModelId() {
        return adjustModel.getModelId();
    }

    public void validate() {
        beforeValidate();
        dealValidate();
    }

    protected abstract void beforeValidate();

    protected abstract void dealValidate();

    protected abstract String getValidatorKey();

    public List<Integer> getEffectRows() {
        if (effectRows == null) {
            effectRows = new ArrayList<>(16);
            // Starts at row 1 to skip the header; a null sheet leaves the list empty. A cell
            // holding only blanks and no membid does not make its row count.
            for (int row = 1; sheet != null && row < sheet.getMaxRowCount(); row++) {
                for (Cell cell : sheet.getRow(row)) {
                    if (cell != null && (!isEmpty(cell.getValue()) || cell.getUserObject("membid") != null)) {
                        effectRows.add(row);
                        // One qualifying cell is enough, so each row is added once and the list
                        // stays in ascending order.
                        break;
                    }
                }
            }
        }
        return effectRows;
    }

    protected void iterator(IntConsumer consumer) {
        getEffectRows().forEach(consumer::accept);
    }

    /**
     * The cell of the row in the column whose header carries the sign or dimension number, or null.
     */
    protected Cell getCell(int row, String sign) {
        // A missing column gives null rather than an exception, so callers must check the result.
        int col = getColumn(sign);
        return col < 0 ? null : sheet.getCell(row, col);
    }

    protected int getColumn(String sign) {
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            // Matches the entitysign user object or the number of the header's first dimension;
            // the first matching column wins, and sign must not be null.
            if (head != null && (sign.equals(head.getUserObject("entitysign"))
                    || !head.getDimensions().isEmpty() && sign.equals(head.getDimensions().get(0).getNumber()))) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Calls the consumer with the header dimension and the row's cell of every dimension column.
     */
    protected void forEachDimCell(int row, BiConsumer<IDimension, Cell> consumer) {
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            // Only header cells that carry a dimension are passed, and only their first dimension.
            if (head != null && !head.getDimensions().isEmpty()) {
                consumer.accept(head.getDimensions().get(0), sheet.getCell(row, col));
            }
        }
    }

    protected void addErrorMessage(int row, String msg) {
        errorCatcher.collectErrorMsg(row, msg);
    }

    protected void addWarnMessage(int row, String msg) {
        errorCatcher.collectMsg(row, msg);
    }

    /**
     * Text of only whitespace counts as empty, e.g. " " is empty but "0" is not.
     */
    protected static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
