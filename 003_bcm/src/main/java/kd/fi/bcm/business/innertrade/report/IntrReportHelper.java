/*
 * Keeps intercompany-trade report headers in bcm_intrreportentity and their rows as extension
 * records in bcm_extenddata_bus. The extension records are keyed by model show number, org,
 * scenario, year, period, currency, data model, extension group and the fixed process "EJE".
 * Currency IDs passed in are resolved first, so the EC and DC placeholder members become the
 * entity's real currency for the year and period. Saving, copying and resetting delete the
 * matching extension rows and then write new ones inside a required transaction, so rows are
 * replaced as a whole set, never merged. Copying from another period filters source rows by
 * required fields, dimension scope, seller/buyer validity, common parent and uniqueness, and
 * shifts their row numbers between templates. It then passes the rows through IntrMergeHelper
 * before storing them.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易报表 工具类
 *
 */
public class IntrReportHelper {
    
    /**
     * Shared by every static method. The transactional methods log the throwable here before they
     * rethrow it wrapped in a KDBizException.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrReportHelper.class);
    
    // 常用基础字段
    public static final String BASE_FIELD = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime";
    
    /**
     * 唯一性汇总键的分隔符。
     */
    private static final String SPLIT_SYMBOL = "_";
    
    /**
     * 内部交易辅助维度，拆分的分隔符
     */
    public static final String DIM_SEPARATOR = "|";

