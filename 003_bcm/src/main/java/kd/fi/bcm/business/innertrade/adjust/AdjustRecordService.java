/*
 * Generates elimination adjustments for one merge organisation from the rows of its inner-trade
 * worksheet, and deletes adjustments generated before. generateAdjustInfo first checks the
 * organisation's period, submit state and quote lock. It then loads the enabled adjustment
 * settings and groups them by template. For each template it deletes the adjustments linked to
 * those settings, converts the settings into AdjustTmplSetting objects, turns each matching
 * worksheet row into AdjustReportData, and saves headers, detail lines and link mappings in one
 * transaction before running the elimination check. The shared AdjustICContext supplies every
 * model, scenario, year, period, organisation and dimension id, and its init must run before
 * settings are converted. The mappings written on save are what deleteAdjustInfo later queries to
 * find the adjustments to remove.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 根据《内部交易调整模板设置》中已启用的分录设置，
 * 从当前合并组织的底稿数据(IntrTable)中取数，生成抵销分录并执行抵销检查。
 */
public class AdjustRecordService {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class.getClass());
    /**
     * Marker value of a template entry's debit or credit field. Entries carrying it get
     * setBn(true), take no amount from the worksheet row, and hand their audit trail, data sort
     * and GAAP ids to the owning setting, which later uses them for the header and its common
     * dimensions.
     */
    private static final String BN_FUN = "Bn()";
    private static final String ctl_fieldname = "fieldname";

    /**
     * Context for one model, scenario, year, period and merge organisation. Every query filter and
     * every saved record in this class takes its ids from it. generateAdjustInfo calls init on it
     * before settings are converted, so the dimension maps and entity version it serves are ready
     * for the row conversion and save steps.
     */
    private AdjustICContext ac;

    public AdjustRecordService(AdjustICContext adjustICContext) {
        this.ac = adjustICContext;
    }

    /**
     * Runs the whole generation and reports the outcome instead of throwing. Any exception raised
     * inside the try is logged and turned into code "-1" with the exception message; success gives
     * code "0" and a message with the number of adjustment headers saved across all templates. The
     * organisation lookup sits before the try, so a failure there is not caught here.
     */
    public Map<String, String> generateAdjustInfo() {

        log.startWatch();

        Map<String, String> result = new HashMap<>(16);

        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(),
                "bcm_entitymembertree",
                ac.getMergeOrgId());

        // Sum of the header counts returned by saveAdjustInfo for each template; templates without
        // enabled settings add nothing.
        int count = 0;
        try {
            //1、判断合并组织还是否开启期间管理
            checkOrgPeriodOpen(orgMember.getNumber());

            // 合并组织被引用锁定时不允许生成抵销
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(),
                ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            // A quote-locked merge organisation stops generation before anything is deleted or
            // initialised; the message names the organisation number.
            if (isQuoteLocked) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，不能生成抵销分录：%s",
                            "AdjustRecordService_6", "fi-bcm-business"),
                        orgMember.getNumber()));
            }

            //2、初始化adjustICContext上下文数据
            ac.init();

            //3、加载模板下已启用的分录设置
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            // Only settings of the context's templates with status "1" are loaded, which the class
            // comment describes as the enabled settings.
            qFilter.and(new QFilter("templateid", "in", ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            // The process filter is added only when the context lists processes; with an empty
            // list, settings of every process qualify.
            if (!CollectionUtils.isEmpty(ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", ac.getProcessIds()));
            }
            // Requests every field of the setting entity. The key set is copied into a new HashSet
            // because a Map key-set view does not support add, and entryentity.seq is added so
            // that each entry's sequence is loaded; that sequence later orders the detail lines.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            // Groups settings by template id. A template with no enabled setting has no key, so
            // get returns null and the template is skipped below.
            Map<Long, List<DynamicObject>> adjsettingMap =
                    Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), qFilter.toArray()))
                            .collect(Collectors.groupingBy(d -> d.getLong("templateid")));
            // Templates are handled in the context's order. The first template that fails ends the
            // loop through the rethrow below, and templates after it are not processed.
            for (Long tmpId : ac.getTmpIds()) {
                try {
                    List<DynamicObject> adjsettings = adjsettingMap.get(tmpId);
                    if (adjsettings != null && adjsettings.size() > 0) {
                        log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));
                        //4.1、删除来源于这些分录设置的已有分录
                        deleteAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
                        log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));

                        //4.2、根据模板转成实体对象，并重新设置当前组织当前场景、当前年、当前期间数据
                        List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjsettings);
                        log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));

                        //5、根据模板配置从底稿数据中查询当前模板数据，生成分录数据
                        List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList, tmpId);
                        log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));

                        //6、保存成抵销分录数据，并触发抵销检查
                        int adjCount = saveAdjustInfo(adjustReportData);
                        log.info(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));

                        count += adjCount;
                    }
                } catch (Exception e) {

                    // Prefixes the failure message with the template's number and name when the
                    // template can be found, so the "-1" result tells the user which template
                    // failed. Example: a template with number "T01" and name "Sales" turns message
                    // "m" into "T01 Sales m".
                    DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(ac.getModelId(), tmpId);
                    String message = e.getMessage();
                    if (templateInfo != null) {
                        message = String.format("%s %s %s", templateInfo.getString("number"),
                                templateInfo.getString("name"), message);
                    }
                    throw new KDBizException(message);
                }
            }

            result.put("code", "0");
            result.put("message", String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business"), count));
            log.infoEnd(
                    String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business"), count));
        } catch (Exception e) {
            // Catches both the per-template exceptions rethrown above and the failures of the
            // period and lock checks.
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message",
                    String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business"), e.getMessage()));
        }
        return result;
    }

    /*删除联查抵销表中已有的分录*/
    public Map<String, String> deleteAdjustForBack() {
        // Deletes generated adjustments for the context's templates without generating new ones.
        // It runs the same period, submit and lock checks as generation, but it does not call
        // ac.init and does not filter settings by process. Errors come back as code "-1" instead
        // of being thrown.
        log.startWatch();

        Map<String, String> result = new HashMap<>(16);

        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(),
                "bcm_entitymembertree",
                ac.getMergeOrgId());
        try {
            //1、判断合并组织还是否开启期间管理
            checkOrgPeriodOpen(orgMember.getNumber());

            // 合并组织被引用锁定时不允许打回
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(),
                ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，打回失败：%s",
                            "AdjustRecordService_7", "fi-bcm-business"),
                        orgMember.getNumber()));
            }

            // Queries only id and number for each template separately, since deleteAdjustInfo
            // needs nothing but the setting ids.
            for (Long tmpId : ac.getTmpIds()) {
                //加载模板下已启用的分录设置
                QFilter qFilter = new QFilter("model", "=", ac.getModelId());
                qFilter.and(new QFilter("templateid", "=", tmpId));
                qFilter.and(new QFilter("status", "=", "1"));
                DynamicObjectCollection adjsettings = QueryServiceHelper.query("bcm_adjsetting",
                        "id,number", qFilter.toArray());
                // A template with no enabled settings is skipped; nothing is deleted for it.
                if (adjsettings != null && adjsettings.size() > 0) {
                    //删除来源于这些分录设置的已有分录
                    deleteAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
                }
            }
            log.infoEnd(String.format("组织：%s，删除分录数据耗时", orgMember.getNumber()));
            result.put("code", "0");
            result.put("message", ResManager.loadKDString("删除分录成功。", "AdjustRecordHelper_05", "fi-bcm-business"));
        } catch (Exception e) {
            log.error(String.format("组织：%s，删除分录发生错误:\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message",
                    String.format(ResManager.loadKDString("删除分录失败：%s", "AdjustRecordHelper_04",
                            "fi-bcm-business"), e.getMessage()));
        }
        return result;
    }

    /**
     * Finds adjustments through their link mappings in two queries. The first collects the
     * adjustment ids whose mapping has the adjustment-setting business type, the current year,
     * scenario and period, and a link id among the given settings; saveAdjustInfo writes exactly
     * these header mappings. The second keeps only adjustments of the current model and merge
     * organisation in AUDIT or COMMIT status, so adjustments in any other status stay untouched. A
     * failed batch delete is logged and thrown as KDBizException.
     */
    private void deleteAdjustInfo(Set<Long> adjSettingIds) {
        List<Long> adjustids = new ArrayList<>(10);

        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id",
                new QFilter[]{
                        new QFilter("model", "=", ac.getModelId()),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType()),
                        new QFilter("elim.year", "=", ac.getYearId()),
                        new QFilter("elim.scenario", "=", ac.getScenarioId()),
                        new QFilter("elim.period", "=", ac.getPeriodId()),
                        new QFilter("linkid", "in", adjSettingIds)
                });
        // With no mappings, nothing is queried or deleted; the method returns quietly.
        if (mappings != null && mappings.size() > 0) {
            DynamicObjectCollection docAdjust =
                    QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{
                            new QFilter("model", "=", ac.getModelId()),
                            new QFilter("entity", "=", ac.getMergeOrgId()),
                            new QFilter("id", "in", mappings.stream().map(e -> e.getLong("elim.id")).collect(Collectors.toSet())),
                            new QFilter("status", "in", new String[]{RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status()})
                    });

            docAdjust.forEach(e->{
                adjustids.add(e.getLong("id"));
            });

            // The delete service is called only when at least one adjustment survived the
            // organisation and status filter.
            if(adjustids.size()>0) {
                OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(
                        "innertrade:AdjustRecordServicedeleteAdjustInfo",
                        ac.getModelId(), ac.getScenarioId(),
                        ac.getYearId(), ac.getPeriodId(), new ArrayList<>(adjustids));
                // Both the operation message and the full error info go into the log and into the
                // thrown exception, so the caller's "-1" message carries them.
                if (!operationResult.isSuccess()) {
                    log.error(String.format("deleteAdjustInfo error, Message: %1$s   AllErrorInfo :%2$s ",
                            operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                    throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ",
                            operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                }
            }
        }
    }

    /*将动态实体转成对象实体*/
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(List<DynamicObject> adjsettings) {
        List<AdjustTmplSetting> result = new ArrayList<>(16);
        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(dy.getLong("id"));
            adjustTmplSetting.setModelId(dy.getLong("model.id"));
            adjustTmplSetting.setTemplateId(dy.getLong("templateid"));
            adjustTmplSetting.setScenarioId(ac.getScenarioId());
            adjustTmplSetting.setStatus(dy.getString("status"));
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));
            adjustTmplSetting.setProcessId(dy.getLong("process.id"));
            adjustTmplSetting.setDescription(dy.getString("description"));
            //年、期间、合并组织、币种取自上下文
            adjustTmplSetting.setYearId(ac.getYearId());
            adjustTmplSetting.setPeriodId(ac.getPeriodId());
            adjustTmplSetting.setMergeOrgId(ac.getMergeOrgId());
            adjustTmplSetting.setCurrencyId(ac.getCurrencyId());
            adjustTmplSetting.setLinkageType(dy.getInt("islinkage"));

            // Entries go into a HashSet, so their iteration order is not the configured order;
            // buildAdjustEntry restores that order by sorting on the entry sequence.
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    tmplEntry.setId(entry.getLong("id"));
                    tmplEntry.setAccount(entry.getLong("account.id"));
                    tmplEntry.setAccountNum(entry.getString("account.number"));
                    tmplEntry.setAudittrail(entry.getLong("audittrail.id"));
                    tmplEntry.setAudittrailNum(entry.getString("audittrail.number"));
                    tmplEntry.setDim1(entry.getLong("dim1.id"));
                    tmplEntry.setDim1Num(entry.getString("dim1.number"));
                    tmplEntry.setDim2(entry.getLong("dim2.id"));
                    tmplEntry.setDim2Num(entry.getString("dim2.number"));
                    tmplEntry.setDim3(entry.getLong("dim3.id"));
                    tmplEntry.setDim3Num(entry.getString("dim3.number"));
                    tmplEntry.setDim4(entry.getLong("dim4.id"));
                    tmplEntry.setDim4Num(entry.getString("dim4.number"));
                    tmplEntry.setDim5(entry.getLong("dim5.id"));
                    tmplEntry.setDim5Num(entry.getString("dim5.number"));
                    tmplEntry.setDim6(entry.getLong("dim6.id"));
                    tmplEntry.setDim6Num(entry.getString("dim6.number"));
                    tmplEntry.setDatasort(entry.getLong("datasort.id"));
                    tmplEntry.setDatasortNum(entry.getString("datasort.number"));
                    tmplEntry.setMultigaap(entry.getLong("multigaap.id"));
                    tmplEntry.setMultigaapNum(entry.getString("multigaap.number"));
                    tmplEntry.setChangetype(entry.getLong("changetype.id"));
                    tmplEntry.setChangetypeNum(entry.getString("changetype.number"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));
                    // An entry uses its debit field when one is set and its credit field
                    // otherwise. Both values are stored, and later code tests whether debit is
                    // non-empty to decide which side receives the amount.
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    tmplEntry.setBn(BN_FUN.equals(filed));
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(entry.getInt("seq"));
                    // For a Bn entry the setting takes the entry's audit trail, data sort and GAAP
                    // ids. When several entries are Bn, the last one iterated overwrites the
                    // earlier ones.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        // A non-Bn entry records its single worksheet field id, which
                        // generateAdjustDataBytmpl maps to a column number to read the amount.
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }
                    entrySet.add(tmplEntry);
                }
            }
            adjustTmplSetting.setEntryCol(entrySet);

            result.add(adjustTmplSetting);
        }

        return result;
    }

    /*根据模板配置从底稿数据中查询当前模板数据，生成分录数据*/
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList, Long tmpId) {

        // The year and period nodes are looked up only for their names, which go into each
        // adjustment name.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ac.getModel().p1,
                "bcm_fymembertree", ac.getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ac.getModel().p1,
                "bcm_periodmembertree", ac.getPeriod().p1);

        //查询自定义维度
        Map<String, String> cusDimMap = ac.getAllDims().values().stream()
                .filter(e -> !e.getBoolean("issysdimension"))
                .collect(Collectors.toMap(k -> k.getString("fieldmapped"), v -> v.getString("number")));

        IntrMergeParam param = new IntrMergeParam(ac.getModel(), tmpId, ac.getEntity(), ac.getScenario(),
                ac.getYear(), ac.getPeriod(), ac.getCurrency());
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);

        List<AdjustReportData> result = new ArrayList<>(16);

        if (intrTable == null || intrTable.getRows() == null || intrTable.getRows().size() == 0)
            return result;

        // Maps each worksheet head field to its column number. The key is the field id as text, or
        // the field number when the id is null. When two fields give the same key, the later one
        // wins. Template entries keep field ids, so this map lets them find their column.
        Map<String, String> fieldIdNumMap = intrTable.getHead().stream().collect(Collectors.toMap(e -> e.getId() == null ? e.getNumber() : e.getId().toString(), IntrField::getNumber, (e1, e2) -> e2));

        for (IntrRow row : intrTable.getRows()) {

            // Rows whose INTR_001 column is null or empty have no business type, cannot match a
            // setting and are skipped.
            if (row.getData().get("INTR_001") == null || !StringUtils.isNotEmpty((String) row.getData().get("INTR_001")))
                continue;

            // The row's entity column is read as the seller and its internalcompany column as the
            // buyer; both must be present because toString is called on them directly.
            String salerOrgNum = row.getData().get("entity").toString();//卖方
            String buyerOrgNum = row.getData().get("internalcompany").toString();//买方
            String businessType = row.getData().get("INTR_001").toString();

            //筛选底稿业务类型生成的分录
            Set<AdjustTmplSetting> settings =
                    tempSettingList.stream().filter(e -> e.getBusinessType().equals(businessType)).collect(Collectors.toSet());
            for (AdjustTmplSetting adjustTmplSetting : settings) {
                AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                // findOrgIdByNum throws when the organisation has no node in the current entity
                // version, which fails the whole template.
                reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));
                reportData.setSalerOrgNumber(salerOrgNum);
                reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                reportData.setBuyerOrgNumber(buyerOrgNum);
                // Example: a setting named "Sales" with business type "B1", year name "FY" and
                // period name "M1" gives the adjustment name "Sales(B1)_FY_M1".
                reportData.setAdjname(String.format("%s(%s)_%s_%s", adjustTmplSetting.getName(), businessType,
                        yearNode.getName(), periodNode.getName()));
                // The row id is kept so that saveAdjustInfo can link the saved adjustment back to
                // this worksheet row.
                reportData.setReportRowId(row.getId());

                // Missing system dimension columns become "" so that later lookups receive a
                // string instead of null.
                reportData.setAccount(row.getData().get("Account") == null ? "" : row.getData().get("Account").toString());
                reportData.setAudittrail(row.getData().get("AuditTrail") == null ? "" : row.getData().get("AuditTrail").toString());
                // A custom dimension that the model lacks, or whose column is absent from the row,
                // is set to "".
                reportData.setDim1(cusDimMap.containsKey("dim1") && row.getData().get(cusDimMap.get("dim1")) != null ? row.getData().get(cusDimMap.get("dim1")).toString() : "");
                reportData.setDim2(cusDimMap.containsKey("dim2") && row.getData().get(cusDimMap.get("dim2")) != null ? row.getData().get(cusDimMap.get("dim2")).toString() : "");
                reportData.setDim3(cusDimMap.containsKey("dim3") && row.getData().get(cusDimMap.get("dim3")) != null ? row.getData().get(cusDimMap.get("dim3")).toString() : "");
                reportData.setDim4(cusDimMap.containsKey("dim4") && row.getData().get(cusDimMap.get("dim4")) != null ? row.getData().get(cusDimMap.get("dim4")).toString() : "");
                reportData.setDim5(cusDimMap.containsKey("dim5") && row.getData().get(cusDimMap.get("dim5")) != null ? row.getData().get(cusDimMap.get("dim5")).toString() : "");
                reportData.setDim6(cusDimMap.containsKey("dim6") && row.getData().get(cusDimMap.get("dim6")) != null ? row.getData().get(cusDimMap.get("dim6")).toString() : "");

                reportData.setDatasort(row.getData().get("DataSort") == null ? "" : row.getData().get("DataSort").toString());
                reportData.setMultigaap(row.getData().get("MultiGAAP") == null ? "" : row.getData().get("MultiGAAP").toString());
                reportData.setChangetype(row.getData().get("ChangeType") == null ? "" : row.getData().get("ChangeType").toString());

                List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol();

                tmplEntrySet.forEach(tmplEntry -> {
                    AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);
                    // Only non-Bn entries with a field id take an amount. The column value must be
                    // a BigDecimal, since it is cast directly, and a missing column yields zero.
                    // Example: an entry whose debit field id maps to a column holding 500 gets a
                    // debit amount of 500; a credit-side entry would get a credit amount of 500
                    // instead.
                    if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                        String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                        BigDecimal amount = (BigDecimal) row.getData().getOrDefault(fieldIdNumMap.get(fieldId), BigDecimal.ZERO);
                        if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                            entryData.setDebitAmount(new BigDecimal(amount.toString()));
                        } else {
                            entryData.setCreditAmount(new BigDecimal(amount.toString()));
                        }
                    }
                    entries.add(entryData);
                });


                if (entries.size() > 0) {
                    reportData.setEntries(entries);
                    // diffProcess runs after all entries are attached and before zero filtering,
                    // so the filter sees the amounts as they stand after it has run.
                    reportData.diffProcess();
                    // 金额为0的分录要剔除
                    reportData.getEntries().removeIf(entry -> (entry.getCreditAmount().doubleValue() == 0 && entry.getDebitAmount().doubleValue() == 0));
                }
                // A report data object that has no entry left is not returned, so no header is
                // built for it.
                if (reportData.getEntries() != null && reportData.getEntries().size() > 0) {
                    result.add(reportData);
                }
            }
        }

        return result;
    }

    /**
     * Resolves an organisation number to a node id that lies inside the context's entity version.
     * The main node wins when its long number is in the version; otherwise the first share node in
     * the version is used. Example: if the main node of "A" is outside the version but one of its
     * share nodes is inside, that share node's id is returned. A number with no node, or with no
     * node in the version, throws.
     */
    private Long findOrgIdByNum(String orgNum) {
        IDNumberTreeNode orgMember = MemberReader
                .findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                        DimTypesEnum.ENTITY.getNumber(), orgNum);
        if (orgMember != IDNumberTreeNode.NotFoundTreeNode) {
            // 主节点在当前组织版本内时取主节点
            if (ac.getEntityVersion().contains(orgMember.getLongNumber())) {
                return orgMember.getId();
            }
            // 否则查找在当前组织版本内的共享节点
            List<IDNumberTreeNode> shareNodes = orgMember.getShareNodes();
            for (IDNumberTreeNode shareNode : shareNodes) {
                if(ac.getEntityVersion().contains(shareNode.getLongNumber())){
                    return shareNode.getId();
                }
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business"),orgNum));
    }

    /**
     * Builds and saves all adjustments for one template. Report data objects of the same setting
     * share one header, found by the number assigned to that setting, and each report data adds
     * its own group of detail lines. A header mapping links the header to its setting, and a row
     * mapping links it to each worksheet row that produced lines. Headers and mappings without any
     * line are dropped before saving. Returns the number of headers saved, or 0 when there is
     * nothing to save.
     */
    private int saveAdjustInfo(List<AdjustReportData> reportDataList) {
        if (reportDataList == null || reportDataList.size() == 0) return 0;

        List<DynamicObject> elimDynaObj = new ArrayList<>(reportDataList.size());
        List<DynamicObject> elimDataDynaObj = new ArrayList<>(16);
        List<DynamicObject> adjustLingMapping = new ArrayList<>(16);

        // One adjustment number is fetched per distinct setting before the loop, so headers can be
        // matched by number inside it.
        Map<String, String> elimNumberMap = batchQueryElimNumber(reportDataList);

        for (int i = 0; i < reportDataList.size(); i++) {
            AdjustReportData reportData = reportDataList.get(i);

            //获取分录头的编码
            String adjustNumber = elimNumberMap.get(ac.getMergeOrgNumber() + "&" + reportData.getTmplSetting().getId());

            DynamicObject header;
            // A linear search over the headers built so far reuses the header of an earlier row of
            // the same setting. Only the first row of a setting creates a header and a setting
            // mapping.
            Optional<DynamicObject> optElimInfo =
                    elimDynaObj.stream().filter(dy -> dy.getString("number").equals(adjustNumber)).findFirst();
            if (optElimInfo.isPresent()) {
                header = optElimInfo.get();
            } else {
                header = buildAdjustHeader(reportData, adjustNumber, adjustLingMapping);
                elimDynaObj.add(header);
                genLinkAdjustMapping(ac.getModelId(), reportData.getTmplSetting().getId(),
                        LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType(), header, adjustLingMapping);
            }

            // The loop index becomes the group number G0, G1 and so on, so each report data's
            // lines form their own group under the shared header. A null result means a line
            // failed checkAdjust, and that report data adds nothing.
            DynamicObjectCollection entries = buildAdjustEntry(header, reportDataList.get(i), i);
            if (entries != null && entries.size() > 0) {
                // A row mapping is added only when the row produced lines, so deleted or invalid
                // rows leave no link behind.
                genLinkAdjustMapping(ac.getModelId(), reportData.getReportRowId(),
                        LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType(), header, adjustLingMapping);
                elimDataDynaObj.addAll(entries);
            }
        }

        // Keeps only headers that own at least one detail line, and drops the mappings that point
        // to removed headers. Example: if both rows of a setting fail checkAdjust, the header
        // built for them and its mappings are discarded.
        Set<Long> avaliableAdjustIds = elimDataDynaObj.stream().map(e -> e.getLong("adjust")).collect(Collectors.toSet());
        elimDynaObj.removeIf(e -> !avaliableAdjustIds.contains(e.getLong("id")));
        adjustLingMapping.removeIf(e -> !avaliableAdjustIds.contains(e.getLong("elim.id")));

        //自定义事务，保存相关头分录数据
        if (elimDynaObj.size() > 0 && elimDataDynaObj.size() > 0) {

            //需要执行抵销检查的分录id
            List<Long> elimDynaPks = elimDynaObj.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            List<Long> autoLinkElimDynaPks =
                    elimDynaObj.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());

            // Detail line sequences are reset by group before the save, so the order written
            // follows the group rule of AdjustDataSortRuleEnum.GROUPSEQ_SORT.
            AdjustConvertUtil.batchResetSeq(elimDataDynaObj ,true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                    // Headers, detail lines and link mappings are saved in this order within the
                    // same transaction, and the linkage build and elimination check run in it as
                    // well.
                    SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));

                    //保存分录明细行
                    DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                    SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));

                    //保存联查映射关系数据
                    DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                    SaveServiceHelper.save(mapping.getDynamicObjectType(), adjustLingMapping.toArray(new Object[0]));

                    // Only headers whose linkage type was auto-create go through linkage building.
                    // The adjustments it creates are found by their linkagelinksource and added to
                    // the check list.
                    if (autoLinkElimDynaPks.size() > 0) {
                        LinkageMappingService.newObject(autoLinkElimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                        List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                                new QFilter("linkagelinksource", "in", autoLinkElimDynaPks).toArray(), null, -1);
                        if (!CollectionUtils.isEmpty(linkIds)) {
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                    }
                    //开始执行抵销检查
                    AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(),
                            ac.getPeriodId(), elimDynaPks, true);

                } catch (Throwable t) {
                    // Any failure in saving, linkage or checking marks the transaction for
                    // rollback and is rethrown as KDBizException with the full stack text.
                    // generateAdjustInfo then prefixes it with the template.
                    tx.markRollback();
                    log.error("--AdjustRecordService.saveAdjustInfo--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        }
        // Counts headers after pruning, so the result matches what was written. It is 0 when no
        // detail line survived.
        return elimDynaObj.size();
    }

    /**
     * Assigns one coding-rule number for each distinct merge-organisation number and setting id
     * key. Example: report data for settings 11, 11 and 12 give two keys, so two numbers are
     * requested in one batch. Numbers are handed out in the HashMap's key iteration order. A null
     * result, or a count that differs from the number of keys, throws and asks the user to
     * maintain the coding rule. An empty list returns an empty map without requesting any number.
     */
    public Map<String, String> batchQueryElimNumber(List<AdjustReportData> reportDataList) {
        Map<String, String> result = new HashMap<>(16);

        reportDataList.forEach(r -> result.put(ac.getMergeOrgNumber() +
                "&" + r.getTmplSetting().getId(), null));

        int nullSize = result.size();
        if (nullSize > 0) {
            // A blank intrreportentity object with the current createtime is passed to the coding
            // rule service as the source record for the batch.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number =
                    CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, nullSize);
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。",
                        "CheckRecordHelper_1", "fi-bcm-business"));
            }
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; i++) {
                result.put(keys.get(i), number[i]);
            }
        }
        return result;
    }

    /*构建抵销分录头*/
    private DynamicObject buildAdjustHeader(AdjustReportData reportData, String adjustNum, List<DynamicObject> AdjustLingMapping) {

        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        Date nowTime = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The global id is set here, before saving, because the detail lines store it as their
        // adjust value and the pruning in saveAdjustInfo compares against it.
        long adjustId = GlobalIdUtil.genGlobalLongId();
        elimInfo.set("id", adjustId);
        elimInfo.set("name", reportData.getAdjname());
        elimInfo.set("model", tmplSetting.getModelId());
        elimInfo.set("scenario", ac.getScenarioId());
        elimInfo.set("year", tmplSetting.getYearId());
        elimInfo.set("period", tmplSetting.getPeriodId());
        // The audit trail id is the one taken from the setting's Bn entry in
        // changeDynamicObjectToEntity.
        elimInfo.set("audittrail", tmplSetting.getAudittrailId());
        elimInfo.set("modifier", userId);//分录修改人
        elimInfo.set("modifytime", nowTime);//分录修改时间
        // Creator, submitter, ratifier and reviewer all receive the current user and the same
        // time, since the header is written directly in audit status.
        elimInfo.set("creator", userId);
        elimInfo.set("createtime", nowTime);
        elimInfo.set("submitter", userId);
        elimInfo.set("submittime", nowTime);
        elimInfo.set("ratifier", userId);
        elimInfo.set("ratifytime", nowTime);
        elimInfo.set("reviewer", userId);
        elimInfo.set("reviewtime", nowTime);
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);

        elimInfo.set("iscontinuous", null);
        // The process member is looked up by the setting's process id. Its number is stored on the
        // header and also decides the business type below.
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(tmplSetting.getModelId()),
                tmplSetting.getProcessId());
        elimInfo.set("process", processMember.getNumber()); //分录流程
        elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status()); //状态为审核状态

        elimInfo.set("balancetype", 1);
        // Linkage type 1 becomes auto-create and 0 becomes manual; any other value becomes a
        // common adjustment. Only auto-create headers go through linkage building in
        // saveAdjustInfo.
        if (tmplSetting.getLinkageType() == 1) {//联动生成
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus()); //联动生成
        } else if (tmplSetting.getLinkageType() == 0) {//手工生成
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
        } else {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }

        elimInfo.set("description", ResManager.loadKDString("抵销底稿生成", "AdjustRecordHelper_09", "fi-bcm-business"));
        elimInfo.set("entity", tmplSetting.getMergeOrgId());
        elimInfo.set("extendfrom", null);
        elimInfo.set("belongorg", tmplSetting.getMergeOrgId());
        //根据流程类型获取业务类型
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(processMember.getNumber()));
        elimInfo.set("journaltype", tmplSetting.getJournalType());
        elimInfo.set("templatecatalog", null);
        elimInfo.set("checkstatus", "1");

        elimInfo.set("multiplecurrency", "0");//多币种:否
        elimInfo.set("cvtbeforecurrency", Long.valueOf(0));//折算前币种:0

        elimInfo.set("sourcetype", Integer.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue()));
        elimInfo.set("number", adjustNum);
        elimInfo.set("entrysource", "0");
        elimInfo.set("linkagelinksource", Integer.valueOf(0));

        // Common dimension rows get sequences 0 to 4 in the order year, period, scenario, process
        // and currency.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type,
                ac.getAllDims().get(PresetConstant.FY_DIM).getLong("id"), tmplSetting.getYearId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type,
                ac.getAllDims().get(PresetConstant.PERIOD_DIM).getLong("id"), tmplSetting.getPeriodId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type,
                ac.getAllDims().get(PresetConstant.SCENE_DIM).getLong("id"), ac.getScenarioId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type,
                ac.getAllDims().get(PresetConstant.PROCESS_DIM).getLong("id"), tmplSetting.getProcessId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.CURRENCY_DIM).getLong("id"),
                tmplSetting.getCurrencyId(), seq++));
        // The data sort row is added as sequence 5 only when the context supports data sort and
        // the setting's Bn entry supplied a non-zero data sort id.
        if (ac.isSpptdatasort() && tmplSetting.getDatasortId() != 0) {
            commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.DATASORT_DIM).getLong("id"), tmplSetting.getDatasortId(), seq++));
        }

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        //公共维度
        List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM,
                PresetConstant.CURRENCY_DIM, PresetConstant.DATASORT_DIM);
        int seqspread = 0;
        // Every dimension of the model outside the common list gets a spread row with a null
        // member, numbered from 0 in the key order of the context's dimension map.
        for (String dim : ac.getAllDims().keySet()) {
            if (!commonDims.contains(dim)) {
                spreadmembentry.add(getSpreadDimDynamicObject(typespread,
                        ac.getAllDims().get(dim).getLong("id"), null, seqspread++));
            }
        }

        return elimInfo;
    }

    /**
     * Queues a mapping that links one id to the header, where the business type tells what the id
     * is: a setting id or a worksheet row id. It refers to the header object itself, and
     * saveAdjustInfo reads the id back through elim.id when pruning. Nothing is saved here.
     */
    private void genLinkAdjustMapping(Long modelId, Long linkId, String bizType,
                                      DynamicObject elimInfo, List<DynamicObject> AdjustLingMapping) {

        DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        rowDataMapping.set("model", modelId);
        rowDataMapping.set("linkid", linkId);
        rowDataMapping.set("elim", elimInfo);
        rowDataMapping.set("biztype", bizType);

        AdjustLingMapping.add(rowDataMapping);
    }

    /*构建抵销分录体*/
    private DynamicObjectCollection buildAdjustEntry(DynamicObject header, AdjustReportData reportData, int i) {

        //全部维度（不区分公共和动态维度），将number和code放入同一个map
        Map<String, String> dimNumbers = ac.getAllDims().values()
                .stream()
                .collect(Collectors.toMap(k -> k.getBoolean("issysdimension") ? k.getString("number").toLowerCase() : k.getString("fieldmapped").toLowerCase(), v -> v.getString("number")));
        //分录明细实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);

        //遍历分录数据
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        for (AdjustReportData.Entry entryData : reportData.getEntries()) {

            AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();

            // The account is resolved first because its drcrdirect property sets the sign of
            // summoney.
            Long accoutId = getMemberIdBySign(reportData.getAccount(), tmplSettingEntry, "account", dimNumbers);
            boolean isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader
                    .findMemberById(ac.getModelId(), "bcm_accountmembertree", accoutId)
                    .getProperty("drcrdirect"));
            BigDecimal entrydebelimvalue = entryData.getDebitAmount();
            BigDecimal entrycreelimvalue = entryData.getCreditAmount();
            if (entrydebelimvalue.compareTo(BigDecimal.ZERO) == 0 &&
                    entrycreelimvalue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Example: a debit of 100 and a credit of 0 give summoney 100 for a debit-positive
            // account and -100 for any other account.
            BigDecimal sumMoney = isDc ? entrydebelimvalue.subtract(entrycreelimvalue) : entrycreelimvalue.subtract(entrydebelimvalue);

            DynamicObject dyn = new DynamicObject(entityType, null);

            // dseq keeps the template entry sequence so that the final sort can restore the
            // configured order that the HashSet lost.
            dyn.set("dseq", entryData.getTmplSettingEntry().getSeq());
            dyn.set("adjust", header.getLong("id")); //抵销分录行关联表头分录
            dyn.set("model", tmplSetting.getModelId()); //多维模型
            dyn.set("scenario", ac.getScenarioId()); //情景
            dyn.set("year", tmplSetting.getYearId()); //年度
            dyn.set("period", tmplSetting.getPeriodId()); //期间
            dyn.set("process", tmplSetting.getProcessId()); //抵销分录行关联模板流程

            dyn.set("audittrail", getMemberIdBySign(reportData.getAudittrail(), tmplSettingEntry, "audittrail", dimNumbers));  //审计线索
            // Entity, our-company and inter-company organisations are chosen per entry between the
            // row's buyer and seller; see getOrgIdByDimType.
            dyn.set("entity", getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData)); //组织
            dyn.set("merge", tmplSetting.getMergeOrgId()); //合并组织

            dyn.set("mycompany", getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM, reportData, entryData)); //我方组织
            //非内部往来将内部交易对手的组织修改为内部往来NONE
            dyn.set("internalcompany", getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM, reportData, entryData));//往来组织
            dyn.set("account", accoutId);  //科目=抵销分录行配置科目
            dyn.set("changetype", getMemberIdBySign(reportData.getChangetype(), tmplSettingEntry, "changetype", dimNumbers)); // 变动类型
            dyn.set("currency", tmplSetting.getCurrencyId()); //币种
            dyn.set("multigaap", getMemberIdBySign(reportData.getMultigaap(), tmplSettingEntry, "multigaap", dimNumbers)); // 准则
            dyn.set("datasort", getMemberIdBySign(reportData.getDatasort(), tmplSettingEntry, "datasort", dimNumbers)); // 数据来源
            dyn.set("dim1", getMemberIdBySign(reportData.getDim1(), tmplSettingEntry, "dim1", dimNumbers)); //动态维度1
            dyn.set("dim2", getMemberIdBySign(reportData.getDim2(), tmplSettingEntry, "dim2", dimNumbers)); //动态维度2
            dyn.set("dim3", getMemberIdBySign(reportData.getDim3(), tmplSettingEntry, "dim3", dimNumbers)); //动态维度3
            dyn.set("dim4", getMemberIdBySign(reportData.getDim4(), tmplSettingEntry, "dim4", dimNumbers)); //动态维度4
            dyn.set("dim5", getMemberIdBySign(reportData.getDim5(), tmplSettingEntry, "dim5", dimNumbers)); //动态维度5
            dyn.set("dim6", getMemberIdBySign(reportData.getDim6(), tmplSettingEntry, "dim6", dimNumbers)); //动态维度6
            dyn.set("description", tmplSetting.getName()); //描述=分录设置名称
            dyn.set("entrysource", Integer.valueOf(1));
            dyn.set("checkrecordentry", tmplSettingEntry.getId());
            // The group number ties all lines of one report data together under the shared header,
            // one group per index passed in by saveAdjustInfo.
            dyn.set("groupnum", "G" + i);//组号
            dyn.set("debit", entrydebelimvalue); //借方合并报表金额=底稿借方金额
            dyn.set("credit", entrycreelimvalue); //贷方合并报表金额=底稿贷方金额
            dyn.set("summoney", sumMoney);

            dyn.set("differ", 0D);
            dyn.set("isdefaultcurrency", "1");
            dyn.set("linksource", Integer.valueOf(0));

            // One invalid line discards the whole report data. checkAdjust has already logged why,
            // and saveAdjustInfo treats the null as no lines.
            if (!checkAdjust(dyn, dimNumbers, reportData, tmplSettingEntry)) {
                return null;
            }
            col.add(dyn);
        }
        col.sort(Comparator.comparing(e -> e.getInt("dseq")));  //抵销分录排序按照分录设置中的分录顺序
        return col;
    }

    /**
     * Dimensions that checkAdjust validates on each detail line. Audit trail and the three
     * organisation fields are not in the list, so they are not checked there.
     */
    private final List<String> CHECK_DIM =
            Lists.newArrayList("account", "changetype", "datasort", "multigaap",
                    "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    /**
     * Validates each listed dimension that the model has. The member stored on the line must exist
     * in that dimension's member tree, be a leaf and have a real storage type. For the account,
     * the account-offset property must also be true. The first failure is logged with the setting
     * number, business type and entry, and returns false.
     */
    private boolean checkAdjust(DynamicObject dyn, Map<String, String> dimNumbers, AdjustReportData reportData,
                                AdjustTmplSetting.Entry tmplSettingEntry) {
        String modelNum = MemberReader.findModelNumberById(ac.getModelId());
        for (String dimNum : CHECK_DIM) {
            if (!dimNumbers.containsKey(dimNum)) continue;

            long memberId = dyn.getLong(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(
                    ac.getModelId(), MemberReader.getEntityNumberByDim(modelNum, dimNumbers.get(dimNum)), memberId);
            // The account check runs before the generic check; an account that passes it is still
            // tested by the generic rule below.
            if ("account".equals(dimNum)) {
                boolean isaccountoffset = node.getProperty("accountpart.isaccountoffset") != null &&
                        Boolean.parseBoolean(node.getProperty("accountpart.isaccountoffset").toString());
                if (IDNumberTreeNode.NotFoundTreeNode != node && node.isLeaf() && isaccountoffset &&
                        StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                    continue;
                } else {
                    log.error(String.format("分录明细被移除，科目不符合存储或者不共享的抵消明细节点，当前值：%s_%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",
                            node.getNumber(), node.getName(), node.isLeaf(), isaccountoffset, node.getStorageType(),
                            reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                    return false;
                }
            }
            // NotFoundTreeNode fails here as well, so a member id of 0 or one from another
            // dimension makes the line invalid.
            if (IDNumberTreeNode.NotFoundTreeNode != node && node.isLeaf() &&
                    StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                continue;
            } else {
                log.error(String.format("分录明细被移除，%s不符合存储或者不共享的明细节点，当前值：%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",
                        dimNumbers.get(dimNum), node.getNumber(), node.getName(), node.isLeaf(), node.getStorageType(),
                        reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取维度成员id，分录配置为$Cur时按底稿中的成员编码查找
     *
     * @param memberNum        当前维度的值
     * @param tmplSettingEntry 分录配置
     * @param sign             当前要获取的维度
     * @param dimNumbers       维度缓存
     * @return 当前维度对应的成员id
     */
    private Long getMemberIdBySign(String memberNum,
                                   AdjustTmplSetting.Entry tmplSettingEntry, String sign,
                                   Map<String, String> dimNumbers) {
        // Each dimension uses the same rule. When the model has the dimension and the entry's
        // configured member number is "$Cur", the id is looked up in the worksheet by the row's
        // member number. Otherwise the id configured on the entry is used. Example: an account
        // entry set to "$Cur" with a row account "1001" gives the id of member 1001; an entry set
        // to a fixed account gives that account's id. An unknown sign leaves the id at 0.
        Long id = 0L;
        if ("account".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getAccountNum())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getAccount();
        } else if ("audittrail".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getAudittrailNum())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getAudittrail();
        } else if ("dim1".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim1Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim1();
        } else if ("dim2".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim2Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim2();
        } else if ("dim3".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim3Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim3();
        } else if ("dim4".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim4Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim4();
        } else if ("dim5".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim5Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim5();
        } else if ("dim6".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim6Num())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDim6();
        } else if ("datasort".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDatasortNum())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getDatasort();
        } else if ("multigaap".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getMultigaapNum())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getMultigaap();
        } else if ("changetype".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getChangetypeNum())
                    ? MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    dimNumbers.get(sign), memberNum).getId() : tmplSettingEntry.getChangetype();
        }

        // Rejects a null, 0, -1 or 30 id only for dimensions the model has; for a dimension it
        // lacks, the value is returned unchecked.
        if ((id == null || id == 0 || id == -1 || id == 30)
                && dimNumbers.containsKey(sign)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("分录设置[%s]维度的当前成员未找到符合条件的具体成员。",
                            "AdjustRecordService_5", "fi-bcm-business"), dimNumbers.get(sign)));
        }
        if (id == null) id = 0L;
        return id;
    }

    /**
     * 根据维度类型获取计算组织
     */
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {

        // Entity type "1" selects the buyer's organisation id and any other value selects the
        // seller's. The ids were already resolved against the entity version by findOrgIdByNum.
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            // 组织
            String entityType = entryData.getTmplSettingEntry().getEntity();
            return "1".equals(entityType) ? reportData.getBuyerOrgId() :
                    // 卖方组织
                    reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {
            //我方组织

            if (ac.isExistsMyCompanyDim()) {//判断是否存在我方单位维度
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();
                String myCompanyNum = "1".equals(myCompanyType) ? reportData.getBuyerOrgNumber() :
                        // 卖方组织
                        reportData.getSalerOrgNumber();
                IDNumberTreeNode mycompany = MemberReader
                        .findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                                DimTypesEnum.MYCOMPANY.getNumber(), myCompanyNum);
                if (mycompany.getId() == -1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business"), myCompanyNum));
                }
                return mycompany.getId();
            }
            return 0L;
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {
            //往来组织

            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();

            String myCompanyNum;
            // Opposite-company type "1" picks the buyer, "2" the seller, and any other value the
            // member ICNone. The chosen number must exist in the inter-company dimension, or the
            // method throws.
            if ("1".equals(icCompanyType)) {
                myCompanyNum = reportData.getBuyerOrgNumber();
            } else if ("2".equals(icCompanyType)) {
                // 卖方组织
                myCompanyNum = reportData.getSalerOrgNumber();
            } else {
                myCompanyNum = "ICNone";
            }

            IDNumberTreeNode icMember = MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                            DimTypesEnum.INTERCOMPANY.getNumber(), myCompanyNum);
            if (icMember.getId() == -1) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business"), myCompanyNum));
            }
            return icMember.getId();
        }
        // Any other dimension type gives 0.
        return 0L;
    }

    /**
     * One common-dimension row of a header, holding the dimension id, member id and sequence.
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", Integer.valueOf(seq));
        return dynaObj;
    }

    /**
     * One spread-dimension row of a header. buildAdjustHeader always passes a null member id.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", Integer.valueOf(seq));
        return dynaObj;
    }

    /**
     * Throws when the merge organisation may not change adjustments. If model parameter CM012 is
     * on, both parts of the period status pair must be true; the messages treat the first as the
     * data period and the second as the adjustment period. Whatever the parameter, an organisation
     * whose AllInOneUtils submit state is set is rejected too.
     */
    private void checkOrgPeriodOpen(String orgNum) {
        boolean periodManage = ConfigServiceHelper.getBoolParam(ac.getModelId(), "CM012");
        if (periodManage) {
            Pair<Boolean, Boolean> periodStatusPair =
                    PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(ac.getModelId(), orgNum, ac.getScenarioId(),
                            ac.getYearId(), ac.getPeriodId());
            if (!periodStatusPair.p1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。",
                                "AdjustRecordService_2", "fi-bcm-business"), orgNum));
            }
            if (!periodStatusPair.p2) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。",
                                "AdjustRecordService_3", "fi-bcm-business"), orgNum));
            }
        }
        if (AllInOneUtils.isSubmitted(ac.getModelId(), orgNum, ac.getScenarioId(),
                ac.getYearId(), ac.getPeriodId())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("合并组织 %s 对应的智能合并默认币流程已提交，操作失败。",
                            "AdjustRecordService_4", "fi-bcm-business"), orgNum));
        }
    }
}
