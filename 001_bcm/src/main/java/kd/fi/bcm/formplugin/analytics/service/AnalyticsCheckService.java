/*
 * A stateless singleton whose checks read the current analysis solution from the view and page
 * cache through AnalyticsSolutionService, show a tip when a check fails and return the outcome to
 * the calling plug-in. checkPageDimAllSelect and checkDimComplete share the page-dimension check.
 * The header check only sets a flag in the page cache, and the solution comparison matches a
 * serialized new solution against the loaded old one.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Checks of the query analysis page: page dimensions chosen, row and column dimensions with
 * members, cells that may be expanded, and changes of the analysis solution.
 */
public class AnalyticsCheckService {

    /**
     * volatile makes the double-checked locking in getCheckService publish a fully built instance.
     */
    private static volatile AnalyticsCheckService checkService;

    private AnalyticsCheckService() {
    }

    public static AnalyticsCheckService getCheckService() {
        // The second null check inside the lock keeps two threads from both creating an instance.
        if (checkService == null) {
            synchronized (AnalyticsCheckService.class) {
                if (checkService == null) {
                    checkService = new AnalyticsCheckService();
                }
            }
        }
        return checkService;
    }

    /** Whether every page dimension of the solution has a member chosen on the page. */
    public boolean checkPageDimAllSelect(AnalyticsSolutionDataPlugin plugin, boolean showMsg) {
        return pageDimSelected(plugin.getView(), plugin.getPageCache(), showMsg);
    }

    /** Whether every row and column dimension of the solution has members. */
    public boolean checkRowColDimHasMember(AnalyticsSolutionDataPlugin plugin) {
        DynamicObject so = solution(plugin.getView(), plugin.getPageCache());
        boolean ok = hasMembers(so.getDynamicObjectCollection("rowdim"), "rowmenberid")
                && hasMembers(so.getDynamicObjectCollection("coldim"), "columnmenberid");
        if (!ok) {
            plugin.getView().showTipNotification(ResManager.loadKDString("行列维度存在未选择成员的维度，请检查。",
                    "AnalyticsCheckService_0", "fi-bcm-formplugin", new Object[0]));
        }
        return ok;
    }

    /** Whether the data can be saved: all page dimensions chosen. */
    public boolean checkDimComplete(IFormView view, IPageCache pageCache) {
        return pageDimSelected(view, pageCache, true);
    }

    /** Whether the cell is a member cell that can be expanded by x levels (-9999: all levels). */
    public boolean checkCellAndX(IFormView view, long modelId, Cell cell, int x, int row, int col) {
        // The cell must be a dimension member cell (it has a dimNum user object) with non-blank
        // text.
        if (cell == null || cell.getUserObject("dimNum") == null || cell.getValue() == null
                || cell.getValue().toString().trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择行或列维度成员所在的单元格。", "AnalyticsCheckService_1",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // -9999 stands for all levels and passes; 0 and every other negative level are rejected,
        // e.g. x = -1 fails.
        if (x <= 0 && x != -9999) {
            view.showTipNotification(ResManager.loadKDString("展开级次须大于0。", "AnalyticsCheckService_2",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * A member chosen in a header cell makes the table head differ from the solution, so the next
     * change of the solution rebuilds the sheet.
     */
    public void checkRowColDimension(IPageCache pageCache, Sheet sheet, boolean isRow, int row, int col, int rowDimSize, int colDimSize) {
        // Column-dimension headers fill the first colDimSize rows and row-dimension headers the
        // first rowDimSize columns; e.g. with rowDimSize 2 and colDimSize 1, row cell (3, 1) is in
        // the header but (0, 1) is not.
        boolean inHead = isRow ? row >= colDimSize && col < rowDimSize : row < colDimSize && col >= rowDimSize;
        if (inHead && row < sheet.getMaxRowCount() && col < sheet.getMaxColumnCount()) {
            // Only sets the flag; nothing here clears it.
            pageCache.put("checkTableHeadCount", "true");
        }
    }

    /** Whether the cell lies in a row inserted by the integrate query or in a source data column. */
    public boolean checkIsIntegrateCell(IPageCache pageCache, int row, int col) {
        // A missing cache entry counts as not contained.
        return contains(pageCache.get("insertrow"), row) || contains(pageCache.get("srcdatacol"), col);
    }

    /** Whether the new solution has other page, row or column dimensions or row/column members than the old one. */
    public boolean checkSolutionIsChange(String solutionSerial, DynamicObject oldSolution) {
        if (oldSolution == null) {
            // Without an old solution every new one counts as changed.
            return true;
        }
        DynamicObject newSolution = ObjectSerialUtil.deSerializedBytes(solutionSerial);
        // Compares ordered token lists, so reordering the same dimensions also counts as a change,
        // while names and other fields are ignored.
        return !layout(newSolution).equals(layout(oldSolution));
    }

    private static List<String> layout(DynamicObject so) {
        List<String> list = new ArrayList<>(16);
        // The p, r and c prefixes keep each dimension's role apart, so moving a dimension from
        // rows to columns changes the tokens.
        so.getDynamicObjectCollection("pagedim").forEach(d -> list.add("p" + d.getLong("dimid.id")));
        so.getDynamicObjectCollection("rowdim").forEach(d -> list.add("r" + d.getLong("rowdimid.id") + ":" + d.getString("rowmenberid")));
        so.getDynamicObjectCollection("coldim").forEach(d -> list.add("c" + d.getLong("columndimid.id") + ":" + d.getString("columnmenberid")));
        return list;
    }

    private static boolean pageDimSelected(IFormView view, IPageCache pageCache, boolean showMsg) {
        for (DynamicObject pageDim : solution(view, pageCache).getDynamicObjectCollection("pagedim")) {
            DynamicObject dim = pageDim.getDynamicObject("dimid");
            // The page field key is the dimension number lower-cased with the English locale, so
            // the key does not depend on the server's default locale.
            if (dim != null && view.getModel().getValue(dim.getString("number").toLowerCase(Locale.ENGLISH)) == null) {
                if (showMsg) {
                    view.showTipNotification(String.format(ResManager.loadKDString("请选择页面维度“%s”的成员。",
                            "AnalyticsCheckService_3", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
                }
                // Stops at the first unselected dimension, so the message names only that one.
                return false;
            }
        }
        return true;
    }

    private static DynamicObject solution(IFormView view, IPageCache pageCache) {
        return AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
    }

    private static boolean hasMembers(List<DynamicObject> dims, String memberField) {
        for (DynamicObject d : dims) {
            String members = d.getString(memberField);
            if (members == null || members.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String json, int index) {
        return json != null && SerializationUtils.fromJsonString(json, List.class).contains(index);
    }
}
