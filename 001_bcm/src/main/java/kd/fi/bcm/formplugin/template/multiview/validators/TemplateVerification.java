/*
 * Compares a template's client json with its spread model and works out the areas where formulas
 * may sit. syncFormulaToSm treats the json as the source: it decompresses it, walks the data table
 * of the first sheet's name, and copies each differing formula into the model.
 * getRangeModelsFromWp takes the areas as expanded in the spread when there are any, otherwise
 * those of the template, and can widen each area by its header rows and columns.
 * getCanSetFormulDataArea uses these widened ranges to find the free rows between the areas.
 */
package kd.fi.bcm.formplugin.template.multiview.validators;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

/**
 * Checks between a template's client json and its spread model.
 */
public class TemplateVerification {

    /**
     * Copies into the first sheet of sm each formula of the json that the sheet lacks or holds otherwise.
     * Returns the changed cells, as "name: A1 B2", or an empty text when nothing changed.
     */
    public static String syncFormulaToSm(String spreadJson, SpreadManager sm, String templateName) {
        // An empty json or a missing model yields an empty text, just as when nothing changed.
        if (spreadJson == null || spreadJson.isEmpty() || sm == null) {
            return "";
        }
        Sheet sheet = sm.getBook().getSheet(0);
        // The json is stored compressed, so it is decompressed first. It is parsed keeping key
        // order, so the changed cells are listed in json order.
        JSONObject json = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadJson));
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(json, sheet.getSheetName());
        StringBuilder changed = new StringBuilder();
        if (dataTable != null) {
            for (Map.Entry<String, Object> row : dataTable.entrySet()) {
                // Each row value is cast to a JSONObject of columns, so the json must have that
                // shape or a ClassCastException follows.
                for (Map.Entry<String, Object> col : ((JSONObject) row.getValue()).entrySet()) {
                    String formula = col.getValue() instanceof JSONObject ? ((JSONObject) col.getValue()).getString("formula") : null;
                    if (formula == null || formula.isEmpty()) {
                        continue;
                    }
                    // Row and column keys are numeric strings; a non-numeric key throws
                    // NumberFormatException.
                    int r = Integer.parseInt(row.getKey());
                    int c = Integer.parseInt(col.getKey());
                    Cell cell = sheet.getCell(r, c, true);
                    // Only differing formulas are written, so a json that already matches the
                    // model leaves it untouched and the method returns "".
                    if (!formula.equals(cell.getFormula())) {
                        cell.setFormula(formula);
                        changed.append(' ').append(ExcelUtils.xy2Pos(c, r));
                    }
                }
            }
        }
        // E.g. template "T1" with two changed cells gives "T1: A1 B2", because each position is
        // appended with a leading space.
        return changed.length() == 0 ? "" : templateName + ":" + changed;
    }

    /**
     * The areas of a working paper: those of the spread as expanded, else those of the template.
     * withHead widens each area by its row-dimension columns on the left and column-dimension rows above.
     */
    public static List<RangeModel> getRangeModelsFromWp(TemplateModel template, SpreadManager sm, boolean withHead) {
        List<String> areas = new ArrayList<>();
        // Expanded positions win; the template's own areas are used only when the spread has none.
        if (sm != null && sm.getAreaManager() != null) {
            for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                areas.add(ps.getAreaRange());
            }
        }
        if (areas.isEmpty()) {
            template.getAreaRangeEntries().forEach(e -> areas.add(e.getAreaRange()));
        }
        List<AreaRangeEntry> entries = template.getAreaRangeEntries();
        // The header widths come from the first template area only and are applied to every range.
        int rowDims = entries.isEmpty() ? 0 : entries.get(0).getRowDimEntries().size();
        int colDims = entries.isEmpty() ? 0 : entries.get(0).getColDimEntries().size();
        List<RangeModel> ranges = new ArrayList<>(areas.size());
        for (String area : areas) {
            RangeModel range = new RangeModel(area);
            if (withHead) {
                // The start is clamped at 0. E.g. an area starting at x 3 with 2 row dimensions
                // starts at 1, while one with 5 row dimensions starts at 0.
                range.setX_start(Math.max(0, range.getX_start() - rowDims));
                range.setY_start(Math.max(0, range.getY_start() - colDims));
            }
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * Rows between the top and the bottom of the working paper's areas that lie in no area nor in the
     * column-dimension rows above one: there formulas may be set.
     */
    public static Set<Integer> getCanSetFormulDataArea(TemplateModel template, SpreadManager sm) {
        // withHead is true here, so the column-dimension rows above each area count as inside it
        // and are never offered.
        List<RangeModel> ranges = getRangeModelsFromWp(template, sm, true);
        Set<Integer> rows = new HashSet<>(16);
        int top = ranges.stream().mapToInt(RangeModel::getY_start).min().orElse(0);
        // With no ranges, top 0 and bottom -1 make the loop run zero times, giving an empty set.
        int bottom = ranges.stream().mapToInt(RangeModel::getY_end).max().orElse(-1);
        for (int row = top; row <= bottom; row++) {
            final int r = row;
            if (ranges.stream().noneMatch(range -> range.isRowInArea(r))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
