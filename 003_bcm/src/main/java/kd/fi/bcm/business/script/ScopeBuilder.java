/*
 * Collects, in call order, pairs of a dimension number and its member numbers, and hands them out
 * either as a ScopeInfo of DimensionFilterItem filters or, through getScopes, as the raw list that
 * RunScriptRecordUtil.verifyDimensionDataStatus reads.
 */
package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * 构造scope
 */
public class ScopeBuilder {

    private List<DimensionScopeInfo> scopes;

    public ScopeBuilder() {
        this.scopes = new ArrayList<>();
    }

    /**
     * A call with no members stores an empty array; a repeated dimension number adds a second
     * entry rather than replacing the first.
     */
    public void addDimensionScope(String dimNum,String... scope){
        scopes.add(new DimensionScopeInfo(dimNum,scope));
    }

    public ScopeInfo genScopeInfo(){
        List<DimensionFilterItem> filterItems = new ArrayList<>();
        scopes.forEach(e->{
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(e.dimNum);
            // Arrays.asList is backed by the current array, so a later setScope does not change
            // this item, but editing that array's elements would.
            filterItem.setValues(Arrays.asList(e.scope));
            filterItems.add(filterItem);
        } );
        return new ScopeInfo(filterItems);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DimensionScopeInfo> getScopes() {
        return scopes;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * 维度成员范围
     */
    public static class DimensionScopeInfo {

        private String dimNum;
        private String[] scope;

        public String getDimNum() {
            return dimNum;
        }

        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope;
        }

        DimensionScopeInfo(String dimNum, String[] scope) {
            this.dimNum = dimNum;
            this.scope = scope;
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

}
