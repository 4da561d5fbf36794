/*
 * Marks special template areas on the spreadsheet client. Floating and extended areas get a
 * background colour through a cell-style call. Sequence areas get running numbers through a
 * cell-value call. Both send packed maps built by AdjustModelUtil to the client. drawMarkPoint
 * marks every such area, then stores their ranges under OLD_FLOAT so later code can compare
 * against them.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/** 在表格上标记浮动/扩展区域（底色）和顺序号区域（序号） */
public class MarkSpecialCell {

    /**
     * Page cache key for the JSON list of area range strings written by cacheOldFloat.
     */
    public static final String OLD_FLOAT = "oldFloatAreas";
    private static final String MARK_COLOR = "#FFF2CC";
    private static final String CLEAR_COLOR = "#FFFFFF";

    /** mark 为true时标记区域，为false时清除标记 */
    public static void markSpecialCells(PositionInfo pos, boolean mark, IFormView view, String spreadKey) {
        // The range string is parsed into start row (Y), start column (X) and sizes, so a single
        // style map covers the whole rectangle.
        RangeModel range = new RangeModel(pos.getAreaRange());
        Map<String, Object> style = AdjustModelUtil.packedUpdateCellBackColorMap(range.getY_start(), range.getX_start(),
                range.getRowSize(), range.getColSize(), mark ? MARK_COLOR : CLEAR_COLOR);
        SpreadClientInvoker.invokeSetCellStyleMethod(view.getService(IClientViewProxy.class), spreadKey, Collections.singletonList(style));
    }

    /** mark 为true时按顺序号设置写入序号，为false时清空序号单元格 */
    public static void markSeqAreaCells(Set<PositionInfo> positions, boolean mark, IFormView view, String spreadKey, SpreadManager sm) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        for (PositionInfo pos : positions) {
            SequenceInfo seq = pos.getSequenceInfo();
            // Positions with no sequence settings or no sequence area are skipped.
            if (seq == null || seq.getSeqArea() == null) {
                continue;
            }
            RangeModel range = new RangeModel(seq.getSeqArea());
            // Direction picks the axis. Horizontal numbers across the columns of the area's first
            // row; otherwise numbers run down the rows of its first column.
            boolean horizontal = seq.getDirect() == SequenceInfo.DIRECT_H;
            int count = horizontal ? range.getColSize() : range.getRowSize();
            for (int i = 0; i < count; i++) {
                int r = horizontal ? range.getY_start() : range.getY_start() + i;
                int c = horizontal ? range.getX_start() + i : range.getX_start();
                // The parentheses make initvalue + i a numeric sum before it is joined to the
                // text. Example: prefix "No.", initvalue 1, no suffix and three cells give No.1,
                // No.2, No.3. Clearing writes null to the same cells.
                String text = mark ? nvl(seq.getPrefix()) + (seq.getInitvalue() + i) + nvl(seq.getSuffix()) : null;
                values.add(AdjustModelUtil.packedUpdateCellMap(r, c, text));
            }
        }
        // Nothing is sent to the client when no position had a sequence area.
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), spreadKey, values);
        }
    }

    /** 记下当前浮动区域，供操作后比较 */
    public static void cacheOldFloat(IPageCache pageCache, SpreadManager sm) {
        List<String> areas = new ArrayList<>(8);
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            // Same selection as drawMarkPoint: floating positions and positions with extend info.
            if (pos.isFloatPosition() || pos.getExtendInfo() != null) {
                areas.add(pos.getAreaRange());
            }
        }
        // Stored as JSON text; an empty list is still written and replaces any earlier value.
        pageCache.put(OLD_FLOAT, JSON.toJSONString(areas));
    }

    /** 标记所有浮动、扩展区域 */
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager sm, String spreadKey) {
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            if (pos.isFloatPosition() || pos.getExtendInfo() != null) {
                markSpecialCells(pos, true, view, spreadKey);
            }
        }
        // The cache is refreshed after marking, so it lists exactly the areas just drawn.
        cacheOldFloat(pageCache, sm);
    }

    private static String nvl(String text) {
        return text == null ? "" : text;
    }
}
