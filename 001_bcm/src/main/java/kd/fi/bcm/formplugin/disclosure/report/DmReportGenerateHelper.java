/*
 * Builds disclosure report documents by generating chapter previews and merging them into one
 * file. Chapters of fidm_chapter are loaded for a model in "sequence" order, either from a
 * report's entry rows or from its template. ReportGenerateService renders each chapter's preview,
 * and the chapters are saved. MergeDocUtils then combines the non-empty preview URLs, with their
 * chapter names, into one document whose URL is stored on the report as "docurl". The preview
 * entry points first save a preview fidm_report carrying the chosen dimension members through
 * saveReportDim, and delete it if generation fails; getReportDim reads those members back as
 * dimension key to member id.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.util.MergeDocUtils;

public class DmReportGenerateHelper {
	
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DmReportGenerateHelper.class);
	
	private static final String MODEL = "model";
	private static final String NAME = "name";
	private static final String STATUES = "status";
	private static final String IS_EDIT = "isedit";
	private static final String IS_PREVIEW = "ispreview";
	private static final String TEMPLATE = "template";
	private static final String IS_ARCHIVED = "isarchived";
    private static final String MODEL_TYPE = "modeltype";
	
	//公共维度
    private static final String BCM_ENTITY = "bcmentity";
    private static final String MODIFIER = "modifier";
    private static final String EPM_ENTITY = "epmentity";
    private static final String BCM_FY = "year";
    private static final String EPM_PERIOD = "budgetperiod";
    private static final String BCM_PERIOD = "period";
    private static final String VERSION = "version";
    private static final String SCENARIO = "scenario";
    private static final String DATA_TYPE = "datatype";
    
    private static final String REPORT = "report";
    private static final String DIMENSION_ID = "dimid";
    private static final String MEMBER_ID = "dimmemberid";
    private static final String DIM_TYPE = "dimtype";
    private static final String CREATOR = "creator";
    
    /**
     * Columns loaded for every chapter query here; previewurl and name are the values the merge
     * steps read back after preview generation.
     */
    private static final String SelectFielsString = "id,number,url,name,previewurl,entryentity.key,entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
    /**
     * Keys in this set never get a fidm_report_dim row in saveReportDim, whatever the model type.
     * For EB models year, period and scenario still go into the param text, and for other models
     * budgetperiod, version and datatype do.
     */
    private static Set<String> COMMON_DIM = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("entity", BCM_FY, BCM_PERIOD, EPM_PERIOD, VERSION, SCENARIO, DATA_TYPE)));  
	
    /**
     * 获取到章节数据，将他们组合，然后生成报告预览地址
     * 将组合的的报表地址记录下来。
     */
	public static String generateBatchReportByChapter(List<Long> reportIds,Long modelId) {
		// Null is returned only for an empty id list; if the cache lookup yields no reports, the
		// empty string set below is returned.
		if (reportIds.isEmpty()){//报告id为空返回
			return null;
		}
		String docUrl = "";
		Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache(reportIds.toArray(),"fidm_report").values();//取出所有的选择的报告
		
		// key 报告id value 对应的章节集合 获取选择的报表里的章节信息
		Map<String, List<Long>> rptIdAndChapterIds = new HashMap<String, List<Long>>(reports.size());
		List<Long> chapterids = new ArrayList<>(12);
		
		// 组装所有的章节id方便取出所有需要生成的章节  从报告中取的章节id,每个报表有多少个章节对应多少子单据
		DynamicObjectType objectType = null;
		for( DynamicObject report :reports) {
			// Keeps the type of the last report for the batch save at the end; it stays null when
			// no report loads, which is why that save is guarded by isEmpty.
			objectType = report.getDynamicObjectType();
			DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
			List<Long> chapterIds = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
			rptIdAndChapterIds.put(report.getString("id"), chapterIds);
			chapterids.addAll(chapterIds);
		}

		//所有报告的章节
		QFBuilder qf = new QFBuilder(MODEL,QCP.equals,modelId);
		// One query loads the chapters of all selected reports, limited to the given model, so a
		// chapter id from another model is dropped; results come ordered by sequence.
		qf.add(new QFilter("id",QCP.in,chapterids));
		DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter",
				SelectFielsString, qf.toArray(), "sequence");
		
		List<DynamicObject> dyLoads = Arrays.asList(loads);
				
		//报告对应章节
		Map<String,List<DynamicObject>> reportChapters = new HashMap<String,List<DynamicObject>>(reports.size());
		for(DynamicObject report :reports) {
			List<Long> ids = rptIdAndChapterIds.get(report.getString("id"));
			// Filtering the sequence-ordered array keeps each report's chapters in sequence order,
			// not the order of its entry rows. A chapter listed in two reports is the same
			// DynamicObject in both lists.
			List<DynamicObject> dynamicObjects = dyLoads.stream().filter(v->ids.contains((Long)v.getLong("id"))).collect(Collectors.toList());
			reportChapters.put(report.getString("id"),dynamicObjects);
		}
		
		
		// 根据生成URL判断是否成功
		Map<String, List<String>> reportUrls = new HashMap<>(reports.size());
		Map<String, List<String>> reportNames = new HashMap<>(reports.size());
		//获取章节url
		for( DynamicObject report :reports) {
			List<String> urls = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			List<DynamicObject> currloads = reportChapters.get(report.getString("id"));
			for(DynamicObject load :currloads) {
				// The batch path passes false where the template previews pass true; the returned
				// URL is ignored and previewurl is read back from the chapter instead.
				ReportGenerateService.getPreviewUrl(report, load,false);
				// Chapters without a preview URL are left out of the merge; urls and names stay
				// index-aligned because both are added together.
				if(StringUtils.isNotEmpty(load.getString("previewurl"))) {
					urls.add(load.getString("previewurl"));
					names.add(load.getString(NAME));
				}
			}
			reportUrls.put(report.getString("id"), urls);
			reportNames.put(report.getString("id"), names);
		}

		try {
			// Chapters are saved inside the try, so a failure here is logged and skips merging for
			// every report.
			SaveServiceHelper.save(loads);
			for( DynamicObject report :reports) {
				// Each report's document is merged from its own chapters; docUrl ends up as the URL
				// of the last report handled.
				docUrl = MergeDocUtils.mergePoiDoc(reportUrls.get(report.getString("id")), reportNames.get(report.getString("id")), report.getString("id"), report.getString("name"));
				report.set("docurl", docUrl);
			}
			if(!reports.isEmpty()){//报表不为空时做保存操作
				SaveServiceHelper.save(objectType,reports.toArray(new DynamicObject[0]));
			}
		} catch (Exception e) {
			// Failures are only logged; the caller still gets whatever docUrl was reached,
			// possibly the empty string.
			logger.error(e);
		}
		return docUrl;
	}
    
	
	/**
	 * 获取到章节数据，将他们组合，然后生成报告预览地址
	 * 将组合的的报表地址记录下来。
	 */
	public static String generateReportByChapter(Long reportId) {
		if (Objects.isNull(reportId)){//报告id为空返回
			return null;
		}
		String docUrl = "";
		DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId,"fidm_report");//取出选择的报告
		DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
		
		// 组装所有的章节id方便取出所有需要生成的章节
		List<Long> chapterids =  entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
		Long modelId = rpt.getLong("model.id");
		QFBuilder qf = new QFBuilder(MODEL,QCP.equals,modelId);
		qf.add(new QFilter("id",QCP.in,chapterids));
		DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter",
				SelectFielsString, qf.toArray(), "sequence");
		
		// 根据生成URL判断是否成功
		List<String> urls = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		// Unlike the batch method, no preview is regenerated here: the merge uses previewurl
		// values already stored on the chapters.
		for (DynamicObject load : loads) {
			if(StringUtils.isNotEmpty(load.getString("previewurl"))) {
				urls.add(load.getString("previewurl"));
				names.add(load.getString(NAME));
			}
		}
		// This save sits outside the try, so its exceptions reach the caller, while merge and
		// report-save failures are only logged.
		SaveServiceHelper.save(loads);
		// 最后调用合并接口获取报告的绝对路径
		try {
			docUrl = MergeDocUtils.mergePoiDoc(urls, names, rpt.getString("id"), rpt.getString("name"));
			rpt.set("docurl", docUrl);
			SaveServiceHelper.save(new DynamicObject[] { rpt });
		} catch (Exception e) {
			logger.error(ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "fi-bcm-formplugin",
					new Object[0]),e);
		}
		return docUrl;
	}
	
	/**
	 * 根据预览生成章节预览地址
	 * @param reportId 报告id
	 * @param chapterId 章节id
	 * @return 章节预览地址
	 */
	public static String updateSingleChapterData(Long reportId, Long chapterId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // The chapter is not saved here; only the URL returned by the service is passed back.
        String previewUrl = ReportGenerateService.getPreviewUrl(report, chapter,true);
        return previewUrl;
	}
	/**
	 * 根据报告模板生成预览数据
	 * @param report 报告
	 * @return 预览地址
	 */
	public static String generateReport(DynamicObject report) {
		String docUrl = "";
		Long templateId = report.getLong(TEMPLATE);
		// A missing or non-positive template id throws KDBizException instead of returning an
		// empty URL.
		if ( templateId != null && templateId > 0L ) {
			// 获取模板下面的所有章节
			Long modelId = report.getLong(MODEL);
			QFBuilder qf = new QFBuilder(MODEL, QCP.equals, modelId);
			// Chapters are chosen by template, not by the report's entry rows, so every chapter of
			// the template is rendered.
			qf.and(TEMPLATE, QCP.equals, templateId);
			DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter",
					SelectFielsString, qf.toArray(), "sequence");// 取出所有章节

			// 根据生成URL判断是否成功
			List<String> urls = new ArrayList<String>();// 预览地址
			List<String> names = new ArrayList<String>();// 子单据名称
			for (DynamicObject load : loads) {
				ReportGenerateService.getPreviewUrl(report, load,true);
				if (StringUtils.isNotEmpty(load.getString("previewurl"))) {
					urls.add(load.getString("previewurl"));
					names.add(load.getString(NAME));
				}
			}
			SaveServiceHelper.save(loads);
			try {// 对生成的文档进行合并
				docUrl = MergeDocUtils.mergePoiDoc(urls, names, report.getString("id"), report.getString("name"));
				report.set("docurl", docUrl);
				SaveServiceHelper.save(new DynamicObject[] { report });
			} catch (Exception e) {
				logger.error(e);
			}
		} else {
			throw new KDBizException(new ErrorCode("", ResManager.loadKDString("对应报告模板不存在。", "DmMyReportListPlugin_26",
					"fi-bcm-formplugin", new Object[0])));
		}
		return docUrl;
	}
	
	
	/**
	 * 针对章节模板预览
	 * @param report 报告
	 * @param chapterId 章节id
	 * @return 章节预览地址
	 */
	public static String generateReport(DynamicObject report, long chapterId) {
		DynamicObject load = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter", SelectFielsString);
		//根据生成URL判断是否成功
		ReportGenerateService.getPreviewUrl(report, load,true);
		SaveServiceHelper.save(new DynamicObject[] {load});
		// The result is read from the chapter after the service call, not taken from the call's
		// return value.
		return load.getString("previewurl");
	}
	
	/**
	 * 生成章节模板报表
	 * @param modelId 体系id
	 * @param templateId 模板id
	 * @param dimF7Map 维度F7
	 * @param modelType 体系类型
	 * @param keyValue 维度成员
	 * @param chapterId 章节id
	 * @return 章节预览地址
	 */
	public static String generateReportOfChapter(Long modelId,Long templateId,Map<String, Long> dimF7Map, String modelType, Map<String, DynamicObject> keyValue,long chapterId) {
    	String url = "";
    	// The preview report is only built in memory here; it is persisted, with an id assigned,
    	// inside saveReportDim.
    	DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
    	templateReport.set(MODEL, modelId);
		templateReport.set(NAME, "preview-chapter");
    	templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
    	templateReport.set(IS_EDIT, "0");
		templateReport.set(TEMPLATE,templateId);
    	templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
    	templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
    	templateReport.set(IS_PREVIEW, Boolean.TRUE);
    	// Unlike the whole-template preview, this variant also records the current user as
    	// creator.
    	templateReport.set(CREATOR,Long.valueOf(RequestContext.get().getCurrUserId()));
    	// With no F7 members nothing is saved or generated and the empty string is returned.
    	if(dimF7Map.size() != 0) {
    		Object save = saveReportDim(modelType,keyValue,templateReport,dimF7Map);
    		try {
        		url = generateReport((DynamicObject)save,chapterId);
        	}catch(Exception e) {
        		logger.error(e);
        		// The delete works because saveReportDim gave templateReport its id before saving.
        		// Any exception is rethrown as KDBizException carrying the original message.
        		DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[] {templateReport.getPkValue()});
        		throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        	}
    	}
    	return url;
    }
	
    /**
     * Same flow as generateReportOfChapter, but previews the whole template through
     * generateReport(DynamicObject), names the report preview-template and sets no creator.
     */
    public static String generateReport(Long modelId,Long templateId,Map<String, Long> dimF7Map, String modelType, Map<String, DynamicObject> keyValue) {
    	String url = "";
    	DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
    	templateReport.set(MODEL, modelId);
		templateReport.set(NAME, "preview-template");
    	templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
    	templateReport.set(IS_EDIT, "0");
		templateReport.set(TEMPLATE,templateId);
    	templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
    	templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
    	templateReport.set(IS_PREVIEW, Boolean.TRUE);

    	if(dimF7Map.size() != 0) {
    		Object save = saveReportDim(modelType,keyValue,templateReport,dimF7Map);
    		try {
        		url = generateReport((DynamicObject)save);
        	}catch(Exception e) {
        		logger.error(e);
        		DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[] {templateReport.getPkValue()});
        		throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        	}
    	}
    	return url;
    } 
    
    /**
     * Copies the chosen F7 members onto the report, saves it, then saves one fidm_report_dim row
     * per key outside COMMON_DIM. It returns the first element of the save result, which callers
     * cast to DynamicObject. keyValue must hold an entry for every key of dimF7Map, and each
     * dimF7Map value becomes the row's dimension id.
     */
    public static Object saveReportDim(String modelType, Map<String, DynamicObject> keyValue,
    		DynamicObject templateReport, Map<String, Long> dimF7Map) {

		String paramName = "";//名称参数
		String paramNumber = "";//编码参数
		//维度关联
		List<DynamicObject> reportDims = new ArrayList<DynamicObject>(2);
		// An id is set before saving so the dimension rows built below can reference the report,
		// and so callers can delete it by primary key on failure.
		if (templateReport.get("id") == null || templateReport.getLong("id") == 0) {
			templateReport.set("id", GlobalIdUtil.genGlobalLongId());
		}
		
        if (dimF7Map != null && dimF7Map.size() > 0) {//F7集合不为空时
        	for(Map.Entry<String, Long> F7 : dimF7Map.entrySet()) {// 循环F7
        		long memberId = keyValue.get(F7.getKey()).getLong("id");

            	// EB models map entity, budgetperiod, version and datatype onto report fields;
            	// every other key falls into the param text.
            	if (DisModelTypeEnum.EB.getType().equals(modelType)) {//管理报表
	            	if("entity".equals(F7.getKey())) {//实体
	            		templateReport.set(EPM_ENTITY, Long.valueOf(memberId));
					}else if("budgetperiod".equals(F7.getKey())){//预算期间
						templateReport.set(EPM_PERIOD, Long.valueOf(memberId));
					}else if("version".equals(F7.getKey())){//版本
						templateReport.set(VERSION, Long.valueOf(memberId));
					}else if ("datatype".equals(F7.getKey())){//数据类型
						templateReport.set(DATA_TYPE, Long.valueOf(memberId));
					}else {
						// Each remaining key appends "dimension.member;" by display name and by
						// number. For example, dimension number D1 with member M1 and D2 with M2
						// give paramNumber "D1.M1;D2.M2;".
						String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
						String memberName = keyValue.get(F7.getKey()).getString("name");
						paramName += dimName + "." + memberName + ";";
						String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
						String memberNumber = keyValue.get(F7.getKey()).getString("number");
						paramNumber += dimNumber + "." + memberNumber + ";";
					}
	            	
            	}else {
					// Other model types map entity, year, period and scenario onto report fields
					// instead.
					if ("entity".equals(F7.getKey())) {//实体
	            		templateReport.set(BCM_ENTITY, Long.valueOf(memberId));
					}else if("year".equals(F7.getKey())){//年
						templateReport.set(BCM_FY, Long.valueOf(memberId));
					}else if("period".equals(F7.getKey())){//期间
						templateReport.set(BCM_PERIOD, Long.valueOf(memberId));
					}else if ("scenario".equals(F7.getKey())){//场景
						templateReport.set(SCENARIO, Long.valueOf(memberId));
					}else {
						String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("name");
						String memberName = keyValue.get(F7.getKey()).getString("name");
						paramName += dimName + "." + memberName + ";";
						String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").getString("number");
						String memberNumber = keyValue.get(F7.getKey()).getString("number");
						paramNumber += dimNumber + "." + memberNumber + ";";
					}
            	}
            	
				// The row's type follows the model type: epm_dimension for EB, bcm_dimension
				// otherwise.
				if (!COMMON_DIM.contains(F7.getKey())) {
					//保存非公共维度到报告维度关联表
					DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
					reportDim.set(REPORT,Long.valueOf(templateReport.getLong("id")));
					reportDim.set(DIMENSION_ID,F7.getValue());
					reportDim.set(MEMBER_ID,Long.valueOf(memberId));
					
					if (DisModelTypeEnum.EB.getType().equals(modelType)) {//管理合并
						reportDim.set(DIM_TYPE,"epm_dimension");
					}else {//经营合并
						reportDim.set(DIM_TYPE,"bcm_dimension");
					}
					reportDims.add(reportDim);
				}

        	}

			// Drops the trailing ';', so the example above is stored as "D1.M1;D2.M2"; an empty
			// string stays empty.
			if (paramName.length() != 0) {
				paramName = paramName.substring(0, paramName.length() - 1);//去除存在的;
			}
			if (paramNumber.length() != 0) {
				paramNumber = paramNumber.substring(0, paramNumber.length() - 1);//去除存在的;
			}

        }

        templateReport.set("param", new LocaleString(paramName));
    	templateReport.set("paramnumber",paramNumber);
    	// The report is saved before its dimension rows, and only the report's save result is
    	// returned.
    	Object[] save = SaveServiceHelper.save(new DynamicObject[] {templateReport});
		//保存关联维度
    	if (reportDims.size() != 0) {
    		SaveServiceHelper.save(reportDims.toArray(new DynamicObject[reportDims.size()]));
    	}
    	return save[0];


	}


    /**
	 * 获取维度
	 * @param modelType 体系类型
	 * @param reportId 报告id
	 * @return 维度与成员id
     */
	public static Map<String,String> getReportDim(String modelType,Long reportId){
		Map<String,String> members = new HashMap<String,String>(2);
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		// A report that cannot be loaded yields an empty map.
		if(report != null) {
			if (DisModelTypeEnum.EB.getType().equals(modelType)) {//管理
				// Header members are keyed by capitalised names and stored as the id strings of
				// the referenced member objects; a null field is skipped.
				if(report.get(EPM_ENTITY) != null) members.put("Entity", ((DynamicObject)report.get(EPM_ENTITY)).getString("id"));
				if(report.get(EPM_PERIOD) != null) members.put("Budgetperiod", ((DynamicObject)report.get(EPM_PERIOD)).getString("id"));
				if(report.get(VERSION) != null) members.put("Version",((DynamicObject)report.get(VERSION)).getString("id"));
				if(report.get(DATA_TYPE) != null) members.put("Datatype", ((DynamicObject)report.get(DATA_TYPE)).getString("id"));
			}else {
				if(report.get(BCM_ENTITY) != null) members.put("Entity", ((DynamicObject)report.get(BCM_ENTITY)).getString("id"));
				if(report.get(BCM_FY) != null) members.put("Year", ((DynamicObject)report.get(BCM_FY)).getString("id"));
				if(report.get(BCM_PERIOD) != null) members.put("Period",((DynamicObject)report.get(BCM_PERIOD)).getString("id"));
				if(report.get(SCENARIO) != null) members.put("Scenario", ((DynamicObject)report.get(SCENARIO)).getString("id"));
			}
			String paramnumber = report.getString("paramnumber");
			// Parsing the param numbers needs both the model number and paramnumber to be
			// non-empty.
			String modelNumber = MemberReader.findModelNumberById(report.getString("model.id"));

			if(StringUtils.isNotEmpty(modelNumber) && StringUtils.isNotEmpty(paramnumber)){
				// Each pair is split at its first dot only, so a member number containing dots
				// stays whole: "D1.M1.a" gives dimension D1 and member M1.a. Entries without a
				// dot, or with an empty side, are skipped.
				String[] dimMemberArray = paramnumber.split(";");
				for(String dimData : dimMemberArray){
					int splitIndex = dimData.indexOf(".");
					if(splitIndex >= 0){
						String dimNumber = dimData.substring(0, splitIndex);
						String memberNumber = dimData.substring(splitIndex + 1, dimData.length());
						if(StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)){
							// Members not found in the model are skipped. A found member is stored
							// under its dimension number, which replaces a header entry if the two
							// keys match.
							IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber,dimNumber,memberNumber);
							if(member != null){
								members.put(dimNumber, member.getId().toString());
							}
						}
					}
				}
			}
		}
    	return members;
    }
}
