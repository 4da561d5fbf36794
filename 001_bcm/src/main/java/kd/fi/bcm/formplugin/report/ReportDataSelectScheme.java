/*
 * Loads, seeds, filters and saves the report data selection schemes of one model, stored as
 * bcm_reportdata_custseting rows, and groups them in memory by scheme type. The constructor trims
 * the context's system dimensions, runs a per-thread seeding and migration of default schemes, and
 * then loads the rows for the current template, falling back to rows with no template. It also
 * preloads the referenced member objects into ThreadCache. The combo item builders, the lookups by
 * number or by filter view, and the static template filter all read or prune the grouped map.
 * SaveRDataSelectSchemes deletes and rewrites the rows for the same scope, and the whole object
 * can be serialized into a page cache and restored.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.ThreadCacheConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.DimMember;

/**
 * 报表选择方案信息
 */
public class ReportDataSelectScheme implements Serializable {

	private static final String NUMBER = "number";
	private static final String SCHEME_TYPE = "schemetype";
	/**
	 * Scheme type given to every seeded scheme and to migrated custom rows; getSchemeType returns
	 * it for every argument combination.
	 */
	public final static String latestType = "all0310";
	public final static String custom = "custom";
	/**
	 * Values stored in the applymenu field; the type decides which default schemes are seeded and
	 * which stored rows are loaded and deleted.
	 */
	public final static String REPORT_PREPARE = "1";
	public final static String REPORT_SEARCH = "2";
	private SchemeContext schemeContext;
	private String schemetype;
	private Map<String, String> names = new LinkedHashMap<>(16);
	/**
	 * Scheme type mapped to its schemes in insertion order; a scheme's seq is the size of its list
	 * at the moment it is added.
	 */
	private Map<String, List<AbstractScheme>> RDataSelectSchemes;
	private String type = REPORT_PREPARE;
	private boolean isCm;
	public static final String MATCHPCSCHEME = "matchpcscheme";
	public static final String SHORTCUTSELECTCALLCLEAN = "shortcut_select_callclean";
	private static final String CACHE_RDSS = "cache_rdss";

	/**
	 * Reads the ThreadCache entry under the same literal as SHORTCUTSELECTCALLCLEAN, returning
	 * null when the key is absent.
	 */
	public static String getCurrentSchemeNum() {
		return ThreadCache.get("shortcut_select_callclean") == null ? null
				: ThreadCache.get("shortcut_select_callclean").toString();
	}

