/*
 * Immutable holder of an extended data model's id and number. It is the base of the single-field
 * node, which adds the field's own id and number.
 */
package kd.fi.bcm.computing.member;

/**
 * All fields of an extended data model, as a script sees them.
 */
public class ScriptAllMemberExtDimensionNode {

    private final Long datamodelId;

    private final String datamodelNum;

    public ScriptAllMemberExtDimensionNode(Long datamodelId, String datamodelNum) {
        this.datamodelId = datamodelId;
        this.datamodelNum = datamodelNum;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public String getDatamodelNum() {
        return datamodelNum;
    }
}
