/*
 * Holds a target dimension, an optional source dimension, a member, a relation kind and an
 * associated value, all fixed at construction and exposed only through getters.
 */
package kd.fi.bcm.business.integration.model;

import kd.fi.bcm.common.enums.integration.RelationEnum;

public class SrcDimRelationModel {

    private String tardim;

    private String srcdim;

    private String member;

    private RelationEnum relation;

    private Object value;

    public SrcDimRelationModel(String tardim,String member,RelationEnum relation,Object value){
        // Leaves srcdim null, so getSrcdim returns null for objects built this way.
        this(tardim, null, member, relation, value);
    }

    public SrcDimRelationModel(String tardim, String srcdim, String member, RelationEnum relation, Object value) {
        this.tardim = tardim;
        this.srcdim = srcdim;
        this.member = member;
        this.relation = relation;
        this.value = value;
    }

    public String getSrcdim() {
        return srcdim;
    }

    public String getTardim() {
        return tardim;
    }

    public String getMember() {
        return member;
    }

    public RelationEnum getRelation() {
        return relation;
    }

    public Object getValue() {
        return value;
    }
}
