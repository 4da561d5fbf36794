/*
 * Carries one row or column insert or delete from the spread event to the sheet adjustment.
 * SpreadDataModel builds it from the client's index list and hands it to the listener inside a
 * NotifyEvent. adjustSheet then applies the single positions first and each batch run after them.
 * Operation, method and the single positions are fixed at construction; the batch list and the
 * check, con and undo flags stay mutable for the handlers that receive the object.
 */
package kd.fi.bcm.formplugin.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * A row or column insert/delete asked by the spread: operation is 0 for rows and 1 for columns,
 * operationdata holds the single positions and batchOperationData the runs of several.
 */
public class AskExcuteInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int operation;
    private final RowColExcuteEnum method;
    private final List<Integer> operationdata;
    private BatchOperationList batchOperationData = new BatchOperationList();
    /**
     * check starts true; con and undo start false.
     */
    private boolean check = true;
    private boolean con;
    private boolean undo;

    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.operation = operation;
        this.method = method;
        // A null list becomes an empty one so adjustSheet can iterate without a check. A non-null
        // list is kept as given, so later changes by the caller show here.
        this.operationdata = operationdata == null ? new ArrayList<>(1) : operationdata;
    }

    public int getOperation() {
        return operation;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public BatchOperationList getBatchOperationData() {
        return batchOperationData;
    }

    public void setBatchOperateData(BatchOperationList batchOperationData) {
        this.batchOperationData = batchOperationData;
    }

    /**
     * INSERTROW maps to ADD_ROW, INSERTCOL to ADD_COL and DELETEROW to REMOVE_ROW; every other
     * method, including DELETECOL, gives REMOVE_COL.
     */
    public ActionName getActionname() {
        switch (method) {
            case INSERTROW:
                return ActionName.ADD_ROW;
            case INSERTCOL:
                return ActionName.ADD_COL;
            case DELETEROW:
                return ActionName.REMOVE_ROW;
            default:
                return ActionName.REMOVE_COL;
        }
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public static class BatchOperationInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Start index of a run and the number of times the operation is applied at that same
         * index.
         */
        private final int oprtPosition;
        private final int size;

        public BatchOperationInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }

    public static class BatchOperationList extends ArrayList<BatchOperationInfo> {
        private static final long serialVersionUID = 1L;

        public void addBatchOperationInfo(int oprtPosition, int size) {
            add(new BatchOperationInfo(oprtPosition, size));
        }
    }
}
