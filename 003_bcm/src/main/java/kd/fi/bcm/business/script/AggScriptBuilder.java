/*
 * Builds the text of an agg script call and the scope parameter it reads. Callers register
 * per-dimension scopes through addDimensionScope, which collects them in a ScopeBuilder.
 * getBuildScript renders the listed aggregation dimensions as agg("dim@member",...) and inserts
 * scopeParamDifName as the first argument. buildScope2ScriptParam stores the collected scope info
 * in the parameter map under that same name, so the script and its parameter line up.
 */
package kd.fi.bcm.business.script;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.computing.datasource.IOutline;

public class AggScriptBuilder {

    private String scopeParamDifName;
    private ScopeBuilder scopesBuilder;
    private PairList<String, String> aggDims;
    /**
     * Defaults to true until a caller clears it.
     */
    private boolean needUpdateDataStatus = true;

    public AggScriptBuilder(String scopeParamDifName, PairList<String, String> aggDims) {
        this.scopeParamDifName = scopeParamDifName;
        this.aggDims = aggDims;
        this.scopesBuilder = new ScopeBuilder();
    }

    public void addDimensionScope(String dimNum, String... scope) {
        scopesBuilder.addDimensionScope(dimNum, scope);
    }

    public String getBuildScript(Map<String, Object> params, OlapConnection conn, IOutline ot) {
        // The pattern matches the literal "agg(" and the replacement writes it back followed by
        // the parameter name: with name "p" and aggDims [("Entity","Sum")], agg("Entity@Sum")
        // becomes agg(p,"Entity@Sum").
        String script = genAggScript().replaceAll("agg\\(", "agg\\(" + scopeParamDifName + ",");
        return script;
    }

    private String genAggScript() {
        StringBuilder s = new StringBuilder();
        s.append("agg(");
        // Commas go only between items; an empty aggDims yields "agg()", which then becomes
        // "agg(p,)".
        boolean hasMoreOne = false;
        for (Pair<String, String> dim : aggDims) {
            if (hasMoreOne) {
                s.append(',');
            }
            s.append(String.format("\"%s%s%s\"", dim.p1, "@", dim.p2));
            hasMoreOne = true;
        }
        s.append(')');
        return s.toString();
    }

    // 构建agg函数的第一个参数部分
    public void buildScope2ScriptParam(Map<String, Object> params, OlapConnection conn, IOutline ot) {
        params.put(scopeParamDifName, this.scopesBuilder.genScopeInfo());
    }

    public Map<String, String[]> getScopeAndDimNum() {
        // If two scopes share a dimension number, the later one overwrites the earlier in the map.
        Map<String, String[]> dimNumToscope = new HashMap<>(this.scopesBuilder.getScopes().size());
        for (ScopeBuilder.DimensionScopeInfo scope : this.scopesBuilder.getScopes()) {
            dimNumToscope.put(scope.getDimNum(), scope.getScope());
        }
        return dimNumToscope;
    }

    public boolean isNeedUpdateDataStatus() {
        return needUpdateDataStatus;
    }

    public void setNeedUpdateDataStatus(boolean needUpdateDataStatus) {
        this.needUpdateDataStatus = needUpdateDataStatus;
    }
}
