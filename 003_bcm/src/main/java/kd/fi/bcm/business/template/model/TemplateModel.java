/*
 * Maps a stored template record to a key/value model of a report template, with typed getters and
 * setters over string keys. Every write goes through the overridden put, which lowercases the key
 * and refuses writes once the model is frozen. The load methods copy header fields from a
 * DynamicObject, then append page, viewpoint, area and page-property entries and replace the
 * filter entries. The static factories produce frozen full or simple models. genTemplateModelBy
 * instead copies every entity property and adds permission, effectivity and scene data.
 */
package kd.fi.bcm.business.template.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 *  模板核心对象
 */
public class TemplateModel extends DynaEntityObject implements ISupportGZip {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Key under which genTemplateModelBy stores the scene that PaperTemplateHelper finds for the
	 * INVELIM paper-template type.
	 */
	private static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
	/**
	 * Pre-creates every entry list and the rank list, so the add and get methods never meet a
	 * missing list. It also marks a new model as a financial template on the bcm_templateentity
	 * entity.
	 */
	public TemplateModel() {
		super();
		this.put("filtermembentry", new ArrayList<FilterDimensionEntry>());
		this.put("pagemembentry", new ArrayList<PageDimensionEntry>());
		this.put("rank", new ArrayList<String>());
		this.put("pagepropentry", new ArrayList<PageDimPropEntry>());
		this.put("viewpointmembentry", new ArrayList<ViewPointDimensionEntry>());
		this.put("areapositionentry", new ArrayList<AreaRangeEntry>());
		this.setDataEntityNumber("bcm_templateentity");
		setIsFinTemplate(true);
	}

	public void setVarBase(String varbase) {
		this.put("varbaseforeb", varbase);
	}
	
	public String getVarBase() {
		return (String) this.get("varbaseforeb");
	}
	
	public void setVarJson(String varJson) {
		this.put("varjsonforeb", varJson);
	}
	
	public String getVarJson() {
		return (String) this.get("varjsonforeb");
	}
	
	/**
	 * Returns true when nothing is stored, so a model whose flag was never set counts as an old
	 * template.
	 */
	public boolean isOldTemplate() {
		boolean isTrue = true;
		return this.get("isOldTemplate", isTrue);
	}
	
	public void setIsOldTemplate(boolean isOldTemplate) {
		this.put("isOldTemplate",isOldTemplate);
	}


	/**
	 * 模板是否保存到维度表据
	 */
	public boolean isSaveByDim() {
		boolean isTrue = true;
		// A missing value reads as true, so isAllowaddic only falls back to false when saving by
		// dimension is explicitly off.
		return (boolean)this.get("issavebydim",isTrue);
	}
	public void setSaveByDim(boolean issavebydim) {
		this.put("issavebydim",issavebydim);
	}

	/**
	 * 模板是否自动计算汇总数据
	 */
	public boolean isAutoCalculate() {
		boolean isFalse = false;
		// A missing value reads as false.
		return (boolean)this.get("isautocalculate",isFalse);
	}
	public void setAutoCalculate(boolean isautocalculate) {
		this.put("isautocalculate",isautocalculate);
	}

	/**
	 *  模板是否支持往维度成员中录入数据
	 */
	public boolean isAllowaddic() {
		// Saving by dimension gates this flag: with issavebydim false and isallowaddic true, the
		// result is still false.
		if(!isSaveByDim()){
			return false;
		}
		return (boolean)this.get("isallowaddic",true);
	}

	public void setAllowaddic(boolean isallowaddic) {
		this.put("isallowaddic",isallowaddic);
	}

	/**
	 *
	 * 是否科目对应报表科目重分类，默认 1
	 *
	 */
	public String getAccountreclass() {
		// Empty or missing values fall back to "1". For example, stored "" gives "1" and stored
		// "2" gives "2".
		return StringUtils.isEmpty(this.get("accountreclass","1")) ? "1" : this.get("accountreclass","1");
	}

	public void setAccountreclass(String accountreclass) {
		this.put("accountreclass",accountreclass);
	}

	public void setDataUnit(String unit) {
		this.put("dataunit", unit);
	}

