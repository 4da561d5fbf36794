/*
 * Reads a report for Excel. It finds the template's spread sheet through SpreadMemUtil and turns
 * its data cells into "row:col" keys, each mapped to dimension members. One cube query then
 * fetches the money measure for all those cells. getSheet and cellKey are shared by execute,
 * getReportDetailInfo and getReportFormulaInfo, so the same keys appear in every result.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 报表读取Action类
 */
public class ExcelLoadAction extends AbstractExcelAction {

    public ExcelLoadAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * The report record of the view (template, entity, scenario, year, period ids) and the cube
     * values of the template's data cells, keyed "row:col", with the "ViewPoint" members
     * (dimension number to member number) filling the dimensions a cell does not carry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object execute() {
        Map<String, Object> result = new HashMap<>(8);
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("template", "=", LongUtil.toLong(param.get("templateId")));
        qf.add("entity", "=", LongUtil.toLong(param.get("entityId")));
        qf.add("scene", "=", LongUtil.toLong(param.get("scenarioId")));
        qf.add("fyear", "=", LongUtil.toLong(param.get("yearId")));
        qf.add("period", "=", LongUtil.toLong(param.get("periodId")));
        // The report record may be missing; ReportId, ReportStatus and ModifyTime are put only
        // when it is found.
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,reportstatus,modifytime", qf.toArray());
        if (report != null) {
            result.put("ReportId", report.getLong("id"));
            result.put("ReportStatus", report.getString("reportstatus"));
            result.put("ModifyTime", report.getDate("modifytime"));
        }
        Map<String, Map<String, String>> cells = (Map<String, Map<String, String>>) getReportDetailInfo().get("Cells");
        Map<String, Object> values = new HashMap<>(cells.size());
        // A template with no data cells skips the cube query, and Values stays an empty map.
        if (!cells.isEmpty()) {
            Map<String, String> viewPoint = param.get("ViewPoint") == null ? new HashMap<>() : (Map<String, String>) param.get("ViewPoint");
            Map<String, Set<String>> filters = new LinkedHashMap<>(16);
            Map<String, Map<String, String>> cellDims = new HashMap<>(cells.size());
            for (Map.Entry<String, Map<String, String>> cell : cells.entrySet()) {
                // ViewPoint goes in first and the cell's own members overwrite it. For example,
                // ViewPoint {D1:M1, D2:M2} with cell {D2:M9} gives {D1:M1, D2:M9}.
                Map<String, String> dims = new HashMap<>(viewPoint);
                dims.putAll(cell.getValue());
                cellDims.put(cell.getKey(), dims);
                // Collects the distinct members of each dimension over all cells. The
                // LinkedHashMap keeps the first-seen dimension order, and that order drives both
                // the select list and the lookup key.
                dims.forEach((k, v) -> filters.computeIfAbsent(k, x -> new HashSet<>()).add(v));
            }
            List<String> dimNumbers = new ArrayList<>(filters.keySet());
            String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
            SQLBuilder sql = new SQLBuilder(MemberReader.findModelNumberById(getModelId()));
            // One query filters each dimension to the union of its members. It can return member
            // combinations that no cell uses, but only the cells' own keys are read afterwards.
            filters.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
            sql.addSelectField(dimNumbers.toArray(new String[0]));
            sql.addMeasures(money);
            // Each result is keyed by its member numbers joined with "|" in dimNumbers order, for
            // example "M1|M9".
            Map<String, Object> data = OlapServiceHelper.queryData(sql).asMap("|", dimNumbers);
            for (Map.Entry<String, Map<String, String>> cell : cellDims.entrySet()) {
                List<String> key = new ArrayList<>(dimNumbers.size());
                // The key is built in the same order. A cell missing one of the dimensions gets
                // "null" in that place from String.join.
                dimNumbers.forEach(d -> key.add(cell.getValue().get(d)));
                Object value = data.get(String.join("|", key));
                // Cells with no cube value are left out of Values, not mapped to null.
                if (value != null) {
                    values.put(cell.getKey(), value);
                }
            }
        }
        result.put("Values", values);
        return result;
    }

    /**
     * The data cells of the template sent as "templateId" under "Cells": "row:col" to the
     * dimension members (dimension number to member number) the cell maps to.
     */
    public Map<String, Object> getReportDetailInfo() {
        Map<String, Map<String, String>> cells = new LinkedHashMap<>(16);
        Sheet sheet = getSheet();
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                // Only cells in the multidimensional data domain are kept; label and formula-only
                // cells are skipped.
                if (cell.isMdDataDomain()) {
                    cells.put(cellKey(cell), cell.getMemberFromUserObjectDimNumbers());
                }
            });
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("Cells", cells);
        return result;
    }

    /**
     * The formulas of the template sent as "templateId" under "Formulas": "row:col" to formula.
     */
    public Map<String, Object> getReportFormulaInfo() {
        Map<String, String> formulas = new LinkedHashMap<>(16);
        Sheet sheet = getSheet();
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()) {
                    formulas.put(cellKey(cell), cell.getFormula());
                }
            });
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("Formulas", formulas);
        return result;
    }

    private Sheet getSheet() {
        SpreadManager sm = SpreadMemUtil.querySpreadManager(LongUtil.toLong(param.get("templateId")));
        // Only the first sheet is read. When no spread manager is found for the template, this
        // returns null and the callers return empty maps.
        return sm == null ? null : sm.getBook().getSheet(0);
    }

    private static String cellKey(Cell cell) {
        // For example, row 3 and column 5 give "3:5".
        return cell.getRow() + ":" + cell.getCol();
    }
}
