/*
 * Runs the base locking, then sends a second batch that locks or unlocks every cell carrying an
 * "extrowpkid" user object. Whether it locks or unlocks depends on whether the plug-in can save.
 */
package kd.fi.bcm.formplugin.report.style;

import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;

/**
 * Report styles with the rows of extended data (cells holding "extrowpkid"): those are writable
 * unless the org is read-only.
 */
public class EXTReportStyleHandle extends ReportStyleHandle {

    public EXTReportStyleHandle(AbstractMultiReportPlugin plugin) {
        super(plugin);
    }

    @Override
    public void statusControl() {
        super.statusControl();
        boolean readOnly = !plugin.isCanSave();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        // This batch is sent after the base one and covers extended cells regardless of data
        // domain, status or permission.
        iteratorCells(cell -> {
            if (cell.getUserObject("extrowpkid") != null) {
                if (readOnly) {
                    invoker.lockCell(cell.getRow(), cell.getCol(), 1, 1);
                } else {
                    invoker.unlockCell(cell.getRow(), cell.getCol(), 1, 1);
                }
            }
        });
        invoker.startToInvoke();
    }
}
