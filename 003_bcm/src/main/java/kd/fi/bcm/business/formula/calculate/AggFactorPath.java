/*
 * Collects the organization paths that feed an aggregation, in two sets: virtual paths written as
 * parent_org, and real paths taken from the node. Paths from several instances can be merged, and
 * clear empties both sets.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

class AggFactorPath {
    /**
     * A single shared instance. Its sets are the same objects for every caller that holds it.
     */
    public static final AggFactorPath emptyOrgAggPath = new AggFactorPath();
    private final Set<String> virtualOrgPathSet = new HashSet<>(4);
    private final Set<String> realOrgPathOrg = new HashSet<>(4);

    /**
     * 外部组织无层级，直接记录组织；内部组织带上父节点
     */
    void addOrgAggPath(IDNumberTreeNode detailNode,String detailOrg ){
        // Without a tree node the organization has no parent, so its plain number goes into both
        // sets.
        if (detailNode==null){
            virtualOrgPathSet.add(detailOrg);
            realOrgPathOrg.add(detailOrg);
        }else {
            // For example, parent "P" and org "X" give the virtual path "P_X". The real path comes
            // from the node's own getParent_SonNumber.
            virtualOrgPathSet.add(detailNode.getParent().getNumber() + "_" + detailOrg);
            realOrgPathOrg.add(detailNode.getParent_SonNumber());
        }
    }

    void mergeOrgAggPath(AggFactorPath orgAggPath) {
        // A null path is ignored, so merging never fails on a missing contribution.
        if (orgAggPath==null){
            return;
        }
        this.virtualOrgPathSet.addAll(orgAggPath.getVirtualOrgPathSet());
        this.realOrgPathOrg.addAll(orgAggPath.getRealOrgPathOrg());
    }

    void clear() {
        this.virtualOrgPathSet.clear();
        this.realOrgPathOrg.clear();
    }

    public Set<String> getVirtualOrgPathSet() {
        return virtualOrgPathSet;
    }

    public Set<String> getRealOrgPathOrg() {
        return realOrgPathOrg;
    }
}
