/*
 * Declares the dimension contract: names, number, uqCode, a member list with add and clear, and a
 * copy operation.
 */
package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Jackson writes the concrete class name into a property called IDimension and reads it back to
 * choose the class when deserializing.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS,include=JsonTypeInfo.As.PROPERTY,property="IDimension")
public interface IDimension {

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getNumber();

    public abstract List<IDimMember> getMembers();

    public abstract void addMember(IDimMember member);

    public abstract void clearAll();

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
    
    public abstract String getUqCode();
    
    public abstract IDimension copy();

}
