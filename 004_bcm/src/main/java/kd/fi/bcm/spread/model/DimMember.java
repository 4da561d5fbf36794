/*
 * Models one member of a dimension, identified by its own number together with its owning
 * dimension's number. equals, hashCode and toString all call dimension.getNumber(), so a member
 * needs a dimension before it is compared, hashed or printed. Besides these identity fields it
 * carries display names, an id, and extra numbers and ids for temporary nodes and parent-child
 * lookups, all set through plain setters after construction.
 */
package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String number;

    /**
     * temp_number and temp_id are written only through their own setters and take no part in
     * equality.
     */
    private String temp_number;

    private long temp_id;

    private String simpleName;

    private IDimension dimension;// 维度

    private boolean isTemp;// 是否是智能查询的临时节点

    private long id;//维度成员id

    private String oriNumber;

    private String par_SonNum;// 父子成员实际number

    /**
     * id, isTemp, oriNumber, par_SonNum and the temp fields keep their defaults (0, false, null)
     * until set afterwards.
     */
    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSimpleName(){return simpleName;}

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so members that are equal across
        // IDimMember implementations share a hash; name, id and simpleName are ignored.
        return new HashCodeBuilder().append(number).append(dimension.getNumber()).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any IDimMember can be equal: a DimMember numbered x in dimension D1 equals a ScopeMember
        // with the same two numbers, whatever their names or ids.
        if (!(obj instanceof IDimMember)) {
            return false;
        }
        IDimMember other = (IDimMember) obj;
        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.number, other.getNumber());
        eb.append(this.dimension.getNumber(), other.getDimension().getNumber());
        return eb.isEquals();
    }

    @Override
    @JsonBackReference
    public IDimension getDimension() {
        return this.dimension;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Takes the concrete Dimension, while the field and the constructor accept any IDimension.
     */
    @JsonBackReference
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        return String.format("%s:%s", dimension.getNumber(), getNumber());
    }

    public String getOriNumber() {
        return oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    @Override
    public boolean isTemp() {
        return isTemp;
    }

    @Override
    public void setTemp(boolean temp) {
        isTemp = temp;
    }

    public String getTemp_number() {
        return temp_number;
    }

    public void setTemp_number(String temp_number) {
        this.temp_number = temp_number;
    }

    /**
     * Boxes the primitive field; passing null to setTemp_id fails when it is unboxed.
     */
    public Long getTemp_id() {
        return temp_id;
    }

    public void setTemp_id(Long temp_id) {
        this.temp_id = temp_id;
    }

    @Override
    public void setSimpleName(String simpleName) {
        this.simpleName=simpleName;
    }

}
