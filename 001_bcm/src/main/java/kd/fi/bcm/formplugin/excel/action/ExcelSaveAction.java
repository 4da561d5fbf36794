/*
 * Handles two requests from the Excel add-in: writing cell values to the model's cube, and
 * changing the status of reports. `execute` reads the cells from the action's `param` map, builds
 * a `SaveCommandInfo` and a `CellSet` with the same dimension order, and hands both to
 * `OlapServiceHelper`. `updateReportStatus` ignores `param` and reads only the map passed to it.
 * It reports failure in its result map instead of throwing.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;

/**
 * 报表保存Action类
 */
public class ExcelSaveAction extends AbstractExcelAction {

    public ExcelSaveAction() {
        super(new HashMap<>());
    }

    public ExcelSaveAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * Writes the cells sent as "Cells" (each a map of dimension number to member number plus
     * "Value") to the model's cube. The dimensions are taken from the first cell.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object execute() {
        List<Map<String, Object>> cells = (List<Map<String, Object>>) param.get("Cells");
        // With no cells there is nothing to write, so success is returned and the cube is never
        // called.
        if (cells == null || cells.isEmpty()) {
            return new ExcelApiOutput(true);
        }
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // The first cell's keys fix the dimension order for every cell. For example,
        // {"Entity":"E1","Account":"A1","Value":100} gives dims ["Entity","Account"], in the map's
        // key order.
        List<String> dimList = new ArrayList<>(cells.get(0).keySet());
        dimList.remove("Value");
        String[] dims = dimList.toArray(new String[0]);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{money});
        info.setDimensions(dims);
        // The same `dims` array goes to both `info` and `cellSet`, so member positions line up
        // with the declared dimensions.
        CellSet cellSet = new CellSet(dims, new String[]{money});
        cellSet.setFromQuery(false);
        for (Map<String, Object> cell : cells) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                // Each later cell is read by the first cell's keys. A key missing from a later
                // cell gives the text "null", and extra keys are ignored.
                members[i] = String.valueOf(cell.get(dims[i]));
            }
            // The raw "Value" object is stored under the single money measure without conversion.
            cellSet.set(members, money, cell.get("Value"));
        }
        // The cube is found by the model number looked up from the action's model id.
        OlapServiceHelper.saveData(info, cellSet, MemberReader.findModelNumberById(getModelId()));
        return new ExcelApiOutput(true);
    }

    /**
     * Sets the reports sent as "reportIds" to the status sent as "status" (a ReportStatusEnum
     * code). Gives "success" and, on failure, "message".
     */
    public Map<String, Object> updateReportStatus(Map<String, Object> param) {
        // The map holds at most three entries: data, success and message.
        Map<String, Object> result = new HashMap<>(4);
        try {
            // A missing "reportIds" fails at `toArray` with a NullPointerException, and a non-list
            // fails with a ClassCastException. Both are caught below and give success false.
            List<?> ids = (List<?>) param.get("reportIds");
            // The status code is read as text, so an absent "status" is passed on as "null".
            ReportStatusEnum status = ReportStatusEnum.getStatusEnumBy(String.valueOf(param.get("status")));
            result.put("data", ReportServiceHelper.updateReportStatus(status, ids.toArray()));
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
