/*
 * Supports cell mapping between a report template and source workbooks attached to an integration
 * scheme. It lists and opens the attached files and turns template areas into numeric row and
 * column bounds. It classifies and relocates template cells against floating areas and stores the
 * finished cell mapping as JSON, one record per sheet mapping. getCouple pairs template cells with
 * source cells from ranked candidate lists, repeating until a round adds no pair.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Cell mapping between a report template (left) and a source workbook (right): areas of the
 * template, source files attached to the scheme, pairing of cells and saving of the mapping.
 */
public class CellMappingHandle {

    private static final String SCHEME = "bcm_isscheme";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    private static final String LIST = "CellPointModelList";
    /**
     * Key shared by getFloatArea and saveMappingCell for cells that are not in a floating area.
     */
    private static final String FIXED = "fixed";

    /** Urls of the files attached to the scheme; only workbooks when excelOnly. */
    public static List<String> getTempUrls(long schemeId, boolean excelOnly) {
        List<String> urls = new ArrayList<>();
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(SCHEME, schemeId, ATTACHMENT_PANEL)) {
            String url = String.valueOf(attachment.get("url"));
            // Comparison is on the lower-cased url, so ".XLSX" counts as a workbook; with
            // excelOnly false every attachment is returned.
            String lower = url.toLowerCase(Locale.ENGLISH);
            if (!excelOnly || lower.endsWith(".xls") || lower.endsWith(".xlsx")) {
                urls.add(url);
            }
        }
        return urls;
    }

    /** Url of the scheme's XML attachment, or null. */
    public static String getXmlAttachment(long schemeId) {
        // The first url ending in ".xml" wins, in attachment order.
        for (String url : getTempUrls(schemeId, false)) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return url;
            }
        }
        return null;
    }

    /** 1 for an .xls workbook (HSSF), 2 otherwise (XSSF). */
    public static int getWorkbookType(String url) {
        // Only ".xls" gives 1; ".xlsx" and any other ending give 2.
        return url.toLowerCase(Locale.ENGLISH).endsWith(".xls") ? 1 : 2;
    }

    public static Workbook getWorkbook(String url, int workbookType) {
        // The stream is closed once the workbook is read; an IOException surfaces as a business
        // exception carrying only its message.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return workbookType == 1 ? new HSSFWorkbook(in) : new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Area ranges of the template under "float", "fixed" and "all". */
    public static Map<String, List<String>> getFloatArea(SpreadManager spread) {
        Map<String, List<String>> areas = new HashMap<>(4);
        areas.put("float", new ArrayList<>());
        areas.put(FIXED, new ArrayList<>());
        areas.put("all", new ArrayList<>());
        // Positions without an area range are skipped; each range goes into exactly one of "float"
        // or "fixed" and also into "all".
        for (PositionInfo pi : spread.getAreaManager().getPostionInfoSet()) {
            if (pi.getAreaRange() != null) {
                areas.get(pi.isFloatPosition() ? "float" : FIXED).add(pi.getAreaRange());
                areas.get("all").add(pi.getAreaRange());
            }
        }
        return areas;
    }

    /** Each range as {first row, last row, first col, last col}. */
    public static List<Integer[]> getFloatAreaInt(List<String> areaList) {
        List<Integer[]> areas = new ArrayList<>(areaList.size());
        for (String area : areaList) {
            RangeModel range = new RangeModel(area);
            // Rows come first and columns second, using the bounds exactly as RangeModel gives
            // them.
            areas.add(new Integer[]{range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end()});
        }
        return areas;
    }

    /**
     * 1: the cell is on the first row of one of the areas; 2: on a later row of one; 3: in no
     * area of the template at all; 0: in another area only.
     */
    public static int isInFloatArea(int row, int col, List<Integer[]> areas, List<Integer[]> allAreas) {
        // Floating areas are checked before all areas, so a cell in both gives 1 or 2. With a
        // floating area [5,8,1,3], cell (5,2) gives 1 and (7,2) gives 2, while (20,20) gives 0 if
        // some other area covers it and 3 if none does.
        for (Integer[] area : areas) {
            if (row >= area[0] && row <= area[1] && col >= area[2] && col <= area[3]) {
                return row == area[0] ? 1 : 2;
            }
        }
        for (Integer[] area : allAreas) {
            if (row >= area[0] && row <= area[1] && col >= area[2] && col <= area[3]) {
                return 0;
            }
        }
        return 3;
    }

    /** Source row of a template row: a floating area maps through its first row. */
    public static int getTrueJqJ(int row, List<Integer[]> floatAreas) {
        // Only rows are compared, not columns: row 7 inside [5,8,...] maps to 5, and a row in no
        // area maps to itself.
        for (Integer[] area : floatAreas) {
            if (row >= area[0] && row <= area[1]) {
                return area[0];
            }
        }
        return row;
    }

    /**
     * Saves the mapping of a sheet as {"data": [{area: [{cell: value}, ...]}, ...], "groupSetting"}
     * where area is the floating area holding the cell, or "fixed".
     */
    public static void saveMappingCell(Map<String, Object> dataCacheMap, Long sheetMappingId, Long schemeId, SpreadManager spread,
            List<String> floatArea, List<Triple<String, String, Pair<String, String>>> groupSetting) {
        List<Integer[]> floatInt = getFloatAreaInt(floatArea);
        Map<String, List<Map<String, Object>>> byArea = new LinkedHashMap<>();
        for (Map.Entry<String, Object> cell : dataCacheMap.entrySet()) {
            // Keys are "row#col"; a key without "#" stays under "fixed", and a non-numeric part
            // throws NumberFormatException.
            String[] rowCol = cell.getKey().split("#");
            String area = FIXED;
            if (rowCol.length > 1) {
                int row = Integer.parseInt(rowCol[0]);
                int col = Integer.parseInt(rowCol[1]);
                // There is no break, so when floating areas overlap the last matching one in list
                // order gets the cell.
                for (int i = 0; i < floatInt.size(); i++) {
                    Integer[] a = floatInt.get(i);
                    if (row >= a[0] && row <= a[1] && col >= a[2] && col <= a[3]) {
                        area = floatArea.get(i);
                    }
                }
            }
            Map<String, Object> entry = new HashMap<>(2);
            entry.put(cell.getKey(), cell.getValue());
            // The LinkedHashMap keeps areas in the order their first cell appeared in
            // dataCacheMap.
            byArea.computeIfAbsent(area, k -> new ArrayList<>()).add(entry);
        }
        List<Map<String, Object>> data = new ArrayList<>(byArea.size());
        byArea.forEach((area, cells) -> {
            Map<String, Object> item = new HashMap<>(2);
            item.put(area, cells);
            data.add(item);
        });
        Map<String, Object> json = new HashMap<>(4);
        json.put("data", data);
        json.put("groupSetting", groupSetting);
        // The first existing record for the sheet mapping is reused, otherwise a new one is made;
        // the whole mappingjson is replaced, so cells missing from dataCacheMap drop out of the
        // stored mapping.
        DynamicObject[] old = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "id,sheetmappingid,scheme,scheme_id,mappingjson",
                new QFilter[]{new QFilter("sheetmappingid", "=", sheetMappingId)});
        DynamicObject record = old.length > 0 ? old[0] : BusinessDataServiceHelper.newDynamicObject("bcm_iscellmappingdata");
        record.set("sheetmappingid", sheetMappingId);
        record.set("scheme", schemeId);
        record.set("scheme_id", schemeId);
        record.set("mappingjson", JSONObject.toJSONString(json));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Pairs template cells with source cells: a template cell takes its nearest free candidate when
     * that candidate ranks it first among its own free candidates. Repeats while pairs are found.
     * Pairs go into aiFixValue (template "row;col" to source "row;col"); fixed pairs given first.
     */
    @SuppressWarnings("unchecked")
    public void getCouple(Map<String, Map<String, Object>> leftCellMap, Map<String, String> fixed, Map<String, Map<String, Object>> rightCellMap,
            Map<String, String> aiFixValue, Set<String> hasMatchCell, int round) {
        // Fixed pairs are recorded with "L" and "R" marks so that the automatic pass skips both
        // sides; recursive rounds pass null, so they are added only once.
        if (fixed != null) {
            fixed.forEach((left, right) -> {
                aiFixValue.put(left, right);
                hasMatchCell.add("L" + left);
                hasMatchCell.add("R" + right);
            });
        }
        boolean found = false;
        for (Map.Entry<String, Map<String, Object>> left : leftCellMap.entrySet()) {
            List<CellPointModel> candidates = (List<CellPointModel>) left.getValue().get(LIST);
            if (hasMatchCell.contains("L" + left.getKey()) || candidates == null) {
                continue;
            }
            // Only the first free candidate of a left cell is tried in each round, because of the
            // break below. If L "1;1" ranks R "a" first but "a" ranks a free L "2;2" above it, no
            // pair forms; if "2;2" then takes "a", the next round sends "1;1" on to its next
            // candidate.
            for (CellPointModel candidate : candidates) {
                String right = candidate.getRowCol();
                if (hasMatchCell.contains("R" + right)) {
                    continue;
                }
                Map<String, Object> rightCell = rightCellMap.get(right);
                List<CellPointModel> back = rightCell == null ? null : (List<CellPointModel>) rightCell.get(LIST);
                // A right cell missing from rightCellMap or without a candidate list gives null,
                // which never pairs.
                String best = back == null ? null : back.stream().map(CellPointModel::getRowCol).filter(x -> !hasMatchCell.contains("L" + x)).findFirst().orElse(null);
                if (left.getKey().equals(best)) {
                    aiFixValue.put(left.getKey(), right);
                    hasMatchCell.add("L" + left.getKey());
                    hasMatchCell.add("R" + right);
                    found = true;
                }
                break;
            }
        }
        // Each further round starts only after a round added at least one pair, so the depth is at
        // most the number of free cells; round is only passed along.
        if (found) {
            getCouple(leftCellMap, null, rightCellMap, aiFixValue, hasMatchCell, round + 1);
        }
    }
}
