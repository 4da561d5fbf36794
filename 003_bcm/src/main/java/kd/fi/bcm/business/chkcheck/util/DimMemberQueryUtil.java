/*
 * Collects the ids of the members with the given numbers in a model plus all their descendants,
 * querying one tree level per recursive call until a level returns no children.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimMemberQueryUtil {


    public static Set<Object> findDimAllSonMembs(Long modelId, String entityName, List<String> dimMemberNumbers) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("model","=",modelId),
                new QFilter("number", "in", dimMemberNumbers)}, null, -1);
        return findDimAllSonMembs(entityName, new HashSet<Object>(ids), new HashSet<Object>(ids));
    }

    /**
     * The starting members stay in the result; child keys are stored as Long, and only the first
     * query filters by model.
     */
    private static Set<Object> findDimAllSonMembs(String entityName, HashSet<Object> parentIds, HashSet<Object> dimIds) {
        List<Object> keys = QueryServiceHelper.queryPrimaryKeys(entityName,
                new QFilter[]{new QFilter("parent.id", "in", parentIds)}, null, -1);
        if (!keys.isEmpty()) {
            keys.forEach(k-> dimIds.add(Long.parseLong(k.toString())));
            findDimAllSonMembs(entityName, new HashSet<Object>(keys), dimIds);
        }
        return dimIds;
    }
}