	public String getDataUnit() {
		return (String) this.get("dataunit");
	}

	public void setDocCatalog(Object id) {
		this.put("doccatalog", id);
	}

	public Object getDocCatalog() {
		return this.get("doccatalog");
	}

	public List<PageDimPropEntry> getPagePropEntries() {
		// Returns the stored list itself, so addPagePropEntries and callers change the model's
		// entries directly.
		return (List<PageDimPropEntry>) this.get("pagepropentry");
	}

	public void addPagePropEntries(PageDimPropEntry e) {
		getPagePropEntries().add(e);
	}

	public void setGroup(long group) {
		this.put("group", group);
	}

	public long getGroup() {
		// Assigns a new global id the first time no group is stored and keeps it through put.
		// Models built by the load methods always carry a group (0 when the source has none), so
		// no id is generated for them.
		if (this.get("group") == null) {
			this.setGroup(DBServiceHelper.genGlobalLongId());
		}
		return (long) this.get("group");
	}

	public void setDescription(String description) {
		this.put("description", description);
	}

	public String getDescription() {
		return (String) this.get("description");
	}

	public void setVersionDescription(String versiondescription) {
		this.put("versiondescription", versiondescription);
	}

	public String getVersionDescription() {
		return (String) this.get("versiondescription");
	}
	
	public void setIsShowDescription(boolean isshowdescription) {
		this.put("isshowdescription",isshowdescription);
	}
	
	public boolean getIsShowDescription() {
		// Reads false when the key was never stored, avoiding unboxing a missing value.
		return this.containsKey("isshowdescription") ? (boolean) this.get("isshowdescription") : false;
	}

	public void addPageDimensionEntris(PageDimensionEntry entry) {
		getPageDimensionEntries().add(entry);
	}

	public List<PageDimensionEntry> getPageDimensionEntries() {
		// Live list, not a copy; additions land in the model.
		return (List<PageDimensionEntry>) this.get("pagemembentry");
	}

	/**
	 * Query field list for a simple model. It names the header fields and the page, viewpoint,
	 * page-property and filter entry fields, but not areapositionentry, which
	 * loadDynaObj2SimpleModel skips.
	 */
	public static String getSimpleModelSeleter() {
		StringBuilder select = new StringBuilder();
		select.append(
				"id, name,number,group,templatecatalog,model.id,model.number,createtime,templatetype,isoldtemplate,usage,sequence,issavebydim,isautocalculate,isallowaddic,accountreclass,ischeckstatus,uncheckentity,isdefaulthasauth,")
				.append("pagemembentry.seq,pagemembentry.pagemembid,pagemembentry.pagedimension,pagemembentry.membbound,")
				.append("viewpointmembentry.seq,viewpointmembentry.viewmembid,viewpointmembentry.viewdimension,")
				.append("pagepropentry.seq,").append("pagepropentry.pagepropdim,pagepropentry.property,")
				.append("pagepropentry.membprop,pagepropentry.propbound,")
				.append("filtermembentry.seq,filtermembentry.filterdimension,filtermembentry.filtermembid,")
				.append("filtermembentry.filtermemproperty,filtermembentry.filtermembound");
		return select.toString();
	}
	public void addTemplateFilterDimensionEntry(FilterDimensionEntry tfEntry) {
		// Adds to the stored list itself, because getFilterDimensionEntries hands out a copy that
		// would not reach the model.
		List<FilterDimensionEntry> tfDimEntryList = ( List<FilterDimensionEntry>) this.get("filtermembentry");
		tfDimEntryList.add(tfEntry);
	}
	
	public List<FilterDimensionEntry> getFilterDimensionEntries() {
		// Returns a fresh list, empty when the key is absent, so changes to the result never reach
		// the model.
		if(!this.containsKey("filtermembentry")) {
			 return new ArrayList<>();
		}
		return new ArrayList<>(( List<FilterDimensionEntry>) this.get("filtermembentry"));
	}
	
