/*
 * Reads back from a template's spread model which members its cells hold. It is built on one
 * spread and one template. scan rewrites the member lists of each template area's row dimensions
 * from the member user objects of the header columns just left of the area, using the expanded
 * area range where the spread has one. getFloatFirst lists the cells of the first line of each
 * float base point in a given spread.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reads the members that the cells of a template's spread hold.
 */
public class TemplateScanMemberService {

    /**
     * The spread that scan reads from. getFloatFirst takes its spread as an argument and does not
     * use this field.
     */
    private final SpreadManager sm;
    private final TemplateModel template;

    public TemplateScanMemberService(SpreadManager sm, TemplateModel template) {
        this.sm = sm;
        this.template = template;
    }

    /**
     * Fills the row dimensions of each template area with the members held by the row-header cells
     * (the columns left of the area, one per row dimension) of the spread, in row order.
     */
    public void scan() {
        Sheet sheet = sm.getBook().getSheet(0);
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            String range = area.getAreaRange();
            // An expanded area with the same start position replaces the template's range. If
            // several match, the last one read wins.
            for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                if (area.getStartPosition() != null && area.getStartPosition().equals(ps.getStartPosition())) {
                    range = ps.getAreaRange();
                }
            }
            RangeModel rangeModel = new RangeModel(range);
            List<RowDimensionEntry> rowDims = area.getRowDimEntries();
            // The header columns sit directly left of the area, one per row dimension. E.g. an
            // area starting at column 4 with 2 row dimensions scans columns 2 and 3, clamped at 0
            // below.
            int firstCol = rangeModel.getX_start() - rowDims.size();
            for (RowDimensionEntry rowDim : rowDims) {
                String dimNumber = rowDim.getDimension().getNumber();
                Map<String, Member> members = new LinkedHashMap<>(16);
                for (int row = rangeModel.getY_start(); row <= rangeModel.getY_end(); row++) {
                    // Every header column is searched for every dimension, so a member is found
                    // whichever of these columns holds it.
                    for (int col = Math.max(0, firstCol); col < rangeModel.getX_start(); col++) {
                        Cell cell = sheet.getCell(row, col);
                        List<IDimMember> cellMembers = cell == null ? null : cell.getMemberFromUserObject();
                        if (cellMembers == null) {
                            continue;
                        }
                        for (IDimMember m : cellMembers) {
                            // Each member number is kept once, in order of first appearance by row
                            // and then by column.
                            if (dimNumber.equals(m.getDimension().getNumber()) && !members.containsKey(m.getNumber())) {
                                members.put(m.getNumber(), TemplateDimSettingUtil.getMemberByNumber(m.getNumber(),
                                        rowDim.getDimension().getMemberEntityNumber(), template.getModelId()));
                            }
                        }
                    }
                }
                // When no member is found, the dimension keeps its current list.
                if (!members.isEmpty()) {
                    List<Member> list = rowDim.getMembers();
                    // The list returned by getMembers is cleared and refilled in place. Numbers
                    // for which no Member was found come out as null and are dropped.
                    list.clear();
                    members.values().stream().filter(m -> m != null).forEach(list::add);
                }
            }
        }
    }

    /** The cells of the first line (the base line the others float from) of each float area. */
    public Set<Point> getFloatFirst(SpreadManager spread) {
        Set<Point> points = new HashSet<>(16);
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            // An area without base points adds nothing.
            List<BasePointInfo> basePoints = ps.getBasePoints() == null ? new ArrayList<>() : ps.getBasePoints();
            for (BasePointInfo bp : basePoints) {
                RangeModel range = new RangeModel(bp.getDynaRange());
                // A horizontal float gives the first column of its range over all its rows, and a
                // vertical one gives the first row over all its columns. Points are built with the
                // column first.
                if (bp.isDirectHoriz()) {
                    for (int row = range.getY_start(); row <= range.getY_end(); row++) {
                        points.add(new Point(range.getX_start(), row));
                    }
                } else {
                    for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                        points.add(new Point(col, range.getY_start()));
                    }
                }
            }
        }
        return points;
    }
}
