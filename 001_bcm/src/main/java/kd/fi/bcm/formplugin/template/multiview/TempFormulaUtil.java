/*
 * Reads and writes the formulas of a template's first sheet in two forms at once: the spread model
 * (SpreadManager) and the client json string. Every writer first changes the cells in the model,
 * collects the changed cells, and passes them to SpecialCalLogic.dealSpreadJson, which writes them
 * into the sheet of the json with the same name. collectFormulas builds a row-by-column table of
 * fetching formulas for one org, and dealSpreadManagerAndSpreadJson applies such a table to both
 * forms. The caller must keep the model and the json in step, since each method returns only the
 * new json.
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Formulas of a template's spread and of its client json.
 */
public class TempFormulaUtil {

    /** Whether the formula uses spreadsheet functions only, no business function. */
    public static boolean checkIsOnlyExcel(String formula) {
        return new FormulaChecker().checkIsOnlyExcel(formula);
    }

    /** Writes the formulas and locks of the cells into the sheet of the json. */
    public static String dealSpreadJson(List<Cell> cells, String sheetName, String spreadJson) {
        return SpecialCalLogic.dealSpreadJson(cells, sheetName, spreadJson);
    }

    /** Writes the formulas and locks of every cell of the first sheet into the json. */
    public static String dealSpreadJson(SpreadManager sm, String spreadJson) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(c -> {
            // A cell is kept when it has a formula or a "locked" user object, so the json receives
            // both kinds of setting in one pass.
            if (c.getFormula() != null || c.getUserObject("locked") != null) {
                cells.add(c);
            }
        });
        return dealSpreadJson(cells, sheet.getSheetName(), spreadJson);
    }

    /** Clears the business formulas (such as balance fetching) from the spread and the json. */
    public static String removeAccFormula(SpreadManager sm, String spreadJson) {
        Sheet sheet = sm.getBook().getSheet(0);
        FormulaChecker checker = new FormulaChecker();
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(c -> {
            if (c.hasFormula() && !checker.checkIsOnlyExcel(c.getFormula())) {
                // The formula is cleared in the model itself, and the cell is collected so that
                // the json also receives the empty formula.
                c.setFormula("");
                cells.add(c);
            }
        });
        // When no business formula was found, the json is returned unchanged and is not rewritten.
        return cells.isEmpty() ? spreadJson : dealSpreadJson(cells, sheet.getSheetName(), spreadJson);
    }

    /**
     * The fetching formulas defined for the template and the org, by the row and the column of the cell
     * they belong to (its cell id, else the member numbers it holds, "|" joined); null when there are none.
     */
    public static Table<Integer, Integer, String> collectFormulas(TemplateModel template, SpreadManager sm, long orgId) {
        // These ids select the integration rules that apply to this template, model and org; with
        // none, the method returns null at once and runs no query.
        Set<String> ids = IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(template.getId()), Long.toString(template.getModelId()), Long.toString(orgId));
        if (ids.isEmpty()) {
            return null;
        }
        Map<Integer, String> byCellId = new HashMap<>(16);
        Map<String, String> byMembers = new HashMap<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("bcm_intergration_entity", "id,datafrom,membkey,cellid", new QFilter("id", "in", ids).toArray())) {
            String formula = rule.getString("datafrom");
            // Rules without a formula are skipped, so they never override a cell.
            if (formula == null || formula.isEmpty()) {
                continue;
            }
            // A positive cell id wins over the member key. When two rules share a key, the one
            // read later replaces the earlier one in the map.
            if (rule.get("cellid") != null && rule.getInt("cellid") > 0) {
                byCellId.put(rule.getInt("cellid"), formula);
            } else if (rule.getString("membkey") != null) {
                byMembers.put(rule.getString("membkey"), formula);
            }
        }
        Table<Integer, Integer, String> table = HashBasedTable.create();
        sm.getBook().getSheet(0).iteratorCells(c -> {
            // Lookup by cell id comes first, and the member key is only a fallback for
            // multi-dimensional data cells.
            String formula = c.getCellId() == null ? null : byCellId.get(c.getCellId());
            if (formula == null && c.isMdDataDomain() && c.getMemberFromUserObject() != null) {
                // The key joins the cell's member numbers in the order the cell returns them, e.g.
                // members "A01" and "E01" give "A01|E01", so it matches a rule only when membkey
                // uses the same order.
                formula = byMembers.get(c.getMemberFromUserObject().stream().map(m -> m.getNumber()).collect(Collectors.joining("|")));
            }
            if (formula != null) {
                table.put(c.getRow(), c.getCol(), formula);
            }
        });
        // An empty table becomes null, so callers test for null only.
        return table.isEmpty() ? null : table;
    }

    /** Sets the formulas of the table into the cells of the spread and the json; returns both ("spreadjson", "data"). */
    public static Map<String, String> dealSpreadManagerAndSpreadJson(Table<Integer, Integer, String> formulas, SpreadManager sm, String spreadJson) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<Cell> cells = new ArrayList<>(formulas.size());
        for (Table.Cell<Integer, Integer, String> f : formulas.cellSet()) {
            Cell cell = sheet.getCell(f.getRowKey(), f.getColumnKey(), true);
            // The formula is set on the model before serialising, so the "data" entry below
            // already carries it.
            cell.setFormula(f.getValue());
            cells.add(cell);
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("spreadjson", dealSpreadJson(cells, sheet.getSheetName(), spreadJson));
        // "data" is the whole model as json after the table's formulas have been applied, while
        // "spreadjson" is the client json updated for the changed cells only.
        result.put("data", JsonSerializerUtil.toJson(sm));
        return result;
    }
}