	/**
	 * Must run before updateOldDate, because updateOldDate reads isCm and fills
	 * RDataSelectSchemes, which is created here.
	 */
	private void initModel(SchemeContext schemeContext, String schemetype) {
		this.schemeContext = schemeContext;

		// The report type is cached per thread under a key that includes the model, so each
		// model in the same thread gets its own value.
		String reporttype = ThreadCache.get("ReportDataSelectScheme.rt" + schemeContext.getModel(),
				() -> BusinessDataServiceHelper
						.loadSingle(schemeContext.getModel(), "bcm_model", "reporttype")
						.getString("reporttype"));
		// isCm is only ever set to true here, so it stays false unless the model's report type
		// equals the CM index.
		if (ApplicationTypeEnum.CM.index.equals(reporttype)) {
			isCm = true;
		}
		// Lists.newArrayList gives a mutable list, so the audit trail number can be appended
		// below.
		List<String> dimNums = Lists.newArrayList(DimTypesEnum.CURRENCY.getNumber(),
				DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.DATATYPE.getNumber(),
				DimTypesEnum.PROCESS.getNumber());
		if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(schemeContext.getModel()))) {
			dimNums.add(DimTypesEnum.AUDITTRIAL.getNumber());
		}
		// Mutates the shared context: system dimensions outside the kept list are removed, while
		// non-system dimensions all stay.
		schemeContext.removeIf(dimension -> dimension.isIssys() && !dimNums.contains(dimension.getNumber()));
		this.schemetype = schemetype;
		RDataSelectSchemes = new HashMap<>(16);
	}

	public static String getSchemeType(boolean isleaf, boolean isCvt) {
		return latestType;
	}

	/**
	 * Creates the list for a scheme type lazily on first use, then appends, so insertion order is
	 * the display order.
	 */
	public void addRDataSelectScheme(String schemeType, AbstractScheme scheme) {
		if (RDataSelectSchemes.get(schemeType) == null) {
			RDataSelectSchemes.put(schemeType, new ArrayList<>(10));
		}
		RDataSelectSchemes.get(schemeType).add(scheme);
	}

	/**
	 * Builds one scheme per row, keying its details by dimension number and reading each
	 * dimension's mapped field; dimensions whose field is null on the row are left out of the
	 * details.
	 */
	public void addAllRDataSelectSchemes(DynamicObjectCollection dys) {
		dys.stream().forEach(dy -> {
			ReportDataScheme rps = new ReportDataScheme(getModel(), dy.getString(NUMBER), dy.getString("name"),
					dy.getBoolean("issys"), dy.getString(SCHEME_TYPE), null);
			Map<String, DynamicObject> detailMap = new HashMap<String, DynamicObject>(16);
			getDimensions().stream().filter(dimension -> dy.getDynamicObject(dimension.getFieldmapped()) != null)
					.forEach(dimension -> {
						DynamicObject object = detailMap.put(dimension.getNumber(),
								dy.getDynamicObject(dimension.getFieldmapped()));
					});
			rps.setSchemeDetails(detailMap);
			// Seq is the list size before adding, so rows of the same type get 0, 1, 2 and so on
			// in stream order.
			rps.setSeq(RDataSelectSchemes.get(dy.getString(SCHEME_TYPE)) == null ? 0
					: RDataSelectSchemes.get(dy.getString(SCHEME_TYPE)).size());
			this.addRDataSelectScheme(dy.getString(SCHEME_TYPE), rps);
		});
	}

	public Map<String, List<AbstractScheme>> getRDataSelectSchemes() {
		return RDataSelectSchemes;
	}

	public ReportDataSelectScheme(SchemeContext schemeContext) {
		this(schemeContext, null, REPORT_PREPARE);
	}

	public ReportDataSelectScheme(SchemeContext schemeContext, String type) {
		this(schemeContext, null, type);
	}

	/**
	 * type is assigned before initModel because updateOldDate reads it, and seeding runs before
	 * the load so freshly seeded rows are included in it.
	 */
	public ReportDataSelectScheme(SchemeContext schemeContext, String schemetype, String type) {
		this.type = type;
		initModel(schemeContext, schemetype);
		updateOldDate();
		QFilter filter = new QFilter("model", QCP.equals, getModel()).and("applymenu", QCP.equals, type);
		//优先取模板上的方案，没有时取不区分模板的方案
		QFilter tempFilter = new QFilter("template", QCP.equals, schemeContext.getTemplateId());
		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
				"issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id",
				new QFilter[] { filter, tempFilter }, "sequence");
		// Only when the template has no rows at all are the template-independent rows used,
		// meaning template id 0 or null; the two sets are never merged.
		if(schemes.length == 0) {
			tempFilter = new QFilter("template", QCP.equals, 0l).or(new QFilter("template", QCP.equals,  null));
			schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
					"issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id",
					new QFilter[] { filter,tempFilter }, "sequence");
		}
		  cacheDB(schemes);
		// An empty schemetype keeps every loaded row; otherwise only rows whose type matches
		// ignoring case are kept, and names follows the "sequence" ordering.
		Arrays.stream(schemes) .filter(scheme -> StringUtils.isEmpty(schemetype) || schemetype.equalsIgnoreCase(scheme.getString(SCHEME_TYPE)))
				.forEach(scheme -> {
					String number = scheme.getString(NUMBER);
					names.put(number, scheme.getString("name"));
					ReportDataScheme rps = new ReportDataScheme(getModel(), scheme);
					this.addRDataSelectScheme(scheme.getString(SCHEME_TYPE), rps);
				});

	}

	private void cacheDB(DynamicObject[] schemes) {
		// Only the first instance in a thread fills this cache; later instances that see other
		// schemes add nothing to it.
		if(ThreadCache.exists(ThreadCacheConstant.RDSCOBJ)) return ;
		// A HashMultimap drops duplicate member ids per dimension number, so each member is
		// queried once.
		Multimap<String, Long> ids = HashMultimap.create();
		for (DynamicObject sc : schemes) {
			DynamicObjectCollection schemedetailDys = sc.getDynamicObjectCollection("detail");
			for (DynamicObject detail : schemedetailDys) {
				ids.put(detail.getString("dimension.number"), detail.getLong("dimensionmember"));
			}
		}
		Map<String, Map<Object, DynamicObject>> objs = new HashMap<>();
		// Runs one query per dimension number, resolving the member entity from that number and
		// restricting it to this model and to the collected ids.
		ids.keySet().forEach(k -> {
			QFilter modelqFilter = new QFilter("model", QCP.equals, getModel());
			DynamicObject[] doc = BusinessDataServiceHelper.load(DimEntityNumEnum.getEntieyNumByNumber(k),
					"id,number,name,dimension,dimension.id,dimension.number",
					new QFilter[] { modelqFilter, new QFilter("id", QCP.in, ids.get(k)) });
			// Keys are Long ids taken with getLong, so callers must look members up with Long
			// keys.
			Map<Object, DynamicObject> id2Membs = new HashMap<>(16);
			for(DynamicObject dy : doc) {
				id2Membs.put(dy.getLong("id"), dy);
			}
			objs.put(k, id2Membs);
		});
		ThreadCache.put(ThreadCacheConstant.RDSCOBJ, objs);
	}

	/**
	 * Delete-then-insert: every stored row in the scope is removed, then the in-memory schemes are
	 * written back through toDy.
	 */
	public final void SaveRDataSelectSchemes() {
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach(
				schemeType -> RDataSelectSchemes.get(schemeType).forEach(rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext))));
		// The scope is the model and type, narrowed by schemetype when it is set and by the
		// current template, or by an empty template when the id is 0.
		QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and("applymenu", QCP.equals, type);
		if (!StringUtil.isEmptyString(schemetype)) {
			modelfilter.and(SCHEME_TYPE, QCP.equals, schemetype);
		}
		if(schemeContext.getTemplateId() != 0) {
			modelfilter.and("template", QCP.equals, schemeContext.getTemplateId());
		}else {
			QFilter tempFilter = new QFilter("template", QCP.equals, 0l).or(new QFilter("template", QCP.equals,  null));
			modelfilter.and(tempFilter);
		}
		// The delete runs before the emptiness check, so saving an empty map clears the whole
		// scope.
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
		if (toSaveDatas.isEmpty()) {
			return;
		}
		// The template is set only for a nonzero template id, which keeps rows saved without a
		// template visible to the constructor's fallback query.
		toSaveDatas.forEach(dynamicObject -> {
			dynamicObject.set("applymenu", type);
			if(schemeContext.getTemplateId() != 0) {
				dynamicObject.set("template", schemeContext.getTemplateId());
			}
		});
		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));
	}

	/**
	 * 将方案缓存起来。
	 */
	public void cacheReportDataSelectScheme(IPageCache pageCache) {
		// Stores the serialized bytes of the whole object under CACHE_RDSS;
		// getReportDataSelectScheme reads them back.
		pageCache.put(CACHE_RDSS, ObjectSerialUtil.toByteSerialized(this));
	}

	public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
		String cache = pageCache.get(CACHE_RDSS);
		// A missing or empty entry yields null instead of a deserialization attempt.
		if (StringUtil.isEmptyString(cache)) {
			return null;
		}
		return (ReportDataSelectScheme) ObjectSerialUtil.deSerializedBytes(cache);
	}

	/**
	 * The per-thread key joins model, entity, property and value, so the same lookup in one thread
	 * is loaded once.
	 */
	private DynamicObject loadDataFromCache(String entity,String property,Object value) {
		return ThreadCache.get(getModel() + entity + property + value,() -> {
			QFilter modelqFilter = new QFilter("model", QCP.equals, getModel());
			DynamicObject dy=BusinessDataServiceHelper.loadSingleFromCache(entity,
					new QFilter[] { modelqFilter, new QFilter(property, QCP.in, value) });
			return dy;
		});
	}


	/**
	 * getSchemeType always yields latestType, so only that list is offered, whatever the flags.
	 */
	public List<ComboItem> getComboItems(boolean isCvt, boolean isleaf, boolean isDC) {
		List<ComboItem> comboItems = new ArrayList<>(10);
		String schemeType = getSchemeType(isleaf, isCvt);
		// In DC mode the method returns early when neither a "dc" list nor a latestType list
		// exists.
		if(isDC) {
			if(RDataSelectSchemes.get("dc")==null && RDataSelectSchemes.get(schemeType) == null) return comboItems;
		}
		if (RDataSelectSchemes.get(schemeType) != null) {
			RDataSelectSchemes.get(schemeType).forEach(RDataSelectScheme -> {
				boolean isContainsProcess = RDataSelectScheme.getSchemeDetails().containsKey(SysDimensionEnum.Process.getNumber());
				// The process member is read as a DynamicObject number; a scheme whose process
				// member is CSTE is flagged.
				boolean isContainsCSTE = isContainsProcess ? "CSTE".equals(((DynamicObject) RDataSelectScheme.getSchemeDetails().get(SysDimensionEnum.Process.getNumber())).get(NUMBER)): false;
				// For leaf entities, schemes whose process member is CSTE are skipped.
				if(   isleaf && isContainsProcess && isContainsCSTE  ){
					//末级时不显示合并录入方案
					return;
				}
				comboItems.add(new ComboItem(new LocaleString(RDataSelectScheme.getName()), RDataSelectScheme.getNumber()));
			});
		}
		return comboItems;
	}
	//支持导出的业务流程
	public static List<String> exportBPs = Lists.newArrayList("Rpt", "IRpt", "RAdj", "ERpt", "EIRpt", "ERAdj", "SRPT", "DIF");
	/**
	 * 导出时可选的方案，过程维度须在支持导出的业务流程内。
	 * 
	 * @return
	 */
	public List<ComboItem> getExportComboItems() {
		// Schemes of every type are merged, so the export list ignores scheme type.
		List<ComboItem> comboItems = new ArrayList<>(10);
		List<AbstractScheme> rs = new ArrayList<>(10); 
		for (Map.Entry<String, List<AbstractScheme>> listEntry : RDataSelectSchemes.entrySet()) {
			rs.addAll(listEntry.getValue());
		}  
		if(!rs.isEmpty()) {
			rs.forEach(r -> {
				// A scheme is dropped when its process member number is outside exportBPs; a
				// scheme with no process detail is always offered.
				for (Object o: r.getSchemeDetails().entrySet()) {
					if(((Map.Entry)o).getKey().equals(DimTypesEnum.PROCESS.getNumber())
							&& !exportBPs.contains(((DynamicObject)((Map.Entry)o).getValue()).getString(NUMBER))) {
						// The return exits the lambda for this scheme only, so the remaining
						// schemes are still checked.
						return;
					}
				}
				comboItems.add(new ComboItem(new LocaleString(r.getName()), r.getNumber()));
			}); 
		}
		return comboItems;
	}
	

	public Map<String, DynamicObject> searchSchemeByNumber(String number) {
		if (StringUtils.isNotEmpty(schemetype)) {
			// With schemetype set, a list for that type must exist and contain the number,
			// otherwise get throws NoSuchElementException.
			return RDataSelectSchemes.get(schemetype).stream().filter(p -> p.getNumber().equalsIgnoreCase(number)).findFirst().get()
					.getSchemeDetails();
		}
		// Without schemetype, the first match ignoring case across all types wins, and null means
		// no match.
		for (Map.Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				if (rds.getNumber().equalsIgnoreCase(number)) {
					return rds.getSchemeDetails();
				}
			}
		}
		return null;
	}

	public Map<String, String> getNames() {
		return names;
	}

	public List<Dimension> getDimensions() {
		return schemeContext.getDimensions();
	}

	public final long getModel() {
		return schemeContext.getModel();
	}

	/**
	 * For example, a dimension whose entity is bcm_userdefinedmembertree, numbered "UD1", yields
	 * "bcm_userdefinedmembertree_ud1"; other dimensions yield the entity number alone.
	 */
	public static String getCtrlKey(String dimNumber) {
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
		return "bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? entity + "_" + dimNumber.toLowerCase(Locale.ENGLISH) : entity;
	}
	/**
	 * 按模板的成员范围及成员权限过滤掉不在范围内的方案。
	 */
	public static void filterByTemplate(TemplateModel model,ReportDataSelectScheme rdss) {
		// scopeMap collects, per dimension number, the member numbers the template allows:
		// viewpoint members, page members expanded by their range, and page property members.
		HashMultimap<String, String> scopeMap= HashMultimap.create();
		model.getViewPointDimensionEntries().forEach(v -> scopeMap.put(v.getDimension().getNumber(), v.getMember().getNumber()));
		model.getPageDimensionEntries().forEach(p -> p.getMembers().forEach(m -> {
			new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()),false,model.getModelId()).matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()));
		}));
		model.getPagePropEntries().forEach(p -> p.getAllMembProperties().forEach(m -> {
			new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()),true,model.getModelId()).matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()));
		}));
		Map<String, Set<String>> delMap = new HashMap<>(16);
		for (String key : scopeMap.keySet()) {
	          // Numbers of members without permission are cached per model and dimension for the
	          // thread, so repeated filtering skips the permission query.
	          Set<String> noPermMemberNums = (Set) ThreadCache.get("filterByTemplate-"+rdss.getModel()+key,
	                  () -> MemberPermHelper.getNoPermMemberNumCaches(DimEntityNumEnum.getEntieyNumByNumber(key),
	                          MemberReader.getDimensionIdByNum(rdss.getModel(),key),
	                          rdss.getModel()));
	         delMap.put(key, noPermMemberNums);
	    }
	    for (Map.Entry<String, Set<String>> entry : delMap.entrySet()) {
	         // Guava's get returns a write-through view, so removeAll prunes scopeMap itself.
	         scopeMap.get(entry.getKey()).removeAll(entry.getValue());
	    }
		for (String key : rdss.getRDataSelectSchemes().keySet()) {
			List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
			for (int i = 0; i < scs.size(); i++) {
				AbstractScheme sc = scs.get(i);
				boolean inScope=true;
				// A scheme stays only if each detail dimension is in scope and each non-null
				// member of it is allowed; a null member passes once its dimension is in scope.
				for (Object dim : sc .getSchemeDetails().keySet()) {
					String dimnum = dim.toString();
					if(!scopeMap.containsKey(dimnum)) {
						inScope=false;
						break;
					}
					DynamicObject object= (DynamicObject) sc .getSchemeDetails().get(dimnum);
					if(object != null && !scopeMap.get(dimnum).contains(object.getString(NUMBER))) {
						inScope=false;
						break;
					}
				}
				if(!inScope) {
					// The list is edited in place, and the index steps back so the element shifted
					// into position i is not skipped.
					scs.remove(sc);
					i--;
				}
			}
		}
	}

	/**
	 * Each pair holds a display name and a number of the form process#audit trail. The type picks
	 * which schemes are seeded and in what order, CSTE is added only for CM models, and SRPT only
	 * for search.
	 */
	private void preReportDataSelectSchemes(String type) {
		PairList<String, String> schemes = new PairList<>();
		if (REPORT_PREPARE.equals(type)) {
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if (isCm) {
				schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			}
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
		} else if (REPORT_SEARCH.equals(type)) {
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if (isCm) {
				schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			}
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
		}
		schemes.addPair(ResManager.loadKDString("折算币报表", "ReportDataSelectScheme_5", "fi-bcm-formplugin"), "IRpt#EntityInput");
		schemes.addPair(ResManager.loadKDString("报表折算差", "ReportDataSelectScheme_6", "fi-bcm-formplugin"), "IRpt#TraDif");
		schemes.addPair(ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin"), "RAdj#ADJE");
		schemes.addPair(ResManager.loadKDString("折算币报表(调整后)", "ReportDataSelectScheme_8", "fi-bcm-formplugin"), "Rpt#ATTotal");
		if (REPORT_SEARCH.equals(type)) {
			schemes.addPair(ResManager.loadKDString("抵销前报表汇总数", "ReportDataSelectScheme_9", "fi-bcm-formplugin"), "SRPT#ATTotal");
		}
		schemes.forEach(p -> {
			String number = p.p2;
			names.put(number, p.p1);
			// For example, "ERAdj#ADJE" splits into process ERAdj and audit trail ADJE, and the
			// currency is always DC.
			String[] pArr = p.p2.split("#");
			ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, latestType, null);
			Map<String, DynamicObject> detailMap = new HashMap<String, DynamicObject>(16);
			detailMap.put(DimTypesEnum.PROCESS.getNumber(), loadDataFromCache("bcm_processmembertree","number",pArr[0]));
			detailMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), loadDataFromCache("bcm_audittrialmembertree","number",pArr[1]));
			detailMap.put(DimTypesEnum.CURRENCY.getNumber(), loadDataFromCache("bcm_currencymembertree","number","DC"));
			rps.setSchemeDetails(detailMap);
			rps.setSeq(RDataSelectSchemes.get(latestType) == null ? 0 : RDataSelectSchemes.get(latestType).size());
			this.addRDataSelectScheme(latestType, rps);
		});

	}
	/**
	 * 更新旧数据
	 */
	private void updateOldDate() {
		// Runs at most once per thread for each model number and type once seeding has finished.
		if(ThreadCache.get(String.join("|","updateOldDate",schemeContext.getModelNumber(),type))!=null)
			return;
		// 更新脏数据
		QFilter newType = new QFilter("model", QCP.equals, getModel()).and(new QFilter(SCHEME_TYPE, QCP.equals, latestType)).and("applymenu", QCP.equals, type);
		// If any latestType row already exists for this model and type, nothing is seeded.
		boolean exit = QueryServiceHelper.exists("bcm_reportdata_custseting", newType.toArray());// 判断是否存在全部的方案
		if (exit) {
			// Search schemes need no migration; prepare schemes get the IRpt to RAdj renumbering.
			if(type.equals(REPORT_SEARCH)) return;
			updateIRptAdje(newType);//更新方案内容 
			// This delete filters only on model and number, so CSTE rows of both applymenu types
			// go for non-CM models.
			if(!isCm) DeleteServiceHelper.delete("bcm_reportdata_custseting", new QFilter[] {new QFilter("model", QCP.equals,getModel()), new QFilter("number", QCP.equals, "CSTE#EntityInput")});
			// The marker is written only on the seeding path, so when rows already exist this
			// existence query runs again on every construction.
			return;
		}
		// The map is reused as a staging area for the defaults.
		RDataSelectSchemes.clear();
		preReportDataSelectSchemes(type);
			
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach(
				schemeType -> RDataSelectSchemes.get(schemeType).forEach(rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext))));
		// Old system rows for the scope are removed before the defaults are inserted.
		QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem", QCP.equals, "1").and("applymenu", QCP.equals, type));
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
		toSaveDatas.forEach(dyo -> dyo.set("applymenu", type));
		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));
		QFilter customfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem", QCP.equals, "0").and("applymenu", QCP.equals, type));
		// Custom rows are moved to latestType and numbered after the defaults; for example, a
		// non-CM prepare model seeds 8 schemes, so its custom rows get sequence 8, 9 and so on.
		int seq = toSaveDatas.size();
		DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "schemetype,sequence,applymenu", customfilter.toArray());
		if (olds != null) {
			for (DynamicObject obj : olds) {
				obj.set(SCHEME_TYPE, latestType);
				obj.set("applymenu", type);
				obj.set("sequence", seq ++);
			}
			SaveServiceHelper.save(olds);
		}
		// Cleared so the constructor's load does not add the seeded schemes a second time.
		RDataSelectSchemes.clear();
		ThreadCache.put(String.join("|","updateOldDate",schemeContext.getModelNumber(),type), 1);

	}
	
	private void updateIRptAdje(QFilter newType) {
		// Narrows the caller's filter to the row carrying the localized name of the
		// converted-currency adjustment scheme.
		newType.and(new QFilter("name", QCP.equals,ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin")));
		//更新方案的过程维度 IRpt=> RAdj
		String number = "RAdj#ADJE";
		DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_reportdata_custseting",
				"id,name,number,detail.dimension,detail.dimensionmember", newType.toArray());
		// Only a row still numbered IRpt#ADJE is rewritten, so repeated calls change nothing after
		// the first.
		if (object != null && object.getString(NUMBER).equals("IRpt#ADJE")) {
			object.set(NUMBER, number);
			DynamicObjectCollection detail = object.getDynamicObjectCollection("detail");
			detail.forEach(dynamicObject -> {
				DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
				if (dimension != null && DimTypesEnum.PROCESS.getNumber().equals(dimension.getString(NUMBER))) {
					// The process detail is pointed at the model's RAdj member, keeping it
					// consistent with the new number.
					dynamicObject.set("dimensionmember",MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModel()), "RAdj").getId());
				}
			});
			SaveServiceHelper.update(object);
		}
	}

	/**
	 * Returns the first scheme matching the filter view; with schemetype set, a match must exist
	 * or get throws.
	 */
	public AbstractScheme searchSchemeByFilter(long orgId, FilterView filter) {
		if (StringUtils.isNotEmpty(schemetype)) {
			return RDataSelectSchemes.get(schemetype).stream().filter(p -> matchScheme(orgId, filter, p)).findFirst().get();
		}
		for (Map.Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				if (matchScheme(orgId, filter, rds)) {
					return rds;
				}
			}
		}
		return null;
	}

	private boolean matchScheme(long orgId, FilterView filter, AbstractScheme scheme) {
		// Collects the member numbers per dimension from the page and viewpoint domains, adding a
		// DimMember's original number as an alias.
		Multimap<String, String> dim2Mem = HashMultimap.create();
		filter.getPageDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember) m).getOriNumber());
			}
		});
		filter.getViewPointDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember) m).getOriNumber());
			}
		});
		// May add "DC" or "PC" to the currency members so that default-currency and
		// converted-currency schemes can match.
		this.checkIsDC(scheme.getModel(), orgId, dim2Mem);
		boolean isMatch = true;
		// Only the IRpt#EntityInput scheme gets the PC treatment.
		boolean isPC = scheme.getNumber().equals("IRpt#EntityInput");
		for (Object dim : scheme.getSchemeDetails().keySet()) {
			String dimnum = dim.toString();
			// Every dimension in the scheme's details must appear in the filter.
			if (!dim2Mem.containsKey(dimnum)) {
				isMatch = false;
				break;
			}
			// Unless MATCHPCSCHEME is set in ThreadCache, a PC currency ends the loop as a match,
			// so any detail dimensions after currency are not checked.
			if(ThreadCache.get(MATCHPCSCHEME) == null && DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && isPC && dim2Mem.get(dimnum).contains("PC")) {
				//折算币方案:币种包含PC时视为匹配
				break;
			}
			DynamicObject object = (DynamicObject) scheme.getSchemeDetails().get(dimnum);
			if (!dim2Mem.get(dimnum).contains(object.getString(NUMBER))) {
				isMatch = false;
				break;
			}
		}
		// On a PC match, a filter currency other than DC, EC or PC is loaded and written into the
		// scheme's currency detail, changing the shared scheme object; findAny picks any one if
		// there are several.
		if(isMatch && isPC) {
			Optional<String> optional =dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()).stream().filter(e -> !Sets.newHashSet("DC","EC","PC").contains(e)).findAny();
			if(optional.isPresent()) {//拿到模板上替换的币种并设置 
				String currency = optional.get();
				DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFilter[]{new QFilter("model", QCP.equals, scheme.getModel()).and("number", QCP.equals, currency)});
				scheme.getSchemeDetails().put(DimTypesEnum.CURRENCY.getNumber(), dyo);
			}
		}
		return isMatch;
	}

	/**
	 * Runs only when the filter has both process and currency members, and it may add entries to
	 * dim2Mem.
	 */
	private void checkIsDC(long modelId, long orgId, Multimap<String, String> dim2Mem) {
		if (dim2Mem.containsKey(DimTypesEnum.PROCESS.getNumber())
				&& dim2Mem.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			dim2Mem.get(DimTypesEnum.PROCESS.getNumber()).forEach(p -> {
				// Translates the org and "DC" for each process member and takes the pair's second
				// element as the actual currency.
				String cu = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, p, "DC", 0L, 0L).p2;
				// For example, if the translation gives CNY and the filter currency includes CNY,
				// "DC" is added.
				if (dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()).contains(cu)) {
					dim2Mem.put(DimTypesEnum.CURRENCY.getNumber(), "DC");
				} else if (!Sets.newHashSet("DC", "EC")
						.removeAll(dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()))) {
					dim2Mem.put(DimTypesEnum.CURRENCY.getNumber(), "PC");
				}
			});
		}
	}

}
