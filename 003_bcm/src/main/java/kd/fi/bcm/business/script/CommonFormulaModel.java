/*
 * Holds a formula's dimension-number-to-member-number pairs and a free-form map of named
 * conditions. getDimId turns a stored member number into a member id through MemberReader, giving
 * null when no member is found. For the entity dimension a value of the form "parent_child" is
 * matched against the member's parent, or failing that a share node's parent, so one entity under
 * a given parent can be picked. The conditions map starts with a StringBuilder stored under the
 * key "stringBuilder".
 */
package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class CommonFormulaModel implements Serializable {
    private static final long serialVersionUID = 660542976424193543L;
    private Map<String, String> dimMap = new HashMap<>();
    private Map<String, Object> conditions = new HashMap<>();

    public CommonFormulaModel() {
        super();
        conditions.put("stringBuilder", new StringBuilder());
    }

    public void addDim(String key, String value) {
        dimMap.put(key, value);
    }

    public Long getDimId(String modelNum, String dimNum) {
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum)) {
            String entity = dimMap.get(dimNum);
            if (StringUtils.isNotEmpty(entity)) {
                // Splits at the first underscore only: "P1_E1_X" gives parent "P1" and member
                // "E1_X".
                if (entity.contains("_")) {
                    String split[] = entity.split("_", 2);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, split[1]);
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        return null;
                    }
                    // For "P1_E1", E1's own id is returned when its parent is P1; otherwise the
                    // share node whose parent is P1 is used.
                    if (node.getParent() != null && split[0].equals(node.getParent().getNumber())) {
                        return node.getId();
                    } else {
                        for (IDNumberTreeNode shareNode : node.getShareNodes()) {
                            if (shareNode.getParent() != null && split[0].equals(shareNode.getParent().getNumber())) {
                                return shareNode.getId();
                            }
                        }
                    }
                }
            }
        }
        // Reached when the dimension is not the entity, or no parent matched; the whole stored
        // value, e.g. "P1_E1", is then looked up as a number.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMap.get(dimNum));
        // An id of -1 marks a member that was not found and is turned into null.
        return  node.getId() == -1L ? null : node.getId();
    }

    @SuppressWarnings("unchecked")
    public <T> T getCondition(String key) {
        // The cast is unchecked; a wrong T shows up as a ClassCastException where the caller uses
        // the value.
        return (T) conditions.get(key);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    public String getDim(String dimNum) {
        // Returns an empty string rather than null for a dimension that was never added.
        return dimMap.containsKey(dimNum) ? dimMap.get(dimNum) : "";
    }

}
