/*
 * Holds two static helpers: one compares the members of the selected cells dimension by dimension,
 * the other removes member rows from the stored analysis helpers and saves them.
 */
package kd.fi.bcm.formplugin.analysishelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks behind the analysis helper page.
 */
public class AnalysisPageServiceHelper {

    /**
     * The model dimensions whose member differs among the selected cells (cell key to dimension
     * number to member number), and whether there are at most two of them.
     */
    public static Pair<Boolean, List<String>> isHaveOnlyOneChangeDim(Map<String, Map<String, String>> selectedCells, long modelId) {
        Set<String> dims = new HashSet<>(16);
        // The dimension set is the union of the keys of all cells, so a key found in only one cell
        // is still examined.
        selectedCells.values().forEach(cell -> dims.addAll(cell.keySet()));
        List<String> changeDims = new ArrayList<>(4);
        for (String dim : dims) {
            // Keys that are not dimensions of the model are ignored.
            if (MemberReader.getDimensionIdByNum(modelId, dim) == null) {
                continue;
            }
            Set<String> members = new HashSet<>(4);
            // A cell without the dimension adds null, which counts as a distinct value; e.g.
            // Account "1001" in one cell and "1002" in another makes Account a changing dimension.
            selectedCells.values().forEach(cell -> members.add(cell.get(dim)));
            if (members.size() > 1) {
                changeDims.add(dim);
            }
        }
        // The list's order follows HashSet iteration and is not fixed.
        return new Pair<>(changeDims.size() <= 2, changeDims);
    }

    /** Drops the deleted members (ids) from the member rows saved with the analysis helpers. */
    public static void checkAnalysisHelperMember(Set<String> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(memberIds.size());
        // Each id must be numeric, or Long.valueOf throws NumberFormatException.
        memberIds.forEach(id -> ids.add(Long.valueOf(id)));
        DynamicObject[] helpers = BusinessDataServiceHelper.load("bcm_analysishelper", "id,entryentity.memberid",
                new QFilter("entryentity.memberid", "in", ids).toArray());
        for (DynamicObject helper : helpers) {
            helper.getDynamicObjectCollection("entryentity").removeIf(row -> ids.contains(row.getLong("memberid")));
        }
        // Nothing is saved when no helper refers to the ids.
        if (helpers.length > 0) {
            SaveServiceHelper.save(helpers);
        }
    }
}
