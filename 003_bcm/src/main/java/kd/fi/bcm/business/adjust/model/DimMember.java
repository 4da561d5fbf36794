/*
 * A member of a dimension that carries name, number, simple name, its dimension and a settable id.
 * equals and hashCode depend only on the member number and the dimension's number. equals accepts
 * any IDimMember, so a member of another implementation with the same two numbers is equal; id,
 * name and simple name are ignored.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called, because the constructor does not take an id.
     */
    private long id;

    private String name;

    private String number;

    private String simpleName;

    private IDimension dimension;

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public long getId() {
        return id;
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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public int hashCode() {
        // This agrees with equals. Changing the number through setNumber while the member is in a
        // hash set or map key leaves it under its old hash.
        return new HashCodeBuilder().append(number).append(dimension.getNumber()).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IDimMember)) {
            return false;
        }
        IDimMember other = (IDimMember) obj;
        // The dimension number is read from both sides, so a member whose dimension is null fails
        // here rather than comparing unequal.
        return new EqualsBuilder().append(number, other.getNumber()).append(dimension.getNumber(), other.getDimension().getNumber()).isEquals();
    }

    @Override
    public String toString() {
        // Gives "dimension number:member number", e.g. a member A1 of a dimension numbered Account
        // prints as Account:A1.
        return String.format("%s:%s", dimension.getNumber(), number);
    }
}
