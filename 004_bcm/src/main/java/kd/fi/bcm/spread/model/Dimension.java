/*
 * Holds a report dimension: its name, number, uqCode and a mutable list of members. Identity rests
 * on number alone, so two dimensions with the same number are equal and hash alike whatever their
 * names or members. Jackson uses the annotated custom serializer and deserializer, and the
 * JsonCreator constructor maps the name, number and uqCode properties.
 */
package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.DimensionDeserializer;
import kd.fi.bcm.spread.domain.view.DimensionSerializer;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 自定义报表维度
 *
 */
@JsonSerialize(using = DimensionSerializer.class)
@JsonDeserialize(using = DimensionDeserializer.class)
public class Dimension implements IDimension,Serializable {

	private static final long serialVersionUID = 1L;

	private String name;  //维度名称

	private String number;   //维度number

	/**
	 * Starts empty. getMembers hands out this same list, so callers who add to it change the
	 * dimension directly.
	 */
	private List<IDimMember> members = new ArrayList<>(0);   //成员列表

	private String uqCode;


	@JsonCreator
	public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("uqCode") String uqCode){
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
		members.add(member);
	}

	@Override
	public void clearAll(){
		this.members.clear();
	}

	@Override
	public int hashCode() {
		// Hashes only number, consistent with equals.
		return new HashCodeBuilder().append(number).toHashCode();
	}

    @Override
    public boolean equals(Object obj) {
    	if(!(obj instanceof IDimension)) {
    		return false;
    	}
    	IDimension other = (IDimension) obj;
		// number must be non-null here, and the other object may be any IDimension.
		return this.number.equals(other.getNumber());
	}
	
	@Override
	public String getUqCode() {
	    return uqCode;
	}

	@Override
	public IDimension copy() {
	    // Copies only name, number and uqCode. The copy starts with an empty member list yet still
	    // equals this dimension.
	    return new Dimension(this.name, this.number, this.uqCode);
	}

	@Override
	public String toString() {
		return "name:" + this.name + " number:" + this.number;}

}
