/*
 * Holds a dimension's name, number and business-unique code together with an in-memory list of its
 * members. Jackson reads and writes it through DimensionSerializer and DimensionDeserializer
 * rather than default bean mapping. Equality and hashing depend on the number alone. Two
 * dimensions with different names or members but the same number are therefore equal and collide
 * in sets and maps.
 */
package kd.fi.bcm.business.adjust.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 维度实例
 * 处理平台对应基础资料
 */
@JsonSerialize(using = DimensionSerializer.class)
@JsonDeserialize(using = DimensionDeserializer.class)
public class Dimension  implements IDimension,Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    /**
     * Starts empty and is filled only through addMember. getMembers hands out this same list, so
     * changes made through it are seen here.
     */
    private List<IDimMember> members = new ArrayList(0);

    //业务唯一
    private String uqCode;

    @JsonCreator
    public Dimension(@JsonProperty("name")String name,@JsonProperty("number")  String number,@JsonProperty("uqCode") String uqCode ) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        this.members.add(member);
    }

    @Override
    public void clearAll() {
        this.members.clear();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(number).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares against any IDimension, not just Dimension, and matches on number to stay
        // consistent with hashCode.
        if (!(obj instanceof IDimension))
            return false;
        IDimension other = (IDimension)obj;
        return number.equals(other.getNumber());
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public IDimension copy() {
        return new Dimension(this.name, this.number, this.uqCode);
    }

    @Override
    public String toString() {
        return "name:" + this.name+" number:"+this.number;
    }
}
