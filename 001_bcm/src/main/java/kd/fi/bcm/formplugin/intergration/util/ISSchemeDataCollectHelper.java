/*
 * Collects source report values into the model's cube for the report open in a spread plugin. For
 * each sheet mapping of the scheme on the context templates, getCellMapping reads the stored cell
 * mapping JSON. The source service is asked for the mapped source cells, and each returned value
 * is keyed by the dimension members of the report cell. All values go into one CellSet that is
 * saved in a single call after every sheet is done, and the count is written back to the context.
 */
package kd.fi.bcm.formplugin.intergration.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Data collection of integration schemes run from a report page.
 */
public class ISSchemeDataCollectHelper {

    /**
     * Single-report collection from a source report: for each sheet mapping of the scheme on the
     * context's templates, the mapped source cells are read from the source system and their
     * values saved on the members of the mapped cells of the open report (page members taken
     * from the "pageDomain" custom parameter, or from the report).
     */
    public static void collectRpt(IIntegrateContext ctx, SpreadBasePlugin plugin) {
        // Only the first element of the scheme pair is used here, as the id in the filter.
        Long schemeId = ctx.getSchema().p1;
        QFilter qf = new QFilter("scheme", "=", schemeId).and(new QFilter("template", "in", ctx.getTemplateIds()));
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        Map<String, String> common = new HashMap<>(16);
        PageDimDomain page = ctx.getCustomParam("pageDomain");
        // Page members come from the "pageDomain" parameter when given, else from the report;
        // viewpoint members are put afterwards and so override page members of the same dimension.
        for (IDimMember m : (page == null ? plugin.getSpreadModel().getFilter().getPageDomain() : page).getAllMembers()) {
            common.put(m.getDimension().getNumber(), m.getNumber());
        }
        plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> common.put(m.getDimension().getNumber(), m.getNumber()));
        List<String> dims = new ArrayList<>();
        // Dimensions are ordered by "dseq", and every key array below follows this order.
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", ctx.getModel().p1).toArray(), "dseq")
                .forEach(d -> dims.add(d.getString("number")));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // One CellSet gathers the values of all sheets, so a single save covers them.
        CellSet cellSet = new CellSet(dims.toArray(new String[0]), new String[]{measure});
        int count = 0;
        for (DynamicObject sheetMapping : QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname", qf.toArray())) {
            Map<String, String> cell2src = getCellMapping(sheetMapping.getLong("id"));
            // A sheet mapping with no stored cells is skipped without calling the source service.
            if (cell2src.isEmpty()) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(8);
            // Each value comes from the mapped pair when one exists, otherwise from the context's
            // own pair, always taking its second element.
            param.put("org", mapped(ctx.getMapOrg(), ctx.getOrg()));
            param.put("year", mapped(ctx.getMapFy(), ctx.getFy()));
            param.put("period", mapped(ctx.getMapPeriod(), ctx.getPeriod()));
            param.put("currency", mapped(ctx.getMapCurrency(), ctx.getCurrency()));
            param.put("sheetname", sheetMapping.getString("sheetname"));
            param.put("cells", new ArrayList<>(cell2src.values()));
            Map<String, Object> values;
            try {
                values = WebServiceClient.getInstance().getRptDataList(schemeId, param);
            } catch (Exception e) {
                // A failure of any call aborts the whole collection; since the save comes after
                // the loop, nothing is saved.
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
            if (values == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : cell2src.entrySet()) {
                String[] rc = entry.getKey().split("#");
                Cell cell = rc.length > 1 ? sheet.getCell(Integer.parseInt(rc[0]), Integer.parseInt(rc[1])) : null;
                // Entries are skipped when the key has no "#", the report cell is missing, the
                // cell is not a multidimensional data cell, or the response has no value for the
                // source cell.
                if (cell == null || !cell.isMdDataDomain() || !values.containsKey(entry.getValue())) {
                    continue;
                }
                Map<String, String> members = new HashMap<>(common);
                // The cell's own members override the page and viewpoint members of the same
                // dimension.
                cell.getMemberFromUserObject().forEach(m -> members.put(m.getDimension().getNumber(), m.getNumber()));
                String[] key = new String[dims.size()];
                for (int i = 0; i < key.length; i++) {
                    // A dimension without a member leaves null in that position of the key.
                    key[i] = members.get(dims.get(i));
                }
                cellSet.set(key, measure, values.get(entry.getValue()));
                count++;
            }
        }
        // Only counted cells were set, so there is nothing to save when none matched.
        if (count > 0) {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[]{measure});
            info.setDimensions(dims.toArray(new String[0]));
            OlapServiceHelper.saveData(info, cellSet, ctx.getModel().p2);
        }
        // The count is written even when it is zero.
        ctx.putCustomParam("InsertOlapCount", count);
    }

    private static String mapped(Pair<Long, String> map, Pair<Long, String> own) {
        return map != null ? map.p2 : own.p2;
    }

    /** Report cell "row#col" to source cell, from the saved cell mapping of a sheet mapping. */
    private static Map<String, String> getCellMapping(long sheetMappingId) {
        // Stored areas are flattened into one map; a key appearing in a later area overwrites an
        // earlier one, and every value is turned into a string.
        Map<String, String> result = new LinkedHashMap<>();
        DynamicObject record = QueryServiceHelper.queryOne("bcm_iscellmappingdata", "mappingjson", new QFilter("sheetmappingid", "=", sheetMappingId).toArray());
        if (record == null || record.getString("mappingjson") == null) {
            return result;
        }
        JSONArray data = JSONObject.parseObject(record.getString("mappingjson")).getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            for (Object cells : data.getJSONObject(i).values()) {
                for (Object cell : (JSONArray) cells) {
                    ((JSONObject) cell).forEach((k, v) -> result.put(k, String.valueOf(v)));
                }
            }
        }
        return result;
    }
}