	public void setTemplateFilterDimensionEntry(List<FilterDimensionEntry> tfDimEntryList) {
		// A null or empty argument leaves the current filter entries in place instead of clearing
		// them.
		if(tfDimEntryList == null || tfDimEntryList.isEmpty()) {
			return;
		}
		this.put("filtermembentry", tfDimEntryList);
	}
	
	public void addViewPointDimensionEntries(ViewPointDimensionEntry entry) {
		getViewPointDimensionEntries().add(entry);
	}

	public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
		return (List<ViewPointDimensionEntry>) this.get("viewpointmembentry");
	}

	public void setRank(List<String> rank) {
		this.put("rank", rank);
	}
	
	public void clearRank() {
		// An empty list makes the next getRank call rebuild the order from getRankDim.
		this.put("rank", new ArrayList<String>(16));
	}

	public List<String> getRank() {
		// Relies on rank holding a non-null list, as the constructor and clearRank provide.
		List<String> rankList = (List<String>) this.get("rank");
		// Lazily fills the stored list in place, skipping duplicate numbers. The rebuilt order
		// therefore stays in the model until clearRank or setRank replaces it.
		if(rankList.isEmpty()) {
			for (DynamicObject dynamicObject : getRankDim()){
				String number = dynamicObject.getString("number");
				if(!rankList.contains(number)) {
					rankList.add(number);
				}
			}
		}
		return rankList;
	}
	
	public List<DynamicObject> getRankDim() {
		// Collects the dimension numbers used by page, page-property and viewpoint entries and
		// passes them with the model id to QueryDimensionServiceHelper.getOthersDim. The
		// intercompany dimension is dropped when checkIcEnt reports the model has no intercompany
		// support.
		List<String> numbers = new ArrayList<>(10);
		for (PageDimensionEntry pe: this.getPageDimensionEntries()) {
			numbers.add(pe.getDimension().getNumber());
		}
		for (PageDimPropEntry pe: this.getPagePropEntries()) {
			numbers.add(pe.getDimension().getNumber());
		}
		for (ViewPointDimensionEntry ve: this.getViewPointDimensionEntries()) {
			numbers.add(ve.getDimension().getNumber());
		}
		List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, this.getModelId());
		for(DynamicObject obj : rank) {
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number")) && !QueryDimensionServiceHelper.checkIcEnt(this.getModelId())) {//如果模型不支持内部单位，排序不需要该值
				// The break right after remove ends the for-each before the iterator is used
				// again, avoiding a ConcurrentModificationException.
				rank.remove(obj);
				break;
			}
		}
		return rank;
	}
	
	public void addAreaRangeEntries(AreaRangeEntry entry) {
		getAreaRangeEntries().add(entry);
	}
	
	public List<AreaRangeEntry> getAreaRangeEntries(){
		return (List<AreaRangeEntry>) this.get("areapositionentry");
	}

	public void setModelId(long modelId) {
		this.put("model", modelId);
	}

	public long getModelId() {
		// Returns 0 when no model id is stored.
		return (long) (this.get("model") == null ? 0l : this.get("model"));
	}
	
	public void setVersionNumber(BigDecimal versionNumber) {
		this.put("versionNumber", versionNumber);
	}
	
	public BigDecimal getVersionNumber() {
		return (BigDecimal) this.get("versionNumber");
	}
	
	public void setVersionStatus(String status) {
		this.put("versionStatus",status);
	}
	
	public String getVersionStatus() {
		return (String) this.get("versionStatus");
	}
	
	public void setUsage(String usage) {
		this.put("usage",usage);
	}
	
	public String getUsage() {
		return (String) this.get("usage");
	}
	
	public void setIsOnlyRead(boolean isOnlyRead) {
		this.put("isOnlyRead",isOnlyRead);
	}

	public boolean getIsOnlyRead() {
		// Reads false when the key is absent.
		return this.containsKey("isOnlyRead") ? (boolean) this.get("isOnlyRead") : false;
	}
	
	public void setIsCircularDefine(boolean IsCircularDefine) {
		this.put("isCircularDefine",IsCircularDefine);
	}
	
	public boolean getIsCircularDefine() {
		// Reads false when the key is absent.
		return this.containsKey("isCircularDefine") ? (boolean) this.get("isCircularDefine") : false;
	}
	
	/**
	 * 分布存储模板json数据
	 */
	public String getSpreadJson() {
		return (String) this.get("spreadJson");
	}
	public void setSpreadJson(String spreadJson) {
		this.put("spreadJson", spreadJson);
	}
	
	/**
	 * 模板数据
	 */
	public String getData() {
		return (String) this.get("data");
	}
	public void setData(String data) {
		this.put("data", data);
	}
	
	public String getRptData() {
		return (String) this.get("rptdata");
	}

	public void setRptData(String rptdata) {
		this.put("rptdata", rptdata);
	}

	public String getRptSpreadJson() {
		return (String) this.get("rptspreadjson");
	}

	public void setRptSpreadJson(String spreadJson) {
		this.put("rptspreadjson", spreadJson);
	}

	public Integer getTemplateType() {
		return (Integer) this.get("templatetype");
	}

	public void setTemplateType(int templatetype) {
		this.put("templatetype", templatetype);
	}


	public Integer getSequence() {
		return (Integer) this.get("sequence");
	}

	public void setSequence(int sequence) {
		this.put("sequence", sequence);
	}


	public Date getCreateTime() {
		return (Date) this.get("createTime");
	}

	public void setCreateTime(Date createTime) {
		this.put("createTime", createTime);
	}
	
	public Date getModifyTime() {
		return (Date) this.get("modifytime");
	}

	public void setModifyTime(Date modifyTime) {
		this.put("modifytime", modifyTime);
	}

	public long getCreatorId() {
		// Unboxes directly, so the value must have been set; among the load paths only the full
		// load sets creator, modifier and createorg.
		return (long) this.get("creator");
	}

	public void setCreatorId(long creatorId) {
		this.put("creator", creatorId);
	}
	
	public long getModifierId() {
		return (long) this.get("modifier");
	}

	public void setModifierId(long modifierId) {
		this.put("modifier", modifierId);
	}

	public long getCreateOrgId() {
		return (long) this.get("createorg");
	}

	public void setCreateOrgId(long createOrgId) {
		this.put("createorg", createOrgId);
	}

	public TemplateCatalog getTemplateCatalog() {
		return (TemplateCatalog) this.get("templatecatalog");
	}

	public void setTemplateCatalog(TemplateCatalog catalog) {
		this.put("templatecatalog", catalog);
	}
	
	public boolean isFinTemplate() {
		// Set to true by the constructor, so this cast never meets a missing value on a model
		// built here.
		return (boolean) this.get("isfintemplate");
	}

	public final void setIsFinTemplate(boolean b) {
		this.put("isfintemplate", b);
	}
	
	public void setIsCheckStatus(boolean isCheckStatus) {
		this.put("ischeckstatus",isCheckStatus);
	}
	
	public boolean getIsCheckStatus() {
		// Both load paths set this flag; a model filled another way must set it before this
		// unboxing call.
		return (boolean) this.get("ischeckstatus");
	}
	
	public void setUnCheckEntity(String unCheckEntity) {
		this.put("uncheckentity", unCheckEntity);
	}
	
	public String getUnCheckEntity() {
		return (String) this.get("uncheckentity");
	}
	
	public void setIsDefaultHasAuth(boolean isdefaulthasauth) {
		this.put("isdefaulthasauth",isdefaulthasauth);
	}
	
	public boolean getIsDefaultHasAuth() {
		return (boolean) this.get("isdefaulthasauth");
	}
	
	public enum UsageEnum{
		QUERY("2"),//查询表
		WEAVE("1");//填报表
		private String statuValue;
		UsageEnum(String statuValue){
			this.statuValue = statuValue;
		}
		public String getStatuValue() {
			return statuValue;
		}
	}
	
	public enum TplStatus {
		ENABLE("1"),
		DISABLE("0");
		private String statuValue;
		TplStatus(String statuValue){
			this.statuValue = statuValue;
		}
		public String getStatuValue() {
			return this.statuValue;
		}
		
		/**
		 * Only "1" maps to ENABLE; null, "0" or any other text gives DISABLE.
		 */
		public static TplStatus getStatus(String statuValue) {
			if("1".equals(statuValue)) {
				return ENABLE;
			}else {
				return DISABLE;
			}
		}
	}
	
	public TplStatus getStatus() {
		// A missing status therefore reads as DISABLE.
		return TplStatus.getStatus((String)this.get("status"));
	}
	
	public void setStatus(String status) {
		this.put("status", status);
	}

	/**
	 * 模板生效日期
	 */
	public Date getEffectiveDate() {
		return (Date) this.get("effectivedate");
	}

	public void setEffectiveDate(Date effectivedate) {
		this.put("effectivedate",effectivedate);
	}

	/**
	 * 模板失效日期
	 */
	public Date getExpiringDate() {
		return (Date) this.get("expiringdate");
	}

	public void setExpiringDate(Date expiringDate) {
		this.put("expiringdate",expiringDate);
	}



	public void loadDynaObj2Model(DynamicObject dyna) {
		// Full load, including area entries and the audit, data and version fields.
		try {
			transferDynaObj2Model(dyna,false);
		} catch (Throwable t) {
			// Any failure, including Errors, becomes a KDBizException naming the template number
			// with the stack text. Entries already copied stay in the model.
			throw new KDBizException(String.format("load [%s] template to model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t)));
		}
	}

	public void loadDynaObj2SimpleModel(DynamicObject dyna) {
		// Simple load: header fields and the page, viewpoint, page-property and filter entries
		// only.
		try {
			transferDynaObj2Model(dyna,true);
		} catch (Throwable t) {
			throw new KDBizException(String.format("load [%s] template to simple model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t)));
		}
	}
	
	public void clearFilterDimensionEntry() {
		// Empties the stored list in place, so earlier references to it see the change too.
		List<FilterDimensionEntry> tfDimEntryList = ( List<FilterDimensionEntry>) this.get("filtermembentry");
		tfDimEntryList.clear();
	}

	/**
	 *   excludeAreaRange  true 忽略区域，false 强制加载区域
	 */
	private void transferDynaObj2Model(DynamicObject dyna,boolean excludeAreaRange) {
		// Copies the record into this model. Fields read without the pexist guard must exist on
		// the record's entity type, which getSimpleModelSeleter covers for the simple path.
		DynamicObjectCollection entries;
		boolean isTrue = true;
		boolean isFalse = false;
		// True only when the entity type defines the property and its value is not null. This lets
		// a record loaded with a narrow select list still be read.
		Predicate<String> pexist = prop-> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));
		// The supplier only runs when model is present, so the nested getDynamicObject call does
		// not meet null.
		setModelId(defaultIfNotExist(pexist, "model", 0L, ()->dyna.getDynamicObject("model").getLong("id")));
		setIsOldTemplate(dyna.getBoolean("isoldtemplate"));
		this.setSaveByDim(dyna.getBoolean("issavebydim"));
		this.setAllowaddic(dyna.getBoolean("isallowaddic"));
		this.setAutoCalculate(dyna.getBoolean("isautocalculate"));
		this.setAccountreclass(dyna.getString("accountreclass"));
		// A missing property reads as false.
		this.setIsCircularDefine(pexist.test("iscirculardefine") && dyna.getBoolean("iscirculardefine"));
		setVarBase(pexist.test("varbaseforeb") ? dyna.getString("varbaseforeb") : "");
		setVarJson(pexist.test("varjsonforeb") ? dyna.getString("varjsonforeb") : "");
		setIsCheckStatus(dyna.getBoolean("ischeckstatus"));
		setUnCheckEntity(dyna.getString("uncheckentity"));
		setIsDefaultHasAuth(dyna.getBoolean("isdefaulthasauth"));
		DynamicObject classEntity;
		// When the caller has put a map of template id to permission-class entity in the thread
		// cache, it is used instead of a lookup per template.
		if (ThreadCache.get("template_dis_permclass") != null) {
			Map<Long, DynamicObject> permissionClassMap = (Map<Long, DynamicObject>) ThreadCache.get("template_dis_permclass");
			classEntity = permissionClassMap.get(dyna.getLong("id"));
		} else {
			classEntity = PermClassEntityHelper.getPermissionClassEntity(dyna);
		}
		// With no entity found, any permission class already on the model is left unchanged.
		if (classEntity != null) {
			this.setPermClass(classEntity.get("permclass"));
		}
		setTemplateCatalog(defaultIfNotExist(pexist, "templatecatalog", null, ()->{TemplateCatalog catalog = new TemplateCatalog(); DynamicObject v = dyna.getDynamicObject("templatecatalog"); catalog.setId(v.getLong("id")); catalog.setName(v.getString("name")); return catalog;}));
		// An empty or missing type string maps to type 0 before getInt is used.
		if (StringUtils.isEmpty(dyna.getString("templatetype"))) {
			setTemplateType(0);
		} else {
			setTemplateType(dyna.getInt("templatetype"));
		}
		// Stores 0 when the record has no group, which keeps getGroup from generating an id later.
		setGroup(defaultIfNotExist(pexist, "group", 0L, ()->dyna.getLong("group")));
		setSequence(dyna.getInt("sequence"));
		// Skipped by the simple load, so those fields stay unset there and getCreatorId and
		// similar unboxing getters cannot be used.
		if (!excludeAreaRange) {
			setCreateOrgId(defaultIfNotExist(pexist, "createorg", 0l, ()->dyna.getDynamicObject("createorg").getLong("id")));
			setCreateTime(defaultIfNotExist(pexist, "createTime", null, ()->dyna.getDate("createTime")));
			setCreatorId(defaultIfNotExist(pexist, "creator", 0L, ()->dyna.getDynamicObject("creator").getLong("id")));
			setData(defaultIfNotExist(pexist, "data", null, ()->dyna.getString("data")));
			setRptData(defaultIfNotExist(pexist, "rptdata", null, ()->dyna.getString("rptdata")));
			setSpreadJson(defaultIfNotExist(pexist, "spreadjson", null, ()->dyna.getString("spreadjson")));
			setRptSpreadJson(defaultIfNotExist(pexist, "rptspreadjson", null, ()->dyna.getString("rptspreadjson")));
			setDescription(defaultIfNotExist(pexist, "description", null, ()->dyna.getString("description"))); //模板描述
			setIsOnlyRead(defaultIfNotExist(pexist, "isonlyread", isFalse, ()->dyna.getBoolean("isonlyread")));//可读
			setIsShowDescription(defaultIfNotExist(pexist, "isshowdescription", isFalse, ()->dyna.getBoolean("isshowdescription")));
			// Defaults to true when absent, matching the constructor.
			setIsFinTemplate(defaultIfNotExist(pexist, "isfintemplate", isTrue, ()->dyna.getBoolean("isfintemplate")));
			setModifierId(defaultIfNotExist(pexist, "modifier", 0L, ()->dyna.getDynamicObject("modifier").getLong("id")));
			setModifyTime(defaultIfNotExist(pexist, "modifytime", null, ()->dyna.getDate("modifytime")));
			setUsage(defaultIfNotExist(pexist, "usage", null, ()->dyna.getString("usage")));
			setVersionNumber(defaultIfNotExist(pexist, "versionnumber", null, ()->dyna.getBigDecimal("versionnumber")));
			setVersionStatus(defaultIfNotExist(pexist, "versionstatus", null, ()->dyna.getString("versionstatus")));
			setStatus(defaultIfNotExist(pexist, "status", null, ()->dyna.getString("status")));//状态
			setEffectiveDate(defaultIfNotExist(pexist, "effectivedate", null, () -> dyna.getDate("effectivedate")));
			setExpiringDate(defaultIfNotExist(pexist, "expiringdate", null, () -> dyna.getDate("expiringdate")));
			// Written through put directly; the result is the same as calling
			// setVersionDescription.
			this.put("versiondescription", defaultIfNotExist(pexist, "versiondescription", null, ()->dyna.getString("versiondescription")));
		}

		entries = dyna.getDynamicObjectCollection("pagemembentry");
		// Entries are appended, so loading a second record into the same model accumulates page,
		// viewpoint, area and page-property entries from both.
		getPageDimensionEntries().addAll(new PageDimensionEntry(this).loadDynaObject(entries,()->this));
		entries = dyna.getDynamicObjectCollection("viewpointmembentry");
		getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(this).loadDynaObject(entries,()->this));
		if (!excludeAreaRange) {
			entries = dyna.getDynamicObjectCollection("areapositionentry");
			getAreaRangeEntries().addAll(new AreaRangeEntry(this).loadDynaObject(entries,()->this));
		}
		entries = dyna.getDynamicObjectCollection("pagepropentry");
		getPagePropEntries().addAll(new PageDimPropEntry(this).loadDynaObject(entries,()->this));

		entries = dyna.getDynamicObjectCollection("filtermembentry");
		// Filter entries replace the stored list, except when the record has none; then the
		// previous list stays.
		setTemplateFilterDimensionEntry(new FilterDimensionEntry(this).loadDynaObject(entries,()->this));
	}
	
	/**
	 * The supplier is evaluated only when the predicate passes, so suppliers may dereference
	 * values that exist only in that case.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p,String prop,R defaultValue,Supplier<R> supplier) {
		if(!p.test(prop)){
			return defaultValue;
		} else {
			return supplier.get();
		}
	}

	@Override
	public boolean isIncludeField(Object key) {
		// Adds usage, the version fields and the four entry lists to the keys the superclass
		// includes.
		return super.isIncludeField(key) || "usage".equals(key) || "versionnumber".equals(key) || "versionstatus".equals(key) || "pagemembentry".equals(key) ||
				"pagepropentry".equals(key) || "viewpointmembentry".equals(key) || "areapositionentry".equals(key);
	}

	public AreaRangeEntry findAreaByArea(String area) {
		// Returns the first area entry, in list order, whose range contains the given area per
		// SpreadAreaUtil.isInArea, or null when none does.
		AreaRangeEntry result = null;
		for (AreaRangeEntry range : getAreaRangeEntries()) {
			if (SpreadAreaUtil.isInArea(area, range.getAreaRange())) {
				result = range;
				break;
			}
		}
		return result;
	}
	public List<AreaRangeEntry> findOverlapAreaByAreas(String area) {
		// Returns every area entry whose range overlaps the given area, in list order; the list is
		// empty when nothing overlaps.
		List<AreaRangeEntry> areaRangeEntries = new ArrayList<AreaRangeEntry>();
		for (AreaRangeEntry range : getAreaRangeEntries()) {
			if (ExcelUtils.isOverlap(area, range.getAreaRange())) {
				areaRangeEntries.add(range);
			}
		}
		return areaRangeEntries;
	}

	/**
	 * When false, put throws UnsupportedOperationException. Only put is blocked; lists returned by
	 * the live getters can still be changed in place.
	 */
	private boolean isModify = true;
	/**
	 * Loads fully, then freezes. The freeze must come after the load and the clearing calls,
	 * because each of those writes through put.
	 */
	public static TemplateModel genImmutableModel(DynamicObject dyna) {
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		// Drops data and spreadJson before freezing; rptdata and rptspreadjson are kept.
		template.setData(null);
		template.setSpreadJson(null);
		template.isModify = false;
		return template;
	}
	public static TemplateModel genSimpleImmutableModel(DynamicObject dyna) {
		// Simple load, then freeze; data and spread JSON were never loaded on this path.
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2SimpleModel(dyna);
		template.isModify = false;
		return template;
	}


	public static TemplateModel genTemplateModelBy(DynamicObject dyna) {
		// Builds a model that stays writable.
		TemplateModel templateModel = new TemplateModel();
		//模板基本信息
		DataEntityPropertyCollection properties = dyna.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			// Base-data properties are stored as the referenced id read from the name_id field
			// rather than the object; other values are stored as read.
			if(property instanceof BasedataProp){
				templateModel.put(name,dyna.get(name + "_id"));
			}else {
				templateModel.put(name,dyna.get(name));
			}
		}
		initPermission(templateModel, dyna);
		initEffective(templateModel, dyna);
		templateModel.setDataEntityNumber(dyna.getDataEntityType().getName());
		// Always marked as an old template, whatever the record holds.
		templateModel.setIsOldTemplate(true);
		// Looks up the INVELIM scene by the record's model id and group.
		templateModel.put(TMPL_SCENE_CACHE,PaperTemplateHelper.findTmplScene4Setting(dyna.getLong("model.id"), PaperTemplateTypeEnum.INVELIM, dyna.getLong("group")));
		return templateModel;
	}

	private static void initEffective(TemplateModel templateModel, DynamicObject dyna) {
		// Leaves effectivetext and effectivedata unset when the record has no effective property
		// or no rows, so their getters return null.
		if (dyna.containsProperty("effective")) {
			DynamicObjectCollection effectives = dyna.getDynamicObjectCollection("effective");
			if (effectives.size() > 0) {
				// Rows sharing apply type, year number and year scope form one group. The TreeMap
				// then orders groups by that joined key string, which fixes the order of the text
				// and map.
				Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(TemplateModel::groupBySeq));
				TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
				Map<String, Set<Long>> effectivedata = new TreeMap<>();
				StringBuilder str = new StringBuilder();
				for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
					List<DynamicObject> es = effectiveEntry.getValue();
					// Collects the non-zero period ids of the group; rows with no period or period
					// id 0 are left out.
					Set<Long> periodIds = es.stream().filter(ef -> null != ef.getDynamicObject("effectiveperiod") && 0L != ef.getDynamicObject("effectiveperiod").getLong("id")).map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());
					DynamicObject effective = es.get(0);
					// Map key is groupKey@yearId@applytype@yearscope, with "null" when the first
					// row has no year. For example, two rows with apply type "1", one year and
					// periods A and B give one key mapped to the ids of A and B.
					effectivedata.put(effectiveEntry.getKey() + "@" + Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null") + "@" + effective.getString("applytype") + "@" + effective.getString("yearscope"), periodIds);
					// Apply type "1" reads as applicable; any other value reads as not applicable.
					// Then come the year name, or nothing, and the scope name.
					str.append("1".equals(effective.getString("applytype")) ? ResManager.loadKDString("适用","TemplateModel_01", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("不适用","TemplateModel_02", "fi-bcm-business", new Object[0]));
					str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
					str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
					// With no period ids the group reads as all periods; otherwise each row's
					// period name is appended in row order.
					if (!periodIds.isEmpty()) {
						for (DynamicObject esp : es) {
							DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
							if (effectiveperiod != null) {
								str.append(effectiveperiod.getString("name"));
							}
						}
					} else {
						str.append(ResManager.loadKDString("所有期间","TemplateModel_03", "fi-bcm-business", new Object[0]));
					}
					str.append(';');
				}
				templateModel.put("effectivetext", str.toString());
				templateModel.put("effectivedata", effectivedata);
			}
		}
	}

	private static String groupBySeq(DynamicObject o) {
		// String.join writes "null" for a missing part, so rows without a year still share one
		// group key.
		return String.join("#", o.getString("applytype"), o.getString("effectiveyear.number"), o.getString("yearscope"));
	}

	private static void initPermission(TemplateModel templateModel,DynamicObject dyna) {
		DynamicObject permission = PermClassEntityHelper.getPermissionClassEntity(dyna);
		if(permission != null){
			// Stores the primary key of the permission class, or an explicit null when no
			// permission entity is found.
			templateModel.put("permclass",permission.getDynamicObject("permclass").getPkValue());
		}else {
			templateModel.put("permclass",null);
		}
	}

	@Override
	final public Object put(String key, Object value) {
		if(isModify) {
			// Keys are lowercased with Locale.ENGLISH so that, for example, "isOnlyRead" is stored
			// as "isonlyread" regardless of the default locale's case rules.
			return super.put(key.toLowerCase(Locale.ENGLISH),value);
		}else {
			throw new UnsupportedOperationException();
		}
	}

	public Map<String, Set<Long>> getEffectivedata() {
		// Filled only by genTemplateModelBy when effective rows exist; null otherwise.
		return (Map<String, Set<Long>>) this.get("effectivedata");
	}

	public String getEffectivetext() {
		return (String) this.get("effectivetext");
	}
}
