/*
 * Adds the members of hidden float lines to a float cell's own member list. The cell's position
 * picks its base point, and each hidden line of that base point then supplies the member for one
 * dimension.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.List;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Hidden float lines: their dimension is not shown, so a float cell gets its member from the line.
 */
public class HideLogicImpl {

    /** Gives the cell the member of each hidden line of its float area whose dimension it lacks (or, when not adding, holds another member of). */
    public static void checkAndFixHideMember(long modelId, SpreadManager sm, Cell cell, boolean addMem) {
        BasePointInfo basePoint = sm.getInAreaBasePointInfoByXY(cell.getRow(), cell.getCol());
        List<IDimMember> members = cell.getMemberFromUserObject();
        // Cells outside a float area, or with no member list, are left as they are.
        if (basePoint == null || members == null) {
            return;
        }
        for (BasePointInnerLineInfo line : basePoint.getHideInfo()) {
            IDimMember hideMember = line.getMemberAddOf();
            // Lines without a member to add are skipped.
            if (hideMember == null) {
                continue;
            }
            String dimNumber = line.getDimension().getNumber();
            // Dimensions are compared by number using a case-sensitive equals.
            boolean has = members.stream().anyMatch(m -> m.getDimension().getNumber().equals(dimNumber));
            // When addMem is false, any member of that dimension is removed first, so the hidden
            // member replaces it. When addMem is true, a member already present is kept and
            // nothing is added.
            if (!addMem) {
                members.removeIf(m -> m.getDimension().getNumber().equals(dimNumber));
                has = false;
            }
            if (!has) {
                // The list returned by getMemberFromUserObject is edited in place, and the method
                // returns nothing.
                members.add(hideMember);
            }
        }
    }
}
