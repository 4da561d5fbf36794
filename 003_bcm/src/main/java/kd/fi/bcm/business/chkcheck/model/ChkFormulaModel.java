/*
 * Holds a check formula setting. Most values live in the inherited key-value map under their
 * entity field keys. The template list, several flags, the consolidation scheme collection, the
 * Chinese formula text and the multi-language name are plain fields instead. loadDynaObj2Model
 * fills the model from a loaded DynamicObject: it first copies scalar fields and member range
 * entries through loadDynaObj2ModelEx, then builds the template list, optionally with each
 * template's latest id in its group. getScope, getUnScope and getMapdim filter the member range
 * entries by the limit type of their members.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 检查公式模型，主要是hold检查公式数据结构，以及相关
 * 逻辑
 */
public class ChkFormulaModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by loadDynaObj2Model or the List setter. The DynamicObjectCollection overload of
	 * setMultiTemplate writes the map key instead, and getMultiTemplate never reads that key.
	 */
	private List<MultiTemplateModel> multitemplate; // 模板被引用，是多选；单选的数据也当做多选来处理

	/**
	 * Starts true and changes only through setUmtemp.
	 */
	private boolean umtemp = true; // 是否使用多模板

	/**
	 * Set true by loadDynaObj2ModelEx, so a loaded model counts as an edit while a new one does
	 * not.
	 */
	private boolean isEdit = false;

	/**
	 * Set true on load when the scheme collection is non-empty; load never resets it to false.
	 */
	private boolean isdistcslscheme = false;
	/**
	 * 合并方案（合并情形）
	 */
	private DynamicObjectCollection mulCslScheme;

	/**
	 * Kept outside the map, so toString leaves it out.
	 */
	private String chineseformula;

	/**
	 * Recomputed on load only when the left formula is non-empty.
	 */
	private boolean isPureXdmFormula = false;//是否纯xdm查询公式

	/**
	 * 多语言名称，为空时取名称
	 */
	private Object multiLangName;

	/**
	 * 检查公式模型的构造方法，
	 *
	 */
	public ChkFormulaModel() {
		// Seeds an empty entry list so getMemberRangeEntries and addMemberRangeEntries work on a
		// fresh model.
		put("memberrange",new ArrayList<>(10));
		setStatus(CHKFormulaStatusEnum.enable.getIndex());//启用
		this.setDataEntityNumber("bcm_chkformulasetting");
	}

	public void setEdit(boolean edit) {
		this.isEdit = edit;
	}

	public boolean isEdit() {
		return this.isEdit;
	}

	public boolean isPureXdmFormula() {
		return isPureXdmFormula;
	}

	public void setPureXdmFormula(boolean pureXdmFormula) {
		isPureXdmFormula = pureXdmFormula;
	}

	/**
	 * 获取成员范围条目集合
	 * 
	 * @return
	 */
	public List<MemberRangeEntry> getMemberRangeEntries() {
		// Returns the live list stored in the map, so changes to it change the model.
		return (List<MemberRangeEntry>) get("memberrange");
	}

	/***
	 * 添加成员范围条目
	 * 
	 * @param e
	 */
	public void addMemberRangeEntries(MemberRangeEntry e) {
		getMemberRangeEntries().add(e);
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
		// Loads member data for this single object and always looks up the latest template ids.
		Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.getMemberData(new DynamicObject[]{dyna});
		loadDynaObj2Model(dyna, memberMap, true);
	}

    /**
     * 将检查公式转换为Model，登录默认是最新模板
     *
     * @param dyna 数据库加载出来的对象
     */
	public void loadDynaObj2Model(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap, boolean findLatestTmp) {

		// Must run first, because getModelId below reads the model id that this call stores.
		loadDynaObj2ModelEx(dyna, memberMap);

		// 多模板处理
		List<MultiTemplateModel> multi = new ArrayList<>(10);
		for (DynamicObject obj : dyna.getDynamicObjectCollection("multitemplate")) {
			DynamicObject tpl = obj.getDynamicObject("fbasedataid");
			// Template entries with no base data are skipped.
			if(tpl != null){
				long lastTplId = tpl.getLong("id");
				if(findLatestTmp){
					// Fetched once per template entry inside the loop.
					Map<Long,Long> groupId2LastTempIdMap = TemplateServiceHelper.getGroupId2LastTempIdMap(getModelId());
					// Example: a template with id 5 in group 7, where group 7 maps to 9, yields
					// original id 5 and latest id 9. With no mapping, both stay 5.
					if(!groupId2LastTempIdMap.isEmpty() && groupId2LastTempIdMap.get(tpl.getLong("group")) != null){
						lastTplId = groupId2LastTempIdMap.get(tpl.getLong("group"));
					}
				}
				MultiTemplateModel mt = new MultiTemplateModel(tpl.getLong("id"), lastTplId, tpl.getString("number"));
				mt.setType(obj.getDynamicObjectType());
				mt.setBasetype(tpl.getDynamicObjectType());
				multi.add(mt);
			}
		}
		this.setMultiTemplate(multi);
	}

	public void loadDynaObj2ModelEx(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap) {
        // Null test used by defaultIfNull for each reference field.
        Predicate<Object> p = (t)->t==null;
		setId(dyna.getLong("id"));
		this.setName(dyna.getString("name"));
		this.setNumber(dyna.getString("number"));
		// Missing references are stored as 0L, so the long getters can unbox them.
		this.setModelId(
				defaultIfNull(p,dyna.getDynamicObject("model"), 0L, (v)->((DynamicObject)v).getLong("id")));
		this.setOrg(
				defaultIfNull(p,dyna.getDynamicObject("org"), 0L, (v)->((DynamicObject)v).getLong("id")));
		this.setTemplate(
				defaultIfNull(p,dyna.getDynamicObject("template"), 0L, (v)->((DynamicObject)v).getLong("id")));
		this.setCreatorId(
				defaultIfNull(p,dyna.getDynamicObject("creator"), 0L, (v)->((DynamicObject)v).getLong("id")));
		this.setModifierId(
				defaultIfNull(p,dyna.getDynamicObject("modifier"), 0L, (v)->((DynamicObject)v).getLong("id")));
		// The keys differ in case (createTime, modifytime) and match their getters.
		this.setCreateTime(dyna.getDate("createTime"));
		this.setModifyTime(dyna.getDate("modifytime"));
		String leftFormula =  dyna.getString("leftformula");
		this.setLeftformula(leftFormula);
		this.setLformulatemp(dyna.getString("lformulatemp"));
		String rightFormula = dyna.getString("rightformula");
		this.setRightformula(rightFormula);
		this.setRformulatemp(dyna.getString("rformulatemp"));
		this.setComparetype(dyna.getString("comparetype"));
		this.setChkeffecttype(dyna.getString("chkeffecttype"));
		this.setStatus(dyna.getString("status"));
		this.setDescription(dyna.getString("description"));
		// The stored text must parse as a number: null raises NullPointerException and other
		// non-numeric text raises NumberFormatException.
		this.setAllowamount(Double.parseDouble(dyna.getString("allowamount")));
		this.setPeriodTxt(dyna.getString("periodtxt"));
		this.setVRangeTxt(dyna.getString("vrangetxt"));
		this.setVFixDimTxt(dyna.getString("vfixdimtxt"));
		this.setChineseformula(dyna.getString("chineseformula"));
		// 成员范围设置条目重新指定范围条目从属关系
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("memberrange");
		// Entries are appended to the existing list, each tied back to this model through the
		// supplier. Loading twice into the same model therefore accumulates entries.
		this.getMemberRangeEntries().addAll(new MemberRangeEntry(this).loadDynaObject(entries, () -> {
			return this;
		}, memberMap));
		DynamicObjectCollection mulcslschemes = dyna.getDynamicObjectCollection("mulcslscheme");
		this.setMulCslscheme(mulcslschemes);
		//合并方案情形
		if(CollectionUtils.isNotEmpty(mulcslschemes)){
			this.isdistcslscheme = true;
		}
		this.isEdit=true;
		//检查公式中是否且仅有xdm查询取值参数
		if(StringUtils.isNotEmpty(leftFormula)){
			//否是且有V（），则为普通查询取值公式
			isPureXdmFormula = !leftFormula.contains("V(") && (!StringUtils.isNotEmpty(rightFormula) || !rightFormula.contains("V("));
		}
	}

	public boolean getUmtemp() {
		return umtemp;
	}

	public void setUmtemp(boolean umtemp) {
		this.umtemp = umtemp;
	}

	/**
	 * Returns defaultValue when the predicate matches v; otherwise maps v with f.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
		if (p.test(v)) {
			return defaultValue;
		} else {
			return f.apply(v);
		}
	}

	/**
	 * @param key String
	 * @return
	 */
	@Override
	public boolean isIncludeField(Object key) {

		return super.isIncludeField(key);
	}

	public void setModelId(long modelId) {
		this.put("model", modelId);
	}

	public long getModelId() {
		// Unboxing cast that throws if the model id was never set, and the constructor does not
		// set it. getOrg, getCreatorId, getModifierId and getAllowamount share this rule.
		return (Long) this.get("model");
	}

	@Override
	public void setNumber(String number) {
		this.put("number", number);
	}

	@Override
	public String getNumber() {
		return (String) this.get("number");
	}

	@Override
	public void setName(String name) {
		this.put("name", name);
	}

	@Override
	public String getName() {
		return (String) this.get("name");
	}

	public void setLeftformula(String leftformula) {
		this.put("leftformula", leftformula);
	}

	public String getLeftformula() {
		return (String) this.get("leftformula");
	}

	public void setLformulatemp(String lformulatemp) {
		this.put("lformulatemp", lformulatemp);
	}

	public String getLformulatemp() {
		return (String) this.get("lformulatemp");
	}

	public void setRightformula(String rightformula) {
		this.put("rightformula", rightformula);
	}

	public String getRightformula() {
		return (String) this.get("rightformula");
	}

	public void setRformulatemp(String rformulatemp) {
		this.put("rformulatemp", rformulatemp);
	}

	public String getRformulatemp() {
		return (String) this.get("rformulatemp");
	}

	public void setComparetype(String comparetype) {
		this.put("comparetype", comparetype);
	}

	public String getComparetype() {
		return (String) this.get("comparetype");
	}

	public void setAllowamount(double allowamount) {
		this.put("allowamount", allowamount);
	}

	public double getAllowamount() {
		return (Double) this.get("allowamount");
	}

	public void setChkeffecttype(String chkeffecttype) {
		this.put("chkeffecttype", chkeffecttype);
	}

	public String getChkeffecttype() {
		return (String) this.get("chkeffecttype");
	}

	public void setOrg(long org) {
		this.put("org", org);
	}

	public long getOrg() {
		return (Long) this.get("org");
	}

	public void setTemplate(long template) {
		this.put("template", template);
	}

	public void setMultiTemplate(List<MultiTemplateModel> templates) {
		this.multitemplate = templates;

	}

	public void setMultiTemplate(DynamicObjectCollection templates) {
		this.put("multitemplate", templates);

	}

	public long getTemplate() {
		// Unlike the other id getters, an unset template yields 0.
		return this.get("template") == null ? 0 : (Long) this.get("template");
	}

	public List<MultiTemplateModel> getMultiTemplate() {

		return multitemplate;
	}

	public void setCreateTime(Date createTime) {
		this.put("createTime", createTime);
	}

	public Date getCreateTime() {
		return (Date) this.get("createTime");
	}

	public void setModifyTime(Date modifyTime) {
		this.put("modifytime", modifyTime);
	}

	public Date getModifyTime() {
		return (Date) this.get("modifytime");
	}

	public void setCreatorId(long creatorId) {
		this.put("creator", creatorId);
	}

	public long getCreatorId() {
		return (Long) this.get("creator");
	}

	public void setModifierId(long modifierId) {
		this.put("modifier", modifierId);
	}

	public long getModifierId() {
		return (Long) this.get("modifier");
	}

	/**
	 * Final, so the call from the constructor cannot reach a subclass override.
	 */
	public final void setStatus(String status) {
		this.put("status", status);
	}

	public String getStatus() {
		return (String) this.get("status");
	}

	public void setDescription(String description) {
		this.put("description", description);
	}

	public String getDescription() {
		return (String) this.get("description");
	}

	/**
	 * @param rangeTxt 范围
	 */
	public void setRangeTxt(String rangeTxt) {
		// rangetxt, mrangetxt, fixdimtxt and mfixdimtxt are written only through their setters;
		// load fills only periodtxt, vrangetxt and vfixdimtxt.
		this.put("rangetxt", rangeTxt);
	}

	public String getRangeTxt() {
		return (String) this.get("rangetxt");
	}

	/**
	 * @param vrangeTxt 数值范围
	 */
	public void setVRangeTxt(String vrangeTxt) {
		this.put("vrangetxt", vrangeTxt);
	}

	public String getVRangeTxt() {
		return (String) this.get("vrangetxt");
	}

	/**
	 * @param mrangeTxt 汇率范围
	 */
	public void setMRangeTxt(String mrangeTxt) {
		this.put("mrangetxt", mrangeTxt);
	}

	public String getMRangeTxt() {
		return (String) this.get("mrangetxt");
	}

	/**
	 * @param periodTxt 期间
	 */
	public void setPeriodTxt(String periodTxt) {
		this.put("periodtxt", periodTxt);
	}

	public String getPeriodTxt() {
		return (String) this.get("periodtxt");
	}

	/**
	 * @param fixDimTxt 固定维度描述
	 */
	public void setFixDimTxt(String fixDimTxt) {
		this.put("fixdimtxt", fixDimTxt);
	}

	public String getFixDimTxt() {
		return (String) this.get("fixdimtxt");
	}

	/**
	 * @param vfixDimTxt 金额固定维度描述
	 */
	public void setVFixDimTxt(String vfixDimTxt) {
		this.put("vfixdimtxt", vfixDimTxt);
	}

	public String getVFixDimTxt() {
		return (String) this.get("vfixdimtxt");
	}

	/**
	 * @param mfixDimTxt 数量固定维度描述
	 */
	public void setMFixDimTxt(String mfixDimTxt) {
		this.put("mfixdimtxt", mfixDimTxt);
	}

	public String getMFixDimTxt() {
		return (String) this.get("mfixdimtxt");
	}

	/**
	 * 获取该检查公式的允许的校验范围成员集合
	 * 
	 * @return
	 */
	public List<MemberRangeEntry> getScope() {
		return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
	}

	/**
	 * 获取该检查公式的排除的校验范围成员集合
	 * 
	 * @return
	 */
	public List<MemberRangeEntry> getUnScope() {
		return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType());
	}

	/**
	 * 保存模板匹配规则
	 * 
	 * @param tempmatchrule
	 */
	public void setTempMatchRule(String tempmatchrule) {
		// tempmatchrule is not filled by load either.
		this.put("tempmatchrule", tempmatchrule);
	}

	public String getTempMatchRule() {
		return (String) this.get("tempmatchrule");
	}

	/**
	 * 获取所有共享维度，可能是所属主体等固定维度
	 * 
	 * @return
	 */
	public List<MemberRangeEntry> getMapdim() {
		return getMemberRangeEntriesByType(ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
	}

	/**
	 * An entry is added once, as soon as any of its members carries the given limit type. An entry
	 * whose members have several limit types appears in each matching list.
	 */
	private List<MemberRangeEntry> getMemberRangeEntriesByType(String limittype) {
		List<MemberRangeEntry> mbrs = new ArrayList<>(10);
		for (MemberRangeEntry mbr : this.getMemberRangeEntries()) {
			for (ChkMember cm : mbr.getAllMembProperties()) {
				if (limittype.equals(cm.getLimittype())) {
					mbrs.add(mbr);
					break;
				}
			}
		}
		return mbrs;
	}

	public boolean isDistcslscheme() {
		return this.isdistcslscheme;
	}
	
	public void setIsdistcslscheme(boolean isdistcslscheme) {
		this.isdistcslscheme = isdistcslscheme;
	}

	/**
	 * 获取获得分录的合并方案键值
	 * @return
	 */
	public DynamicObjectCollection getMulCslscheme() {
		return mulCslScheme;
	}

	/**
	 * 将合并方案集，设置到检查公式分录中
	 * @param mulCslscheme
	 */
	public void setMulCslscheme(DynamicObjectCollection mulCslscheme) {
		this.mulCslScheme = mulCslscheme;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
		// Map entries with null values are skipped.
		forEach((k,v) ->{
			if(v!= null){
				builder.append(k,v);
			}
		});
		// Appends the non-map fields as one text; chineseformula, isPureXdmFormula and
		// multiLangName are left out.
		builder.append("multitemplate=" +multitemplate+", umtemp="+ umtemp+", isEdit="+ isEdit+", isdistcslscheme="+ isdistcslscheme+", mulCslScheme="+ mulCslScheme);
		return builder.toString();
	}

	public void setChineseformula(String chineseformula) {
		this.chineseformula = chineseformula;
	}

	public String getChineseformula() {
		return chineseformula;
	}

	public Object getMultiLangName() {
		// Falls back to the stored name when no multi-language name was set.
		return multiLangName == null ? this.getName() : multiLangName;
	}

	public void setMultiLangName(Object multiLangName) {
		this.multiLangName = multiLangName;
	}
}
