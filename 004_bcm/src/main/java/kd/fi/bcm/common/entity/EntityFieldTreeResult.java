/*
 * Collects the flat node list and the names of entities and entries that are not fields. The
 * getters return the live collections, which EntityFieldNodeHandle fills in place.
 */
package kd.fi.bcm.common.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {

    private List<TreeNode> nodes = new ArrayList<>();

    private Set<String> nonFields = new HashSet<>();

    public List<TreeNode> getNodes() {
        return this.nodes;
    }

    public Set<String> getNonFields() {
        return this.nonFields;
    }
}
