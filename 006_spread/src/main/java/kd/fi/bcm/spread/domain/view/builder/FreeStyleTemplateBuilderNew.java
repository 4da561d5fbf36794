/*
 * Turns the header cells around each position area on the first sheet into data-cell markings.
 * doBuildReport runs fixed steps in order. First it collects the member lists on the header column
 * left of, and header row above, each area's data start, fills posMap and registers row and column
 * domains with the area manager. Next, cross tags every row-column crossing from posMap. It then
 * optionally deletes the header strips and shifts area ranges, and finally logs the sheet and
 * shrinks its model. posMap is the state shared between collection and crossing.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class FreeStyleTemplateBuilderNew {
    private SpreadManager spread;

    // 行列交叉信息
    private Map<PositionInfo, Tuple<List<DimensionMemberInfo>, List<DimensionMemberInfo>>> posMap;

    /**
     * The map is sized to the area manager's position count, since collection adds one entry per
     * position.
     */
    public FreeStyleTemplateBuilderNew(SpreadManager spread) {
        this.spread = spread;
        this.posMap = new HashMap<>(spread.getAreaManager().getPositionSize());
    }
/**
 * 构造报表
 *
 * @param ifDeleteRowAndCol
 * 是否删除行列维度
 */
public void doBuildReport(boolean ifDeleteRowAndCol) {
    // 收集表样页面行列信息
    collectRowAndColMemberInfo();
    // 交叉行列区域
    cross();
    // 删除行列
    if (ifDeleteRowAndCol) {
        // Deletion comes after cross, so tagging uses header coordinates recorded in posMap while
        // they still match the sheet.
        delRowAndColDim();
    }

    PrintLogger.outputLogFile(getEffectiveSheet());

    shrinkShellModel();
}
    private void shrinkShellModel() {
        this.getEffectiveSheet().shrinkSheetModel(false);
    }

    private void delRowAndColDim() {
        // The position set is copied into a list so it can be sorted before the header strips of
        // each area are deleted in turn.
        List<PositionInfo> ps = new ArrayList<>(this.spread.getAreaManager().getPostionInfoSet());
        ps.sort(new PositionComparator(true));
        List<PositionInfo> psre = new ArrayList<>();
        ps.forEach(p -> {
            int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
            // The area range is a "start:end" string, and dataxy is the data start, one row below
            // and one column right of the headers.
            int[] startxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[0]);
            int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
            // 删除行维度区域
            this.getEffectiveSheet().delRangeRows(startxy[0], endxy[0], dataxy[1] - 1, 1);
            // 删除列维度区域
            this.getEffectiveSheet().delRangeCols(startxy[1], endxy[1] - 1, dataxy[0] - 1,  1);
            // Both events sit on the header line just before the data start, on axis 0 for rows
            // and 1 for columns, with a shift of -1. They first move this area's own range to
            // match the removed lines.
            AdjustRangeEvent adjustrow = new AdjustRangeEvent(dataxy[1] - 1,  0, -1);
            AdjustRangeEvent adjustcol = new AdjustRangeEvent(dataxy[0] - 1, 1, -1);

            p.adjustRange(adjustrow);
            p.adjustRange(adjustcol);

            // psre holds the areas already processed, and each one that SpreadAreaUtil reports as
            // up or left relative to the current area is shifted by the matching event. The
            // current area then joins the list.
            psre.forEach(c -> {
                if (SpreadAreaUtil.isUpArea(p.getAreaRange(), c.getAreaRange())) {
                    c.adjustRange(adjustrow);
                }
                if (SpreadAreaUtil.isLeftArea(p.getAreaRange(), c.getAreaRange())) {
                    c.adjustRange(adjustcol);
                }
            });

            psre.add(p);
        });
    }

    private Sheet getEffectiveSheet() {
        // All reads, tagging and deletions work on the book's first sheet.
        return this.spread.getBook().getSheet(0);
    }

    private void cross() {
        Sheet sheet = this.getEffectiveSheet();
        this.posMap.entrySet().forEach(e -> {
            // An area with no row headers or no column headers gets no crossings. With row headers
            // at rows 5 and 6 and column headers at columns 3 and 4, cells (5,3), (5,4), (6,3) and
            // (6,4) are tagged, each receiving the row members and then the column members.
            if (!e.getValue().k.isEmpty() && !e.getValue().v.isEmpty()) {
                e.getValue().k.forEach(r -> e.getValue().v.forEach(c -> {
                    sheet.getCell(r.r, c.c).clearMembersOfUserObject();
                    sheet.getCell(r.r, c.c).addDims2UserObject(r.members);
                    sheet.getCell(r.r, c.c).addDims2UserObject(c.members);
                    sheet.getCell(r.r, c.c).setMdDataDomain(true);
                }));
            }
        });
    }

    /**
     * 初始化该表行列表头维度成员登记薄
     */
    private void collectRowAndColMemberInfo() {
        boolean isDynamic = false;
        // direct锁死取第一个基准点方向
        int dynaDirect = -1;

        // For each position, the header column is one left of the data start column and the header
        // row is one above the data start row. Scans run from the data start to the end of the
        // area range.
        for (PositionInfo p : this.spread.getAreaManager().getPostionInfoSet()) {
            int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
            int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);

            // 收集锁死行列的维度成员
            int startCol = dataxy[0] - 1;
            Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>();

            // The dynamic state and direction are reset for every position from its first base
            // point: direction 1 records row headers and direction 2 records column headers.
            isDynamic = !p.getBasePoints().isEmpty();
            dynaDirect = isDynamic ? p.getBasePoints().get(0).getDirect() : -1;

            // Offset from the data start, counted on every scanned cell whether empty or not. If
            // data starts at row 4, row 4 is empty and row 5 has members, the recorded key is 1.
            int FixMemberPosition = -1;
            // 行维布局收集
            RowDimDomain rowDomain = new RowDimDomain();
            // <行坐标,行成员信息>
            List<DimensionMemberInfo> rows = new ArrayList<>();
            for (int r = dataxy[1]; r <= endxy[1]; r++) {
                List<IDimMember> members = this.getEffectiveSheet().getCell(r, startCol).getMemberFromUserObject();
                FixMemberPosition++;
                if (members != null && !members.isEmpty()) {
                    // A new list is made so the recorded members are a separate list from the one
                    // the cell returned.
                    members = new ArrayList<>(members);
                    rows.add(new DimensionMemberInfo(r, startCol, members));
                    // 收集区域
                    for (IDimMember m : members) {
                        // A dimension is copied into the domain the first time any of its members
                        // is seen. Each member is then added to that domain's dimension.
                        if (!rowDomain.containsDimension(m.getDimension())) {
                            IDimension newOne = m.getDimension().copy();
                            rowDomain.addDimension(newOne);
                        }
                        rowDomain.getDimension(m.getDimension()).addMember(m);
                    }

                    // 动态时收集固定的行维度所有成员
                    if (isDynamic && dynaDirect == 1) {
                        fixMemberPosition.put(FixMemberPosition, members);
                    }
                }
            }

            // 列维布局收集
            ColumnDimDomain colDomain = new ColumnDimDomain();
            List<DimensionMemberInfo> cols = new ArrayList<>();
            int startRow = dataxy[1] - 1;
            // The offset restarts so column keys also count from the data start column.
            FixMemberPosition = -1;
            for (int c = dataxy[0]; c <= endxy[0]; c++) {
                List<IDimMember> members = this.getEffectiveSheet().getCell(startRow, c).getMemberFromUserObject();
                FixMemberPosition++;
                if (members != null && !members.isEmpty()) {
                    members = new ArrayList<>(members);
                    cols.add(new DimensionMemberInfo(startRow, c, members));
                    for (IDimMember m : members) {
                        if (!colDomain.containsDimension(m.getDimension())) {
                            IDimension newOne = m.getDimension().copy();
                            colDomain.addDimension(newOne);
                        }
                        colDomain.getDimension(m.getDimension()).addMember(m);
                    }
                    // 动态时候收集固定的列维度的所有成员
                    if (isDynamic && dynaDirect == 2) {
                        fixMemberPosition.put(FixMemberPosition, members);
                    }
                }
            }
            this.posMap.put(p, Tuple.newOne(rows, cols));

            // 将 获取到的直接行列维度空间收集起来
            this.spread.getAreaManager().addArea(p, rowDomain, colDomain);

            // 将固定维度初始位置写出
            p.getBasePoints().forEach(bp -> bp.setFixMemberPosition(fixMemberPosition));


        }
    }

    /**
     * Header cell coordinates together with the copied member list. cross reads r from row entries
     * and c from column entries to locate each data cell.
     */
    static class DimensionMemberInfo {
        private int r;
        private int c;
        private List<IDimMember> members;

        DimensionMemberInfo(int r, int c, List<IDimMember> members) {
            this.r = r;
            this.c = c;
            this.members = members;
        }
    }

}
