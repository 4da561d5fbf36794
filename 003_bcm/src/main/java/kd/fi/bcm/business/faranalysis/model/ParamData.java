/*
 * Serializable bean with the fields of one parameter entry, the element type of the lists in
 * DataSetData, QueryData and DimData. It holds identifiers, names, numbers, dimension details,
 * member details and an Enums list. Every field is a nullable reference with a plain getter and
 * setter and no checks, so flags such as isRest and isDim are kept as strings rather than
 * booleans.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;
import java.util.List;

public class ParamData implements Serializable {


	private static final long serialVersionUID = -3219314013952547000L;

	private String id;

	private String name;

	private String number;

	/**
	 * Held as a String rather than a boolean, so callers compare text values and must allow for
	 * null.
	 */
	private String isRest;
	
	private String modifyvalue;
	
	private String text;

	private String shortNumber;

	/**
	 * A nested MemberData object, separate from the flat membernum and membername strings; the
	 * setters never keep these in step.
	 */
	private MemberData member;

	private String isDim;

	private String defaultvalue;
	
	/**
	 * Integer rather than int: it stays null when unset, and unboxing that null into an int throws
	 * NullPointerException.
	 */
	private Integer valuetype;

	private String entityName;


	private String vartype;

	private String dimid;

	private String dimname;

	private String dimnumber;

	private String dimShortNumber;
	
	private String dimentity;
	
	private List<Enums> enums;
	
	private String membernum;
	
	private String membername;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getIsRest() {
		return isRest;
	}

	public void setIsRest(String isRest) {
		this.isRest = isRest;
	}

	public String getModifyvalue() {
		return modifyvalue;
	}

	public void setModifyvalue(String modifyvalue) {
		this.modifyvalue = modifyvalue;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	public MemberData getMember() {
		return member;
	}

	public void setMember(MemberData member) {
		this.member = member;
	}

	public String getIsDim() {
		return isDim;
	}

	public void setIsDim(String isDim) {
		this.isDim = isDim;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public Integer getValuetype() {
		return valuetype;
	}

	public void setValuetype(Integer valuetype) {
		this.valuetype = valuetype;
	}

	/**
	 * Static accessor for the serialization constant; it returns the same value whatever the
	 * instance.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getVartype() {
		return vartype;
	}

	public void setVartype(String vartype) {
		this.vartype = vartype;
	}

	public String getDimid() {
		return dimid;
	}

	public void setDimid(String dimid) {
		this.dimid = dimid;
	}

	public String getDimname() {
		return dimname;
	}

	public void setDimname(String dimname) {
		this.dimname = dimname;
	}

	public String getDimnumber() {
		return dimnumber;
	}

	public void setDimnumber(String dimnumber) {
		this.dimnumber = dimnumber;
	}

	public String getDimShortNumber() {
		return dimShortNumber;
	}

	public void setDimShortNumber(String dimShortNumber) {
		this.dimShortNumber = dimShortNumber;
	}

	public String getDimentity() {
		return dimentity;
	}

	public void setDimentity(String dimentity) {
		this.dimentity = dimentity;
	}

	/**
	 * Returns this exact list, so changes a caller makes to it show up here too.
	 */
	public List<Enums> getEnums() {
		return enums;
	}

	public void setEnums(List<Enums> enums) {
		this.enums = enums;
	}

	public String getMembernum() {
		return membernum;
	}

	public void setMembernum(String membernum) {
		this.membernum = membernum;
	}

	public String getMembername() {
		return membername;
	}

	public void setMembername(String membername) {
		this.membername = membername;
	}
	
	

}
