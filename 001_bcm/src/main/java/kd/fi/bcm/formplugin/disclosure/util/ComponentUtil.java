/*
 * Builds a view of one region of a stored report's spreadsheet for a disclosure component, along
 * with the area tests that extracting that region needs. getComponentWithData resolves the
 * currency and loads the component. It then loads the report row that matches every dimension
 * filter and the template, and copies cells from the report's first sheet into a new Sheet whose
 * origin is row 0, column 0. Fixed templates copy exactly the component's selected area. Dynamic
 * templates may widen the copy to the bounding box of each position area and dynamic range that
 * overlaps the selection, using isAreaCross and getBorderPoints. Column settings come from the
 * compressed spread JSON, which toJsonObject decodes.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.util.GZIPUtils;

public class ComponentUtil {
    private static final Log log = LogFactory.getLog(ComponentUtil.class);


    /**
     * Reads the keys model, year, period, scene, currency, entity and component from params. Once
     * report data is found, it returns "sheet", "sheets_area_start", "sheets_area_end" and, when
     * the spread JSON has them, "sheets_columns".
     */
    public static Map<String, Object> getComponentWithData(Map<String, Long> params) {
        Map<String, Object> returnData = new HashMap<>();
        Long modelId = params.get("model");
        Long yearId = params.get("year");
        Long periodId = params.get("period");
        Long sceneId = params.get("scene");
        Long currencyId = params.get("currency");
        Long entityId = params.get("entity");
        Long componentId = params.get("component");

        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
        // The chosen currency is swapped only when its member number matches EC or DC, and then it
        // becomes the currency set on the entity for that year and period. Any missing link in
        // that chain (year member, org record, currency number, currency member) keeps the
        // original id.
        if (currency != null && currency.getId() != -1L && (CurrencyEnum.EC.getNumber().equals(currency.getNumber()) || CurrencyEnum.DC.getNumber().equals(currency.getNumber()))) {
            IDNumberTreeNode year = MemberReader.findFyMemberById(modelNumber, yearId);
            DynamicObject memberTree = year == null ? null : OrgCurrencyServiceHelper.getOrgModelAndCurrency(entityId, year.getNumber(), periodId);
            String currencyNum = memberTree == null ? null : memberTree.getString("currency.number");
            IDNumberTreeNode currencyAfter = currencyNum == null ? null : MemberReader.findCurrencyMemberByNum(modelNumber, currencyNum);
            if (currencyAfter != null) {
                currencyId = currencyAfter.getId();
            }
        }

        // The component supplies the template id, the selected area and the fallback slice used
        // below.
        DynamicObject component = BusinessDataServiceHelper.loadSingleFromCache(componentId, "bcm_component_info");

        QFilter qf = new QFilter("model", "=", modelId)
            .and("fyear", "=", yearId).and("period", "=", periodId)
            .and("scene", "=", sceneId).and("currency", "=", currencyId)
            .and("entity", "=", entityId).and("template", "=", component.getLong("template.id"));

        // Report rows are matched on six dimensions plus the component's template, so the currency
        // id resolved above decides which row is found.
        DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity", "data,spreadJson", qf.toArray());
        // With no report row, or with empty data, the caller gets only the stored slice under
        // "sheet", without area bounds or column info.
        if (Objects.isNull(rpt) || StringUtil.isEmptyString(rpt.getString("data"))) {
            // 没找到报表数据
            // 默认展示报表切片数据
            log.error("getComponentWithData report null:params={}", params);
            returnData.put("sheet", SerializationUtils.deSerializeFromBase64(component.getString("slice")));
            return returnData;
        }
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(rpt.getString("data"));

        // selectedarea must have the form start:end, because split[1] is read directly.
        String area = component.getString("selectedarea");
        String[] split = area.split(":");
        int[] startXY = ExcelUtils.pos2XY(split[0]);
        int[] endXY = ExcelUtils.pos2XY(split[1]);
        Sheet sheet = new Sheet();
        // 判断模版类型
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(component.getLong("template.id"), "bcm_templateentity");
        // The template type is compared as a string with the enum's numeric type. A type that is
        // neither fixed nor dynamic leaves the returned sheet empty.
        if (template.getString("templatetype").equals(String.valueOf(TemplateTypeEnum.FIX.getType()))) {
            spread.getBook().getSheet(0).iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                // Subtracting the area start moves the copy to the origin: a cell two rows below
                // and one column right of the start lands at sheet row 2, column 1. The change
                // flag is set only for cells whose user object carries at least one member.
                Cell cell = sheet.getCell(c.getRow() - startXY[1], c.getCol() - startXY[0]);
                cell.setValue(c.getValue());
                if (Objects.nonNull(c.getMemberFromUserObject()) && c.getMemberFromUserObject().size() > 0) {
                    cell.setChangeVal(true);
                }else {
                    cell.setChangeVal(false);
                }
            });
        } else if (template.getString("templatetype").equals(String.valueOf(TemplateTypeEnum.DYNA.getType()))) {
            // Computed once before the loop so that every position knows whether any position at
            // all overlaps the selection.
            boolean anyCross = spread.getAreaManager().getPostionInfoSet().stream().anyMatch(p -> isAreaCross(area, p.getAreaRange(),
                p.getBasePoints().stream().map(basePoint -> basePoint.getDynaRange()).collect(Collectors.toSet())));
            Iterator<PositionInfo> iterator = spread.getAreaManager().getPostionInfoSet().iterator();
            while (iterator.hasNext()) {
                PositionInfo next = iterator.next();
                String areaRange = next.getAreaRange();
                List<BasePointInfo> basePoints = next.getBasePoints();
                Set<String> dynaRanges = basePoints.stream().map(basePoint -> basePoint.getDynaRange()).collect(Collectors.toSet());

                // For an overlapping position the whole bounding box is copied, shifted to its own
                // top-left corner. Several overlapping positions therefore write into the same
                // sheet cells, and later ones overwrite earlier ones.
                if (isAreaCross(area, areaRange, dynaRanges)) {
                    Pair<Point, Point> borderPoints = getBorderPoints(area, areaRange, dynaRanges);
                    spread.getBook().getSheet(0).iteratorRangeCells(borderPoints.p1.y, borderPoints.p2.y, borderPoints.p1.x, borderPoints.p2.x, c -> {
                        Cell cell = sheet.getCell(c.getRow() - borderPoints.p1.y, c.getCol() - borderPoints.p1.x);
                        cell.setValue(c.getValue());
                        if (Objects.nonNull(c.getMemberFromUserObject()) && c.getMemberFromUserObject().size() > 0) {
                            cell.setChangeVal(true);
                        }else {
                            cell.setChangeVal(false);
                        }
                    });
                } else if (!anyCross) {
                    // Reached only when no position overlaps; each position then re-copies the
                    // plain selected area into the same cells. An empty position set copies
                    // nothing.
                    spread.getBook().getSheet(0).iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                        Cell cell = sheet.getCell(c.getRow() - startXY[1], c.getCol() - startXY[0]);
                        cell.setValue(c.getValue());
                        if (Objects.nonNull(c.getMemberFromUserObject()) && c.getMemberFromUserObject().size() > 0) {
                            cell.setChangeVal(true);
                        }else {
                            cell.setChangeVal(false);
                        }
                    });
                }
            }
        }

        returnData.put("sheet", sheet);
        returnData.put("sheets_area_start", startXY);
        returnData.put("sheets_area_end", endXY);
        // Column settings are read from the compressed spreadJson of the same report row.
        setSheetInfo(returnData, rpt.getString("spreadJson"));

        return returnData;
    }

    /**
     * Stores a sheet's "columns" entry in returnData. With several sheets each pass overwrites the
     * key, so the last sheet in map order wins. Does nothing when the JSON is null or has no
     * "sheets" key.
     */
    private static void setSheetInfo(Map<String, Object> returnData, String spreadJson) {
        JSONObject object = toJsonObject(spreadJson);
        if (Objects.isNull(object) || !object.containsKey("sheets")) {
            return;
        }
        JSONObject sheets = (JSONObject) object.get("sheets");
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            returnData.put("sheets_columns", ((JSONObject) entry.getValue()).get("columns"));
        }
    }

    /**
     * Decodes stored spread JSON: drops a fixed six-character prefix, Base64-decodes, gunzips,
     * reads as UTF-8 and parses with field order kept. A null input returns null.
     */
    public static JSONObject toJsonObject(String spreadJson) {
        if (spreadJson == null) {
            return null;
        }
        //去掉字符串前的6位前缀
        spreadJson = spreadJson.substring(6);
        String ssjson =
            new String(
                GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), StandardCharsets.UTF_8);
        // OrderedField together with an ordered JSONObject (new JSONObject(true)) keeps sheets and
        // keys in document order, which decides which sheet setSheetInfo keeps.
        LinkedHashMap<String, Object> orderedJsonObject  = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
        JSONObject object = new JSONObject(true);
        object.putAll(orderedJsonObject);
        return object;
    }

    /**
     * 判断当前选择的区域是否和areaRange交叉，或和dynaRanges中任一区域交叉
     */
    public static boolean isAreaCross(String area, String areaRange, Set<String> dynaRanges) {
        // Returns on the first overlap found. An empty dynaRanges set reduces this to the
        // areaRange test alone.
        if (isAreaCross(area, areaRange)) {
            return true;
        }
        for (String dynaRange : dynaRanges) {
            if (isAreaCross(area, dynaRange)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 交叉判定（area1与area2是否有重叠）
     *
     * @return true-交叉 false-不交叉
     */
    private static boolean isAreaCross(String area1, String area2) {
        // The four corners of area1 are tested first, then the two rectangles are checked for
        // any overlap.
        String[] split = area1.split(":");
        Point startPoint = ExcelUtils.pos2Point(split[0]);
        Point endPoint = ExcelUtils.pos2Point(split[1]);
        String position = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
        String position1 = ExcelUtils.xy2Pos(startPoint.x, endPoint.y);
        String position2 = ExcelUtils.xy2Pos(endPoint.x, startPoint.y);
        String position3 = ExcelUtils.xy2Pos(endPoint.x, endPoint.y);
        if (ExcelUtils.isWithInScope(area2, position) || ExcelUtils.isWithInScope(area2, position1) ||
            ExcelUtils.isWithInScope(area2, position2) || ExcelUtils.isWithInScope(area2, position3)) {
            return true;
        }
        // The corner test misses cases such as area2 lying wholly inside area1 or the two forming
        // a cross, so an interval test follows. Reading the last split element lets area2 be a
        // single cell.
        String[] split2 = area2.split(":");
        Point startPoint2 = ExcelUtils.pos2Point(split2[0]);
        Point endPoint2 = ExcelUtils.pos2Point(split2[split2.length - 1]);
        // Overlap holds exactly when both the column intervals and the row intervals intersect,
        // and min/max make corner order irrelevant. Example: A1:B2 against B2:C3 share column B
        // and row 2, so the result is true.
        return Math.min(startPoint.x, endPoint.x) <= Math.max(startPoint2.x, endPoint2.x)
            && Math.min(startPoint2.x, endPoint2.x) <= Math.max(startPoint.x, endPoint.x)
            && Math.min(startPoint.y, endPoint.y) <= Math.max(startPoint2.y, endPoint2.y)
            && Math.min(startPoint2.y, endPoint2.y) <= Math.max(startPoint.y, endPoint.y);
    }

    /**
     * Returns the smallest rectangle covering the selection, the position area and every dynamic
     * range, as top-left and bottom-right points. Each range is read as start:end, with start
     * points only lowering the minimum and end points only raising the maximum. Example: B2:C3
     * with A4:D6 gives A2:D6.
     */
    private static Pair<Point, Point> getBorderPoints(String area, String areaRange, Set<String> dynaRanges) {
        String[] split = area.split(":");
        Point startPoint = ExcelUtils.pos2Point(split[0]);
        Point endPoint = ExcelUtils.pos2Point(split[1]);
        int minx = startPoint.x;
        int maxx = endPoint.x;
        int miny = startPoint.y;
        int maxy = endPoint.y;
        String[] split2 = areaRange.split(":");
        Point startPoint2 = ExcelUtils.pos2Point(split2[0]);
        Point endPoint2 = ExcelUtils.pos2Point(split2[1]);
        if (startPoint2.x < minx) {
            minx = startPoint2.x;
        }
        if (startPoint2.y < miny) {
            miny = startPoint2.y;
        }
        if (endPoint2.x > maxx) {
            maxx = endPoint2.x;
        }
        if (endPoint2.y > maxy) {
            maxy = endPoint2.y;
        }

        for (String dynaRange : dynaRanges) {
            String[] split3 = dynaRange.split(":");
            Point startPoint3 = ExcelUtils.pos2Point(split3[0]);
            Point endPoint3 = ExcelUtils.pos2Point(split3[1]);
            if (startPoint3.x < minx) {
                minx = startPoint3.x;
            }
            if (startPoint3.y < miny) {
                miny = startPoint3.y;
            }
            if (endPoint3.x > maxx) {
                maxx = endPoint3.x;
            }
            if (endPoint3.y > maxy) {
                maxy = endPoint3.y;
            }
        }
        return Pair.onePair(new Point(minx, miny), new Point(maxx, maxy));
    }
}