    /**
     * 查询报表基础信息
     * @param modelId
     * @param templateId
     * @param entityId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyId  传入数据库货币ID
         * @return 指定查询条件的报表对象
     */
    public static DynamicObject getReportBaseInfo(Long modelId, Long templateId, Long entityId, Long scenarioId,
                                                  Long yearId, Long periodId, Long currencyId) {
        // 转换货币，如果传入数据库货币ID是本币和记账币，则转换成真实货币
        Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
        // Returns null when no report exists for this exact template, dimension and real-currency
        // combination. Only header fields are loaded, with no sheet content.
        return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, BASE_FIELD);
    }
    
    /**
     * 查询报表信息
     * @param modelId
     * @param templateId
     * @param entityId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyId  传入数据库货币ID
     * @return
     */
    public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, 
                                              Long yearId, Long periodId, Long currencyId) {
        // 转换货币，如果传入数据库货币ID是本币和记账币，则转换成真实货币
        Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
        // Adds the sheet JSON and the data payload that BASE_FIELD leaves out, so the caller gets
        // the full report content as well as the header.
        String selectFileds = BASE_FIELD + ",spreadjson,data";
        return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, selectFileds);
    }
    
    /**
     * 获取真实货币ID，如果传入数据库货币ID是本币和记账币，则转换成真实货币
     * @param modelId
     * @param entityId
     * @param yearId
     * @param periodId
     * @param currencyId  传入数据库货币ID
     * @return
     */
	public static Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long yearId, Long periodId,
			Long currencyId) {
		// 转换货币，如果传入货币ID是本币和记账币，则转换成真实货币
		String currency = getCurrencyDyn(modelId, currencyId).getString("number");
		// Only the EC and DC numbers are swapped for the entity's own currency in that year and
		// period. For example, passing the EC member ID returns the org's actual currency ID and
		// number. Any other currency ID comes back unchanged, paired with its number from the
		// currency tree.
		if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
			DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
			return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
		} else {
			return Pair.onePair(currencyId, currency);
		}
	}
    
    /**
     * Loads id, name and number of a currency member through the cached loader. The model filter
     * stops an ID that belongs to another model from matching.
     */
    public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
        QFilter numberFilter = new QFilter("id", QCP.equals, currencyId);
        QFilter modelFilter = new QFilter("model.id", QCP.equals, modelId);
        return BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_currencymembertree", "id, name, number",
                new QFilter[] { numberFilter, modelFilter });
    }
    
    /**
     * 保存报表
     * @param rptData 报表数据，含报表和扩展分录数据。
     * @return 返回保存后的报表Id
     */
    public static Long saveReport(IntrReportData rptData) {
        // Loads the same fields as getReportInfo, so an existing report can have its spreadjson
        // and data overwritten before it is saved again.
        String selectFileds = BASE_FIELD + ",spreadjson,data";
        
        // 转换货币，如果传入数据库货币ID是本币和记账币，则转换成真实货币
        Pair<Long, String> realCurrency = getRealCurrencyId(rptData.getModel().p1, rptData.getEntity().p1,
                rptData.getYear().p1, rptData.getPeriod().p1, rptData.getCurrency().p1);
        
        // The lookup uses the resolved currency. A save made with the EC member and a save made
        // with the org's real currency ID therefore reach the same report record.
        DynamicObject rpt = getReport(rptData.getTemplateId(), rptData.getEntity().p1, rptData.getScenario().p1, 
                                        rptData.getYear().p1, rptData.getPeriod().p1, realCurrency.p1, selectFileds);
        
        // One timestamp serves both fields, so a new report gets identical create and modify
        // times.
        Date now = new Date();
        if(rpt == null) {
            // Dimensions and the creator are set only on creation. An existing report keeps its
            // original dimensions and creator, and only its modifier fields change.
            rpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            rpt.set("model", rptData.getModel().p1);
            rpt.set("papertemplate", rptData.getTemplateId());
            rpt.set("entity", rptData.getEntity().p1);
            rpt.set("scenario", rptData.getScenario().p1);
            rpt.set("year", rptData.getYear().p1);
            rpt.set("period", rptData.getPeriod().p1);
            rpt.set("currency", realCurrency.p1);
            
            rpt.set("creator", rptData.getActionUserId());
            rpt.set("createtime", now);
            rpt.set("modifier", rptData.getActionUserId());
            rpt.set("modifytime", now);
        }else {
            rpt.set("modifier", rptData.getActionUserId());
            rpt.set("modifytime", now);
        }
        // Every save puts the status back to editing, whatever state the report was in before.
        rpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
        rpt.set("spreadjson", rptData.getSpreadJson());
        rpt.set("data", rptData.getSpreadManager());
        
        // TX.required joins a running transaction or opens one. markRollback in the catch undoes
        // the extension delete, the row insert and the header save together.
        try(TXHandle tx = TX.required()){
            try {
                // The template's merge node number names the extension data model that holds this
                // report's rows.
                DynamicObject template = BusinessDataServiceHelper.loadSingle(rptData.getTemplateId(), "bcm_papertemplate", "id,mergenode.number");
                
                // All stored rows for this org, scenario, year, period, real currency and data
                // model are deleted first. Rows removed from the sheet therefore disappear from
                // storage. This must run before the insert, or the new rows would be deleted too.
                deleteExtData(rptData.getModel().p2, rptData.getEntity().p2, 
                              rptData.getScenario().p2, rptData.getYear().p2, 
                              rptData.getPeriod().p2, realCurrency.p2, template.getString("mergenode.number"));
                saveExtModelData(rptData, realCurrency.p2, template.getString("mergenode.number"));
                
                // The header is saved after its rows, inside the same transaction.
                SaveServiceHelper.save(new DynamicObject[] { rpt });
                
            } catch (Throwable e) {
                tx.markRollback();
                log.error("--保存内部交易报表数据出错--", e);
                // Any throwable, including a ParseException from date parsing, becomes a business
                // exception whose error text is the full throwable string.
                throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
            }
        }
        // The ID is read after the transaction, so a newly created report returns the ID assigned
        // on save.
        return rpt.getLong("id");
    }
    
    /**
     * 保存扩展分录数据。
     * 该方法确保在事务内使用 。
     * @param rptData 报表数据
     * @param currencyNum 参数货币编码
     * @param mergeExtNum 合并数据模型编码
     * @throws ParseException
     */
    private static void saveExtModelData(IntrReportData rptData, String currencyNum, String mergeExtNum) throws ParseException {
        // The head defines the columns. Each row's data map is keyed by field number, and the
        // field's bound field names the storage property.
        List<IntrField> head = rptData.getTable().getHead();
        List<IntrRow> rows = rptData.getTable().getRows();
        List<DynamicObject> dynDatas = 
                getExtDataDyn(rptData.getModel().p2, rptData.getEntity().p2,
                        rptData.getScenario().p2, rptData.getYear().p2, 
                        rptData.getPeriod().p2, currencyNum, mergeExtNum, head, rows);
        // Every built record is written in one batch save. The caller must already hold the
        // transaction.
        SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[0]));
    }
    
    /**
     * 创建扩展数据实体对象
     * @param modelNum 体系编码
     * @param entityNum 组织编码
     * @param sceneNum 情景编码
     * @param yearNum 财年编码
     * @param periodNum 期间编码
     * @param currencyNum 货币编码
     * @param mergeExtNum 合并数据模型编码
     * @param head 头列表
     * @param rows 行列表
     * @return
     * @throws ParseException
     */
    private static List<DynamicObject> getExtDataDyn(String modelNum, String entityNum,
            String sceneNum, String yearNum, String periodNum, String currencyNum, String mergeExtNum, 
            List<IntrField> head, List<IntrRow> rows) throws ParseException {
        // Sized to the row count because exactly one extension record is built per row.
        List<DynamicObject> dynDatas = new ArrayList<>(rows.size());
        // Resolved once per call. It throws when the data model has no group, before any record is
        // built.
        String groupNum = getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), mergeExtNum);
        for(IntrRow row : rows) {
            Map<String, Object> data = row.getData();
            
            DynamicObject extData = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            extData.set("modelnumber", modelNum);
            extData.set("scenario", sceneNum);
            extData.set("year", yearNum);
            extData.set("period", periodNum);
            extData.set("currency", currencyNum);
            extData.set("datamodel", mergeExtNum);
            extData.set("extendsgroup", groupNum);
            // Every record gets process "EJE". deleteExtData filters on the same value, so it
            // removes only records written this way.
            extData.set("process", "EJE");
            extData.set("org", entityNum);
            // Rows without a row number get no sid. copyRptData reads the number after the "AIT_"
            // prefix to place copied rows.
            if(row.getRowNumber() != null) {
                extData.set("sid", "AIT_" + row.getRowNumber());
            }
            
            for(IntrField field : head) {
                Object value = data.get(field.getNumber());
                // Date-typed fields arrive as strings and are parsed. A value of any other type is
                // stored as it is, and a key missing from the map stores null.
                if(value != null && DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())) {
                    value = DateTimeUtils.parseStrDate(value.toString());
                }
                // Writes to the field's bound property, not its number. The head is what maps a
                // sheet column to a storage column.
                extData.set(field.getBoundField(), value);
            }
            dynDatas.add(extData);
        }
        return dynDatas;
    }

    /**
     * 获取报表。精确到货币。
     *
     * @param templateId 模板ID
     * @param entityId   组织ID
     * @param scenarioId 情景ID
     * @param yearId     财年ID
     * @param periodId   期间ID
     * @param currencyId 货币ID
     * @param selectFileds  查询字段列表
     * @return
     */
    public static DynamicObject getReport(Long templateId, Long entityId, Long scenarioId,
            Long yearId, Long periodId, Long currencyId, String selectFileds) {

        // The model is not part of the filter. The template and the five dimension IDs, including
        // the already resolved currency, pick the report.
        QFBuilder qf = new QFBuilder();
        qf.add("papertemplate", QCP.equals, templateId);
        qf.add("entity", QCP.equals, entityId);
        qf.add("scenario", QCP.equals, scenarioId);
        qf.add("year", QCP.equals, yearId);
        qf.add("period", QCP.equals, periodId);
        qf.add("currency", QCP.equals, currencyId);
        // A single load. Callers treat a null result as a report that does not exist yet.
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle("bcm_intrreportentity",
                selectFileds, qf.toArray());
        return rpt;
    }
    
    /**
     * 更新报表状态。
     * @param actionUserId 操作人
     * @param reportId 报表ID
     * @param status 动作目标状态，指 录入、申报、完成、打回
     */
    public static void updateStatus(Long actionUserId, Long reportId, String status) {
        // The model and dimension IDs are loaded only for the reject branch, which deletes
        // adjustment records by these IDs.
        final String selectFields = BASE_FIELD + ",model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
        Date now = new Date();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_intrreportentity", selectFields);
        
        try (TXHandle tx = TX.required()) {
            try {
                // The status string is compared with each enum value, so at most one of the three
                // branches runs. Any other status, such as editing, only updates reportstatus.
                if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
                    report.set("completer", actionUserId);
                    report.set("completetime", now);
                }
                
                if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
                    // The first commit time is kept once it is set. For example, after three
                    // reports firstcommittime holds the first one, committime holds the latest
                    // one, and committimes has risen by three.
                    if (report.getDate("firstcommittime") == null) {
                        report.set("firstcommittime", now);
                    }
                    report.set("commitor", actionUserId);
                    report.set("committime", now);
                    report.set("committimes", report.getInt("committimes")+1);
                }
                
                if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
                    report.set("sendbacker", actionUserId);
                    report.set("sendbacktime", now);
                    // Counts rejections the same way committimes counts reports.
                    report.set("sendbacktimes", report.getInt("sendbacktimes")+1);
                    
                    // Rejecting deletes the adjustment records tied to this report. Any result
                    // code other than "0" throws, so the rollback also leaves the report status
                    // unchanged.
                    Map<String, String> result = AdjustRecordHelper.deleteAdjustForBack(report.getLong("model.id"), report.getLong("papertemplate.id"),
                            report.getLong("scenario.id"), report.getLong("year.id"), report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"));
                    if(!"0".equals(result.get("code"))) {
                        throw new KDBizException(result.get("message"));
                    }
                }
                // The status is set last, so one save writes the audit fields and the new status
                // together.
                report.set("reportstatus", status);
                SaveServiceHelper.save(new DynamicObject[] {report});
                
            } catch (Throwable t) {
                tx.markRollback();
                log.error("更新内部交易报表状态出错。", t);
                // Here only the throwable's message becomes the error text, while saveReport uses
                // the full throwable string.
                throw new KDBizException(t, new ErrorCode("", t.getMessage()));
            }
        }
    }
    
    /**
     * 整表重置
     * @param param 动作参数，只需要提供：体系、模板、组织、情景、财年、期间。
     */
    public static void resetTable(IntrMergeParam param) {
        // All six parts are required. No currency is needed because the reset clears every
        // currency.
        if(param.getModel() != null && param.getTemplateId() != null && param.getEntity() != null &&
           param.getScenario() != null && param.getYear() != null && param.getPeriod() != null) {
            
            // The template is loaded before the transaction, since its merge node number selects
            // the extension rows to delete.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(param.getTemplateId(), "bcm_papertemplate", "id,mergenode.number");
            try(TXHandle tx = TX.required()) {
                try {
                    // Header records go first, and deleteReport has no currency condition. Then
                    // the extension rows for all currencies are removed in the same transaction.
                    deleteReport(param.getModel().p1, param.getTemplateId(), param.getEntity().p1, 
                            param.getScenario().p1, param.getYear().p1, param.getPeriod().p1);
                    deleteAllCurrencyExtData(param.getModel().p2, param.getEntity().p2, 
                            param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, template.getString("mergenode.number"));
                } catch (Throwable t) {
                    tx.markRollback();
                    log.error("整表重置出错。", t);
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        }else {
            // When a part is missing, a localized error is raised and nothing is deleted.
            throw new KDBizException(ResManager.loadKDString("整表重置参数不全，重置失败。", "IntrReportHelper_2",
                    "fi-bcm-business", new Object[0]));
        }
    }
    
    /**
     * 删除内部交易报表
     * @param modelNum 体系ID
     * @param templateId 模板ID
     * @param entityId 组织ID
     * @param sceneId 情景ID
     * @param yearId 财年ID
     * @param periodId 期间ID
     */
    public static void deleteReport(Long modelNum, Long templateId, Long entityId, Long sceneId, Long yearId, Long periodId) {
        // Despite its name, modelNum carries the model ID. resetTable passes getModel().p1 here,
        // and the filter compares it with the model reference.
        QFBuilder rqf = new QFBuilder();
        rqf.add("model", QCP.equals, modelNum);
        rqf.add("papertemplate", QCP.equals, templateId);
        rqf.add("entity", QCP.equals, entityId);
        rqf.add("scenario", QCP.equals, sceneId);
        rqf.add("year", QCP.equals, yearId);
        rqf.add("period", QCP.equals, periodId);
        // With no currency condition, every currency version of this report is deleted.
        DeleteServiceHelper.delete("bcm_intrreportentity", rqf.toArray());
    }
    
    /**
     * 删除某个报表所有币别下的扩展"公司间交易单据"实体的数据
     * @param modelNum 体系编码
     * @param entityNum 组织编码
     * @param sceneNum 情景编码
     * @param yearNum 财年编码
     * @param periodNum 期间编码
     * @param dataModel 合并扩展数据模型编码
     */
    public static void deleteAllCurrencyExtData(String modelNum, String entityNum, 
            String sceneNum, String yearNum, String periodNum, String dataModel) {
        
        // A null currency makes deleteExtData drop the currency condition.
        deleteExtData(modelNum, entityNum, sceneNum, yearNum, periodNum, null, dataModel);
    }
    
    /**
     * 删除某个报表的某币别下的扩展"公司间交易单据"实体的数据
     * @param modelNum 体系编码
     * @param entityNum 组织编码
     * @param sceneNum 情景编码
     * @param yearNum 财年编码
     * @param periodNum 期间编码
     * @param currencyNum 货币编码，为空时不限币别
     * @param dataModel 合并扩展数据模型编码
     */
    public static void deleteExtData(String modelNum, String entityNum, 
            String sceneNum, String yearNum, String periodNum, String currencyNum, String dataModel) {
        
        // Extension records are matched on number strings, while report headers are matched on
        // IDs.
        QFBuilder qf = new QFBuilder();
        qf.add("modelnumber", QCP.equals, modelNum);
        qf.add("org", QCP.equals, entityNum);
        qf.add("scenario", QCP.equals, sceneNum);
        qf.add("year", QCP.equals, yearNum);
        qf.add("period", QCP.equals, periodNum);
        // A null or blank currency leaves the condition out, which widens the delete to all
        // currencies.
        if(StringUtils.isNotBlank(currencyNum)) {
            qf.add("currency", QCP.equals, currencyNum);
        }
        qf.add("datamodel", QCP.equals, dataModel);
        // The group number needs the model ID, which is found from the show number. When the data
        // model has no group, this throws and nothing is deleted.
        qf.add("extendsgroup", QCP.equals, getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), dataModel));
        qf.add("process", QCP.equals, "EJE");
        
        // Deletes only records with process "EJE", the value getExtDataDyn writes.
        DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
    }
    
    /**
     * 获取组织本位币下的报表，报表无修改人时返回null
     * @param modelId    体系Id
     * @param tmplId     模板Id
     * @param entityId   组织Id
     * @param sceneId    情景Id
     * @param yearId     财年Id
     * @param periodId   期间Id
     * @return
     */
    public static DynamicObject getExtReport(Long modelId, Long tmplId, Long entityId, Long sceneId,
            Long yearId, Long periodId) {
        // Always uses the entity's own currency for the year and period, so only that currency's
        // report is looked up in bcm_reportentity. Its field names differ here, for example fyear,
        // scene and template.
        DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
        QFilter qf = new QFilter("model", QCP.equals, modelId)
                .and("fyear", QCP.equals, yearId)
                .and("period", QCP.equals, periodId)
                .and("scene", QCP.equals, sceneId)
                .and("currency", QCP.equals, dyn.getLong("id"))
                .and("entity", QCP.equals, entityId)
                .and("template", QCP.equals, tmplId);
        DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity", "id,modifier.id",
                qf.toArray());
        // A report whose modifier ID is 0 is treated like a missing one. The dimension IDs are
        // logged and null is returned.
        if (rpt == null || rpt.getLong("modifier.id") == 0) {
            log.error(String.format(
                    "体系ID：%s，模板ID：%s，组织ID：%s，情景ID：%s，财年ID：%s，期间ID：%s，币别ID：%s，找不到对应报表修改人。",
                    modelId, tmplId, entityId, sceneId, yearId, periodId, dyn.getLong("id")));
            return null;
        }
        return rpt;
    }
    
    /**
     * 获取买卖方的有效实体
     * @param entity 实体：ID、标识、围成层级编码
     * @param scene 情景项： ID、标识
     * @param year 财年项
     * @param period 期间项
     * @param search 搜索框输入
     * @return 有效实体集合（为动态对象，返回字段详见函数内部）
     */
    public static DynamicObjectCollection getSellerBuyerEntity(Long modelId , Tuple<Long, String, String> entity, SimpleItem scene, SimpleItem year,
            SimpleItem period, String search) {
        // Passing true restricts the result to orgs that are both internal and leaf.
        return getEffectiveEntity(modelId, entity, scene, year, period, search, true);
    }
    
    /**
     * 获取合并方的有效实体。
     * @param entity 实体：ID、标识、完整层次
     * @param scene 情景项： ID、标识
     * @param year 财年项
     * @param period 期间项
     * @return 有效实体集合（为动态对象，返回字段详见函数内部）
     */
    public static DynamicObjectCollection getMergeEntity(Long modelId , Tuple<Long, String, String> entity, SimpleItem scene, SimpleItem year,
            SimpleItem period, String search) {
        // Passing false limits the query to non-leaf orgs, so leaf companies under the merging org
        // are excluded.
        return getEffectiveEntity(modelId, entity, scene, year, period, search, false);
    }
    
    /**
     * Queries org members on the current org's path, filters them by the merge structure valid at
     * the given scenario, year and period, and keeps those under the current org. It then applies
     * the seller/buyer restriction, the search text and the no-merge list in that order.
     */
    private static DynamicObjectCollection getEffectiveEntity(Long modelId, Tuple<Long, String, String> entity, SimpleItem scene,
            SimpleItem year, SimpleItem period, String search, boolean isBuyerSellerEntity) {
        
        //首先 ，找模型下、层级编码左匹配到部门含当前部门的实体组织
        QFilter qFilter = new QFilter("model",QCP.equals, modelId) ;
        // Matches the org itself, its descendants through the "!"-separated prefix, and its
        // ancestors. For example, "A!B" matches "A!B", "A!B!C" and the parent long numbers that
        // EntityServiceHelper returns for it.
        QFilter longnumberFilter = new QFilter("longnumber", QCP.equals, (String) entity.p3).or("longnumber", "like", (String) entity.p3 + "!%").or("longnumber", "in", EntityServiceHelper.getParentLongNumber((String) entity.p3));
        qFilter.and(longnumberFilter); //左匹配查询：当前组织，以及当前组织的所有父组织
        if(!isBuyerSellerEntity) { //合并公司的子节点不参与
            qFilter.and(new QFilter("isleaf", QCP.equals, false));
        }
        DynamicObjectCollection doc = QueryServiceHelper.query(
                "bcm_entitymembertree",
                "id, longnumber, number, name,isinnerorg,isleaf",
                new QFilter[] { qFilter});
        // Sets up the merge-structure filter with the scenario, the year number and the period,
        // marked as coming from elimination checks.
        FilterOrgStructParam orgParam = new FilterOrgStructParam(
                modelId, (Long) scene.getId(), year.getNumber(), (Long) period.getId());
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM); // 消除检查使用
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, doc);
        
        //第二， 过滤不相关的组织
        doc.removeIf(e -> !e.getString("longnumber").contains(entity.p3));
        
        //买卖方的有效实体，过滤出内部公司且明细
        if(isBuyerSellerEntity) {
            // Sellers and buyers must be internal orgs and leaf members. Any row failing either
            // condition is removed.
            doc.removeIf(item -> !(item.getBoolean("isinnerorg") && item.getBoolean("isleaf")));
        }
        
        //第三， 过滤搜索条件
        if(StringUtils.isNotBlank(search)) {
            // A plain substring match on number or name. A blank search keeps every row.
            doc.removeIf(e -> !(e.getString("number").contains(search) || e.getString("name").contains(search)));
        }
        
        //第四， 过滤禁止合并
        Set<String> noMerge = MergeControlHelper.getNoMergeByNumber(modelId, (Long) scene.getId(), (Long) year.getId(), (Long) period.getId());
        // A null or empty no-merge set skips this stage.
        if(noMerge != null && noMerge.size() > 0) {
            // 当前组织及其上级的禁止合并不参与过滤
            noMerge.removeIf(num -> ("!" + entity.p3 + "!").contains("!" + num + "!"));
            // Numbers on the current org's own path are removed from the set first, so the org and
            // its parents are never excluded. Wrapping in "!" matches whole segments only. For
            // example, "B" removes "A!B!C" because "!A!B!C!" contains "!B!", but it does not
            // remove "A!BB".
            doc.removeIf(e -> noMerge.stream().anyMatch(num -> ("!" + e.getString("longnumber") + "!").contains("!" + num + "!")));
        }
        
        return doc;
    }
    
    /**
     * 内部交易，从其他期间复制数据。
     * @param modelId 体系ID
     * @param userId 当前操作人
     * @param sceneId 情景ID
     * @param targetYearId 目标财年ID
     * @param targetPeriodId 目标期间ID
     * @param sourceYearId 源头财年ID
     * @param sourcePeriodId 源头期间ID
     * @param tmplOrgs 源/目标模板的ID和组织
     */
    public static void copyRptData(long modelId, long userId, Long sceneId, Long targetYearId, Long targetPeriodId, 
            Long sourceYearId, Long sourcePeriodId, Multimap<Pair<Long, Long>, IDNumberTreeNode> tmplOrgs) {
        
        // The show number keys the extension data, and the internal number keys the member-reader
        // lookups.
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        
        //缓存维度关联信息
        IDNumberTreeNode sceneNode =  MemberReader.findScenaMemberById(modelNumber, sceneId);
        // The scenario, target and source members are resolved once, before looping over templates
        // and orgs.
        IDNumberTreeNode targetYearNode =  MemberReader.findFyMemberById(modelNumber, targetYearId);
        IDNumberTreeNode targetPeriodNode =  MemberReader.findPeriodMemberById(modelNumber, targetPeriodId);
        IDNumberTreeNode sourceYearNode =  MemberReader.findFyMemberById(modelNumber, sourceYearId);
        IDNumberTreeNode sourcePeriodNode =  MemberReader.findPeriodMemberById(modelNumber, sourcePeriodId);
        
        //自定义枚举与名称对应关系
        Map<String, String> usetDefineDimNumberMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
        
        // In each key, p1 is the source template ID and p2 is the target template ID. The multimap
        // values are the orgs to copy for that pair.
        for(Pair<Long, Long> tmplPair : tmplOrgs.keySet()) {
            Long sourceTmplId = tmplPair.p1;
            Long targetTmplId = tmplPair.p2;

            DynamicObject sourceTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, sourceTmplId);
            DynamicObject targetTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, targetTmplId);
            
            //获取目标模板的维度范围信息
            Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(targetTmplId);
            
            //获取目标模板字段信息
            List<IntrField> targetFields = QueryIntrDataHelper.queryMergeFieldsForCsl(targetTmplId);
            // Collectors.toMap throws IllegalStateException if two target fields share a number.
            Map<String, IntrField> targetFieldMap = targetFields.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
            // Required and unique fields are kept as bound field names, because checkData reads
            // the source record by storage property.
            List<String> targetRequiedFields = targetFields.stream().filter(IntrField::isRequired).map(IntrField::getBoundField).collect(Collectors.toList());
            List<String> targetUniqueFields = targetFields.stream().filter(IntrField::isUnique).map(IntrField::getBoundField).collect(Collectors.toList());
            Set<String> targetBoundFields = targetFields.stream().map(IntrField::getBoundField).collect(Collectors.toSet());
            
            //获取源模板比目标模板多余的字段
            List<IntrField> sourceFields = QueryIntrDataHelper.queryMergeFieldsForCsl(sourceTmplId);
            // Source columns that the target template lacks are nulled on each copied row. For
            // example, with source fields f1, f2, f3 and target fields f1, f2, the copy clears f3.
            Set<String> needSetNullField = sourceFields.stream().map(IntrField::getBoundField).filter(item -> !targetBoundFields.contains(item)).collect(Collectors.toSet());
            
            // A row offset between the two templates' data areas, applied to source sid numbers.
            int distance = getDistanceDiffence(sourceTmplInfo, targetTmplInfo);
            
            for(IDNumberTreeNode orgNode : tmplOrgs.get(tmplPair)) {
                
                // The sellers and buyers valid under this org in the target period. Source rows
                // that refer to other orgs are dropped by checkData.
                Set<Long> effectEntityIds = getSellerBuyerEntity(modelId,
                        Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
                        SimpleItem.newOne(sceneNode.getId(), sceneNode.getNumber()),
                        SimpleItem.newOne(targetYearNode.getId(), targetYearNode.getNumber()),
                        SimpleItem.newOne(targetPeriodNode.getId(), targetPeriodNode.getNumber()),
                        null).stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                
                // The org's currency number becomes a currency member, and the target report is
                // keyed by that member's ID.
                IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency());
                
                //获取或创建目标报表
                DynamicObject targetRpt = IntrReportHelper.getReportInfo(modelId, targetTmplId, orgNode.getId(), sceneId, targetYearId, targetPeriodId, currencyNode.getId());
                // One timestamp is used for the create and modify fields.
                Date now = new Date();
                if(targetRpt == null) {
                    targetRpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
                    targetRpt.set("model", modelId);
                    targetRpt.set("papertemplate", targetTmplId);
                    targetRpt.set("entity", orgNode.getId());
                    targetRpt.set("scenario", sceneId);
                    targetRpt.set("year", targetYearId);
                    targetRpt.set("period", targetPeriodId);
                    targetRpt.set("currency", currencyNode.getId());
                    
                    targetRpt.set("creator", userId);
                    targetRpt.set("createtime", now);
                }
                // The modifier is updated on both new and existing reports.
                targetRpt.set("modifier", userId);
                targetRpt.set("modifytime", now);
                targetRpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
                // The sheet JSON and data are cleared and the status is reset to editing. Only the
                // extension rows carry the copied content.
                targetRpt.set("spreadjson", null);
                targetRpt.set("data", null);
                
                //获取源数据
                DynamicObjectCollection sourceExtDatas = QueryIntrDataHelper.queryMergeData(modelShowNumber,
                        sourceTmplInfo.getString("mergenode.number"), orgNode.getNumber(), sceneNode.getNumber(), sourceYearNode.getNumber(),
                        sourcePeriodNode.getNumber(), orgNode.getCurrency());
                List<IntrRow> targetRows = new ArrayList<>(16);
                // Unique keys seen so far for this org. The first source row with a given key
                // wins, and later duplicates are skipped.
                Set<String> distinctKey = new HashSet<>(16);

                // i counts every source row, accepted or not, because it is incremented outside
                // the check. Fallback row numbers therefore keep the gaps left by rejected rows.
                int i = 1;
                // The first row of the target template's data area, used when a source row has no
                // sid.
                int targetYstart = SpreadAreaUtil.getRangModel(targetTmplInfo.getString("areapoint")).getY_start();

                for(DynamicObject sourceData : sourceExtDatas) {
                    // Rows are validated against the target template's fields and scope, not the
                    // source template's.
                    if(checkData(modelId, modelNumber, usetDefineDimNumberMap, effectEntityIds, orgNode.getLongNumber(),
                            targetFieldMap, targetRequiedFields, targetUniqueFields, distinctKey, sourceData, dimScopeMap)) {
                        
                        // Works on a copy of the source record, so the changes below never touch
                        // the source data.
                        DynamicObject targetData = (DynamicObject) OrmUtils.clone(sourceData, false, true);
                        int rowNum = 0;
                        // With sid "AIT_12" and distance 3, the row becomes 15. Without a sid,
                        // with area start 5 and the third source row, the row becomes 5 + 3 = 8.
                        if(StringUtils.isNotBlank(sourceData.getString("sid"))){
                        	rowNum = NumberUtils.createInteger(StringUtils.substringAfter(sourceData.getString("sid"), "AIT_")) + distance;
                        } else {
                        	rowNum = targetYstart + i;
                        }
                        targetData.set("sid", "AIT_" + rowNum);     
                        // Only the year, period and data model move to the target. The org,
                        // scenario and currency stay as in the source, and they match the target
                        // because the same org and scenario are queried.
                        targetData.set("year", targetYearNode.getNumber());
                        targetData.set("period", targetPeriodNode.getNumber());
                        targetData.set("datamodel", targetTmplInfo.getString("mergenode.number"));
                        for(String nullField : needSetNullField) {
                            targetData.set(nullField, null);
                        }
                        // Each row is wrapped with the target fields, so later conversion writes
                        // only target bound fields.
                        targetRows.add(new IntrRow(targetFields, targetData));
                    }
                    i++;
                }
                
                // Each org's writes run in their own required transaction scope. A failure rolls
                // back that scope and rethrows, which stops the remaining orgs.
                try (TXHandle tx = TX.required()) {
                    try {
                        // The header is saved, then the existing target rows for this org,
                        // currency and data model are cleared before the new ones are inserted.
                        SaveServiceHelper.save(new DynamicObject[] { targetRpt });
                        deleteExtData(modelShowNumber, orgNode.getNumber(),
                            sceneNode.getNumber(), targetYearNode.getNumber(), targetPeriodNode.getNumber(), orgNode.getCurrency(), targetTmplInfo.getString("mergenode.number"));
                        
                        //内部交易标识回填
                        IntrMergeParam param = new IntrMergeParam(Pair.onePair(modelId, modelShowNumber), targetTmplId,
                                Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
                                Pair.onePair(sceneNode.getId(), sceneNode.getNumber()),
                                Pair.onePair(targetYearNode.getId(), targetYearNode.getNumber()),
                                Pair.onePair(targetPeriodNode.getId(), targetPeriodNode.getNumber()),
                                Pair.onePair(currencyNode.getId(), currencyNode.getNumber()));
                        param.setModelNumber(modelNumber);
                        // Smart merge is set so the currency is not required to be a merge
                        // currency.
                        param.setSmartMerge(true); //这里设置智能合并，不需要检查币别是合并币别
                        // Runs on targetRows before they become extension records, so the stored
                        // rows are the rows as they stand after this call.
                        IntrMergeHelper.caculateData(param, targetRows);
                        
                        // Reuses the same conversion as saveReport, including date parsing and the
                        // "EJE" process and group values.
                        List<DynamicObject> dynDatas = getExtDataDyn(modelShowNumber, orgNode.getNumber(), sceneNode.getNumber(),
                                targetYearNode.getNumber(), targetPeriodNode.getNumber(), currencyNode.getNumber(), targetTmplInfo.getString("mergenode.number"), targetFields, targetRows);
                        SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[0]));
                        
                    } catch (Throwable t) {
                        tx.markRollback();
                        log.error("--从其他期间复制出错--", t);
                        throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                    }
                }
                
            }
        
        }
    }
    
    /**
     * 获取源模板和目标模板相差的行数，排除选择同一模板的情况。
     * @param sourceTmplInfo
     * @param targetTmplInfo
     * @return
     */
    private static int getDistanceDiffence(DynamicObject sourceTmplInfo, DynamicObject targetTmplInfo) {
        // Choosing the same template gives no shift. Otherwise the shift is target start row minus
        // source start row, for example 5 - 3 = 2.
        if(sourceTmplInfo.getLong("id") == targetTmplInfo.getLong("id")) {
            return 0;
        }else {
            return SpreadAreaUtil.getRangModel(targetTmplInfo.getString("areapoint")).getY_start()
                    - SpreadAreaUtil.getRangModel(sourceTmplInfo.getString("areapoint")).getY_start();
        }
    }
    
    /**
     * 检查复制源数据的有效性
     * @param effectEntityIds  在目标期间的有效的卖方、买方实体，
     * @param longNumber       合并方实体的层次。
     * @param modelNumber      体系编码
     * @param targetFieldMap   模板字段
     * @param requiedFields    必填字段
     * @param uniqueFields     唯一性字段 
     * @param distinctKey      唯一性汇总键
     * @param sourceData       源数据
     * @param dimScopeMap      模板字段范围
     * @return
     */
    private static boolean checkData(Long modelId, String modelNumber, Map<String, String> usetDefineDimNumberMap, Set<Long> effectEntityIds,
            String longNumber, Map<String, IntrField> targetFieldMap, List<String> requiedFields,  List<String> uniqueFields,
            Set<String> distinctKey, DynamicObject sourceData, Map<String, IntrTplDimScope> dimScopeMap) {
        
        //必填字段
        for(String reqField : requiedFields) {
            // A null or blank value in any required field rejects the row before any dimension
            // lookup runs.
            if(StringUtils.isBlank(sourceData.getString(reqField))) {
                return false;
            }
        }
        
        //基础维度数据范围
        if(targetFieldMap != null && targetFieldMap.get(PresetConstant.ACCOUNT_DIM) != null && "F7".equals(targetFieldMap.get(PresetConstant.ACCOUNT_DIM).getShowType())) {
            // The account check runs only when the target shows the account as F7. The member
            // number is read from the source under the target's bound field.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.ACCOUNT_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.ACCOUNT_DIM).getBoundField()));
            if(!validataDimScope(dimScopeMap, PresetConstant.ACCOUNT_DIM, node)) {
                return false;
            }
        }
        if(targetFieldMap != null && targetFieldMap.get(PresetConstant.CHANGETYPE_DIM) != null && "F7".equals(targetFieldMap.get(PresetConstant.CHANGETYPE_DIM).getShowType())) {
            // Same check for the change type dimension.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.CHANGETYPE_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.CHANGETYPE_DIM).getBoundField()));
            if(!validataDimScope(dimScopeMap, PresetConstant.CHANGETYPE_DIM, node)) {
                return false;
            }
        }
        if(targetFieldMap != null && targetFieldMap.get(PresetConstant.DATASORT_DIM) != null && "F7".equals(targetFieldMap.get(PresetConstant.DATASORT_DIM).getShowType())) {
            // Same check for the data sort dimension.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.DATASORT_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.DATASORT_DIM).getBoundField()));
            if(!validataDimScope(dimScopeMap, PresetConstant.DATASORT_DIM, node)) {
                return false;
            }
        }
        if(targetFieldMap != null && targetFieldMap.get(PresetConstant.RULE_DIM) != null && "F7".equals(targetFieldMap.get(PresetConstant.RULE_DIM).getShowType())) {
            // Same check for the rule dimension.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.RULE_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.RULE_DIM).getBoundField()));
            if(!validataDimScope(dimScopeMap, PresetConstant.RULE_DIM, node)) {
                return false;
            }
        }
        
        //自定义维度数据范围
        if(targetFieldMap != null && usetDefineDimNumberMap != null && usetDefineDimNumberMap.size() > 0) {
            // Each key is a custom dimension number. Only dimensions the target template shows as
            // F7 are checked against its scope.
            for(Map.Entry<String, String> kv : usetDefineDimNumberMap.entrySet()) {
                if(targetFieldMap.get(kv.getKey()) != null && "F7".equals(targetFieldMap.get(kv.getKey()).getShowType())) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, kv.getKey(), sourceData.getString(targetFieldMap.get(kv.getKey()).getBoundField()));
                    if(!validataDimScope(dimScopeMap, kv.getKey(), node)) {
                        return false;
                    }
                }
            }
        }
        
        //买卖方的有效性
        String sellNum = sourceData.getString("entity");
        // The seller number is stored in "entity" and the buyer number in "internalcompany".
        String buyNum = sourceData.getString("internalcompany");
        IDNumberTreeNode sellNode = MemberReader.findEntityMemberByNum(modelNumber, sellNum);
        IDNumberTreeNode buyNode = MemberReader.findEntityMemberByNum(modelNumber, buyNum);
        // Both parties must be effective directly or through a share node, and both must meet
        // exactly at the target org.
        if(checkEffectEntity(effectEntityIds, sellNode) && checkEffectEntity(effectEntityIds, buyNode)) {
            //买卖方有共同父层的校验
            if(checkCommonParent(effectEntityIds, longNumber, sellNode, buyNode)) {
                //唯一性
                if(!distinctKey.add(getUniqueKey(sourceData, uniqueFields))) {
                    // Uniqueness is checked last, so rejected rows never take a key. Set.add
                    // returns false for a key already seen.
                    return false;
                }
                
                return true;
            }
        }
        return false;
        
    }
    
    /**
     * 校验维度成员是否在模板的维度范围内
     * @param dimScopeMap 维度范围
     * @param dimNumber 维度编码
     * @param node 成员节点
     * @return true-在范围内 false-反之
     */
    public static boolean validataDimScope(Map<String, IntrTplDimScope> dimScopeMap, String dimNumber, IDNumberTreeNode node) {
        // 维度成员在模型中不存在
        if(IDNumberTreeNode.NotFoundTreeNode == node) {
            // The not-found sentinel is compared by identity, so a number missing from the model
            // fails the check.
            return false;
        }
        
        // 模板设置了成员范围
        if (dimScopeMap.get(dimNumber) != null && dimScopeMap.get(dimNumber).getAllMemberIds() != null) {
            // With an explicit scope, the member's ID must appear in the scope's member IDs.
            return dimScopeMap.get(dimNumber).getAllMemberIds().contains(node.getId());
        // 未设置范围时只允许明细成员
        } else {
            // Without a scope, only leaf members pass.
            return node.isLeaf();
        }
    }
    
    /**
     * 唯一性的汇总键
     * @param sourceData 源数据实体对象
     * @param uniqueKeys 唯一性字段
     * @return
     */
    private static String getUniqueKey(DynamicObject sourceData, List<String> uniqueKeys) {
        List<String> uks = new ArrayList<>(16);
        uniqueKeys.forEach(field -> {
            Object value = sourceData.get(field);
            String valueStr = null;
            // 重新获取对于高精度的值,这里不执行四舍五入
            if (value instanceof BigDecimal) {
                // Trailing zeros are stripped, so 10.50 and 10.5 give the same key part and no
                // rounding happens.
                valueStr = ((BigDecimal)value).stripTrailingZeros().toString();
            } else {
                // A null value contributes an empty string, so it still fills its position in the
                // key.
                valueStr = (value == null) ? "" :value.toString();
            }
            uks.add(valueStr);
        });
        // Parts are joined with "_" in field order, for example ["A", "1.5"] gives "A_1.5".
        return String.join(SPLIT_SYMBOL, uks);
    }
    
    /**
     * 找 实体集合或其共享中是否包含该卖方或者买方
     * @param effectEntityIds 实体集合
     * @param entityNode ID编码树节点
     * @return
     */
    public static boolean checkEffectEntity(Set<Long> effectEntityIds, IDNumberTreeNode entityNode) {
        // An entity counts if its own ID or any of its share nodes' IDs is among the effective
        // IDs.
        if(effectEntityIds.contains(entityNode.getId())) {
            return true;
        }
        for(IDNumberTreeNode shareNode : entityNode.getShareNodes()) {
            if(effectEntityIds.contains(shareNode.getId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 查找买卖方在目标组织中下是否有共同父类
     * @param effectEntityIds 有效实体id集合
     * @param parentLongNum 父实体层级
     * @param sellNode 卖方树节点
     * @param buyNode  买方树节点
     * @return
     */
    public static boolean checkCommonParent(Set<Long> effectEntityIds, String parentLongNum, 
            IDNumberTreeNode sellNode, IDNumberTreeNode buyNode) {
        
        List<String> sellLongNumber = new ArrayList<>(16);
        // Collects the long numbers of the seller and its share nodes, keeping only those whose
        // IDs are effective.
        addLongNumber(effectEntityIds, sellLongNumber, sellNode);
        for(IDNumberTreeNode shareNode : sellNode.getShareNodes()) {
            addLongNumber(effectEntityIds, sellLongNumber, shareNode);
        }
        
        List<String> buyLongNumber = new ArrayList<>(16);
        // Same collection for the buyer.
        addLongNumber(effectEntityIds, buyLongNumber, buyNode);
        for(IDNumberTreeNode shareNode : buyNode.getShareNodes()) {
            addLongNumber(effectEntityIds, buyLongNumber, shareNode);
        }
        
        // Tries every seller path against every buyer path. It succeeds only when their common
        // parent equals the target org's long number exactly.
        for (String longNum1 : sellLongNumber) {
            for(String longNum2 : buyLongNumber) {
                if(parentLongNum.equals(getCommonParentEntity(longNum1, longNum2))) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private static void addLongNumber(Set<Long> effectEntityIds, List<String> longNumberList, IDNumberTreeNode node) {
        // Non-effective nodes add nothing. If a party has no effective path, the pairing loop
        // cannot succeed.
        if(effectEntityIds.contains(node.getId())) {
            longNumberList.add(node.getLongNumber());
        }
    }
    
    /**
     * 获取两个组织之间的共同父实体
     * @param longNum1 组织1的层级
     * @param longNum2 组织2的层级
     * @return
     */
    public static String getCommonParentEntity(String longNum1, String longNum2) {
        // Long numbers are "!"-separated paths from the root.
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");

        //用较短的长度作为遍历长度结束值，比如Splite1: 0!1!2; Splite2: 0!1!3!3;
        int length = Math.min(split2.length, split1.length); 

        List<String> comParent = new ArrayList<>(length - 1);
        int i = 0;
        // Collects the shared leading segments.
        while (i < length && split1[i].equals(split2[i])) {
            comParent.add(split1[i]);
            i++;
        }
        //0!1!2; 0!1!2!3 --> 0!1
	    int start = comParent.size();
	    // If one path contains the other entirely, the last shared segment is the shorter org
	    // itself, so it is dropped to return its parent. For example, "0!1!2" with "0!1!2!3" gives
	    // "0!1", and "0!1" with "0!1" gives "0". A single shared segment is kept, so "0" with
	    // "0!1" gives "0".
	    if(length == start && start > 1){ 
            comParent.remove(comParent.size()-1);	
	    }
        return String.join("!", comParent);
    }
    
    /**
     * 获取持久层中内部交易实体中，单据分录维度对应的交易字段实际按照的对象标识
     * @param fieldNum
     * @return
     */
    public static String getDimNumber(String fieldNum) {
        // 特殊处理自定义交易对象交易单据辅助维度值和内部交易主界面组织维度编号不一致的问题
        if ("entity".equals(fieldNum) || "internalcompany".equals(fieldNum)) {
            // Both the seller field and the buyer field map to the entity dimension. Any other
            // field number is its own dimension number.
            return PresetConstant.ENTITY_DIM;
        } else {
            return fieldNum;
        }
    }
    
    /**
     * The number-and-name mode and any other mode, including null, both produce "number|name". The
     * name mode returns only the name, and the number mode only the number.
     */
    public static String getDisplayName(String number, String name, IntrDimDisplayModeEnum mode) {
        if (IntrDimDisplayModeEnum.NUMBERANDNAME == mode) {
            return String.format("%s|%s", number, name);
        } else if (IntrDimDisplayModeEnum.NAME == mode) {
            return name;
        } else if (IntrDimDisplayModeEnum.NUMBER == mode) {
            return number;
        } else {
            return String.format("%s|%s", number, name);
        }
    }
    
    /**
     * 获取填报记录
     * @param modelId 体系ID
     * @param sceneId 情景ID
     * @param yearIds 财年ID集合
     * @param periodIds 期间ID集合
     * @param orgIds 组织范围ID集合
     * @param tmplIds 模板ID集合
     * @return
     */
    public static DynamicObjectCollection getFillReocrd(Long modelId, long sceneId, Set<Long> yearIds, Set<Long> periodIds, Set<Long> orgIds,
            Set<Long> tmplIds) {
        // Returns only the dimension columns, enough to tell which year, period, org and template
        // combinations already have a report.
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, sceneId);
        qf.add("year", QCP.in, yearIds);
        qf.add("period", QCP.in, periodIds);
        qf.add("entity", QCP.in, orgIds);
        qf.add("papertemplate", QCP.in, tmplIds);
        return QueryServiceHelper.query("bcm_intrreportentity", "year, period, entity, papertemplate", qf.toArray());
    }
    
    /**
     * 根据数据模型编码获取对应的扩展数据模型分组编码
     * @param modelId
     * @param modelNum
     * @return
     */
    public static String getGroupNumByModelNum(long modelId, String modelNum) {
        // Here modelNum is the extension data model number, such as a template's merge node
        // number, not the model's own number.
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("number", QCP.equals, modelNum);
        DynamicObject group = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.number", qf.toArray());
        // A missing extension model record raises a localized error naming the data model number,
        // which aborts any save or delete that needs the group.
        if(group == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为【%s】的拓展数据模型找不到所属的分组编码，请检查数据。", "IntrReportHelper_3",
                    "fi-bcm-business", new Object[0]), modelNum));
        }
        return group.getString("extendsgroup.number");
    }
    
}
