/*
 * Two groups of helpers. The first scans Sheet and Book cells. The second serves F7 lookups: it
 * queries members whose number or name is like the typed text, optionally removes members hidden
 * by permission or by organisation versioning, and pushes the remaining [id, number, name] rows to
 * the client. The result goes out with the asking cell's row and column through the setLookupData
 * command. Both lookup overloads share queryLookUpMembers and sendLookUpData, so their query and
 * reply shapes match.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers on the server-side spread model.
 */
public class SpreadUtils {

    /** Index of the row after the last row, from startRow on, holding a non-empty value. */
    public static int getMaxNotNullRow(Sheet sheet, int startRow) {
        // If no row from startRow on has a value, startRow itself is returned. The break only ends
        // the current row's scan; the outer loop keeps going, so the last non-empty row wins. For
        // example, startRow 2 with values in rows 2 and 5 returns 6. A value whose toString() is
        // empty counts as empty, but a blank such as " " does not.
        int next = startRow;
        for (int r = startRow; r < sheet.getMaxRowCount(); r++) {
            for (Cell cell : sheet.getRow(r)) {
                if (cell != null && cell.getValue() != null && !cell.getValue().toString().isEmpty()) {
                    next = r + 1;
                    break;
                }
            }
        }
        return next;
    }

    /** Sets the changed flag of every cell of the book. */
    public static void updateCellOnUnchangeState(Book book, boolean changed) {
        for (Sheet sheet : book) {
            // Covers every sheet of the book; which cells are visited is up to
            // Sheet.iteratorCells.
            sheet.iteratorCells(cell -> cell.setChangeVal(changed));
        }
    }

    /**
     * Sends the spread's lookup list of the cell: members of the entity whose number or name
     * matches the typed text and the filter, as [id, number, name], at most args' count.
     */
    public static void spreadF7lookUpData(IClientViewProxy proxy, String spreadKey, String entityNum, LookUpDataArgs args, QFilter filter) {
        sendLookUpData(proxy, spreadKey, args, queryLookUpMembers(entityNum, args, filter));
    }

    public static void spreadF7lookUpData(IClientViewProxy proxy, String spreadKey, String entityNum, String dimNumber, LookUpDataArgs args,
            long modelId, QFilter filter, String yearNum, String periodId, String sceneId) {
        // Uses byVersion false and needPerm true.
        spreadF7lookUpData(proxy, spreadKey, entityNum, dimNumber, args, modelId, filter, yearNum, periodId, false, sceneId, true);
    }

    /**
     * As above, leaving out with needPerm the members the user may not see and with byVersion the
     * organisations not in effect in the scenario, year and period.
     */
    public static void spreadF7lookUpData(IClientViewProxy proxy, String spreadKey, String entityNum, String dimNumber, LookUpDataArgs args,
            long modelId, QFilter filter, String yearNum, String periodId, boolean byVersion, String sceneId, boolean needPerm) {
        DynamicObjectCollection rows = queryLookUpMembers(entityNum, args, filter);
        Set<Long> hidden = new HashSet<>();
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        // The permission lookup is skipped when needPerm is false or the dimension number is not
        // found in the model.
        Set<Long> noPerm = needPerm && dimId != null ? MemberPermHelper.getNoPermissionIds(entityNum, dimId, modelId) : null;
        if (noPerm != null) {
            hidden.addAll(noPerm);
        }
        // Versioning applies only to bcm_entitymembertree, and only when year, period and scenario
        // are all given and the query found rows. The ids returned by getOrgsByVersion are added
        // to the hidden set, so those members are removed.
        if (byVersion && "bcm_entitymembertree".equals(entityNum) && yearNum != null && periodId != null && sceneId != null && !rows.isEmpty()) {
            List<Long> ids = new ArrayList<>(rows.size());
            rows.forEach(row -> ids.add(row.getLong("id")));
            hidden.addAll(EntityVersioningUtil.getOrgsByVersion(modelId, LongUtil.toLong(sceneId), yearNum, LongUtil.toLong(periodId), ids));
        }
        // Rows are filtered after the query, so the reply may hold fewer rows than the count limit
        // even when more members match.
        rows.removeIf(row -> hidden.contains(row.getLong("id")));
        sendLookUpData(proxy, spreadKey, args, rows);
    }

    private static DynamicObjectCollection queryLookUpMembers(String entityNum, LookUpDataArgs args, QFilter filter) {
        // The pattern is left + trimmed value + right. For example, left "%", value " 10 " and
        // right "%" give "%10%"; a null value gives just left + right.
        String like = args.getLeft() + (args.getValue() == null ? "" : args.getValue().trim()) + args.getRight();
        QFilter match = new QFilter("number", "like", like).or(new QFilter("name", "like", like));
        // The caller's filter, when given, is passed together with the number-or-name match.
        QFilter[] filters = filter == null ? new QFilter[] {match} : new QFilter[] {filter, match};
        // Results are sorted by number and limited to args' count end, or to 20 when that count is
        // not positive.
        return QueryServiceHelper.query(entityNum, "id,number,name", filters, "number", args.getCountEnd() > 0 ? args.getCountEnd() : 20);
    }

    private static void sendLookUpData(IClientViewProxy proxy, String spreadKey, LookUpDataArgs args, DynamicObjectCollection rows) {
        List<Object> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            List<Object> item = new ArrayList<>(3);
            // The id is read as a string, so every item the client gets is three strings: id,
            // number, name.
            item.add(row.getString("id"));
            item.add(row.getString("number"));
            item.add(row.getString("name"));
            items.add(item);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("data", items);
        data.put("r", args.getR());
        data.put("c", args.getC());
        // The reply is sent even when no rows remain, so the client always receives an answer for
        // the cell at r, c.
        proxy.invokeControlMethod(spreadKey, "setLookupData", new Object[] {data});
    }
}
