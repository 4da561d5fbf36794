/*
 * Loads an extension model header together with its extension-field rows and dimension rows, and
 * turns them into typed entries held in the underlying key-value store. The Long constructor
 * queries the three entities and hands the rows to initData. initData copies the header values and
 * builds the ExtFieldEntry and DimFieldEntry lists. It then merges both into one FieldEntry list,
 * sorted by sequence and renumbered from zero. The add, remove, update and lookup-by-number
 * methods work only on that merged list and leave the two source lists as they were loaded.
 */
package kd.fi.bcm.business.extdata.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ISupportGZip;

/**
 * 扩展模型实体类
 *
 */
public class ExtendsModel extends DynaEntityObject implements ISupportGZip {

	private static final long serialVersionUID = 1L;

	/**
	 * Seeds all three entry lists as empty. The getters then return a list even when a model has
	 * no rows and initData leaves a list in place.
	 */
	public ExtendsModel() {
		super();
		this.put("extfieldentry", new ArrayList<>(16));
		this.put("dimfieldentry", new ArrayList<>(16));
		this.put("fieldentry", new ArrayList<>(16));
	}

	/**
	 * Returns a newly loaded instance for the id; the receiver itself is not changed.
	 */
	public ExtendsModel getExtendsModel(Long extModelId) {
		return new ExtendsModel(extModelId);
	}

	public void removeCache(Long extModelId) {
	}

