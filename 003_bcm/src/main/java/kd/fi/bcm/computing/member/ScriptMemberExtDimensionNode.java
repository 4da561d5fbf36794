/*
 * Immutable holder of one extended-data-model field's id and number. It inherits the owning data
 * model's id and number from its base.
 */
package kd.fi.bcm.computing.member;

/**
 * One field of an extended data model, as a script sees it.
 */
public class ScriptMemberExtDimensionNode extends ScriptAllMemberExtDimensionNode {

    /**
     * A primitive long, unlike the inherited model id, so a field id is never null.
     */
    private final long id;

    private final String number;

    public ScriptMemberExtDimensionNode(long id, String number, Long datamodelId, String datamodelNum) {
        super(datamodelId, datamodelNum);
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
