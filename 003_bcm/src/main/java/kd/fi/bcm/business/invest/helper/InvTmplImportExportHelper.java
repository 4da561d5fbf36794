/*
 * Moves investment-elimination paper templates between models as a serialized file. Export reads
 * the template headers, their selected relation types, their extension-field layout, and their
 * entry sheets with rows. It turns each id reference into a member or record number, serializes
 * the resulting InvTemplate list, and stores it as a temporary file whose URL is returned. Import
 * deserializes that list, validates each template against the target model, and resolves numbers
 * back to ids. It then assigns version numbers and group ids relative to templates that already
 * exist and saves all new records in one transaction. The private converters come in pairs, one
 * per direction, so a field added on one side has to be added on the other as well.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.model.InvImportResult;
import kd.fi.bcm.business.invest.model.InvSheetEntry;
import kd.fi.bcm.business.invest.model.InvSheetRow;
import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.invest.model.InvTmplImportInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class InvTmplImportExportHelper {
	/**
	 * Shared logger; it records deserialization and save failures before they are rethrown as
	 * business exceptions.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, InvTmplImportExportHelper.class);
	
	/**
	 * 导出
	 *
	 * @param modelId
	 * @param tmplIds
	 * @return
	 * @throws IOException
	 */
	public static String exportTmpls(long modelId,Set<Long> tmplIds) throws IOException {
		List<InvTemplate> tmpls = new ArrayList<InvTemplate>(16);
		// 模板表头
		String selectFields="id,number,name,versionnumber,showtype,versiondescription,count,extdimid.number,spreadtype,spreadjson,data,process.number";
		QFBuilder qf=new QFBuilder();
		qf.add("model", QCP.equals, modelId);
		qf.add("id", QCP.in, tmplIds);
		DynamicObjectCollection tmplDoc=QueryServiceHelper.query("bcm_papertemplate", selectFields, qf.toArray(),"id asc,versionnumber asc");
		if (tmplDoc == null || tmplDoc.isEmpty()) {
			return null;
		}
		
		// 模板选择持股类型
		Map<Long, Set<String>> relationTypeMap=new HashMap<>(16);
		// invrelationtype is a multi-valued reference, so it is loaded as full objects rather than
		// queried flat. Each element holds the referenced relation type under fbasedataid, and
		// empty references are skipped. A template with no relation type gets no map entry and
		// exports null.
		DynamicObject[] relationTypeDyns=BusinessDataServiceHelper.load("bcm_papertemplate", "id,invrelationtype,invrelationtype.number", qf.toArray());
		for (DynamicObject dyn : relationTypeDyns) {
			DynamicObjectCollection doc=dyn.getDynamicObjectCollection("invrelationtype");
			for (DynamicObject typeDyn : doc) {
				if (typeDyn.getDynamicObject("fbasedataid") != null) {
					relationTypeMap.computeIfAbsent(dyn.getLong("id"), k -> new HashSet<>(16)).add(typeDyn.getDynamicObject("fbasedataid").getString("number"));
				}
			}
		}
		// 模板布局情况
		Map<Long, List<DynamicObject>> fieldLayoutMap=QueryServiceHelper.query("bcm_invsheetacclayout", "id,template,position,extdimid.number", 
				new QFilter[] {new QFilter("template",QCP.in,tmplIds)}).stream().collect(Collectors.groupingBy(e->e.getLong("template")));
		// 模板分录
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys").getAllFields().keySet();
		// Entries are filtered by model as well as by template, and grouped on sheettemplate.id.
		Map<Long, List<DynamicObject>> entryMaps = Arrays.stream(BusinessDataServiceHelper.load("bcm_invsheetttplentrys",
				"id," + String.join(",",fields),
				new QFilter[] { new QFilter("model", QCP.equals, modelId) ,new QFilter("sheettemplate",QCP.in,tmplIds)}))
				.collect(Collectors.groupingBy(e -> e.getLong("sheettemplate.id")));
		// 组装数据
		for (DynamicObject dyn : tmplDoc) {
			long tmplId=dyn.getLong("id");
			InvTemplate tmpl=convertToTemplate(dyn);
			tmpl.setFieldLayout(convertToLayout(fieldLayoutMap.get(tmplId)));
			tmpl.setInvSheetEntryList(convertToEntry(modelId,entryMaps.get(tmplId)));
			tmpl.setInvrelationTypeNumbers(relationTypeMap.get(tmplId));
			tmpls.add(tmpl);
		}
		// The serialized form of the list becomes the file content; importTmpls reads it back with
		// ObjectSerialUtil.deSerializedBytes.
		return createJsonFile(ObjectSerialUtil.toByteSerialized(tmpls), getFileName());
	}
	
	/**
	 * Builds the localized export name plus a date suffix. %02d pads month and day to two digits,
	 * so month 3 becomes 03, while the year prints in full; .json is then appended.
	 */
	private static String getFileName() {
		String fileName = ResManager.loadKDString("权益抵销模板导出", "InvestTemplateHelper_1", "fi-bcm-business",
				new Object[0]);
		LocalDate now = LocalDate.now();
		fileName = fileName + String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(),now.getDayOfMonth())
				+ ".json";
		return fileName;
	}
	
	/**
	 * Encodes the string as UTF-8, stores it in the common temp-file cache under fileName, and
	 * returns the URL that the cache gives back. The stream is closed in finally even when saving
	 * throws.
	 */
	public static String createJsonFile(String jsonString, String fileName) throws IOException {
		ByteArrayInputStream inStream = null;
		try {
			inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
	}

	
	/**
	 * Exports each layout row as a pair of extension field number and position; null or empty
	 * input yields an empty list, never null.
	 */
	private static List<Pair<String, String>> convertToLayout(List<DynamicObject> dyns) {
		List<Pair<String, String>> layoutList = new ArrayList<>(16);
		if(CollectionUtils.isEmpty(dyns)) {
			return layoutList;
		}
		for (DynamicObject dyn : dyns) {
			layoutList.add(Pair.onePair(dyn.getString("extdimid.number"), dyn.getString("position")));
		}
		return layoutList;
	}
	
	/**
	 * Reverse of convertToLayout for a newly created template id. Each pair's extension field
	 * number is resolved in the EXTENDS dimension of the model. An unknown number leaves extdimid
	 * null, because getMemberId returns null rather than failing.
	 */
	private static List<DynamicObject> convertToLayoutDyn(long tmplId,Long modelId, List<Pair<String, String>> fieldLayout) {
		List<DynamicObject> result=new ArrayList<>(16);
		if(CollectionUtils.isEmpty(fieldLayout)) {
			return result;
		}
		for (Pair<String, String> pair : fieldLayout) {
			DynamicObject dyn=BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
			dyn.set("template", tmplId);
			dyn.set("extdimid", getMemberId(modelId,DimEntityNumEnum.EXTENDS.getNumber(), pair.p1));
			dyn.set("position", pair.p2);
			result.add(dyn);
		}
		return result;
	}
	
	/**
	 * Flattens each entry sheet and its invelimtplentry rows into InvSheetEntry and InvSheetRow,
	 * replacing every member reference by its number. Each user-defined slot is stored as a pair
	 * of dimension number and member number. The dimension of userdefine1 to userdefine6 is read
	 * from the row itself, and import needs both values to look the member up.
	 */
	private static List<InvSheetEntry> convertToEntry(long modelId,List<DynamicObject> dyns) {
		List<InvSheetEntry> entryList=new ArrayList<>(16);
		if(CollectionUtils.isEmpty(dyns)) {
			return entryList;
		}
		for (DynamicObject dyn : dyns) {
			InvSheetEntry entry=new InvSheetEntry();
			entry.setNumber(dyn.getString("number"));
			entry.setName(dyn.getString("name"));
			entry.setJournalType(dyn.getString("journaltype"));
			entry.setLinkCreateType(dyn.getString("linkcreatetype"));
			entry.setBalanceType(dyn.getString("balancetype"));
			entry.setRelationTypeNumber(dyn.getString("relationtype.number"));
			entry.setRemark(dyn.getString("remark"));
			entry.setBillStatus(dyn.getString("billstatus"));
			
			//分录行
			DynamicObjectCollection invelimtplentry=dyn.getDynamicObjectCollection("invelimtplentry");
			List<InvSheetRow> rows=new ArrayList<>(16);
			for (DynamicObject elimDyn : invelimtplentry) {
				InvSheetRow row=new InvSheetRow();
				row.setDescriction(elimDyn.getString("description"));
				row.setAccountNumber(elimDyn.getString("account.number"));
				row.setChangTpyeNumber(elimDyn.getString("changetype.number"));
				row.setEntity(elimDyn.getString("entitycomb"));
				row.setMycompany(elimDyn.getString("commycompany"));
				row.setIntercompany(elimDyn.getString("comintercompany"));
				row.setAudittrailNumber(elimDyn.getString("audittrail.number"));
				row.setDatasortNumber(elimDyn.getString("datasource.number"));
				row.setMultigaapNumber(elimDyn.getString("multigaap.number"));
				row.setUserdefined1Number(Pair.onePair(elimDyn.getString("userdefine1.dimension.number"),elimDyn.getString("userdefine1.number")));
				row.setUserdefined2Number(Pair.onePair(elimDyn.getString("userdefine2.dimension.number"),elimDyn.getString("userdefine2.number")));
				row.setUserdefined3Number(Pair.onePair(elimDyn.getString("userdefine3.dimension.number"),elimDyn.getString("userdefine3.number")));
				row.setUserdefined4Number(Pair.onePair(elimDyn.getString("userdefine4.dimension.number"),elimDyn.getString("userdefine4.number")));
				row.setUserdefined5Number(Pair.onePair(elimDyn.getString("userdefine5.dimension.number"),elimDyn.getString("userdefine5.number")));
				row.setUserdefined6Number(Pair.onePair(elimDyn.getString("userdefine6.dimension.number"),elimDyn.getString("userdefine6.number")));
				// ruleexpr and ruleexprdept hold an extension field id as text. They are exported
				// as that field's number, or as an empty string when the id is not found.
				row.setRuleExprNumber(getExtFieldNumberById(modelId,elimDyn.getString("ruleexpr")));
				row.setRuleExprDeptNumber(getExtFieldNumberById(modelId,elimDyn.getString("ruleexprdept")));
				rows.add(row);
			}
			entry.setRowList(rows);
			entryList.add(entry);
		}
		return entryList;
	}
	
	/**
	 * Builds new entry sheets for tmplId with fresh global ids, so an import never overwrites
	 * existing entries. Each sheet gets the model, the scenario, the current user as creator and
	 * modifier, and one timestamp for both create and modify time. relationtype is resolved by
	 * number and left null when the target model has no such type.
	 */
	private static List<DynamicObject> convertToEntryDyn(List<InvSheetEntry> invSheetEntryList, long tmplId, Long modelId,Long sceneId) {
		List<DynamicObject> result=new ArrayList<>(16);
		if(CollectionUtils.isEmpty(invSheetEntryList)) {
			return result;
		}
		for (InvSheetEntry entry : invSheetEntryList) {
			DynamicObject entryDyn=BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys");
			long entryId=GlobalIdUtil.genGlobalLongId();
			entryDyn.set("id", entryId);
			entryDyn.set("number", entry.getNumber());
			entryDyn.set("name", entry.getName());
			entryDyn.set("model", modelId);
			entryDyn.set("scenario", sceneId);
			entryDyn.set("sheettemplate",tmplId);
			entryDyn.set("journaltype",entry.getJournalType());
			entryDyn.set("linkcreatetype",entry.getLinkCreateType());
			entryDyn.set("balancetype",entry.getBalanceType());
			entryDyn.set("remark",entry.getRemark());
			entryDyn.set("billstatus",entry.getBillStatus());
			entryDyn.set("relationtype", getRelationTypeByNum(modelId, entry.getRelationTypeNumber()));
			String userId = RequestContext.get().getUserId();
			entryDyn.set("creator", userId);
			entryDyn.set("modifier", userId);
			Date now = new Date();
			entryDyn.set("createtime", now);
			entryDyn.set("modifytime", now);
			
			// 分录行数据
			DynamicObjectCollection doc=entryDyn.getDynamicObjectCollection("invelimtplentry");
			// Rows are renumbered from 1 in file order; seq is not taken from the source.
			int seq=1;
			for (InvSheetRow row : entry.getRowList()) {
				DynamicObject rowDyn=new DynamicObject(doc.getDynamicObjectType());
				rowDyn.set("seq",seq);
				rowDyn.set("description", row.getDescriction());
				// Each member number is resolved within the target model's dimension; a blank or
				// unknown number stores null. validateTmpl has already rejected unknown or
				// non-leaf members of these dimensions before this runs. The user-defined slots
				// use the dimension number carried in their pair.
				rowDyn.set("account", getMemberId(modelId,PresetConstant.ACCOUNT_DIM, row.getAccountNumber()));
				rowDyn.set("changetype", getMemberId(modelId,PresetConstant.CHANGETYPE_DIM, row.getChangTpyeNumber()));
				rowDyn.set("entitycomb", row.getEntity());
				rowDyn.set("commycompany", row.getMycompany());
				rowDyn.set("comintercompany", row.getIntercompany());
				rowDyn.set("audittrail", getMemberId(modelId, PresetConstant.AUDITTRIAL_DIM, row.getAudittrailNumber()));
				rowDyn.set("datasource", getMemberId(modelId, PresetConstant.DATASORT_DIM, row.getDatasortNumber()));
				rowDyn.set("multigaap", getMemberId(modelId,PresetConstant.RULE_DIM, row.getMultigaapNumber()));
				rowDyn.set("userdefine1", getMemberId(modelId,row.getUserdefined1Number().p1, row.getUserdefined1Number().p2));
				rowDyn.set("userdefine2", getMemberId(modelId,row.getUserdefined2Number().p1, row.getUserdefined2Number().p2));
				rowDyn.set("userdefine3", getMemberId(modelId,row.getUserdefined3Number().p1, row.getUserdefined3Number().p2));
				rowDyn.set("userdefine4", getMemberId(modelId,row.getUserdefined4Number().p1, row.getUserdefined4Number().p2));
				rowDyn.set("userdefine5", getMemberId(modelId,row.getUserdefined5Number().p1, row.getUserdefined5Number().p2));
				rowDyn.set("userdefine6", getMemberId(modelId,row.getUserdefined6Number().p1, row.getUserdefined6Number().p2));
				// Extension field numbers are turned back into id strings by
				// getRuleExtFieldIdByNum. These numbers are not among those checked by
				// validateTmpl, so an unknown one just stores null.
				rowDyn.set("ruleexpr", getRuleExtFieldIdByNum(modelId.longValue(),row.getRuleExprNumber()));
				rowDyn.set("ruleexprdept", getRuleExtFieldIdByNum(modelId.longValue(),row.getRuleExprDeptNumber()));
				doc.add(rowDyn);
				seq++;
			}
			result.add(entryDyn);
		}
		return result;
	}
	
	/**
	 * The literal "bn" is passed through unchanged in both directions. Any other value is
	 * converted to a long id and looked up in bcm_structofextend; the method returns "" when it is
	 * absent.
	 */
	private static String getExtFieldNumberById(long modelId,String extFieldId) {
		// 拓展维特殊处理
		if ("bn".equals(extFieldId)) {
			return extFieldId;
		}
		//先根据extFieldId找到拓展维编码
		IDNumberTreeNode node=MemberReader.findMemberById(modelId, "bcm_structofextend", LongUtil.toLong(extFieldId));
		if(IDNumberTreeNode.NotFoundTreeNode == node) {
			return "";
		}
		return node.getNumber();
	}
	
	/**
	 * Mirror of getExtFieldNumberById for import. "bn" passes through; other numbers are looked up
	 * in the EXTENDS dimension of the model and returned as an id string, or null when not found.
	 */
	private static String getRuleExtFieldIdByNum(long modelId,String extFieldNum) {
		// 拓展维特殊处理
		if ("bn".equals(extFieldNum)) {
			return extFieldNum;
		}
		//先根据拓展维编码找到extFieldId
		IDNumberTreeNode node=MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.EXTENDS.getNumber(), extFieldNum);
		if(IDNumberTreeNode.NotFoundTreeNode == node) {
			return null;
		}
		return node.getId().toString();
	}
	
	/**
	 * Copies the header fields. versionnumber is rendered with one decimal, rounding half up, so 2
	 * becomes "2.0" and 1.25 becomes "1.3"; null becomes "". This text only appears in import
	 * results, because convertToTmplDyn sets its own version.
	 */
	private static InvTemplate convertToTemplate(DynamicObject dyn) {
		InvTemplate tmpl=new InvTemplate();
		tmpl.setNumber(dyn.getString("number"));
		tmpl.setName(dyn.getString("name"));
		BigDecimal versionnumber=dyn.getBigDecimal("versionnumber");
		tmpl.setVersionNumber(versionnumber!=null?versionnumber.setScale(1, RoundingMode.HALF_UP).toPlainString():"");
		tmpl.setVersiondescriction(dyn.getString("versiondescription"));
		tmpl.setCount(dyn.getInt("count"));
		tmpl.setExtmodelNumber(dyn.getString("extdimid.number"));
		tmpl.setSpreadType(dyn.getString("spreadtype"));
		tmpl.setSpreadJson(dyn.getString("spreadjson"));
		tmpl.setData(dyn.getString("data"));
		tmpl.setProcessNumber(dyn.getString("process.number"));
		tmpl.setShowType(dyn.getString("showtype"));
		return tmpl;
	}
	
	/**
	 * Creates a new template header with a fresh id. Number, name, layout text and process come
	 * from the file, while group, version, catalog, model, scenario and effective date come from
	 * the caller. Imported templates are always saved disabled, with a fixed localized version
	 * description. effectivedate is null unless buildSaveDocMap passes the model begin date.
	 */
	private static DynamicObject convertToTmplDyn(InvTemplate tmpl, Long modelId, Long sceneid, Long catalogId,Integer version,Long groupId,Date modelBeginDate) {
		DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
		tmplDyn.set("id", GlobalIdUtil.genGlobalLongId());
		tmplDyn.set("number", tmpl.getNumber());
		tmplDyn.set("name", tmpl.getName());
		tmplDyn.set("group",groupId);
		tmplDyn.set("versionnumber", BigDecimal.valueOf(version));
		tmplDyn.set("versiondescription",ResManager.loadKDString("导入生成","InvTmplImportExportHelper_3",  "fi-bcm-business", new Object[0]));
		tmplDyn.set("count", tmpl.getCount());
		tmplDyn.set("extdimid", getExtModelIdByNum(modelId,tmpl.getExtmodelNumber()));
		tmplDyn.set("spreadtype", tmpl.getSpreadType());
		tmplDyn.set("spreadjson", tmpl.getSpreadJson());
		tmplDyn.set("data", tmpl.getData());
		tmplDyn.set("process", getMemberId(modelId, PresetConstant.PROCESS_DIM, tmpl.getProcessNumber()));
		tmplDyn.set("templatecatalog", catalogId);
		tmplDyn.set("model", modelId);
		tmplDyn.set("scenario", sceneid);
		tmplDyn.set("showtype", tmpl.getShowType());
		String userId = RequestContext.get().getUserId();
		tmplDyn.set("creator", userId);
		tmplDyn.set("modifier", userId);
		Date now = new Date();
		tmplDyn.set("createtime", now);
		tmplDyn.set("modifytime", now);
		tmplDyn.set("effectivedate", modelBeginDate);
		tmplDyn.set("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
		
		// 持股类型
		if (!CollectionUtils.isEmpty(tmpl.getInvrelationTypeNumbers())) {
			DynamicObjectCollection doc=tmplDyn.getDynamicObjectCollection("invrelationtype");
			DynamicObjectCollection typeDoc=QueryServiceHelper.query("bcm_invrelatype", "id", new QFilter[] {
					new QFilter("model", QCP.equals, modelId),
					new QFilter("number", QCP.in, tmpl.getInvrelationTypeNumbers())
					});
			for (DynamicObject typeDyn : typeDoc) {
				DynamicObject type=new DynamicObject(doc.getDynamicObjectType());
				type.set("fbasedataid", typeDyn.get("id"));
				doc.add(type);
			}
		}
		return tmplDyn;
	}
	
	/**
	 * Resolves a member number to its id in the given dimension of the model. It returns null for
	 * a blank dimension or number, or when the member does not exist.
	 */
	private static Long getMemberId(Long modelId,String dimNum,String number) {
		if(StringUtils.isBlank(dimNum) || StringUtils.isBlank(number)) {
			return null;
		}
		IDNumberTreeNode node=MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, number);
		if(IDNumberTreeNode.NotFoundTreeNode == node) {
			return null;
		}
		return node.getId();
	}
	
	/**
	 * Looks up the extension model id by number within the model and caches the result for the
	 * current thread under a key built from the number and the model id.
	 */
	private static Long getExtModelIdByNum(Long modelId,String extmodelNumber) {
		return ThreadCache.get("ExtModelId-" + extmodelNumber + modelId, () -> {
			DynamicObject dyn=QueryServiceHelper.queryOne("bcm_extendsmodel","id",new QFilter[] {
					new QFilter("model", QCP.equals, modelId),new QFilter("number", QCP.equals, extmodelNumber)
					});
			if(dyn!=null) {
				return dyn.getLong("id"); 
			}
			return null;
		});
	}
	
	/**
	 * The same per-thread cached lookup for relation types by number; it returns null when the
	 * model has no such type.
	 */
	private static Long getRelationTypeByNum(Long modelId,String typeNum) {
		return ThreadCache.get("RelationTypeId-" + typeNum + modelId, () -> {
			DynamicObject dyn=QueryServiceHelper.queryOne("bcm_invrelatype","id",new QFilter[] {
					new QFilter("model", QCP.equals, modelId),new QFilter("number", QCP.equals, typeNum)
					});
			if(dyn!=null) {
				return dyn.getLong("id"); 
			}
			return null;
		});
	}
	
	/**
	 * 导入
	 */
	@SuppressWarnings("unchecked")
	public static InvImportResult importTmpls(Long modelId, Long sceneid, Long catalog,String jsonString) {
		InvImportResult result = new InvImportResult();
		
		List<InvTemplate> tmpls = new ArrayList<>(16);
		try {
			// Any deserialization failure, including a payload that is not a list, is logged and
			// reported as a bad or damaged file.
			tmpls = (List<InvTemplate>) ObjectSerialUtil.deSerializedBytes(jsonString);
		} catch (Exception e) {
			log.error("invest template import error.", e);
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。","InvTmplImportExportHelper_4",  "fi-bcm-business", new Object[0]));
		}

		List<InvTmplImportInfo> successTmpls = new ArrayList<>(16);
		List<InvTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);
		List<InvTmplImportInfo> failTmpls = new ArrayList<>(16);
		// The lists are attached before they are filled, so the result reflects them by reference.
		result.setSuccessTmpls(successTmpls);
		result.setNeedUpdateTmpls(needUpdateTmpls);
		result.setFailTmpls(failTmpls);

		// 按模板编码区分
		Map<String, List<InvTemplate>> successImportMap = new HashMap<>(16);
		String modelNum=MemberReader.findModelNumberById(modelId);
		for (InvTemplate tmpl : tmpls) {
			// validateTmpl returns null when the template passes; otherwise the first problem
			// found becomes the failure message.
			String failMsg = validateTmpl(modelId, modelNum, tmpl);
			if (StringUtils.isNotEmpty(failMsg)) {
				failTmpls.add(new InvTmplImportInfo(tmpl.getNumber(), tmpl.getName(), tmpl.getVersionNumber(), failMsg));
				continue;
			}
			successTmpls.add(new InvTmplImportInfo(tmpl.getNumber(), tmpl.getName(), tmpl.getVersionNumber()));
			successImportMap.computeIfAbsent(tmpl.getNumber(), k -> new ArrayList<>(16)).add(tmpl);
		}

		// Nothing passed validation, so no transaction is opened and the result only carries
		// failures.
		if (CollectionUtils.isEmpty(successTmpls)) {
			// 无需要保存数据
			return result;
		}
		
		// 模型起始期间
		Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);

		// Maps each accepted number already present in the investment-elimination catalogs to its
		// highest version, its group id, and the id of that version.
		Map<String, Tuple<Integer, Long, Long>> updateTmplVersionMap = getTmplMaxVersion(modelId, successTmpls);
		List<DynamicObject> tmplDynList = new ArrayList<>(16);
		List<DynamicObject> layoutDynList = new ArrayList<>(16);
		List<DynamicObject> adjustDynList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
		List<DynamicObject> distributionDynList =new ArrayList<>(16); 
		for (Map.Entry<String, List<InvTemplate>> kv : successImportMap.entrySet()) {
			List<InvTemplate> tmplList = kv.getValue();
			// A number counts as an update when it already exists in the model or appears more
			// than once in the file. For example, two file templates numbered T1 with no existing
			// T1 are both listed, and they become versions 1 and 2 of a new group.
			if (updateTmplVersionMap.containsKey(kv.getKey()) || tmplList.size() > 1) {
				needUpdateTmpls.addAll(tmplList.stream()
						.map(e -> new InvTmplImportInfo(e.getNumber(), e.getName(), e.getVersionNumber()))
						.collect(Collectors.toList()));
			}
			// buildSaveDocMap always returns all five keys, so the lookups below never yield null.
			Map<String, List<DynamicObject>> saveMap = buildSaveDocMap(tmplList, modelId, sceneid, catalog,updateTmplVersionMap.get(kv.getKey()),modelBeginDate);
			tmplDynList.addAll(saveMap.get("tmpl"));
			layoutDynList.addAll(saveMap.get("layout"));
			adjustDynList.addAll(saveMap.get("adjust"));
			tmplSceneDynList.addAll(saveMap.get("tmplScene"));
			distributionDynList.addAll(saveMap.get("distribution"));
		}

		// 保存单据
		try(TXHandle tx = TX.required("saveInvTemplate");){
			try {
				SaveServiceHelper.save(tmplDynList.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(layoutDynList.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(adjustDynList.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(tmplSceneDynList.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(distributionDynList.toArray(new DynamicObject[0]));
			} catch (Throwable t) {
				tx.markRollback();
				log.error("saveInvTemplate error", t);
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
			}
		}
		return result;
	}

	/**
	 * Builds the records for all file templates that share one number. With an existing tuple,
	 * versions continue from its maximum: a maximum of 3 and two imports give versions 4 and 5 in
	 * the existing group. Each new version also copies the assignment records of the existing top
	 * version. Without a tuple, versions start at 1 and a new group id is generated.
	 */
	private static Map<String, List<DynamicObject>> buildSaveDocMap(List<InvTemplate> tmplList, Long modelId,
			Long sceneid, Long catalogId,Tuple<Integer, Long, Long> versionGroupId,Date modelBeginDate) {
		List<DynamicObject> tmplDynList = new ArrayList<>(16);
		List<DynamicObject> layoutDynList = new ArrayList<>(16);
		List<DynamicObject> adjustDynList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
		List<DynamicObject> distributionDynList =new ArrayList<>(16); 
		int version = 0;
		Long groupId = 0L;
		if (versionGroupId != null) {
			version = versionGroupId.p1;
			groupId = versionGroupId.p2;
		}
		// A group id of 0 also covers an existing template whose group reads as 0. A new group is
		// generated in that case, but the counted version is kept. A scenario scope record is
		// created only for a newly generated group, and only when a scenario is given.
		if (groupId == 0) {
			// 生成groupId
			groupId = GlobalIdUtil.genGlobalLongId();
			if(sceneid !=null) {
				tmplSceneDynList.add(createTmplSceneDyn(modelId, sceneid, groupId));
			}
		}
		for (int i = 0; i < tmplList.size(); i++) {
			version++;
			InvTemplate tmpl = tmplList.get(i);
			// 仅新模板的首个版本设置生效日期
			if(versionGroupId != null || i!=0) {
				modelBeginDate=null;
			}
			DynamicObject tmplDyn = convertToTmplDyn(tmpl, modelId, sceneid, catalogId, version, groupId,modelBeginDate);
			tmplDynList.add(tmplDyn);
			// p3 is the id of the existing highest version, so its assignment records are copied
			// onto every new version.
			if (versionGroupId != null) {
				// 同步添加分配记录
				distributionDynList.addAll(createDistributionDyn(modelId,tmplDyn.getLong("id"),versionGroupId.p3));
			}
			// Layout and entry rows point at the header through its freshly generated id. This is
			// why convertToTmplDyn assigns the header id itself instead of leaving it to the save.
			layoutDynList.addAll(convertToLayoutDyn(tmplDyn.getLong("id"),modelId, tmpl.getFieldLayout()));
			adjustDynList.addAll(convertToEntryDyn(tmpl.getInvSheetEntryList(), tmplDyn.getLong("id"), modelId, sceneid));
		}

		return MapInitHelper.ofMap("tmpl", tmplDynList, "layout", layoutDynList, "adjust", adjustDynList, "tmplScene",tmplSceneDynList,"distribution",distributionDynList);
	}
	
	/**
	 * Scenario scope record for a new group. Scope, applicability and template type are fixed
	 * constants for investment-elimination templates, and the group id links the scope to every
	 * version.
	 */
	private static DynamicObject createTmplSceneDyn(Long modelId, Long sceneid, Long groupId) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
		dyn.set("model", modelId);
		dyn.set("scenario", sceneid);
		dyn.set("scope", String.valueOf(RangeEnum.VALUE_10.getValue()));
		dyn.set("isexcept", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
		dyn.set("groupid", groupId);
		dyn.set("type", PaperTemplateTypeEnum.INVELIM.getCode());
		return dyn;
	}
	
	/**
	 * Copies every field of each assignment record for oldTmplId in the model, then repoints
	 * template to newTmplid. An old template with no records yields an empty list.
	 */
	private static List<DynamicObject> createDistributionDyn(Long modelId,long newTmplid,Long oldTmplId){
		List<DynamicObject> result=new ArrayList<>(16);
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_templateassignrecord").getAllFields().keySet();
		DynamicObjectCollection doc=QueryServiceHelper.query("bcm_templateassignrecord", String.join(",",fields),
				new QFilter[] { new QFilter("model", QCP.equals, modelId),new QFilter("template", QCP.equals, oldTmplId)});
		for (DynamicObject dyn : doc) {
			DynamicObject item=BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
			for (String field : fields) {
				item.set(field, dyn.get(field));
			}
			item.set("template", newTmplid);
			result.add(item);
		}
		return result;
	}

	/**
	 * Finds templates of the model whose catalog longnumber starts with root.InvElim and whose
	 * number is among the accepted ones. When a number has several rows, the one with the larger
	 * version, compared as int, is kept; ties keep the later row. The result maps each number to
	 * (version, group, template id) and is empty when none exist.
	 */
	private static Map<String, Tuple<Integer, Long, Long>> getTmplMaxVersion(Long modelId,
			List<InvTmplImportInfo> successTmpls) {
		
		// 权益抵销模板目录
		QFBuilder catalogFilter = new QFBuilder("model", QCP.equals, modelId)
				.and("catalogtype", QCP.equals, TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType())
				.and("longnumber",QCP.like,"root.InvElim%");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", catalogFilter.toArray());
		Set<Long> catalogIds=dynamicObjects.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
		
		QFBuilder builder = new QFBuilder();
		builder.add("model", QCP.equals, modelId);
		builder.add("templatecatalog", QCP.in, catalogIds);
		builder.add("number", QCP.in, successTmpls.stream().map(InvTmplImportInfo::getNumber).collect(Collectors.toSet()));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate", "id,number,versionnumber,group",
				builder.toArray());
		if (doc == null || doc.isEmpty()) {
			return new HashMap<>(16);
		}
		return doc.stream().collect(Collectors.toMap(e -> e.getString("number"),
				e -> Tuple.create(e.getInt("versionnumber"), e.getLong("group"), e.getLong("id")),
				(e1, e2) -> e1.p1 > e2.p1 ? e1 : e2));
	}

	/**
	 * Checks, in order, the extension model, relation types, process, extension layout fields, and
	 * then row members. It returns the first failure as a localized message, or null when all
	 * checks pass. Each check resolves numbers in the target model only.
	 */
	private static String validateTmpl(Long modelId, String modelNum, InvTemplate tmpl) {
		QFilter modelQf = new QFilter("model", QCP.equals, modelId);
		
		if (!QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[] { modelQf, new QFilter("number", QCP.equals, tmpl.getExtmodelNumber()) })) {
			return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。","InvTemplateHelper_1",  "fi-bcm-business", new Object[0]),tmpl.getExtmodelNumber());
		}
		// getNotExistNumber removes null entries from the template's own relation-type set, in
		// place, before querying.
		String notExistInvRelationType=getNotExistNumber("bcm_invrelatype", new QFilter[] {modelQf,new QFilter("number", QCP.in, tmpl.getInvrelationTypeNumbers())},"number",tmpl.getInvrelationTypeNumbers());
		if (!StringUtils.isBlank(notExistInvRelationType)) {
			return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的持股类型。","InvTemplateHelper_2",  "fi-bcm-business", new Object[0]),notExistInvRelationType);
		}
		// Only the process number is checked; a null process leaves an empty set after null
		// removal and passes.
		String notExistProcess=getNotExistNumber(modelNum, PresetConstant.PROCESS_DIM, Sets.newHashSet(tmpl.getProcessNumber()));
		if(!StringUtils.isBlank(notExistProcess)) {
			return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的过程。","InvTemplateHelper_3",  "fi-bcm-business", new Object[0]),notExistProcess);
		}
		
		// 拓展维字段
		if(!CollectionUtils.isEmpty(tmpl.getFieldLayout())) {
			Set<String> fieldNumSet=tmpl.getFieldLayout().stream().map(e->e.p1).collect(Collectors.toSet());
			// The extension model was found with the same filter at the start, so dyn is non-null
			// here; its id limits the field search to that model's fields.
			DynamicObject dyn=QueryServiceHelper.queryOne("bcm_extendsmodel","id",new QFilter[] {
					modelQf,new QFilter("number", QCP.equals, tmpl.getExtmodelNumber())
					});
			String notExistFieldNums=getNotExistNumber("bcm_extmodelfield", new QFilter[] { new QFilter("extmodelid",QCP.equals,dyn.getLong("id")),
					new QFilter("extfield.number",QCP.in,fieldNumSet)
					},"extfield.number",fieldNumSet);
			if(!StringUtils.isBlank(notExistFieldNums)) {
				return String.format(ResManager.loadKDString("拓展维模型[%1$s]中没有找到编码为[%2$s]的拓展维字段。","InvTemplateHelper_4",  "fi-bcm-business", new Object[0]),tmpl.getExtmodelNumber(),notExistFieldNums);
			}
			
		}
		
		// 分录行
		if(!CollectionUtils.isEmpty(tmpl.getInvSheetEntryList())) {
			// Member numbers are gathered per dimension number across all rows of all entries, so
			// each dimension is checked once. User-defined slots are keyed by the dimension
			// carried in their pair.
			Map<String,Set<String>> memberNumMap=new HashMap<>(16);
			for (InvSheetEntry entry : tmpl.getInvSheetEntryList()) {
				for (InvSheetRow row : entry.getRowList()) {
					memberNumMap.computeIfAbsent(PresetConstant.ACCOUNT_DIM, k->new HashSet<>(16)).add(row.getAccountNumber());
					memberNumMap.computeIfAbsent(PresetConstant.CHANGETYPE_DIM, k->new HashSet<>(16)).add(row.getChangTpyeNumber());
					memberNumMap.computeIfAbsent(PresetConstant.AUDITTRIAL_DIM, k->new HashSet<>(16)).add(row.getAudittrailNumber());
					memberNumMap.computeIfAbsent(PresetConstant.DATASORT_DIM, k->new HashSet<>(16)).add(row.getDatasortNumber());
					memberNumMap.computeIfAbsent(PresetConstant.RULE_DIM, k->new HashSet<>(16)).add(row.getMultigaapNumber());
					memberNumMap.computeIfAbsent(row.getUserdefined1Number().p1, k->new HashSet<>(16)).add(row.getUserdefined1Number().p2);
					memberNumMap.computeIfAbsent(row.getUserdefined2Number().p1, k->new HashSet<>(16)).add(row.getUserdefined2Number().p2);
					memberNumMap.computeIfAbsent(row.getUserdefined3Number().p1, k->new HashSet<>(16)).add(row.getUserdefined3Number().p2);
					memberNumMap.computeIfAbsent(row.getUserdefined4Number().p1, k->new HashSet<>(16)).add(row.getUserdefined4Number().p2);
					memberNumMap.computeIfAbsent(row.getUserdefined5Number().p1, k->new HashSet<>(16)).add(row.getUserdefined5Number().p2);
					memberNumMap.computeIfAbsent(row.getUserdefined6Number().p1, k->new HashSet<>(16)).add(row.getUserdefined6Number().p2);
				}
			}
			// 维度校验
			for (Map.Entry<String, Set<String>> kv : memberNumMap.entrySet()) {
				// Slots without a dimension number share the null key and are skipped. The map is
				// a HashMap, so when several dimensions fail, which one gets reported is not
				// fixed.
				if (kv.getKey() != null) {
					String errorMsg = getErrorMsg(modelNum, kv.getKey(), kv.getValue());
					if (!StringUtils.isBlank(errorMsg)) {
						return errorMsg;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns "" when no non-null number remains, and a not-found message if any number is
	 * missing. Otherwise it returns a message for members that are not leaves, or for account
	 * members whose accountpart.isaccountoffset property is not true. Missing members print in set
	 * notation, such as [A1, A2], while the other list is comma-joined. Null entries are removed
	 * from the caller's set in place.
	 */
	private static String getErrorMsg(String modelNum, String dimNum, Set<String> numbers) {
		if (numbers != null) {
			// 去除空值
			numbers.removeIf(Objects::isNull);
		}
		
		if (CollectionUtils.isEmpty(numbers)) {
			return "";
		}
		// 查找成员
		Set<String> notExistNumber=new HashSet<>(16);
		Set<String> errorNumber=new HashSet<>(16);
		for (String number : numbers) {
			IDNumberTreeNode node=MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if(IDNumberTreeNode.NotFoundTreeNode == node) {
				notExistNumber.add(number);
				continue;
			}
			if(!node.isLeaf()) {
				errorNumber.add(number);
				continue;
			}
			if(PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
				// An absent offset property counts as false, so such an account is reported.
				boolean isaccountoffset=node.getProperty("accountpart.isaccountoffset")==null?false:(boolean)node.getProperty("accountpart.isaccountoffset");
				if(!isaccountoffset) {
					errorNumber.add(number);
				}
			}
		}
		if (!CollectionUtils.isEmpty(notExistNumber)) {
			return String.format(ResManager.loadKDString("维度[%1$s]中没有找到编码为[%2$s]的成员。","InvTemplateHelper_5",  "fi-bcm-business", new Object[0]),dimNum,notExistNumber);
		}
		if (!CollectionUtils.isEmpty(errorNumber)) {
			if(PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
				return String.format(ResManager.loadKDString("维度[%1$s]中的成员[%2$s]不是明细且抵销成员。","InvTmplImportExportHelper_1",  "fi-bcm-business", new Object[0]),dimNum,String.join(",",errorNumber));
			}
			return String.format(ResManager.loadKDString("维度[%1$s]中的成员[%2$s]不是明细成员。","InvTmplImportExportHelper_2",  "fi-bcm-business", new Object[0]),dimNum,String.join(",",errorNumber));
		}

		return null;
	}
	
	/**
	 * Queries existing records of entityName with qFilters and returns the given numbers that are
	 * absent from the result, comma-joined in HashSet order. For example, numbers {A, B} with only
	 * A found gives "B". It returns "" when numbers is null or holds only nulls. The callers'
	 * qFilters select by the same numbers, so the comparison is like for like.
	 */
	private static String getNotExistNumber(String entityName,QFilter[] qFilters,String numberField,Collection<String> numbers) {
		if (numbers != null) {
			// 去除空值
			numbers.removeIf(Objects::isNull);
		}
		if(numbers==null || numbers.isEmpty()) {
			return "";
		}
		DynamicObjectCollection doc=QueryServiceHelper.query(entityName, "id,"+numberField, qFilters);
		Set<String> numberSet=doc.stream().map(e->e.getString(numberField)).collect(Collectors.toSet());
		return String.join(",", numbers.stream().filter(e->!numberSet.contains(e)).collect(Collectors.toSet()));
	}
	
	/**
	 * The same contract, checked against dimension members through MemberReader instead of a
	 * query, with one lookup per number.
	 */
	private static String getNotExistNumber(String modelNum, String dimNum, Collection<String> numbers){
		if (numbers != null) {
			// 去除空值
			numbers.removeIf(Objects::isNull);
		}
		if(numbers==null || numbers.isEmpty()) {
			return "";
		}
		Set<String> notExistNumber=new HashSet<>(16);
		for (String number : numbers) {
			if(IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberByNumber(modelNum, dimNum, number)) {
				notExistNumber.add(number);
			}
		}
		return String.join(",", notExistNumber);
	}
}
