/*
 * Helpers for float (dynamic) areas. They read model switches, build member filters from float
 * scopes, check cell-range text, and write a member named in a cell back to every data cell of its
 * float line. setRightFloatModel then picks, for each expanded area of the spread, the column
 * dimension the area floats on. setMsgBack2Cell works only when the coordinates fall inside an
 * area with a base point; it changes the cells' user objects in sm and, unless told not to, makes
 * the base point collect its used sequence codes again.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Float settings of templates and reports.
 */
public class TemplateFloatUtil {

    /** The model's switch key, or defaultValue when the model has not set it. */
    public static boolean isTrue(String key, boolean defaultValue, ApplicationTypeEnum app, String modelId) {
        Long id = LongUtil.toLong(modelId);
        // A null or zero model id returns the default without reading the configuration.
        if (id == null || id == 0L) {
            return defaultValue;
        }
        String value = ConfigServiceHelper.getStringParam(id, key);
        // A null or empty parameter falls back to the default; any other text is decided by
        // resolverConfigParam.
        return value == null || value.isEmpty() ? defaultValue : ConfigServiceHelper.resolverConfigParam(value);
    }

    /**
     * Members of the dimension dimId that the float scopes allow; each scope is a member with a range,
     * and a member within any scope is allowed.
     */
    public static QFilter getFloatQFilter(long modelId, long dimId, List<DynaMembScopeInfo> scopes, String dimNumber) {
        // The model and dimension conditions always apply, and the scopes can only narrow them.
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimId);
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        QFilter scopeFilter = null;
        // Null scopes are treated as empty, and so are scopes without a member below.
        for (DynaMembScopeInfo scope : scopes == null ? Collections.<DynaMembScopeInfo>emptyList() : scopes) {
            IDimMember member = scope.getMember();
            if (member == null) {
                continue;
            }
            QFilter f = new MembRangeItem(entityName, member.getId(), member.getNumber(), scope.getRangeId(), scope.isCustom(), modelId).buildFilterByScope();
            // Scope filters are joined with OR, so a member in any one scope passes.
            scopeFilter = scopeFilter == null ? f : scopeFilter.or(f);
        }
        // With no usable scope, the filter keeps every member of the dimension.
        return scopeFilter == null ? filter : filter.and(scopeFilter);
    }

    /** Checks that area is a cell ("A1") or a range of cells ("A1:B5"). */
    public static void checkCell(String area) {
        // The text is trimmed and upper-cased first, so " a1:b5 " passes. Row numbers cannot start
        // with 0, so "A0" fails, and a half range such as "A1:B" fails too.
        if (area == null || !area.trim().toUpperCase(Locale.ENGLISH).matches("[A-Z]+[1-9]\\d*(:[A-Z]+[1-9]\\d*)?")) {
            throw new KDBizException(ResManager.loadKDString("请输入有效的单元格范围，如A1:B5。", "TemplateFloatUtil_0", "fi-bcm-formplugin"));
        }
    }

    /**
     * Writes back to the float line of cell (r, c) the member of entitynumber's dimension that the cell names
     * (memberNumber when given, else the cell's value, "number" or "number name"): each data cell of the line
     * then holds it, in place of its member of that dimension, or only where it has none when isnewMem.
     * Unless noUpdateSeq, the sequence codes used by the float are collected again. afterSet, when given,
     * receives each changed cell. Returns false when the cell is in no float or names no member.
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager sm, int r, int c, String entitynumber, boolean noUpdateSeq,
            boolean isnewMem, String memberNumber, Consumer<Cell> afterSet) {
        BasePointInfo basePoint = sm.getInAreaBasePointInfoByXY(r, c);
        PositionInfo position = sm.getInAreaPositionInfoByXY(r, c);
        Sheet sheet = sm.getBook().getSheet(0);
        Cell cell = sheet.getCell(r, c);
        // Only a cell inside an area with a base point can be written back; otherwise nothing
        // changes.
        if (basePoint == null || position == null) {
            return false;
        }
        // The line used is the first whose dimension's entity number equals entitynumber, ignoring
        // case. A null entitynumber matches none and returns false.
        BasePointInnerLineInfo line = basePoint.getBasePointInnerLineInfo().stream()
                .filter(l -> entitynumber != null && entitynumber.equalsIgnoreCase(DimEntityNumEnum.getEntieyNumByNumber(l.getDimension().getNumber())))
                .findFirst().orElse(null);
        // memberNumber takes priority over the cell's value, which is trimmed.
        String text = memberNumber != null ? memberNumber : cell == null || cell.getValue() == null ? null : cell.getValue().toString().trim();
        if (line == null || text == null || text.isEmpty()) {
            return false;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNumber = line.getDimension().getNumber();
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, text);
        // When the whole text names no member, the part before the first space is tried, e.g.
        // "1001 Cash" is looked up as "1001".
        if ((node == null || node.getNumber() == null) && text.contains(" ")) {
            node = MemberReader.findMemberByNumber(modelNumber, dimNumber, text.substring(0, text.indexOf(' ')));
        }
        if (node == null || node.getNumber() == null) {
            return false;
        }
        IDimMember member = new DimMember(node.getName(), node.getNumber(), null, line.getDimension());
        RangeModel area = basePoint.getDataArea(position);
        // A horizontal float walks the rows of column c through the data area, and a vertical one
        // walks the columns of row r. E.g. horizontal with rows 5 to 8 sets cells (5,c) to (8,c).
        boolean horiz = basePoint.isDirectHoriz();
        int from = horiz ? area.getY_start() : area.getX_start();
        int to = horiz ? area.getY_end() : area.getX_end();
        for (int i = from; i <= to; i++) {
            Cell one = horiz ? sheet.getCell(i, c, true) : sheet.getCell(r, i, true);
            List<IDimMember> members = one.getMemberFromUserObject();
            boolean has = members != null && members.stream().anyMatch(m -> dimNumber.equals(m.getDimension().getNumber()));
            // With isnewMem, a cell that already has a member of this dimension keeps it.
            // Otherwise that member is removed before the new one is added, so each cell holds one
            // member of the dimension.
            if (has && isnewMem) {
                continue;
            }
            if (has) {
                members.removeIf(m -> dimNumber.equals(m.getDimension().getNumber()));
            }
            one.addDim2UserObject(member);
            if (afterSet != null) {
                afterSet.accept(one);
            }
        }
        if (!noUpdateSeq) {
            // The sequence codes are collected once after all cells are set, not once per cell.
            basePoint.reCollectUsedSeq(sm);
        }
        return true;
    }

    /**
     * Gives each area of the spread its right float dimension: the first column dimension of its template
     * area left without a member, whose members spread the columns to the right (none when all are set).
     */
    public static void setRightFloatModel(SpreadManager sm, TemplateModel template) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            // An area is matched to the template area with the same start position, falling back
            // to the first template area. With no template areas it gets no float dimension.
            AreaRangeEntry area = template.getAreaRangeEntries().stream()
                    .filter(a -> a.getStartPosition() != null && a.getStartPosition().equals(ps.getStartPosition()))
                    .findFirst().orElse(template.getAreaRangeEntries().isEmpty() ? null : template.getAreaRangeEntries().get(0));
            Dimension floatDim = null;
            for (ColDimensionEntryExt col : area == null ? Collections.<ColDimensionEntryExt>emptyList() : area.getColDimEntriesExt()) {
                for (Pair<Dimension, Member> pair : col.getDimMembers()) {
                    // Only the first dimension without a member, scanning the column entries in
                    // order, is kept; later ones are ignored.
                    if (floatDim == null && pair.p1 != null && pair.p2 == null) {
                        floatDim = pair.p1;
                    }
                }
            }
            // A null clears any float dimension set on the area before.
            ps.setVarDimension(floatDim == null ? null : new kd.fi.bcm.spread.model.Dimension(floatDim.getName(), floatDim.getNumber(), null));
        }
    }
}
