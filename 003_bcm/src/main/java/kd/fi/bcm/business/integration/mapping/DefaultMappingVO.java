/*
 * Serializable carrier for one source-to-target mapping row returned to a parent view;
 * DimMappingTypeStrategy.closePage passes a list of these, built by generateVO, to
 * returnDataToParent. It holds names and default values for the source and target sides plus ids
 * and filter settings, with no logic beyond getters and setters, so every field stays null until
 * set.
 */
package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;

/**
 * @Classname : DefaultMappingVO
 * @Description: 返回dto
 */
public class DefaultMappingVO implements Serializable {

	/**
	 * A fixed serialVersionUID means Java serialization does not derive one from the class layout.
	 */
	private static final long serialVersionUID = 1L;

	private String sourceName;

	private String sourceDef;

	private String targetName;

	private String targetDef;

	private Long mappingid;

	private Long InheritanceScheme;

	private Long dataFilterCondition;

	private String filterValue;

	private String reservedField;

	private String datatype;

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public Long getInheritanceScheme() {
		return InheritanceScheme;
	}

	/**
	 * The field name begins with a capital letter, so it differs from the parameter and the
	 * assignment needs no this.
	 */
	public void setInheritanceScheme(Long inheritanceScheme) {
		InheritanceScheme = inheritanceScheme;
	}

	public Long getDataFilterCondition() {
		return dataFilterCondition;
	}

	public void setDataFilterCondition(Long dataFilterCondition) {
		this.dataFilterCondition = dataFilterCondition;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public String getReservedField() {
		return reservedField;
	}

	public void setReservedField(String reservedField) {
		this.reservedField = reservedField;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceDef() {
		return sourceDef;
	}

	public void setSourceDef(String sourceDef) {
		this.sourceDef = sourceDef;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetDef() {
		return targetDef;
	}

	public void setTargetDef(String targetDef) {
		this.targetDef = targetDef;
	}

	public Long getMappingid() {
		return mappingid;
	}

	public void setMappingid(Long mappingid) {
		this.mappingid = mappingid;
	}



}
