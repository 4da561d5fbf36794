/*
 * A serializable description of a field: its identity and reference data, bound field, data type,
 * enumeration list, conversion and display types, formula, and four boolean flags. Four
 * constructors each fill a different subset and leave the rest null or false for later setters.
 * getCommonField builds the two standard fields and returns them in a fresh list on every call.
 */
package kd.fi.bcm.business.innertrade.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;

/**
 * 成员属性或扩展屏幕字段
 */
public class IntrField implements Serializable {

	private static final long serialVersionUID = 2634726246786307550L;
	private Long id;
	private Long extFieldRefId;
	private String extFieldRefType;

	private String number;
	private String name;

	private Integer seq;

	private String boundField;
	private String dataType;

	private List<Object> eunmList;
	private String converType;
	private String formula;
	private Integer formulaSeq;
	private String showType;

	/**
	 * The flags default to false, and Boolean.FALSE unboxes to the same value. Only the last
	 * constructor and the setters change them.
	 */
	private boolean isReadOnly = false;
	private boolean isJoinKey = false;
	private boolean isRequired = Boolean.FALSE;
	private boolean isUnique = Boolean.FALSE;

	/**
	 * Sets identity, reference data and order only; bound field, data type and the flags remain
	 * unset.
	 */
	public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, Integer seq) {
		this.id = id;
		this.extFieldRefId = extFieldRefId;
		this.extFieldRefType = extFieldRefType;
		this.number = number;
		this.name = name;
		this.seq = seq;
	}

	/**
	 * Same as the previous constructor, with a data type added.
	 */
	public IntrField(Long id, Long extFieldRefId, String extFieldRefType, String number, String name, String dataType, Integer seq) {
		this.id = id;
		this.extFieldRefId = extFieldRefId;
		this.extFieldRefType = extFieldRefType;
		this.number = number;
		this.name = name;
		this.dataType = dataType;
		this.seq = seq;
	}

	/**
	 * Used for fields with a bound field and enumeration values. Seq and the reference id and type
	 * stay null, and the list is stored as given, so later changes to it are visible here.
	 */
	public IntrField(Long id, String number, String name, String boundField, String dataType, List<Object> eunmList, String converType, String showType) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.boundField = boundField;
		this.dataType = dataType;
		this.eunmList = eunmList;
		this.converType = converType;
		this.showType = showType;
	}

	/**
	 * The only constructor that sets the four flags; id, seq and reference data stay null.
	 */
	public IntrField(String number, String name, String boundField, String dataType, boolean isReadOnly, boolean isJoinKey, boolean isRequired, boolean isUnique,
			String converType, String showType) {
		this.number = number;
		this.name = name;
		this.boundField = boundField;
		this.dataType = dataType;
		this.isReadOnly = isReadOnly;
		this.isJoinKey = isJoinKey;
		this.isRequired = isRequired;
		this.isUnique = isUnique;
		this.converType = converType;
		this.showType = showType;
	}

	/**
	 * Builds a new list on each call with two fields, entity and internalcompany. Each is bound to
	 * a field of the same number, typed as text, with conversion type NUM, show type F7 and all
	 * four flags true. Their display names are loaded as resource strings through ResManager.
	 */
	public static List<IntrField> getCommonField() {
		return Lists.newArrayList(
				new IntrField("entity", ResManager.loadKDString("销售方", "IntrField_01", "fi-bcm-business", new Object[0]),
						"entity", MetricDatatypeEnum.TEXT.index, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, ExtRateTypeEnum.NUM.index,
						"F7"),
				new IntrField("internalcompany", ResManager.loadKDString("采购方", "IntrField_02", "fi-bcm-business", new Object[0]),
						"internalcompany", MetricDatatypeEnum.TEXT.index, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, ExtRateTypeEnum.NUM.index,
						"F7")
		);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getExtFieldRefId() {
		return extFieldRefId;
	}

	public void setExtFieldRefId(Long extFieldRefId) {
		this.extFieldRefId = extFieldRefId;
	}

	public String getExtFieldRefType() {
		return extFieldRefType;
	}

	public void setExtFieldRefType(String extFieldRefType) {
		this.extFieldRefType = extFieldRefType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getConverType() {
		return converType;
	}

	public void setConverType(String converType) {
		this.converType = converType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBoundField() {
		return boundField;
	}

	public void setBoundField(String boundField) {
		this.boundField = boundField;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public void setEunmList(List<Object> eunmList) {
		this.eunmList = eunmList;
	}

	public List<Object> getEunmList() {
		return eunmList;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean readOnly) {
		isReadOnly = readOnly;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public Integer getFormulaSeq() {
		return formulaSeq;
	}

	public void setFormulaSeq(Integer formulaSeq) {
		this.formulaSeq = formulaSeq;
	}

	public boolean isJoinKey() {
		return isJoinKey;
	}

	public void setJoinKey(boolean joinKey) {
		isJoinKey = joinKey;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean required) {
		isRequired = required;
	}

	public boolean isUnique() {
		return isUnique;
	}

	public void setUnique(boolean unique) {
		isUnique = unique;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	@Override
	public String toString() {
		// Joins number, name and bound field with underscores; for example, number entity, name N
		// and bound field entity give entity_N_entity. Unset parts appear as null.
		return String.format("%s_%s_%s", getNumber(), getName(), getBoundField());
	}

}
