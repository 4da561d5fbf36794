/*
 * Holds the cube connection, the outline and the run parameters, and turns the run's dimension
 * members into filters. The constructor is private, so create is the only way to build one. create
 * also registers the new context on the outline, giving the outline a reference back to it.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam.CommonParam;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Context of a script run: the cube, and the dimension members the run is for.
 */
public class ComputingContext {

    private final OlapConnection conn;

    private final IOutline outline;

    private final CommonParam commonParam;

    private ComputingContext(OlapConnection conn, IOutline outline, CommonParam commonParam) {
        this.conn = conn;
        this.outline = outline;
        this.commonParam = commonParam;
    }

    public static ComputingContext create(OlapConnection conn, IOutline outline, CommonParam commonParam) {
        ComputingContext ctx = new ComputingContext(conn, outline, commonParam);
        outline.setComputingContext(ctx);
        return ctx;
    }

    public OlapConnection getConnection() {
        return conn;
    }

    public IOutline getOutline() {
        return outline;
    }

    /**
     * Dimension number to (member id, member number) of the run.
     */
    public Map<String, Pair<Long, String>> getScopeItems() {
        // Without run parameters there are no scope items, only an empty map.
        return commonParam == null ? Collections.emptyMap() : commonParam.getDimMembers();
    }

    /**
     * The members of the run as filters: each context dimension with its member, then the extra
     * dimensions with their members. A given scope replaces the filters of its own dimensions.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo scope) {
        List<DimensionFilterItem> filters = new ArrayList<>();
        // Context dimensions come first, each with its member number, then external dimensions
        // with all their members. A dimension found in both appears twice unless a scope filter of
        // that name replaces it.
        getScopeItems().forEach((dim, member) -> filters.add(filter(dim, Collections.singletonList(member.p2))));
        if (commonParam != null) {
            commonParam.getExternalParams().forEach((dim, members) -> filters.add(filter(dim, Arrays.asList(members))));
        }
        if (scope != null) {
            for (DimensionFilterItem item : scope.getFilters()) {
                // removeIf drops every filter of that name, and the scope's own filter is
                // appended. So context {Entity:E1, Period:P1} with scope Period [P2,P3] gives
                // Entity [E1], Period [P2,P3].
                filters.removeIf(f -> f.getName().equals(item.getName()));
                filters.add(item);
            }
        }
        return new ScopeInfo(filters);
    }

    private static DimensionFilterItem filter(String dim, List<String> members) {
        DimensionFilterItem item = new DimensionFilterItem();
        item.setName(dim);
        // Copied, so a filter's values form a separate, changeable list that does not share the
        // source list or array.
        item.setValues(new ArrayList<>(members));
        return item;
    }

    /**
     * The value as the run stores it; numbers keep their scale.
     */
    public Object executeRound(Object value) {
        return value;
    }
}