	/**
	 * Runs this() first so the lists exist before initData. Field rows come back ordered by
	 * sequence and then by extension-field number, dimension rows by sequence. That order decides
	 * how ties fall in the stable sort later on.
	 */
	public ExtendsModel(Long id) {
		this();
		DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
		DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
				"id,extmodelid,extfield,sequence,isnecessary,uniquecheck", new QFilter[] {
						new QFilter("extmodelid", "=", id) }, "sequence,extfield.number");
		DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim",
				"id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
				new QFilter[] { new QFilter("extmodelid", "=", id) }, "sequence");
		initData(extendsmodel, Arrays.stream(extmodelfield).collect(Collectors.toList()),
				Arrays.stream(extmodeldim).collect(Collectors.toList()));
	}

	public final void initData(DynamicObject extendsmodel, List<DynamicObject> extmodelfield,
			List<DynamicObject> extmodeldim) {
		Long id = extendsmodel.getLong("id");
		setId(id);
		// The model id must be set before the dimension loop, because generateDimension reads it
		// back through getModelId.
		setModelId(extendsmodel.getLong("model.id"));
		setModelShowNumber(extendsmodel.getString("model.shownumber"));
		setNumber(extendsmodel.getString("number"));
		setName(extendsmodel.getString("name"));
		setExtendsGroup(extendsmodel.getLong("extendsgroup.id"));
		setExtendsGroupNumber(extendsmodel.getString("extendsgroup.number"));
		setExtendsGroupType(extendsmodel.getString("extendsgroup.grouptype"));
		setDescription(extendsmodel.getString("description"));
		setStaus(extendsmodel.getString("status"));
		setEnable(extendsmodel.getString("enable"));
		setCreator(extendsmodel.getLong("creator.id"));
		setCreatetime(extendsmodel.getDate("createtime"));
		setModifier(extendsmodel.getLong("modifier.id"));
		setModifierName(extendsmodel.getString("modifier.name"));
		setModifytime(extendsmodel.getDate("modifytime"));
		setDisabler(extendsmodel.getLong("disabler.id"));
		setDisableDate(extendsmodel.getDate("disabledate"));
		setIsConvert(extendsmodel.getBoolean("isconvert"));

		// With no field rows, the empty list from the constructor stays in place, so
		// getExtFieldEntry still returns a list.
		if (extmodelfield != null && !extmodelfield.isEmpty()) {
			List<ExtFieldEntry> extFieldEntries = new ArrayList<>(16);
			for (DynamicObject dynamicObject : extmodelfield) {
				ExtFieldEntry extFieldEntry = new ExtFieldEntry();
				extFieldEntry.setId(dynamicObject.getLong("id"));
				extFieldEntry.setExtModelId(dynamicObject.getLong("extmodelid"));
				ExtField field = new ExtField(dynamicObject.getLong("extfield.id"),
						dynamicObject.getString("extfield.number"), dynamicObject.getString("extfield.name"));
				field.setMapped(dynamicObject.getString("extfield.fieldmapped"));
				String dataType = dynamicObject.getString("extfield.datatype");
				// The enum item id is read only for enum-typed fields; fields of other types keep
				// the default 0.
				if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType))
					field.setEnumItemId(dynamicObject.getLong("extfield.enumitem.id"));
				field.setDataType(dataType);
				extFieldEntry.setExtField(field);
				extFieldEntry.setSeq(dynamicObject.getInt("sequence"));
				extFieldEntry.setIsNecessary(dynamicObject.getBoolean("isnecessary"));
				extFieldEntry.setUniqueCheck(dynamicObject.getBoolean("uniquecheck"));
				extFieldEntries.add(extFieldEntry);
			}
			this.put("extfieldentry", extFieldEntries);
		}

		if (extmodeldim != null && !extmodeldim.isEmpty()) {
			List<DimFieldEntry> dimFieldEntries = new ArrayList<>(16);
			for (DynamicObject dim : extmodeldim) {
				DimFieldEntry dimFieldEntry = new DimFieldEntry();
				dimFieldEntry.setId(dim.getLong("id"));
				dimFieldEntry.setExtModelId(dim.getLong("extmodelid"));
				dimFieldEntry.setDimension(generateDimension(dim.getLong("dimension.id"), dim.getString("dimension.number"),
						dim.getString("dimension.name")));
				dimFieldEntry.setSeq(dim.getInt("sequence"));
				dimFieldEntry.setIsNecessary(dim.getBoolean("isnecessary"));
				dimFieldEntry.setUniqueCheck(dim.getBoolean("uniquecheck"));
				dimFieldEntries.add(dimFieldEntry);
			}
			this.put("dimfieldentry", dimFieldEntries);
		}

		// Extension fields are appended before dimensions, and List.sort is stable, so on equal
		// sequence an extension field stays ahead of a dimension. Example: field sequences 1 and 3
		// with dimension sequences 1 and 2 sort to field(1), dim(1), dim(2), field(3), and are
		// then renumbered 0 to 3.
		List<FieldEntry> fieldEntries = Lists.newArrayListWithExpectedSize(16);

		// Each merged entry keeps the id of its source row, the name and number of the referenced
		// field, and its flags.
		if (this.getExtFieldEntry() != null) {
			for (ExtFieldEntry entry : this.getExtFieldEntry()) {
				FieldEntry fieldEntry = new FieldEntry();
				fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
				fieldEntry.setName(entry.getExtField().getName());
				fieldEntry.setNumber(entry.getExtField().getNumber());
				fieldEntry.setExtField(entry.getExtField());
				fieldEntry.setId(entry.getId());
				fieldEntry.setSeq(entry.getSeq());
				fieldEntry.setIsNecessary(entry.getIsNecessary());
				fieldEntry.setUniqueCheck(entry.getUniqueCheck());
				fieldEntries.add(fieldEntry);
			}
		}

		if (this.getDimFieldEntry() != null) {
			for (DimFieldEntry entry : this.getDimFieldEntry()) {
				FieldEntry fieldEntry = new FieldEntry();
				fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
				fieldEntry.setName(entry.getDimension().getName());
				fieldEntry.setNumber(entry.getDimension().getNumber());
				fieldEntry.setDimension(entry.getDimension());
				fieldEntry.setId(entry.getId());
				fieldEntry.setSeq(entry.getSeq());
				fieldEntry.setIsNecessary(entry.getIsNecessary());
				fieldEntry.setUniqueCheck(entry.getUniqueCheck());
				fieldEntries.add(fieldEntry);
			}
		}

		// When both source lists are empty, the constructor's empty merged list is kept.
		if (!fieldEntries.isEmpty()) {
			fieldEntries.sort(
					Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
			// Sequences become consecutive positions starting at 0, so after loading each entry's
			// sequence equals its index in the merged list.
			int seq = 0;

			for (FieldEntry fieldEntry : fieldEntries) {
				fieldEntry.setSeq(seq);
				seq++;
			}
			this.setFieldEntry(fieldEntries);
		}
	}

	/**
	 * Builds a Dimension for a dimension row. The model id is stored as text, and the member
	 * entity number is looked up from the dimension number.
	 */
	private Dimension generateDimension(long id, String number, String name) {
		Dimension dimension = new Dimension();
		dimension.setId(id);
		dimension.setModelId(String.valueOf(this.getModelId()));
		dimension.setNumber(number);
		dimension.setName(name);
		dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
		return dimension;
	}

	public List<ExtFieldEntry> getExtFieldEntry() {
		return (List<ExtFieldEntry>) this.get("extfieldentry");
	}

	public List<DimFieldEntry> getDimFieldEntry() {
		return (List<DimFieldEntry>) this.get("dimfieldentry");
	}

	public List<FieldEntry> getFieldEntry() {
		return (List<FieldEntry>) this.get("fieldentry");
	}

	public final void setModelId(long modelid) {
		this.put("model", modelid);
	}

	/**
	 * The cast to long needs a value, which only setModelId provides; initData calls it.
	 */
	public long getModelId() {
		return (long) this.get("model");
	}

	public final void setModelShowNumber(String modelNumber) {
		this.put("modelNumber", modelNumber);
	}

	public String getModelShowNumber() {
		return (String) this.get("modelNumber");
	}

	public final void setExtendsGroup(long extendsgroupid) {
		this.put("extendsGroup", extendsgroupid);
	}

	public long getExtendsGroup() {
		return (long) this.get("extendsGroup");
	}

	public final void setExtendsGroupNumber(String extendsgroupnumber) {
		this.put("extendsGroupNumber", extendsgroupnumber);
	}

	public String getExtendsGroupNumber() {
		return (String) this.get("extendsGroupNumber");
	}

	public final void setExtendsGroupType(String extendsgrouptype) {
		this.put("extendsGroupType", extendsgrouptype);
	}

	public String getExtendsGroupType() {
		return (String) this.get("extendsGroupType");
	}

	public final void setDescription(String description) {
		this.put("description", description);
	}

	public String getDescription() {
		return (String) this.get("description");
	}

	public final void setStaus(String status) {
		this.put("status", status);
	}

	public String getStatus() {
		return (String) this.get("status");
	}

	public final void setEnable(String enable) {
		this.put("enable", enable);
	}

	public String getEnable() {
		return (String) this.get("enable");
	}

	public final void setDisabler(Long disabler) {
		this.put("disabler", disabler);
	}

	public Long getDisabler() {
		return (Long) this.get("disabler");
	}

	public final void setDisableDate(Date disabledate) {
		this.put("disabledate", disabledate);
	}

	public Date getDisableDate() {
		return (Date) this.get("disabledate");
	}

	public final void setCreator(Long creator) {
		this.put("creator", creator);
	}

	public Long getCreator() {
		return (Long) this.get("creator");
	}

	public final void setCreatetime(Date createtime) {
		this.put("createtime", createtime);
	}

	public Date getCreatetime() {
		return (Date) this.get("createtime");
	}

	public final void setModifier(Long modifier) {
		this.put("modifier", modifier);
	}

	public Long getModifier() {
		return (Long) this.get("modifier");
	}

	/**
	 * Private and called only from initData, so the modifier name comes only from the loaded
	 * header.
	 */
	private void setModifierName(String modifiername) {
		this.put("modifiername", modifiername);
	}

	public String getModifierName() {
		return (String) this.get("modifiername");
	}

	public final void setModifytime(Date modifytime) {
		this.put("modifytime", modifytime);
	}

	public Date getModifytime() {
		return (Date) this.get("modifytime");
	}

	public final void setIsConvert(boolean isconvert) {
		this.put("isconvert", isconvert);
	}

	/**
	 * Like getModelId, this needs setIsConvert to have run before the cast.
	 */
	public boolean getIsConvert() {
		return (boolean) this.get("isconvert");
	}

	/**
	 * Appends to the merged list only. The extension and dimension lists are not updated, and the
	 * entry keeps whatever sequence the caller gave it.
	 */
	public void addField(FieldEntry fieldEntry) {
		this.getFieldEntry().add(fieldEntry);
	}

	/**
	 * Indexes must be ascending and distinct. Each removal shifts later entries left by one, so
	 * the i-th index is reduced by i. Example: indexes 1 and 3 remove position 1, then position 2,
	 * which held the entry originally at 3.
	 */
	public void removeFieldByIndexes(int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			this.getFieldEntry().remove(indexes[i] - i);
		}
	}

	/**
	 * Linear search of the dimension list by row id; returns null when no row matches.
	 */
	public DimFieldEntry getDimEntryById(long dimFiledId) {
		for (DimFieldEntry dimFieldEntry : this.getDimFieldEntry()) {
			if (dimFieldEntry.getId() == dimFiledId) {
				return dimFieldEntry;
			}
		}
		return null;
	}

	public void setFieldEntry(List<FieldEntry> fieldentries) {
		this.put("fieldentry", fieldentries);
	}

	public void setExtFieldEntry(List<ExtFieldEntry> extfieldentries) {
		this.put("extfieldentry", extfieldentries);
	}

	public void setDimFieldEntry(List<DimFieldEntry> dimfieldentries) {
		this.put("dimfieldentry", dimfieldentries);
	}

	/**
	 * Replaces the entry at the index and keeps the other positions; an index outside the list
	 * makes remove throw.
	 */
	public void updateFieldByIndex(int index, FieldEntry dimFieldEntry) {
		this.getFieldEntry().remove(index);
		this.getFieldEntry().add(index, dimFieldEntry);
	}

	/**
	 * Matches the number copied from either the extension field or the dimension and returns the
	 * first hit, or null. dimNumber must be non-null, since equals is called on it.
	 */
	public FieldEntry getFieldEntryByNumber(String dimNumber) {
		for (FieldEntry fieldEntry : this.getFieldEntry()) {
			if (dimNumber.equals(fieldEntry.getNumber())) {
				return fieldEntry;
			}
		}
		return null;
	}

}
