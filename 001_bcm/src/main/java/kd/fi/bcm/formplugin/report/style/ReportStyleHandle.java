/*
 * Decides for each data cell whether it may be written and pushes the result to the client spread
 * as lock or unlock commands in one batch. getLockMsg checks, in order, the cell's own lock, the
 * report status and the permission computed from filter and cell members; an empty message means
 * writable. iteratorCells limits every walk to rangeModel when one is set. statusControlRedirect
 * returns the same decision as coordinates instead of sending it.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Locks the data cells of a report that can't be written: locked cells, cells without write
 * permission on their members, and all cells of a committed or completed report. Works on the
 * range set (the whole sheet when none).
 */
public class ReportStyleHandle extends DataPermService {
    protected final AbstractMultiReportPlugin plugin;
    /**
     * Null means the whole first sheet is walked; setting a range restricts every later walk to
     * it.
     */
    private RangeModel rangeModel;

    public ReportStyleHandle(AbstractMultiReportPlugin plugin) {
        super(plugin.getModelId());
        this.plugin = plugin;
    }

    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    protected void iteratorCells(Consumer<Cell> consumer) {
        SpreadManager sm = plugin.getSpreadModel();
        if (rangeModel == null) {
            sm.getBook().getSheet(0).iteratorCells(consumer);
        } else {
            sm.getBook().getSheet(0).iteratorRangeCells(rangeModel, consumer);
        }
    }

    /** Permission of the cell from the filter members of the report and the members of the cell. */
    public PermEnum getCellPerm(Cell cell) {
        SpreadManager sm = plugin.getSpreadModel();
        // Viewpoint and page members apply to every cell. Copying into a new list keeps the
        // filter's own collection unchanged when more members are appended.
        List<IDimMember> membs = new ArrayList<>(sm.getFilter().getViewPointDomain().getAllMembers());
        membs.addAll(sm.getFilter().getPageDomain().getAllMembers());
        if (cell.getMemberFromUserObject() != null) {
            membs.addAll(cell.getMemberFromUserObject());
        }
        // The pack starts at READWRITE and is handed to cycleComparedPermType. Its permType after
        // that call is the result.
        PermTypePack pack = new PermTypePack(PermEnum.READWRITE);
        cycleComparedPermType(membs, pack);
        return pack.permType;
    }

    /** Why the cell can't be written, or an empty text when it can. */
    public String getLockMsg(Cell cell, boolean checkPerm, boolean checkStatus, String reportStatus) {
        // The cell lock is checked first, so a locked cell reports that reason even if the report
        // is also committed.
        if (cell.isLock()) {
            return ResManager.loadKDString("单元格已锁定。", "ReportStyleHandle_0", "fi-bcm-formplugin");
        }
        if (checkStatus) {
            // A passed status spares a plug-in lookup per cell; null falls back to the plug-in's
            // current status.
            String status = reportStatus == null ? plugin.getCurrentReportStatus() : reportStatus;
            if (ReportStatusEnum.COMMIT.status().equals(status) || ReportStatusEnum.COMPLETE.status().equals(status)) {
                return ResManager.loadKDString("报表已上报或已编制完成。", "ReportStyleHandle_1", "fi-bcm-formplugin");
            }
        }
        // Any permission other than READWRITE locks the cell.
        if (checkPerm && getCellPerm(cell) != PermEnum.READWRITE) {
            return ResManager.loadKDString("无数据权限。", "ReportStyleHandle_2", "fi-bcm-formplugin");
        }
        return "";
    }

    /** Row and column ("r", "c") of the data cells in the range that can't be written. */
    public List<Map<String, Object>> statusControlRedirect(boolean checkStatus, boolean checkPerm) {
        // The status is read once before the walk and passed down to every cell.
        String status = checkStatus ? plugin.getCurrentReportStatus() : null;
        List<Map<String, Object>> cells = new ArrayList<>(16);
        iteratorCells(cell -> {
            // Cells outside the data domain are never listed.
            if (cell.isMdDataDomain() && !getLockMsg(cell, checkPerm, checkStatus, status).isEmpty()) {
                Map<String, Object> rc = new HashMap<>(4);
                rc.put("r", cell.getRow());
                rc.put("c", cell.getCol());
                cells.add(rc);
            }
        });
        return cells;
    }

    /** Locks or unlocks each data cell of the range on the client. */
    public void statusControl() {
        lockCells(true);
    }

    /** As statusControl for adjustment reports, which have no report status. */
    public void statusAdjustControl() {
        lockCells(false);
    }

    /**
     * Permission is always checked here, and only the status check is optional. Non-data cells get
     * no command at all, so their lock state on the client is left as it was.
     */
    private void lockCells(boolean checkStatus) {
        String status = checkStatus ? plugin.getCurrentReportStatus() : null;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            if (getLockMsg(cell, true, checkStatus, status).isEmpty()) {
                invoker.unlockCell(cell.getRow(), cell.getCol(), 1, 1);
            } else {
                invoker.lockCell(cell.getRow(), cell.getCol(), 1, 1);
            }
        });
        // All commands were queued with batch mode on, so they go to the client in this single
        // call.
        invoker.startToInvoke();
    }

    /** Puts the common members of the report into the status query. */
    public void addCommonDimensions(QueryStatusCommandInfo info) {
        // Each entry adds the dimension with both members of its pair.
        plugin.getCurrentReportCommonParam4Pair().forEach((dim, member) -> info.addCommonDims(dim, member.p1, member.p2));
    }
}
