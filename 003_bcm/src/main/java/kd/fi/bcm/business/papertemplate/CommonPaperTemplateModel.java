/*
 * Typed wrapper over the property map inherited from DynaEntityObject, bound to the
 * "bcm_papertemplate" entity: each getter casts the stored value and each setter puts it under a
 * fixed key. genImmutableModel and loadDynaObj2Model fill the map from a platform DynamicObject
 * through transferDynaObj2Model. That method copies each field and turns reference properties into
 * their long ids. Where the source has no such property, or the value is null, defaultIfNotExist
 * substitutes a fixed default. Any failure during the copy surfaces as a KDBizException that names
 * the template number.
 */
package kd.fi.bcm.business.papertemplate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CommonPaperTemplateModel extends DynaEntityObject implements ISupportGZip {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts true for every instance; genImmutableModel clears it only after loading has finished.
	 */
	private boolean isModify = true;

	public CommonPaperTemplateModel() {
		super();
		this.setDataEntityNumber("bcm_papertemplate");
	}

	/**
	 * Returns the raw stored value, which after loading is whatever dyna.get("name") gave,
	 * possibly an OrmLocaleValue, where getName flattens it to one string.
	 */
	public Object getMultilingualName() {
		return this.get("name");
	}

	/**
	 * An OrmLocaleValue is reduced to its getLocaleValue() result, any other object to its
	 * toString(), and null stays null.
	 */
	@Override
	public String getName() {
		Object value = this.get("name");
		if (value instanceof OrmLocaleValue) {
			OrmLocaleValue localValue = (OrmLocaleValue) value;
			return localValue.getLocaleValue();
		}
		return value == null ? null : value.toString();
	}

	public void setName(Object name) {
		this.put("name", name);
	}

	public void setModelId(long modelId) {
		this.put("model", modelId);
	}

	/**
	 * An unset model reads as 0, never null, so callers can test for 0 instead of null.
	 */
	public long getModelId() {
		return this.get("model") == null ? 0 : (Long) this.get("model");
	}

	public PaperTemplateCatalog getTemplateCatalog() {
		return (PaperTemplateCatalog) this.get("templatecatalog");
	}

	public void setTemplateCatalog(PaperTemplateCatalog catalog) {
		this.put("templatecatalog", catalog);
	}

	public void setVersionNumber(BigDecimal versionNumber) {
		this.put("versionnumber", versionNumber);
	}

	public BigDecimal getVersionNumber() {
		return (BigDecimal) this.get("versionnumber");
	}

	public void setGroup(long group) {
		this.put("group", group);
	}

	/**
	 * Lazily assigns a fresh global id the first time the group is read while unset, and stores it
	 * so later calls return the same id. After loading, group is always non-null (0L when the
	 * source lacks it), so this generation only happens on models built by hand.
	 */
	public long getGroup() {
		if (this.get("group") == null)
			this.setGroup(DBServiceHelper.genGlobalLongId());
		return (Long) this.get("group");
	}

	/**
	 * 版本描述
	 * 
	 * @param versionDescription
	 */
	public void setVersionDescription(String versionDescription) {
		this.put("versiondescription", versionDescription);
	}

	public String getVersionDescription() {
		return (String) this.get("versiondescription");
	}

	/**
	 * The stored code string is mapped through PaperTemplateStatusEnum.getStatus; loading defaults
	 * it to "1" when absent.
	 */
	public PaperTemplateStatusEnum getStatus() {
		return PaperTemplateStatusEnum.getStatus((String) this.get("status"));
	}

	public void setStatus(String statusValue) {
		this.put("status", statusValue);
	}

	public Date getEffectiveDate() {
		return (Date) this.get("effectivedate");
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.put("effectivedate", effectiveDate);
	}

	public Date getExpiringDate() {
		return (Date) this.get("expiringdate");
	}

	public void setExpiringDate(Date expiringDate) {
		this.put("expiringdate", expiringDate);
	}

	/**
	 * Unboxes the stored Long, so creator must have been set first; a null value fails with a
	 * NullPointerException.
	 */
	public long getCreatorId() {
		return (Long) this.get("creator");
	}

	public void setCreatorId(long creatorId) {
		this.put("creator", creatorId);
	}

	public Date getCreateTime() {
		return (Date) this.get("createtime");
	}

	public void setCreateTime(Date createTime) {
		this.put("createtime", createTime);
	}

	/**
	 * Same unboxing rule as getCreatorId: modifier must already be set.
	 */
	public long getModifierId() {
		return (Long) this.get("modifier");
	}

	public void setModifierId(long modifierId) {
		this.put("modifier", modifierId);
	}

	public Date getModifyTime() {
		return (Date) this.get("modifyTime");
	}

	public void setModifyTime(Date modifyTime) {
		this.put("modifyTime", modifyTime);
	}

	/**
	 * Returns Integer rather than int, so a model that never had setSequence called yields null.
	 */
	public Integer getSequence() {
		return (Integer) this.get("sequence");
	}

	public void setSequence(int sequence) {
		this.put("sequence", sequence);
	}

	public void setScenario(Long scenarioId) {
		this.put("scenario", scenarioId);
	}

	public Long getScenario() {
		return (Long) this.get("scenario");
	}

	public void setTemplateType(String templateType) {
		this.put("templatetype", templateType);
	}

	public String getTemplateType() {
		return (String) this.get("templatetype");
	}

	public void setDescription(String description) {
		this.put("description", description);
	}

	public String getDescription() {
		return (String) this.get("description");
	}

	public void setSpreadJson(String spreadJson) {
		this.put("spreadjson", spreadJson);
	}

	public String getSpreadJson() {
		return (String) this.get("spreadjson");
	}

	public void setData(String data) {
		this.put("data", data);
	}

	public String getData() {
		return (String) this.get("data");
	}

	public void setSeller(Long seller) {
		this.put("seller", seller);
	}

	public Long getSeller() {
		return (Long) this.get("seller");
	}

	public void setPurchaser(Long purchaser) {
		this.put("purchaser", purchaser);
	}

	public Long getPurchaser() {
		return (Long) this.get("purchaser");
	}

	public void setMergeNode(Long mergenode) {
		this.put("mergenode", mergenode);
	}

	public Long getMergeNode() {
		return (Long) this.get("mergenode");
	}

	public void setEffectivescope(String effectivescope) {
		this.put("effectivescope", effectivescope);
	}

	public String getEffectivescope() {
		return (String) this.get("effectivescope");
	}

	public void setAreaPoint(String areaPoint) {
		this.put("areapoint", areaPoint);
	}

	public String getAreaPoint() {
		return (String) this.get("areapoint");
	}

	public void setMfFormula(String mfFormula) {
		this.put("mfformula", mfFormula);
	}

	public String getMfFormula() {
		return (String) this.get("mfformula");
	}

	public String getUsage() {
		return (String) this.get("usage");
	}

	public void setUsage(String usage) {
		this.put("usage", usage);
	}

	/**
	 * immutable model
	 * 
	 * @param dyna
	 * @return
	 */
	public static CommonPaperTemplateModel genImmutableModel(DynamicObject dyna) {
		// The load runs while the flag is still true, and the flag is cleared only afterwards.
		CommonPaperTemplateModel template = new CommonPaperTemplateModel();
		template.loadDynaObj2Model(dyna);
		template.isModify = false;
		return template;
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
		// Any Throwable, errors included, is rewrapped with the template number and the full stack
		// text so the failing record can be identified.
		try {
			this.transferDynaObj2Model(dyna);
		} catch (Throwable t) {
			throw new KDBizException(String.format("load [%s] template to model error!\n %s", dyna.getString("number"),
					ThrowableHelper.toString(t)));
		}
	}

	/**
	 * 先做兼容：
	 * 
	 * 没有值，就给默认值！
	 * 
	 * @param dyna
	 */
	private void transferDynaObj2Model(DynamicObject dyna) {
		// True only when the entity type declares the property and its value is non-null, so a
		// DynamicObject loaded with a narrower field list falls back to defaults instead of
		// failing.
		Predicate<String> pexist = (prop) -> {
			return dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
		};
		// id, name, number, usage, areapoint and sequence are read directly, without the existence
		// check the other fields go through.
		this.setId(dyna.getLong("id"));
		this.setName(dyna.get("name"));
		// Reference properties are unwrapped to their id. For example, a dyna whose "scenario" is
		// null yields scenario 0L, and getDynamicObject is never called on it.
		this.setScenario(defaultIfNotExist(pexist, "scenario", 0L, () -> {
			return dyna.getDynamicObject("scenario").getLong("id");
		}));
		this.setNumber(dyna.getString("number"));
		this.setModelId(defaultIfNotExist(pexist, "model", 0L, () -> {
			return dyna.getDynamicObject("model").getLong("id");
		}));
		this.setUsage(dyna.getString("usage"));
		this.setSeller(defaultIfNotExist(pexist, "seller", 0L, () -> {
			return dyna.getDynamicObject("seller").getLong("id");
		}));
		this.setPurchaser(defaultIfNotExist(pexist, "purchaser", 0L, () -> {
			return dyna.getDynamicObject("purchaser").getLong("id");
		}));
		this.setMergeNode(defaultIfNotExist(pexist, "mergenode", 0L, () -> {
			return dyna.getDynamicObject("mergenode").getLong("id");
		}));
		this.setAreaPoint(dyna.getString("areapoint"));
		this.setData(defaultIfNotExist(pexist, "data", null, () -> {
			return dyna.getString("data");
		}));
		this.setSpreadJson(defaultIfNotExist(pexist, "spreadjson", null, () -> {
			return dyna.getString("spreadjson");
		}));
		// group is a plain long column, not a reference. An absent value becomes 0L, which is
		// non-null, so getGroup will not generate a new id for a loaded model.
		this.setGroup(defaultIfNotExist(pexist, "group", 0L, () -> {
			return dyna.getLong("group");
		}));
		this.setSequence(dyna.getInt("sequence"));
		this.setCreateTime(defaultIfNotExist(pexist, "createtime", null, () -> {
			return dyna.getDate("createtime");
		}));
		this.setCreatorId(defaultIfNotExist(pexist, "creator", 0L, () -> {
			return dyna.getDynamicObject("creator").getLong("id");
		}));
		this.setModifierId(defaultIfNotExist(pexist, "modifier", 0L, () -> {
			return dyna.getDynamicObject("modifier").getLong("id");
		}));
		this.setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> {
			return dyna.getDate("modifytime");
		}));
		// Absent version numbers default to 1.0.
		this.setVersionNumber(defaultIfNotExist(pexist, "versionnumber", new BigDecimal("1.0"),
				() -> dyna.getBigDecimal("versionnumber")));
		this.setVersionDescription(defaultIfNotExist(pexist, "versiondescription", null, () -> {
			return dyna.getString("versiondescription");
		}));
		this.setStatus(defaultIfNotExist(pexist, "status", "1", () -> {
			return dyna.getString("status");
		}));
		this.setEffectiveDate(defaultIfNotExist(pexist, "effectivedate", null, () -> {
			return dyna.getDate("effectivedate");
		}));
		// effectivescope, description and mfformula default to an empty string, while the date and
		// text columns above default to null.
		this.setEffectivescope(defaultIfNotExist(pexist, "effectivescope", "", () -> {
			return dyna.getString("effectivescope");
		}));
		this.setExpiringDate(defaultIfNotExist(pexist, "expiringdate", null, () -> {
			return dyna.getDate("expiringdate");
		}));
		this.setDescription(defaultIfNotExist(pexist, "description", "", () -> {
			return dyna.getString("description");
		}));
		// Builds a detached catalog holding only id and name; its other properties, such as level,
		// stay unset.
		this.setTemplateCatalog(defaultIfNotExist(pexist, "templatecatalog", null, () -> {
			PaperTemplateCatalog catalog = new PaperTemplateCatalog();
			DynamicObject v = dyna.getDynamicObject("templatecatalog");
			catalog.setId(v.getLong("id"));
			catalog.setName(v.getString("name"));
			return catalog;
		}));
		// The permission class is set only when the helper finds a class entity; otherwise
		// permClass keeps whatever value it already had.
		DynamicObject classEntity = PermClassEntityHelper.getPermissionClassEntity(dyna);
		if (classEntity != null) {
			this.setPermClass(classEntity.getLong("permclass.id"));
		}
		this.setMfFormula(defaultIfNotExist(pexist, "mfformula", "", () -> {
			return dyna.getString("mfformula");
		}));

	}

	/**
	 * The supplier runs only after the predicate passes. This is what keeps calls like
	 * getDynamicObject(prop).getLong("id") from running against a missing or null reference.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}

}
