/*
 * Copies audited source adjustment entries, meaning a header plus its detail rows, into target
 * organizations as new shared entries, and records each copy on the source header's shareentry
 * rows. shareEntry takes a distributed lock, picks the source headers for one process, validates
 * them, then builds a helper and calls createShareEntry. That method first loads headers and rows
 * into exitsData and maps each header to the target orgs that qualify. It then copies headers and
 * rows, converts currency, prunes rows by tree path, and saves inside a transaction. All of these
 * steps share the instance tables, so their order matters, and a second call on the same instance
 * would still see the first run's data.
 */
package kd.fi.bcm.business.adjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustShareCheckValidator;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合并方案分录共享：将源分录复制到共享组织下，生成共享分录
 */
public class CslSchemeAdjustShareHelper {
    private static final Log logger = LogFactory.getLog(CslSchemeAdjustShareHelper.class);

    // 分录ID -> 共享组织ID
    private Multimap<Long, Long> commonSettingOrgs;

    // 是否覆盖
    private boolean isCover;

    // 是否同步到明细数据
    private boolean needSycMdd;

    /**
     * Taken from the first loaded header in filterAdjustHeader; later used for member lookups,
     * operation logs and the MDD sync. It stays null if no header loads.
     */
    private Long modelId;
    
    /**
     * Keyed by source header id and filled in copyAdjustHeader, true when the header's entrysource
     * equals SOURCE_LINKAGE. doCopyEntry reads it to mark every copied row of such a header with
     * entrysource 3.
     */
    private Map<Long, Boolean> isLinkPageMap = new HashMap<>(); //记录是否是联动页面批量调整生成的分录

    /**
     * Entity identifiers passed to load, query, delete and metadata lookups throughout the class.
     */
    private static final String adjustForm = "bcm_rptadjust";

    private static final String adjustDataForm = "bcm_rptadjustdata";

    private static final String orgForm = "bcm_entitymembertree";

    /**
     * Field names on detail rows: convert reads entryrowtype to filter rows, and doCopyEntry
     * writes entrysource.
     */
    private static final String ENTRYROWTYPE = "entryrowtype";

    private static final String ENTRYSOURCE = "entrysource";

    // 表单标识 -> 数据ID -> 已加载的数据
    private Table<String, Long, DynamicObject> exitsData = HashBasedTable.create();
    
    //共享组织 -> 源明细组织 -> 共享组织下对应的组织
    private Table<Long/*belongorgid*/, Long/*sourceorgid*/, Long/*targetorgid*/> belong2source2shareOrgId = HashBasedTable.create();
    
    /**
     * Source header id → groupnum → the loaded detail rows of that group. Each group is checked as
     * one unit against every target org in filterAdjustGroupEntryRow, so one failing row excludes
     * its whole group.
     */
    private Table<Long /* adjustId*/, String /* groupNum*/, List<DynamicObject> /* adjust data*/> adjust2Group2entry = HashBasedTable.create();
    
    //直接复制并替换明细组织的分录ID
    private Set<Long> directCopyId = Sets.newLinkedHashSet();
    
    //分录复制,存放 adjId -》orgId-》shareadjid 三元结构
    private Table<Long /* adjustId*/, Long /* orgId*/, Long /* shareAdjid*/> adjust2org2adjust = HashBasedTable.create();
    
    //adjust id -》 orgid - 》 adjustid 
    private Table<Long, Long, Long> waitCopyAdjustId2OrgId2ShareId;
    
    //adjust data id ->org 
    private Multimap<Long, Long> adjustEntryId2ShareOrg = ArrayListMultimap.create();
    
    /**
     * Cache of org objects by id, filled from header belongorg, row entity and the id/number/name
     * query of target orgs. handleOriginAdjustHeader reads target org names from it.
     */
    private Map<Long, DynamicObject> orgId2Dynamic = Maps.newHashMap();
    
    //处理失败的分录ID
    private Set<Long> errorIds = Sets.newHashSet();
    
    /**
     * Clones source headers and rows; the clone's id, number, org and header reference are then
     * overwritten before it is queued for saving.
     */
    private CloneUtils cloneUtils = new CloneUtils(true, true);
    
    /**
     * Returned by createShareEntry. addError adds error infos to it, and saveAdjustHeaderAndEntry
     * adds the ids of the shared headers it saved plus the bill count.
     */
    private OperationResult result = new OperationResult();

    /**
     * Form id → objects to persist. Holds the modified source headers from
     * handleOriginAdjustHeader, the new shared headers and the new rows; the save loop tells the
     * two header kinds apart by entrysource.
     */
    private Multimap<String, DynamicObject> waitSaveData = ArrayListMultimap.create();
    
    /**
     * Source header id → target org ids whose share failed after the source's shareentry was
     * already updated. saveAdjustHeaderAndEntry removes these orgs from the source's shareentry
     * rows.
     */
    private Multimap<Long, Long> failedSourceId2ShareOrg = ArrayListMultimap.create();
    
    /**
     * Ids of previously shared headers that are replaced in this run. They are deleted together
     * with their rows after the save, unless dealShareFail2Revert or filterData takes them back
     * out.
     */
    private Set<Long> deleteIds = Sets.newHashSet();
    
    /**
     * Old shared header id → its source header id, so a failing source can restore the shares it
     * had before.
     */
    private Map<Long, Long> delId2SourceAdjs = new HashMap<>(16);
    
    /**
     * Looked up once per instance; createInstance on these types builds the id-only references set
     * on headers and rows.
     */
    private MainEntityType adjustHeaderEntityType = MetadataServiceHelper.getDataEntityType(adjustForm);

    private MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType(orgForm);

    private MainEntityType entryDataEntityType = MetadataServiceHelper.getDataEntityType(adjustDataForm);
    
    /**
     * New generated header number → source header number. addError uses it to report failures of
     * copied headers under the source number, and filterData uses it to walk back from a shared
     * header to its source.
     */
    private Map<String, String> copy2SourceNumberMap = new HashMap<>();

    /**
     * Run log shared with the caller; success and failure counts and messages go here.
     */
    private AdjRecordLog adjLog;
    
    /**
     * Both services are built in the constructor from the model, scenario, year and period in
     * paramMap; convert uses them for currency translation and rate-difference rows.
     */
    private AdjustConvertService adjConvert;
    
    private AdjustRateDiffCreateService ardiffor;
    
    /**
     * 静态入口方法，用于共享分录逻辑
     */
    public static OperationResult shareEntry(long modelId, long srcOrgId, long targetOrgId, long scenarioId,
        long yearId, long periodId, long processId) {

        // The key combines model, scenario, year, period, process and the source→target pair, so
        // runs over the same pair contend for one lock while other pairs run independently. The
        // key is passed through encrypt.ecode before it becomes the lock name.
        String orgNumLockKey =
            String.format("/shareEntry/%s/%s/%s/%s/%s/(%s->%s)", modelId, scenarioId, yearId, periodId, processId,
                srcOrgId, targetOrgId);
        Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
        DynamicObject record = null;
        try (DLock lock = DLock.create(encrypt.ecode(orgNumLockKey))) {
            AdjRecordLog log = new AdjRecordLog();
            try {
                // If the lock is not obtained within the wait, the body is skipped. The method
                // then ends the log and returns an empty OperationResult with no error info.
                if (lock.tryLock(1)) {
                    try {
                        // Only audited headers of this process whose entrysource is SOURCE or
                        // SOURCE_LINKAGE are candidates, which matches the sources
                        // copyAdjustHeader accepts.
                        QFBuilder qf = new QFBuilder("process", "=", processId);

                        qf.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
                        qf.add("adjust.entrysource", "in", new String[]{ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()});
                        
                        // Every found header id maps to the single targetOrgId. The same multimap
                        // is handed to the validators and to the helper as commonSettingOrgs.
                        Multimap<Long, Long> commonSettingOrgs = ArrayListMultimap.create();
                       
                        AdjustQueryServiceHelper
                            .queryAdjustIds(modelId, scenarioId, yearId, periodId, Sets.newHashSet(srcOrgId), qf.toList())
                            .forEach(adjust -> commonSettingOrgs.put(adjust, targetOrgId));
                        
                        //记录日志信息
                        record = AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.SHAREOPERATION,
                            modelId, scenarioId, yearId, periodId, commonSettingOrgs.size());
                        log.loadRecord(record, ResManager
                            .loadKDString("来源规则生成的共享分录日志：", "CslSchemeAdjustShareHelper_17", "fi-bcm-business"));
                        log.startLog();
                        // With nothing to share, a warning result is returned at once; the finally
                        // blocks still release the lock, stamp endtime and end the log.
                        if (commonSettingOrgs.isEmpty()) {
                            String msg = ResManager.loadKDString("没有可共享的分录", "CslSchemeAdjustShareHelper_16", "fi-bcm-business");
                            log.addWarningMsg(msg);
                            OperationResult operationResult = new OperationResult();
                            operationResult.addErrorInfo(new OperateErrorInfo(msg, ErrorLevel.Warning, 0L));
                            return operationResult;
                        }
                        // ids is a live keySet view of commonSettingOrgs, so the removeIf below
                        // deletes headers that failed validation from the multimap itself, and the
                        // helper sees only validated headers.
                        Set<Long> ids = commonSettingOrgs.keySet();
                        // Validation runs the share check, the non-empty data check, the dimension
                        // member check and the permission check with org checking skipped, all
                        // with the target org and the mapping in the context.
                        OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(modelId,
                            new ArrayList<>(ids), e -> {
                                e.setValidateResult(new OperationResult());
                                e.setAdjLog(log);
                                e.getCtx().addUserObject("selectorgid", targetOrgId);
                                e.getCtx().addUserObject("commonSettingOrgs", commonSettingOrgs);
                                e.setOperationKey(AdjustOperTypeEnum.SHAREOPERATION.getOperation());
                                e.addValidator(new AdjustShareCheckValidator());
                                e.addValidator(new AdjustCheckDataNotNullValidator());
                                e.addValidator(new AdjustCheckDimMemValidator());
                                e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
                            });
                        // If no header passed, nothing is shared, but tempResult still receives
                        // the count message below.
                        if (tempResult.getSuccessPkIds().size() > 0) {
                            ids.removeIf(pk -> !tempResult.getSuccessPkIds().contains(pk));
                            // 下面已经基于源已经校验完毕 直接共享
                            Map<String, Object> f7Map = new HashMap<>(16);
                            f7Map.put("model", modelId);
                            f7Map.put("scenario", scenarioId);
                            f7Map.put("year", yearId);
                            f7Map.put("yearId", yearId);
                            f7Map.put("period", periodId);
                            f7Map.put("periodId", periodId);
                            String modelNum = MemberReader.findModelNumberById(modelId);
                            IDNumberTreeNode fyMemberById = MemberReader.findFyMemberById(modelNum, yearId);
                            f7Map.put("yearNum", fyMemberById.getNumber());
                            // Runs in cover mode with MDD sync on; the same f7Map serves as both
                            // the constructor's paramMap and the createShareEntry argument.
                            CslSchemeAdjustShareHelper helper =
                                new CslSchemeAdjustShareHelper(commonSettingOrgs, true, true, f7Map, log);
                            OperationResult operationResult = helper.createShareEntry(f7Map);
                            // Share errors are merged into the validation result, so the caller
                            // gets both kinds of failure in one object.
                            if (operationResult.getAllErrorInfo() != null && operationResult.getAllErrorInfo().size() > 0) {
                                operationResult.getAllErrorInfo().forEach(tempResult::addErrorInfo);
                            }
                        }
                        // The message carries the log's shared and failed counts as JSON, for
                        // example {"shared":2,"failed":1}.
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("shared", log.getSuccessConut().get());
                        resultJson.put("failed", log.getFailedCount());
                        tempResult.setMessage(resultJson.toJSONString());
                        return tempResult;
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (Throwable e) {
                // Any throwable is caught here after the inner finally has unlocked. The log is
                // marked as error with zero successes, and the method falls through to return an
                // empty OperationResult.
                log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(e));
                log.setSuccessConut(0);
                log.setStatus(AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
                logger.error(e);
            } finally {
                // record stays null when the lock was not obtained or the failure came before the
                // record was created.
                if (record != null) {
                    record.set("endtime", TimeServiceHelper.now());
                }
                log.endLog();
            }
        }
        return new OperationResult();
    }
    
    /**
     * 构造函数，初始化共享分录所需的参数
     */
    public CslSchemeAdjustShareHelper(Multimap<Long, Long> commonSettingOrgs, boolean isCover, boolean needSycMdd,
        Map<String, Object> paramMap, AdjRecordLog adjLog) {
        // The constructor only stores state and builds the conversion services. All of the work
        // happens in createShareEntry.
        this.commonSettingOrgs = commonSettingOrgs;
        this.isCover = isCover;
        this.needSycMdd = needSycMdd;
        this.paramMap = paramMap;
        this.adjLog = adjLog;
        // The map values are cast to Long, so callers must put boxed Long values under these keys.
        adjConvert = new AdjustConvertService((Long) paramMap.get("model"),(Long) paramMap.get("scenario"),
            (Long) paramMap.get("year"), (Long) paramMap.get("period"));
        ardiffor = new AdjustRateDiffCreateService((Long) paramMap.get("model"),(Long) paramMap.get("scenario"),
            (Long) paramMap.get("year"), (Long) paramMap.get("period"));
    }
 
    /**
     * Runs preparation and creation in that order and returns the shared result. The argument is
     * used by convert, while getAllVersionOrgCollection and sync2MDD read the map stored by the
     * constructor.
     */
    public OperationResult createShareEntry(Map<String, Object> paramMap) {
        // 前期过滤 
        filterAndPrepareData(paramMap);
        
        // 处理分录共享逻辑
        doCreateShareEntry(paramMap);
        
        return result;
    }
    
    /**
     * 过滤与准备数据
     * 该方法的主要作用是：
     * 1. 根据条件过滤分录头
     * 2. 查询并分组调整分录
     * 3. 根据规则过滤调整分录
     * 参数 paramMap 包含了一系列必要的参数，用于过滤和准备数据
     */
    private void filterAndPrepareData(Map<String, Object> paramMap) {
        // The order is required: queryAndGroupAdjustEntry reads the headers this step puts in
        // exitsData, and filterAdjustEntry needs both the grouped rows and directCopyId.
        filterAdjustHeader(paramMap);

        queryAndGroupAdjustEntry();

        filterAdjustEntry();
    }

    /**
     * 过滤调整分录头信息
     *
     * @param paramMap 包含过滤参数的映射
     */
    private void filterAdjustHeader(Map<String, Object> paramMap) {
        // 获取所有需要调整的头信息ID
        Set<Long> allAdjustIds = commonSettingOrgs.keySet();

        // 根据ID加载调整头信息
        DynamicObject[] adjustHeader = BusinessDataServiceHelper.load(allAdjustIds.toArray(), adjustHeaderEntityType);

        // 如果有调整头信息
        if (adjustHeader.length > 0) {
            // 设置模型ID，取第一个头信息的模型ID
            modelId = adjustHeader[0].getDynamicObject("model").getLong("id");

            // 遍历每个调整头信息进行处理
            Stream.of(adjustHeader).forEach(row -> {
                // 如果该调整头ID已在错误集合中，则跳过此条记录
                if (errorIds.contains(row.getLong("id"))) {
                    // The lambda return skips only this header.
                    return;
                }

                // 如果需要更改明细分录的组织
                if (needChangeEntryOrg(row)) {
                    // 直接复制
                    directCopyId.add(row.getLong("id"));
                } else {
                    // For headers that are not copied directly, the source belongorg is cached so
                    // later org lookups find it.
                    DynamicObject orgDyn = row.getDynamicObject("belongorg");
                    orgId2Dynamic.put(orgDyn.getLong("id"), orgDyn);
                }

                // 将记录添加到存在数据集合中
                exitsData.put(adjustForm, row.getLong("id"), row);
            });
        }
    }

    /**
     * 判断是否需要改变调整分录的组织ID
     *
     * 此方法基于旧的表头动态对象判断是否需要更改条目组织ID，主要是根据业务类型进行判断
     *
     * @param oldHeaderDyn 旧的表头动态对象，包含业务类型信息
     * @return 返回true表示需要改变条目组织ID，否则返回false
     */
    private static boolean needChangeEntryOrg(DynamicObject oldHeaderDyn) {
        // True for six business types. Their headers go to directCopyId: each copied row gets the
        // target org as both entity and merge, with no per-org mapping or subtree check. For
        // example, a header whose bussnesstype is ADJUSTCROSSLEVEL is copied directly.
        return BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
            || BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
            || BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
            || BusinessTypeEnum.OFFSETSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype"))
            ||  BusinessTypeEnum.EADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"))
            || BusinessTypeEnum.RADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"));
    }
    
    /**
     * 添加错误信息
     *
     * @param row 包含错误信息的数据行对象
     * @param errorMsg 错误信息描述
     * @param entryKey 错误条目的键值
     */
    private void addError(DynamicObject row, String errorMsg, String entryKey) {
        // 创建操作错误信息对象
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        // 设置错误信息对应的主键值
        errorInfo.setPkValue(row.get("id"));
        // For a copied header the map gives the source number, so the message reads like "SRC001:
        // reason" rather than naming the new number. Besides the result and log entries, this
        // marks the id in errorIds, writes a FAIL operation log and reverts pending deletions.
        String number = row.getString("number");
        // 设置错误信息内容，包括原始数据编号和具体错误信息
        errorInfo.setMessage(String.format("%s: %s", copy2SourceNumberMap.containsKey(number)? copy2SourceNumberMap.get(number):number, errorMsg));
        // 设置错误级别为错误
        errorInfo.setErrorLevel(ErrorLevel.Error.name());
        // 将错误信息添加到结果集中
        result.addErrorInfo(errorInfo);

        // 将出错的行ID添加到错误ID集合中
        errorIds.add(row.getLong("id"));
        // 将错误信息记录到日志中
        adjLog.addErrorMsg(errorInfo.getMessage());
        // 记录操作日志，标记该操作失败
        writeOpLog(row, ResultStatusEnum.FAIL.getName());
        // 处理共享失败的回退逻辑
        dealShareFail2Revert(row, entryKey);
    }
    
    /**
     * 查询并分组调整录入项
     * 此方法的主要作用是根据调整记录的头信息，查询并分组相关的调整录入项
     * 它首先获取调整记录的头信息，然后根据这些信息查询对应的录入项，并进行分组处理
     * 最后，将分组后的调整录入项存储到相应的数据结构中，以便后续处理
     */
    private void queryAndGroupAdjustEntry() {
        // 获取调整记录的头信息
        Map<Long, DynamicObject> adjustHeaderRow = exitsData.row(adjustForm);
        
        // 如果头信息为空，则直接返回
        if (adjustHeaderRow.size() <= 0) {
            // With no headers loaded there is nothing to group; filterAdjustEntry then returns
            // early too.
            return;
        }

        // 构建查询条件，根据调整记录ID查询相关的录入项
        QFilter adjustQF = new QFilter("adjust.id", "in", adjustHeaderRow.keySet());
        // Ids are queried first and then fully loaded, so the grouping below works on complete row
        // objects with their adjust and entity references.
        DynamicObjectCollection query = QueryServiceHelper.query(adjustDataForm, "id", new QFilter[] {adjustQF});
        
        // 如果查询结果为空，则直接返回
        if(CollectionUtils.isEmpty(query)) {
            return;
        }
        // 提取录入项的ID
        Object[] entryIds = query.stream().map(v -> v.getLong("id")).toArray();
        
        // 根据录入项ID加载录入项数据
        DynamicObject[] adjustEntrys = BusinessDataServiceHelper.load(entryIds, entryDataEntityType);
        
        // 遍历录入项数据，按调整记录ID和分组编号进行分组
        Stream.of(adjustEntrys).forEach(row -> {
            // 获取调整记录的头信息
            DynamicObject adjustHeaderDyn = row.getDynamicObject("adjust");
            // 获取分组编号
            String groupNum = row.getString("groupnum");
            // 获取调整记录的分组录入数据
            List<DynamicObject> groupEntry = adjust2Group2entry.get(adjustHeaderDyn.getLong("id"), groupNum);
            // 如果分组录入数据为空，则创建新的列表
            if (groupEntry == null) {
                // Table.get returns null for a missing cell. The new list is put once and then
                // filled in place, because the table holds the same reference.
                groupEntry = Lists.newArrayList();
                // 将新的分组录入数据存储到相应位置
                adjust2Group2entry.put(adjustHeaderDyn.getLong("id"), groupNum, groupEntry);
            }
            // 将录入项添加到当前分组
            groupEntry.add(row);
            // 获取组织维度数据
            DynamicObject orgDyn = row.getDynamicObject("entity");
            // 存储组织维度和组织对象的映射
            orgId2Dynamic.put(orgDyn.getLong("id"), orgDyn);
            // 记录存在数据的详细信息
            exitsData.put(adjustDataForm, row.getLong("id"), row);
        });
    }
    
    /**
     * 过滤调整分录
     *
     * 此方法用于过滤和分组调整分录，主要目的是根据调整头和目标组织的关系，确定是否需要复制分录
     * 如果不存在调整分录，则不进行任何操作
     */
    private void filterAdjustEntry() {
        // 如果调整分录为空，则直接返回
        if (adjust2Group2entry.size() <= 0) {
            // Without grouped rows, no header reaches adjust2org2adjust, and doCreateShareEntry
            // later logs the empty mapping.
            return;
        }
        
        // 获取共享目标组织的ID集合
        Collection<Long> shareOrgIds = commonSettingOrgs.values();
        // 查询共享目标组织的基本信息
        DynamicObjectCollection shareDynCollection = QueryServiceHelper.query(orgForm, 
            "id, number, name", new QFilter("id", "in", shareOrgIds).toArray());
        // 将共享目标组织的信息存入映射
        shareDynCollection.forEach(sd -> orgId2Dynamic.put(sd.getLong("id"), sd));

        // 初始化分录组织包含关系的缓存
        Multimap<Long/*orgId*/,Long/*entityid*/> shareOrgContainsEntityCache = ArrayListMultimap.create();
        // 初始化分录非组织包含关系的缓存
        Multimap<Long/*orgId*/,Long/*entityid*/> shareOrgNotContainsEntityCache = ArrayListMultimap.create();
        // 过滤分录组，记录共享组织和各个分录组的关系
        adjust2Group2entry.cellSet().forEach(c -> filterAdjustGroupEntryRow(shareOrgContainsEntityCache, shareOrgNotContainsEntityCache ,c));
        
        // 遍历调整分录头，对未找到分组的分录头添加错误信息
        adjust2Group2entry.rowKeySet().forEach(key -> {
            // Headers that at least one group qualified for are fine. Only headers that have rows
            // are checked here; headers without rows are caught later in handleOriginAdjustHeader.
            if (adjust2org2adjust.containsRow(key)) {
                return;
            }
            
            final DynamicObject adjustDyn = exitsData.get(adjustForm, key);
            addError(adjustDyn, ResManager.loadKDString("分录中未找到符合条件的分录分组", "CslSchemeAdjustShareHelper_2", "fi-bcm-business"),
                "shareadjust.id");
        });
    }

    /**
     * 过滤调整组分录行
     * 此方法用于过滤调整分录组中的每一行，确定哪些分录需要进行拷贝生成
     * 它通过分析分录的组织结构和共享组织之间的关系来决定
     *
     * @param shareOrgContainsEntityCache 存储共享组织与分录实体之间包含关系的缓存
     * @param shareOrgNotContainsEntityCache 存储共享组织与分录实体之间不包含关系的缓存
     * @param c 表格单元格，包含调整分录ID、分组号和对应的分录数据
     */
    private void filterAdjustGroupEntryRow(Multimap<Long/*orgId*/,Long/*entityId*/> shareOrgContainsEntityCache, Multimap<Long/*orgId*/,Long/*entityId*/> shareOrgNotContainsEntityCache, Table.Cell<Long, String, List<DynamicObject>> c) {
        // 获取调整分录ID
        Long adjustId = c.getRowKey();
        // 获取与调整分录对应的共享组织ID集合
        Collection<Long> tempShareOrgIds = commonSettingOrgs.get(adjustId);
        // 获取分录行数据
        List<DynamicObject> adjustEntries = c.getValue();

        // 遍历共享组织ID集合，验证每个组织是否需要拷贝生成
        tempShareOrgIds.forEach(shareOrgId -> {
            // 获取共享组织的详细信息
            DynamicObject shareOrgDyn = orgId2Dynamic.get(shareOrgId);
            // 如果共享组织为空，则不进行后续处理
            if (shareOrgDyn == null) {
                // A target org missing from the org query is skipped silently for this group.
                return;
            }
            // 直接复制的分录无需校验组织
            boolean linkageCompare = directCopyId.contains(adjustId);
            // Direct-copy headers map every group to every target org without checking the org
            // tree.
            if (linkageCompare) {
                genMappingData(adjustId, adjustEntries, shareOrgId);
               return;
            }
            // 验证共享组织是否需要拷贝生成
            String mergenumber = exitsData.row(adjustForm).get(adjustId).getString("entity.number");
            boolean validateShareContainsEntityEntryFlag =
                checkShareOrgContainsEntryEntity(mergenumber,shareOrgContainsEntityCache, shareOrgNotContainsEntityCache, adjustEntries, shareOrgDyn);
            // 如果共享组织包含实体列表，则生成映射数据
            if (validateShareContainsEntityEntryFlag) {
                // A header is mapped to a target when at least one of its groups passes. Rows of
                // groups that fail are never added to adjustEntryId2ShareOrg, so they are not
                // copied.
                genMappingData(adjustId, adjustEntries, shareOrgId);
            }
        });
    }
    
    /**
     * 生成数据映射关系
     *
     * @param adjustId 调整ID
     * @param adjustEntries 调整项列表
     * @param shareOrgId 共享组织ID
     */
    private void genMappingData(Long adjustId, List<DynamicObject> adjustEntries, Long shareOrgId) {
        // 将调整ID和共享组织ID之间的关系存储到adjust2org2adjust映射中
        adjust2org2adjust.put(adjustId, shareOrgId, 0L /*暂时 用于共享分录字段 的值填充*/);
        // 将每个调整记录与共享组织ID存储到adjustEntryId2ShareOrg映射中
        adjustEntries.forEach(entry -> adjustEntryId2ShareOrg.put(entry.getLong("id"), shareOrgId));
    }

    /**
     * 检查共享组织是否包含所有分录实体
     *
     * @param shareOrgContainsEntityCache 已知共享组织包含分录实体的缓存
     * @param shareOrgNotContainsEntityCache 已知共享组织不包含分录实体的缓存
     * @param adjustEntries 要检查的调整分录列表
     * @param shareOrgDyn 共享组织的动态对象
     * @return 如果共享组织包含所有分录实体返回true，否则返回false
     */
    private boolean checkShareOrgContainsEntryEntity(String mergenumber,
        Multimap<Long/*orgId*/,Long/*entityId*/> shareOrgContainsEntityCache, Multimap<Long/*orgId*/,Long/*entityId*/> shareOrgNotContainsEntityCache,
        List<DynamicObject> adjustEntries, DynamicObject shareOrgDyn) {
        // 使用包装类来保持检查结果
        ObjectWapper<Boolean> containsFlag = new ObjectWapper<>(true);

        // 遍历调整分录列表，检查每个分录的实体是否被共享组织包含
        adjustEntries.forEach(entry ->{
            // 如果已经确定共享组织不包含所有的实体，则不再检查后续分录
            if (!containsFlag.get()) {
                // Once one row fails, the remaining rows are not checked, and the lambda return
                // acts as a loop continue. An empty list leaves the flag true.
                return;
            }

            DynamicObject entryOrg = entry.getDynamicObject("entity");

            // 检查共享组织是否已经记录包含该实体
            boolean isShareContainsEntryOrgs = shareOrgContainsEntityCache.containsEntry(shareOrgDyn.getLong("id"),
                entryOrg.getLong("id"));
            if (isShareContainsEntryOrgs) {
                // Example: a group with entities A and B for target T. A is already in the
                // contains cache and is skipped. B is unknown, so the tree is checked; if the
                // check fails, B goes into the not-contains cache and the flag turns false, which
                // makes the whole group fail.
                return;
            }

            // 检查共享组织是否已经记录不包含该实体
            boolean isShareNotContainsEntryOrgs = shareOrgNotContainsEntityCache.containsEntry(shareOrgDyn.getLong("id"),
                entryOrg.getLong("id"));
            if (isShareNotContainsEntryOrgs) {
                // A cached negative result ends the group check as a failure without querying
                // again.
                containsFlag.set(!isShareNotContainsEntryOrgs);
                return;
            }

            // 验证共享组织是否包含分录实体
            isShareContainsEntryOrgs = validateShareContainsEntryOrgs(mergenumber, entryOrg, shareOrgDyn);

            // 根据验证结果更新缓存和结果
            if (isShareContainsEntryOrgs) {
                shareOrgContainsEntityCache.put(shareOrgDyn.getLong("id"), entryOrg.getLong("id"));
            } else {
                shareOrgNotContainsEntityCache.put(shareOrgDyn.getLong("id"), entryOrg.getLong("id"));
            }
            // Caching the result for either outcome lets the same pair in another group, header or
            // target loop skip validateShareContainsEntryOrgs.
            containsFlag.set(isShareContainsEntryOrgs);
        });

        // 返回共享组织是否包含所有分录实体的布尔值
        return containsFlag.get();
    }

    /**
     * 创建共享分录记录
     * 本方法主要处理共享分录的创建逻辑，包括复制分录头和分录行、转换数据、过滤数据和保存数据
     *
     */
    private void doCreateShareEntry(Map<String, Object> paramMap) {
        // With no qualifying header/org pair, the log is marked as failed with zero successes and
        // nothing is copied or saved. The result keeps only the errors recorded while filtering.
        if (adjust2org2adjust.size() <= 0) {
            adjLog.addErrorMsg(
                ResManager.loadKDString("分录头-共享组织-共享分录词典为空。", "CslSchemeAdjustShareHelper_3", "fi-bcm-business"));
            adjLog.setSuccessConut(0);
            adjLog.setStatus(3);
            return;
        }
        //复制分录头
        copyAdjustHeader();
        
        //复制分录行
        copyEntry();
        
        //转换
        convert(paramMap);
        
        //过滤数据
        filterData();

        //保存数据
        PlatUtil.executeWithTX(tx -> saveData());
    }
    
    /**
     * 过滤待保存的共享分录数据
     *
     * 校验共享分录的组织路径，移除不符合要求的分录，并清理源分录中待删除的共享记录
     */
    private void filterData() {
        // These maps let each shared row be traced back to its source: ids of all orgs involved,
        // source org number → id, source header number → id, shared header id → number and
        // belongorg, and source header id → belongorg number.
        List<Long> orgIds = new ArrayList<>(16);

        Map<String,Long> sourceNum2OrgId = new HashMap<>(16);

        Map<String,Long> sourceAdjNum2Id_sr = new HashMap<>(16);

        Map<Long,String> adjId2Num_sh = new HashMap<>(16);

        Map<Long,Long> adjId2belongOrgId_sh = new HashMap<>(16);

        Map<Long,String> adjId2belongNum = new HashMap<>(16);

        // Source headers contribute their belongorg and their number so a shared row can reach the
        // source's owning org.
        for (DynamicObject value : exitsData.row(adjustForm).values()) {
            orgIds.add(value.getLong("belongorg.id"));
            sourceNum2OrgId.put(value.getString("belongorg.number"),value.getLong("belongorg.id"));
            adjId2belongNum.put(value.getLong("id"),value.getString("belongorg.number"));
            sourceAdjNum2Id_sr.put(value.getString("number"),value.getLong("id"));
        }

        for (DynamicObject value : exitsData.row(adjustDataForm).values()) {
            orgIds.add(value.getLong("entity.id"));
            sourceNum2OrgId.put(value.getString("entity.number"),value.getLong("entity.id"));
        }
        // waitSaveData holds both modified source headers and new shared headers, so adjId2Num_sh
        // also covers source ids; only shared ids resolve through copy2SourceNumberMap.
        for (DynamicObject value : waitSaveData.get(adjustForm)) {
            orgIds.add(value.getLong("belongorg.id"));
            adjId2Num_sh.put(value.getLong("id"),value.getString("number"));
            adjId2belongOrgId_sh.put(value.getLong("id"),value.getLong("belongorg.id"));
        }
        for (DynamicObject value : waitSaveData.get(adjustDataForm)) {
            orgIds.add(value.getLong("entity.id"));
        }

        Map<Long,String> orgId2LongNumbers = new HashMap<>(16);

        Map<Long,String> orgId2Numbers = new HashMap<>(16);

        // One query resolves number and longnumber for every org collected above.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
            "id,number,longnumber", new QFilter[] {new QFilter("id", "in", orgIds)});

        for (DynamicObject object : doc) {
            orgId2LongNumbers.put(object.getLong("id"),object.getString("longnumber"));
            orgId2Numbers.put(object.getLong("id"),object.getString("number"));
        }

        Set<Long> hasEntryAdjs = new HashSet<>(16);

        Set<String> toDelEntrys = new HashSet<>(16);

        Table<Long, String, List<TreePathNode>> adjId2Group2Node = HashBasedTable.create();

        //关联过程下的分录, 需要效验父子级
        waitSaveData.get(adjustDataForm)
            .stream()
            .forEach(data -> {

                long adjId = data.getLong("adjust.id");

                String number = orgId2Numbers.get(data.getLong("entity.id"));

                String longnumber = orgId2LongNumbers.get(data.getLong("entity.id"));

                // Chain: the row's shared header id → shared header number → source number →
                // source header id → source belongorg number.
                String sourceBelongNum = adjId2belongNum.get(sourceAdjNum2Id_sr.get(copy2SourceNumberMap.get(adjId2Num_sh.get(adjId))));

                // The source path is that of the source-side org with the same number as the row's
                // entity; sourceNum2OrgId mixes header belongorgs and row entities keyed by
                // number.
                String sourceLongnumber = orgId2LongNumbers.get(sourceNum2OrgId.get(number));

                // Only rows under a related process that have a same-numbered org on the source
                // side are path-checked; all other rows pass unchanged.
                if (!(OrgRelaProcessMembPool.isRelaProcess(data.getString("process.number")))||StringUtils.isEmpty(sourceLongnumber)) {
                    return;
                }

                /**
                 * 验证：
                 * 合并父级调整时候,效验 当前返回的blonumber下 分录的数据视图:
                 * 要求: 对于同一个返回分类下的所有分录, 返回分录顺序中 获取共同上级节点
                 * 1.如果不存在,则直接返回错误
                 * 2.如果存在,那么该共同上级节点下 源数据中的层级 必须 完全等于 target数据中对应的层级
                 */

                String[] sourceStrs1 = sourceLongnumber.split("!"+sourceBelongNum+"!");
                // Longnumbers are treated as "!"-separated number paths. For a source
                // "Entity!G!S1!A" with source belong S1, the split gives ["Entity!G","A"]. The
                // share path "Entity!G!T1!A" split on "!A!" has no match, so it stays whole.
                String[] shareStrs1 = longnumber.split("!"+number+"!");

                String treePath = "";

                String belongOrg = "";

                if (sourceStrs1.length > 1 && shareStrs1.length > 0) {
                    String[] shareStrs2 = shareStrs1[0].split(String.valueOf('!'));

                    // Walks the row's share path upward and grows treePath until it is no longer a
                    // substring of the source path. For the example, the walk gives "!A" (found in
                    // the source), then "!T1!A" (not found), so belongOrg becomes T1. The loop
                    // stops at index 1 and never visits the root segment.
                    for (int i = shareStrs2.length - 1; i >= 1; i--) {
                        if ("Entity".equals(shareStrs2[i])) {
                            treePath = shareStrs2[i] + treePath;
                        } else {
                            treePath = '!' + shareStrs2[i] + treePath;
                        }
                        if (!sourceLongnumber.contains(treePath)) {
                            belongOrg = shareStrs2[i];
                            break;
                        }
                    }
                }

                String groupNum = data.getString("groupnum");

                // Arguments land in the constructor as shortLongnumber = treePath and belongNumber
                // = belongOrg. Nodes are grouped per shared header and groupnum, because the check
                // applies to a whole group.
                TreePathNode node1 = new TreePathNode(data.getLong("id"),adjId,longnumber,treePath,sourceLongnumber,belongOrg, sourceBelongNum ,groupNum);

                List<TreePathNode> nodes1 = adjId2Group2Node.get(adjId,groupNum);

                if (nodes1 == null) {
                    nodes1 = Lists.newArrayList();
                    nodes1.add(node1);
                    adjId2Group2Node.put(adjId,groupNum,nodes1);
                } else {
                    nodes1.add(node1);
                }

            });
        //效验共享父级规则
        for (Map.Entry<Long, Map<String, List<TreePathNode>>> entry : adjId2Group2Node.rowMap().entrySet()) {
            for (Map.Entry<String, List<TreePathNode>> group2NodeEntry : entry.getValue().entrySet()) {
                List<TreePathNode> nodes = group2NodeEntry.getValue();
                // The common ancestor is taken over every row of the group. It must equal the
                // number of the shared header's belongorg, or the whole group fails.
                String pathNodeNum = TreePathNode.getCommonPathNode(nodes);
                //共同父级节点须为共享分录的归属组织
                String belongNum_sh = orgId2Numbers.get(adjId2belongOrgId_sh.get(entry.getKey()));

                if (!pathNodeNum.equals(belongNum_sh)) {
                    for (TreePathNode node : nodes) {
                        addErrorRecord(node.adjId +"",ResManager.loadKDString("寻找共同上级，过程中路径不能完全相同。","CslSchemeAdjustShareHelper_4", "fi-bcm-business"));
                        // The key is the header id concatenated with the groupnum; every row of
                        // the group is removed by the same key further down.
                        toDelEntrys.add(node.adjId+node.group);
                        continue;
                    }
                } else {
                    //比较共同父级下的共享路径与源路径
                    for (TreePathNode node : nodes) {
                        // Example: with source "Entity!G!S1!A" and belong S1, sourceStr is "S1!A".
                        // With share "Entity!G!T1!A" and common T1, shareStr is "T1!A". Neither
                        // startsWith nor contains matches, so the row passes. A share path
                        // "Entity!G!T1!S1!A" would give "T1!S1!A", which contains "!S1!A" and
                        // fails.
                        String[] sourceStrs = node.sourceLongnumber.split("!"+node.sourcebelongNumber+"!");
                        String[] shareStrs = node.longnumber.split("!"+pathNodeNum+"!");

                        if (!(sourceStrs.length > 0 && shareStrs.length > 0)) {
                            continue;
                        }
                        //生成条件
                        String sourceStr = sourceStrs.length == 1 ? node.sourcebelongNumber : node.sourcebelongNumber + "!" + sourceStrs[1];
                        // A split of length 1 means the common node is not followed by "!" in the
                        // row's path, so it is not a proper ancestor of the row.
                        if (pathNodeNum.isEmpty() || shareStrs.length == 1) {
                            addErrorRecord(node.adjId +"",ResManager.loadKDString("没有找到共同父级。","CslSchemeAdjustShareHelper_5", "fi-bcm-business"));
                            toDelEntrys.add(node.adjId+node.group);
                            continue;
                        }
                        String shareStr = pathNodeNum + '!' + shareStrs[1];
                        if (shareStr.startsWith(sourceStr) || shareStr.contains('!' + sourceStr)) {
                            addErrorRecord(node.adjId +"",ResManager.loadKDString("共享路径和源路径不能完全相同。","CslSchemeAdjustShareHelper_6", "fi-bcm-business"));
                            toDelEntrys.add(node.adjId+node.group);
                            continue;
                        }
                    }
                }
            }
        }

        // All path messages are written to the run log, and the status is set to 3.
        if (!errorResult.isEmpty()){
            adjLog.setStatus(3);
            new StringBuilder();
            for (Map.Entry<String, String> entry : errorResult.entrySet()) {
                adjLog.addErrorMsg(entry.getKey() + ":" + entry.getValue());
            }
        }

        // Removes every row of each group marked above; the header itself is dropped later only if
        // no row is left.
        waitSaveData.get(adjustDataForm).removeIf(data -> {
            long adjId = data.getLong("adjust.id");
            String groupNum = data.getString("groupnum");
            if (toDelEntrys.contains(adjId+groupNum)) {
                return true;
            }
            return false;
        });

        //存储有明细分录的分录头
        waitSaveData.get(adjustDataForm).stream().forEach(d -> {
            hasEntryAdjs.add(d.getLong("adjust.id"));
        });

        // Ids recorded as failed are kept out of deletion.
        deleteIds.removeAll(errorIds);

        //移除没有明细分录的共享分录头
        waitSaveData.get(adjustForm).removeIf(d -> {
            if (!"1".equals(d.getString("entrysource"))) {
                return false;
            }

            if (hasEntryAdjs.contains(d.getLong("id"))) {
                return false;
            }

            addError(d, ResManager.loadKDString("该分录没有符合共享要求的明细分录","CslSchemeAdjustShareHelper_7", "fi-bcm-business"),"shareAdjust");

            // 如果这个源分录也不存在 对应的 分录 也是需要 回退对应的分录共享信息
            DynamicObjectCollection dys = d.getDynamicObjectCollection("shareentry");
            // The single back-reference row set in copyAdjustHeader holds the source id. Whether
            // the stored value is an object or a raw id decides which org id is recorded as
            // failed.
            if (!dys.isEmpty() && dys.get(0).get("shareadjust") instanceof DynamicObject) {
                failedSourceId2ShareOrg
                    .put(dys.get(0).getLong("shareadjust"), dys.get(0).getLong("belongorg.id"));
            } else {
                failedSourceId2ShareOrg
                    .put(dys.get(0).getLong("shareadjust"), d.getLong("belongorg.id"));
            }
            return true;
        });

        Map<Long, DynamicObject> adjustHeader = exitsData.row(adjustForm);
        
        // On the source headers of this run, shareentry rows still pointing at a share queued for
        // deletion are removed. In cover mode this drops the old rows that the new rows replace.
        for(Map.Entry<Long, DynamicObject> entry : adjustHeader.entrySet()){
            Long adjustId = entry.getKey();
            
            if (!adjust2org2adjust.containsRow(adjustId)) {
                continue;
            }
            
            DynamicObject adjustDyn = entry.getValue();
            
            DynamicObjectCollection shareEntry = adjustDyn.getDynamicObjectCollection("shareentry");
            
            assert shareEntry != null : ResManager.loadKDString("获取的共享分录为空", "CslSchemeAdjustShareHelper_8", "fi-bcm-business");
            if (CollectionUtils.isNotEmpty(shareEntry)) {
                Iterator<DynamicObject> iterator = shareEntry.iterator();
                while(iterator.hasNext()){
                    DynamicObject next = iterator.next();
                    Object shareadjust = next.get("shareadjust");
                    if(shareadjust instanceof DynamicObject){
                        DynamicObject shareAdjustDyn = next.getDynamicObject("shareadjust");
                        if (shareAdjustDyn != null && deleteIds.contains(shareAdjustDyn.getLong("id"))) {
                            iterator.remove();
                        }
                    }else if(shareadjust instanceof Long){
                        if(deleteIds.contains(shareadjust)){
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Header id as string → latest path-check message; filterData copies its entries to the log.
     */
    private Map<String,String> errorResult = new HashMap<>();

    /**
     * Keeps one message per header id, and a later message replaces the earlier one.
     */
    private void addErrorRecord(String number, String msg) {
        String oldMsg = errorResult.get(number);
        oldMsg = StringUtils.isEmpty(oldMsg) ? "" : msg;
        errorResult.put(number, msg);
    }

    /**
     * One shared detail row in the path check: its share and source longnumbers, the treePath and
     * belong node found while walking upward, and its group. allPNode lists the row's ancestors
     * from nearest to farthest.
     */
    public static class TreePathNode {
        private long id;

        private long adjId;

        private String longnumber;

        private String sourceLongnumber;

        private String shortLongnumber;

        private String belongNumber;

        private String sourcebelongNumber;

        private String group;

        private List<String> allPath = new ArrayList<>(16);

        private List<String> allPNode = new ArrayList<>(16);

        public TreePathNode(long id, long adjId, String longnumber, String shortLongnumber, String sourceLongnumber, String belongNumber, String sourcebelongNumber, String group) {
            this.id = id;
            this.adjId = adjId;
            this.longnumber = longnumber;
            this.shortLongnumber = shortLongnumber;
            this.sourceLongnumber = sourceLongnumber;
            this.belongNumber = belongNumber;
            this.sourcebelongNumber = sourcebelongNumber;
            this.group = group;

            initAllPath();
        }

        /**
         * Example "Entity!G!T1!A": allPath becomes ["!A", "!A!T1", "!A!T1!G", "!A!T1!G!Entity"]
         * and allPNode becomes [T1, G]. The row's own segment and any "Entity" segment are kept
         * out of allPNode.
         */
        public final void initAllPath() {
            String[] strs = longnumber.split("!");
            StringBuilder sb = new StringBuilder();

            for (int i = strs.length - 1; i >= 0; i--) {
                sb.append("!");
                sb.append(strs[i]);
                if (i != strs.length - 1 && !strs[i].equals("Entity")) {
                    allPNode.add(strs[i]);
                }
                allPath.add(sb.toString());
            }
        }

        /**
         * A single node yields its nearest ancestor. For several nodes, the ancestors shared by
         * every neighbouring pair are intersected, and getIndex picks among them. An empty list
         * yields "".
         */
        public static String getCommonPathNode(List<TreePathNode> nodes) {
            String commonNum = "";

            if (nodes.size() == 1) {
                commonNum = nodes.get(0).allPNode.get(0);
            } else if (!nodes.isEmpty()) {
                Set<String> pset = null;

                for (int  i = 0; i < nodes.size() - 1; i++) {
                    TreePathNode curtNode = nodes.get(i);
                    TreePathNode nextNode = nodes.get(i + 1);
                    if (pset == null) {
                        pset = CollectionUtil.intersectionObject(curtNode.allPNode, nextNode.allPNode);
                    } else {
                        pset.retainAll(CollectionUtil.intersectionObject(curtNode.allPNode, nextNode.allPNode));
                    }
                }
                commonNum = getIndex(nodes, pset);
            }
            return commonNum;
        }

        /**
         * Picks the candidate with the smallest index in the first node's ancestor list, meaning
         * the nearest one, but rejects any candidate that appears as "!X!" in a node's source path
         * and retries without it. Example: rows A and B under T1 under G give candidates {T1, G}.
         * T1 wins unless a source path contains "!T1!", in which case G is tried the same way;
         * once no candidates are left it returns "".
         */
        public static String getIndex(List<TreePathNode> nodes, Set<String> pset) {
            int index = 1000;

            String commonNum = "";

            if (CollectionUtils.isEmpty(pset)) {
                return commonNum;
            }

            for (String s : pset) {
                int i = nodes.get(0).allPNode.indexOf(s);
                if (i >= 0 && index > i) {
                    index = i;
                    commonNum = nodes.get(0).allPNode.get(index);
                }
            }

            for (TreePathNode node : nodes) {
                if (node.sourceLongnumber.contains("!" + commonNum + "!")) {
                    pset.remove(commonNum);
                    commonNum = getIndex(nodes, pset);
                }
            }
            return commonNum;
        }

        /**
         * Returns the shared belong number when both nodes have one. Otherwise it returns the
         * first segment, counted from the root end of the other path, that also occurs in this
         * path. For Entity!G!T1!A against Entity!G!T2!B this is Entity.
         */
        public String getCommonPathNode(TreePathNode node) {
            if (belongNumber.equals(node.belongNumber)) {
                return belongNumber;
            }
            List<String> ls = Lists.newArrayList(longnumber.split("!"));

            String[] strs = node.longnumber.split("!");

            for(String s : strs){
                if(ls.contains(s)){
                    return s;
                }
            }
            return belongNumber;
        }

        public long getId() {
            return id;
        }

        public String getShortLongnumber() {
            return shortLongnumber;
        }
    }
    
    /**
     * 复制分录头信息，包括处理原始分录头信息和构建等待复制的数据表。
     */
    private void copyAdjustHeader() {
        // The table of new ids is kept in a field because replaceAdjustHeader reads it later while
        // rows are copied.
        waitCopyAdjustId2OrgId2ShareId = handleOriginAdjustHeader();
        copyAdjustHeader(waitCopyAdjustId2OrgId2ShareId);
    }
    
    /**
     * 复制调整头部信息到新的调整头部
     * 此方法不返回任何值，新生成的分录头放入待保存数据集合中
     *
     * @param waitCopyAdjustId2OrgId2ShareId 等待复制的调整ID、组织ID和共享分录ID之间的映射表
     */
    private void copyAdjustHeader(Table<Long /* adjustId*/, Long /* orgId*/, Long /* shareAdjid*/> waitCopyAdjustId2OrgId2ShareId) {
        // 获取所有调整头部的数据
        Map<Long, DynamicObject> adjustHeader = exitsData.row(adjustForm);

        // 获取当前日期时间
        Date date = new Date();

        // 获取当前用户ID
        String userId = RequestContext.get().getUserId();
        
        // 遍历映射表，处理每个调整ID与组织ID之间的关系
        waitCopyAdjustId2OrgId2ShareId.cellSet().forEach(cell -> {
            // 从原始数据中获取当前调整的头部信息
            DynamicObject oldHeaderDyn = adjustHeader.get(cell.getRowKey());
            
            // 如果调整头部不是来自SOURCE，则记录错误并跳过
            if (!ElimHeaderSourceEnum.SOURCE.getValue().equals(oldHeaderDyn.getString("entrysource"))
            		&& !ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(oldHeaderDyn.getString("entrysource"))) {
                // Headers whose source is neither SOURCE nor SOURCE_LINKAGE are rejected and get
                // no copy; their rows then find no id in the table.
                addError(oldHeaderDyn, ResManager.loadKDString("共享分录不能再次共享。", "CslSchemeAdjustShareHelper_9", "fi-bcm-business"), "shareadjust");
            } else {
            	boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldHeaderDyn.getString("entrysource"));
            	isLinkPageMap.put(oldHeaderDyn.getLong("id"), isLinkPage);

                // 获取原始数据中的所属机构信息
                DynamicObject oldBelongOrg = oldHeaderDyn.getDynamicObject("belongorg");

                // 复制原始的调整头部数据
                DynamicObject newHeader = (DynamicObject) cloneUtils.clone(adjustHeaderEntityType, oldHeaderDyn);

                // 设置新的调整头部ID
                newHeader.set("id", cell.getValue());
                // 复制之后需要重新生成对应的编码
                String newNumber = CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime");
                // 记录 新老编码之间的关系
                copy2SourceNumberMap.put(newNumber, newHeader.getString("number"));
                newHeader.set("number",newNumber);
                // 创建并设置新的组织信息
                DynamicObject orgNew = (DynamicObject) orgEntityType.createInstance();
                orgNew.set("id", cell.getColumnKey());
                newHeader.set("belongorg", orgNew);
                if(newHeader.get("entity") != null){
                	newHeader.set("entity", orgNew); 
                }
              
                
                // 清空旧的调整查询json 数据
                newHeader.set("spreadjson", " ");
                
                newHeader.set("data"," ");

                // 更新创建人和修改人的信息
                newHeader.set("creator", userId);
                newHeader.set("createtime", date);
                newHeader.set("modifier", userId);
                newHeader.set("modifytime", date);
                // 联动来源清零
                newHeader.set("linkagelinksource", 0L);
                // 设置共享后分录的来源
                newHeader.set("entrysource", "1");


                // 复制原始的多币种数据
                newHeader.set("multiplecurrency", oldHeaderDyn.get("multiplecurrency"));
                
                // 设置所有共享组织名称
                newHeader.set("allshareorg", oldBelongOrg.get("name"));
                // 设置来源类型
                newHeader.set("sourcetype", Integer.valueOf(ElimRptAdjSourceTypeEnum.SHARE.getValue()));
                // 设置源调整编码
                newHeader.set("extendfrom",oldHeaderDyn.getString("number"));
                
                // The copy keeps exactly one shareentry row pointing back to the source: shareorg
                // is the source's belongorg and shareadjust is the source id. convert and
                // filterData read this row to find the source.
                DynamicObjectCollection newshareentry = newHeader.getDynamicObjectCollection("shareentry");
                // 清除所有旧的共享分录
                newshareentry.clear();
                
                // 设置源分录所属组织为共享组织
                DynamicObject addNew = newshareentry.addNew();
                // 设置共享组织ID
                addNew.set("shareorg", oldBelongOrg.getLong("id"));
                // 设置共享分录ID
                addNew.set("shareadjust", oldHeaderDyn.getLong("id"));
                // 将新头部数据加入待保存数据集合
                waitSaveData.put(adjustForm, newHeader);
            }
        });
    }
    
    /**
     * 处理原始分录头信息，生成新的ID并返回映射表
     *
     * @return 映射表，包含调整ID到组织ID以及共享分录ID的映射
     */
    private Table<Long, Long, Long> handleOriginAdjustHeader() {
        int index = 0;
        // One id per header/org cell of adjust2org2adjust, drawn in order across all headers.
        // Example: two headers with two orgs each reserve four ids; the first header takes ids 0
        // and 1, the second takes 2 and 3.
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(adjust2org2adjust.size());
        // 获取调整头部的所有信息
        Map<Long, DynamicObject> adjustHeader = exitsData.row(adjustForm);
        Table<Long, Long, Long> result = HashBasedTable.create();

        for (Map.Entry<Long, DynamicObject> entry : adjustHeader.entrySet()) {
            Long adjustId = entry.getKey();

            // 如果调整头部信息中不包含相关映射，则生成错误报告并跳过本次循环
            if (!adjust2org2adjust.containsRow(adjustId)) {
                // No target org qualified for this header, so it fails and its pending deletions
                // are reverted.
                addError(entry.getValue(), ResManager.loadKDString("分录头-共享组织-共享分录词典不包含该分录", "CslSchemeAdjustShareHelper_10", "fi-bcm-business"), "shareadjust");
                continue;
            }

            // 获取该调整头部对应的组织分录关系
            Map<Long, Long> org2ShareAdjust = adjust2org2adjust.row(adjustId);
            DynamicObject adjustDyn = entry.getValue();

            StringBuilder allShareOrgBuilder = new StringBuilder();
            // shareOrgIds is a live view of this header's row in adjust2org2adjust, so removing an
            // org here also removes that cell from the table.
            Collection<Long> shareOrgIds = org2ShareAdjust.keySet();
            DynamicObjectCollection shareEntry = adjustDyn.getDynamicObjectCollection("shareentry");
            assert shareEntry != null : ResManager.loadKDString("获取的共享分录为空", "CslSchemeAdjustShareHelper_8", "fi-bcm-business");
            if (CollectionUtils.isNotEmpty(shareEntry)) {
                Iterator<DynamicObject> iterator = shareEntry.iterator();
                while (iterator.hasNext()) {
                    // Cover mode: each existing row for an org shared in this run has its old
                    // shared header queued for deletion and is left in place; filterData removes
                    // such rows later. New rows are then added below for every target org, and
                    // only those orgs end up in allshareorg.
                    if (isCover) {
                        // isCover为true时
                        DynamicObject next = iterator.next();
                        DynamicObject shareOrgDyn = next.getDynamicObject("shareorg");
                        if (shareOrgDyn == null) {
                            continue;
                        }
                        long shareOrgId = shareOrgDyn.getLong("id");
                        if (!shareOrgIds.contains(shareOrgId)) {
                            // 不在本次共享组织中，不处理
                            continue;
                        }
                        // 覆盖时删除该组织原有的共享分录
                        DynamicObject shareAdjustDyn = next.getDynamicObject("shareadjust");
                        if (shareAdjustDyn != null) {
                            deleteIds.add(shareAdjustDyn.getLong("id"));
                            delId2SourceAdjs.put(shareAdjustDyn.getLong("id"), adjustDyn.getLong("id"));
                        }
                        continue;
                    } else {
                        // isCover为false时
                        DynamicObject next = iterator.next();
                        DynamicObject shareOrgDyn = next.getDynamicObject("shareorg");
                        if (shareOrgDyn == null) {
                            continue;
                        }
                        long shareOrgId = shareOrgDyn.getLong("id");
                        // Non-cover mode: an existing row for a target org is reused. Its old
                        // share is queued for deletion, it gets a fresh id, and the org is dropped
                        // from shareOrgIds so no second row is added. Rows for other orgs are kept
                        // and their names stay in allshareorg.
                        if (shareOrgIds.contains(shareOrgId)) {
                            // 此组织已存在共享记录，复用该记录并删除原共享分录
                            shareOrgIds.remove(shareOrgId);
                            DynamicObject shareAdjustDyn = next.getDynamicObject("shareadjust");
                            if (shareAdjustDyn != null) {
                                deleteIds.add(shareAdjustDyn.getLong("id"));
                                delId2SourceAdjs.put(shareAdjustDyn.getLong("id"), adjustDyn.getLong("id"));
                            }
                            //覆盖 前面的分录
                            long shareAdjustId = genGlobalLongIds[index++];
                            next.set("shareadjust", shareAdjustId);
                            result.put(adjustId, shareOrgId, shareAdjustId);
                        }
                        allShareOrgBuilder.append(shareOrgDyn.getString("name")).append(',');
                    }
                }
            }
            // 其余共享组织新增共享记录
            ObjectWapper<Integer> indexWapper = new ObjectWapper<>(index);
            shareOrgIds.forEach(row -> {
                DynamicObject shareOrgDyn = orgId2Dynamic.get(row);
                DynamicObject addNew = shareEntry.addNew();
                addNew.set("shareorg", row);
                long shareAdjustId = genGlobalLongIds[indexWapper.get()];
                addNew.set("shareadjust",shareAdjustId);
                result.put(adjustId, row, shareAdjustId);
                // The name comes from the target org query done in filterAdjustEntry.
                allShareOrgBuilder.append(shareOrgDyn.getString("name")).append(',');
                indexWapper.set(indexWapper.get()+1);
            });
            index = indexWapper.get();
            setOriginAllShareOrgField(adjustDyn, allShareOrgBuilder);
            resetShareEntrySequence(shareEntry);
            // The modified source header is queued too, so its new shareentry rows and allshareorg
            // are saved with the copies.
            waitSaveData.put(adjustForm, adjustDyn);
        }
        return result;
    }
    
    /**
     * 设置原始分录所有共享组织字段
     * 该方法的主要目的是根据提供的StringBuilder对象构建共享组织列表，并将其设置到原始分录对象的相应字段中
     *
     * @param adjustDyn 原始分录对象，用于存储最终的共享组织列表
     * @param allShareOrgBuilder 用于构建共享组织列表的字符串构建器，最后一个字符可能为逗号
     */
    private void setOriginAllShareOrgField(DynamicObject adjustDyn, StringBuilder allShareOrgBuilder) {
        // Example: "T1,T2," becomes "T1,T2". An empty builder sets a single space.
        String tempStr = allShareOrgBuilder.toString();
        if (StringUtils.isNotEmpty(tempStr)) {
            // 去除最后一个逗号
            adjustDyn.set("allshareorg", tempStr.substring(0, tempStr.lastIndexOf(',')));
        } else {
            adjustDyn.set("allshareorg"," ");
        }
    }
    
    /**
     * 重新设置共享项的序列号
     *
     * @param shareEntry 共享项集合，包含多个共享项的动态对象
     * 此方法的主要目的是为共享项集合中的每个元素分配一个序列号，以确保它们的顺序正确
     */
    private void resetShareEntrySequence(DynamicObjectCollection shareEntry) {
        // Renumbers from 0 after rows were added, so seq follows list order.
        for (int i = 0; i < shareEntry.size(); i++) {
            DynamicObject sTemp = shareEntry.get(i);
            sTemp.set("seq", i);
        }
    }
    
    /**
     * 复制并处理调整数据
     * 此方法用于复制调整数据，并根据指定的条件对数据进行处理
     */
    private void copyEntry() {
        // 获取调整数据的键值对集合
        Map<Long, DynamicObject> adjustDataId2Dyn = exitsData.row(adjustDataForm);
        
        // 遍历每个调整数据项，并检查是否需要复制
        adjustDataId2Dyn.forEach((adjustDataId,adjustDataDyn) -> {
            // 判断是否需要复制当前调整数据项
            if (noNeedCopyEntry(adjustDataId)) {
                // Only rows of groups that qualified for at least one target org are copied.
                return;
            }
            // 执行复制操作
            doCopyEntry(adjustDataId,adjustDataDyn);
        });
    }
    
    /**
     * 判断是否不需要复制条目
     *
     * @param adjustDataId 条目的唯一标识
     * @return boolean 返回是否不需要复制条目
     */
    private boolean noNeedCopyEntry(Long adjustDataId) {
        // 如果条目ID在entryId到共享组织的映射中不存在，则表示不需要复制
        return !adjustEntryId2ShareOrg.containsKey(adjustDataId);
    }

    /**
     * 执行复制调整数据的方法
     *
     * @param adjustDataId 调整数据的ID
     * @param adjustDataDyn 调整数据的动态对象，包含了调整数据的详细信息
     */
    private void doCopyEntry(Long adjustDataId, DynamicObject adjustDataDyn) {
        // 获取与调整数据ID相关的共享组织ID集合
        Collection<Long> shareOrgIds = adjustEntryId2ShareOrg.get(adjustDataId);

        // 获取调整数据关联的旧调整分录头
        DynamicObject oldAdjustDyn = adjustDataDyn.getDynamicObject("adjust");
        long oldAdjustId = oldAdjustDyn.getLong("id");
	    // The value is unboxed here; it is set for each header that copyAdjustHeader accepted.
	    boolean isLinkPage = isLinkPageMap.get(oldAdjustId);

        // One clone per target org; each clone points to the shared header reserved for that org.
        shareOrgIds.forEach(shareOrgId -> {
            // 克隆调整数据的动态对象
            DynamicObject newEntry = (DynamicObject) cloneUtils.clone(entryDataEntityType, adjustDataDyn);
            // 替换新的动态对象中的调整分录头
            replaceAdjustHeader(oldAdjustId,shareOrgId,newEntry);
            // 判断是否需要替换实体，如果是直接复制的调整，则替换为目标组织
            if (needReplaceEntity(oldAdjustId)) {
                // Direct-copy headers put the target org itself on entity and merge; other rows
                // get the same-numbered org found under the target.
                replaceEntryEntity(shareOrgId,newEntry);
            } else {
                // 否则替换为共享组织下对应的组织
                replaceEntryEntity(shareOrgId,newEntry, adjustDataDyn);
            }

            if(isLinkPage){
            	 // Rows copied from a SOURCE_LINKAGE header get entrysource 3 on the row.
            	 newEntry.set(ENTRYSOURCE, 3);
            }
            // 转换我的公司变量
            transformMyCompanyVar(oldAdjustId, shareOrgId, newEntry);

            // 将新的调整数据保存到待保存数据集合中
            waitSaveData.put(adjustDataForm, newEntry);
        });

    }
    
    /**
     * 转换我的公司变量
     *
     * 若分录头的我的公司维度为关联组织变量，则将新分录的我的公司替换为共享组织对应的成员
     *
     * @param oldAdjustId 源调整ID
     * @param orgId 组织ID，用于确定需要操作的目标组织
     * @param newEntry 新的数据条目，用于设置变量的新值
     */
    private void transformMyCompanyVar(long oldAdjustId, long orgId, DynamicObject newEntry) {
        DynamicObject adjustHeader = exitsData.get(adjustForm, oldAdjustId);

        // 关联过程下不替换
        if (OrgRelaProcessMembPool.isRelaProcess(adjustHeader.getString("process"))) {
            // Under a related process the mycompany member is copied unchanged.
            return;
        }
        // Only the first mycompany entry of the header is looked at, and a zero member id ends the
        // search.
        for (DynamicObject e : adjustHeader.getDynamicObjectCollection("commembentry")) {

            if (!DimTypesEnum.MYCOMPANY.getNumber()
                .equals(e.getString("comdimension.number"))) {
                continue;
            }
            long commembid = e.getLong("commembid");
            if(commembid == 0L){break;}

            IDNumberTreeNode node = MemberReader
                .findMemberById(modelId.longValue(), "bcm_mycompanymembertree", commembid);

            // When the header's mycompany member is the RELATE_ENTITY variable, the row's
            // mycompany becomes the member whose number equals the target org's number. If no such
            // member exists, the cloned value stays.
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {

                IDNumberTreeNode orgNode =  MemberReader.findEntityMemberById(modelId, orgId);

                IDNumberTreeNode mc = MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());

                if (IDNumberTreeNode.NotFoundTreeNode != mc) {
                    newEntry.set("mycompany", BusinessDataServiceHelper
                        .loadSingle(mc.getId(), "bcm_mycompanymembertree"));
                }
               
            }

            break;
        }

    }

    /**
     * 替换新分录的调整分录头
     *
     * @param oldAdjustId 旧的调整编号ID
     * @param shareOrgId 共享组织ID
     * @param newEntry 新的实体动态对象
     */
    private void replaceAdjustHeader(long oldAdjustId, Long shareOrgId, DynamicObject newEntry) {
        // Looks up the id reserved for this source/org pair and sets an id-only header reference
        // on the copy.
        Long shareAdjustId = waitCopyAdjustId2OrgId2ShareId.get(oldAdjustId, shareOrgId);
        DynamicObject adjustNew = (DynamicObject) adjustHeaderEntityType.createInstance();
        adjustNew.set("id", shareAdjustId);
        newEntry.set("adjust", adjustNew);
    }

    /**
     * 判断是否需要替换实体
     *
     * @param oldAdjustId 旧的调整ID，用于检查是否属于直接复制的分录
     * @return boolean 返回一个布尔值，指示是否需要替换实体
     */
    private boolean needReplaceEntity(long oldAdjustId) {
        return directCopyId.contains(oldAdjustId);
    }
    
    /**
     * 替换实体分录的组织实体
     *
     * @param shareOrgId 共享组织的ID，用于标识组织实体
     * @param newEntry 新的数据实体，将要被更新的目标对象
     */
    private void replaceEntryEntity(Long shareOrgId, DynamicObject newEntry) {
        // 创建一个新的组织实体实例
        DynamicObject orgNew = (DynamicObject) orgEntityType.createInstance();
        // 设置组织实体的ID
        orgNew.set("id", shareOrgId);
        
        // 将新的组织实体设置为新数据实体的组织和合并组织
        newEntry.set("entity", orgNew);
        // Both entity and merge become the target org for direct copies.
        newEntry.set("merge", orgNew);
    }
    
    /**
     * 替换实体分录的组织和合并组织
     *
     * @param shareOrgId 共享组织的ID，用于设置合并组织
     * @param newEntry 新的实体分录对象，将要被更新
     * @param adjustDataDyn 原始的调整数据对象，用于获取源分录的组织
     */
    private void replaceEntryEntity(Long shareOrgId, DynamicObject newEntry, DynamicObject adjustDataDyn) {
        // 创建一个新的组织对象实例
        DynamicObject orgNew = (DynamicObject) orgEntityType.createInstance();
        
        // 获取原始调整数据中组织的ID
        Long sourceEntryOrgId = adjustDataDyn.getDynamicObject("entity").getLong("id");
        
        // 查找共享组织与源分录组织的映射关系，并设置给新对象
        orgNew.set("id", belong2source2shareOrgId.get(shareOrgId, sourceEntryOrgId));
        
        // 设置实体的分录组织为新的组织对象
        newEntry.set("entity", orgNew);
        
        // 创建一个新的组织对象实例用于合并组织，并设置其ID
        DynamicObject mergeNew = (DynamicObject) orgEntityType.createInstance();
        // entity becomes the org that validateShareContainsEntryOrgs mapped for this target and
        // source org, while merge becomes the target org.
        mergeNew.set("id", shareOrgId);
        
        // 设置实体的合并组织
        newEntry.set("merge", mergeNew);
    }
    
    /**
     * 转换数据方法
     *
     * 按共享组织的币种对共享分录进行折算，并在需要时生成汇率差异分录，
     * 转换失败时记录错误并标识该次共享失败。
     *
     * @param paramMap 包含模型信息、期间信息和年度信息等配置参数。
     */
    private void convert(Map<String, Object> paramMap) {
        // Groups new shared headers with their rows by header id. Source headers and rows of other
        // headers take no part in conversion.
        Map<Long, Map<String, Object>> groups = new HashMap<>();
        if (waitSaveData.size() > 0) {
            long modelId = waitSaveData.get(adjustForm).iterator().next().getLong("model.id");
            // 获取默认的转换汇率
            AdjustmentServiceHelper.getDefaultCvtRate(modelId);
            waitSaveData.get(adjustForm).forEach(adjust1 -> {
                // "1" marks headers made by copyAdjustHeader; "3" is matched here as well.
                if ("1".equals(adjust1.getString("entrysource")) || "3".equals(adjust1.getString("entrysource"))) {
                    Map<String, Object> group1 = new HashMap<>();
                    group1.put("adjust", adjust1);
                    groups.put(adjust1.getLong("id"), group1);
                }
            });
            waitSaveData.get(adjustDataForm).forEach(adjustData -> {
                Long adjustId = adjustData.getDynamicObject("adjust").getLong("id");
                Map<String, Object> group = groups.get(adjustId);
                if (group != null) {
                    List<DynamicObject> dataList = (List<DynamicObject>) group.get("adjustData");
                    if (dataList == null) {
                        dataList = new ArrayList<>();
                        group.put("adjustData", dataList);
                    }
                    dataList.add(adjustData);
                }
            });
            Map<Long, DynamicObject> orgId2Currency = new HashMap<>();
            List<DynamicObject> allConvData = new ArrayList<>();
            for (Map<String, Object> group : groups.values()) {
                List<DynamicObject> dataList = (List<DynamicObject>) group.get("adjustData");
                DynamicObject adjust = (DynamicObject) group.get("adjust");

                // 非关联过程不转换
                if (!OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                    // Outside related processes, rows pass through unchanged.
                    allConvData.addAll(dataList);
                    continue;
                }
                // 确定是否多币种
                boolean isMultiplecurrency = adjust.getBoolean("multiplecurrency");
                // 确定数据源分录的币种
                DynamicObject sourceCurrency = adjust.getDynamicObject("cvtbeforecurrency");
                // A header with cvtbeforecurrency was converted before, so its pre-conversion
                // amounts are the originals. Otherwise the first row's currency counts as the
                // source currency.
                boolean isCvtEntry;
                if (sourceCurrency != null) {
                    isCvtEntry = true;
                } else {
                    isCvtEntry = false;
                    // 如果数据源分录的币种为空，则取第一条分录的币种
                    sourceCurrency = dataList.get(0).getDynamicObject("currency");
                }

                Long belongorgId = adjust.getLong("belongorg.id");

                DynamicObject targetCurrency = orgId2Currency.get(belongorgId);
                // 去除多币种
                adjust.set("multiplecurrency", "0");

                // The target org's currency is cached per org for this call. A group whose org
                // yields no currency contributes no rows to allConvData.
                if (targetCurrency == null) {
                    targetCurrency =
                        OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(belongorgId, (Long) paramMap.get("yearId"),
                            (Long) paramMap.get("periodId")
                        );
                    if (targetCurrency == null) {
                        continue;
                    }
                    orgId2Currency.put(belongorgId, targetCurrency);
                }



                // 确定共享组织的币种
                long targetCurrencyId = targetCurrency.getLong("id");

                DynamicObjectCollection comDynaCol = adjust.getDynamicObjectCollection("commembentry");

                // The header's currency dimension now points to the target currency.
                comDynaCol.forEach(e -> {
                    if (PresetConstant.CURRENCY_DIM.equals(e.getString("comdimension.number"))) {
                        e.set("commembid", targetCurrencyId);
                    }
                });
                adjust.set("multiplecurrency", "0");
                // 获取源分录ID
                Long sourceId = adjust.getDynamicObjectCollection("shareentry").get(0).getLong("shareadjust");
                // 当前分录归属机构
                DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(belongorgId, orgForm, "id,number,name");

                List<DynamicObject> convData = new ArrayList<>();
                // 源币种与共享组织币种不一致时需要折算
                if (sourceCurrency != null && sourceCurrency.getLong("id") != targetCurrencyId) {
                    Collection<DynamicObject> importEntries = convertImportEntry((List) dataList, targetCurrency);
                    convData.addAll(importEntries);
                    try {
                        adjust.set("cvtbeforecurrency", sourceCurrency);
                        // The rows are pointed at the header object itself so the conversion
                        // services see its cvtbeforecurrency and members.
                        dataList.forEach(p -> p.set("adjust", adjust));
                        convData.forEach(p -> p.set("adjust", adjust));
                        adjConvert.batchConvert(dataList);
                        convData.addAll(dataList);
                        // 生成汇率差异分录
                        convData = ardiffor.createRateDiffSingleElim(convData, isMultiplecurrency);
                    } catch (Exception e) {
                        // On failure the shared header goes into errorIds, so the save skips it
                        // and its rows. The source/org pair is recorded so the source stops
                        // listing that org.
                        if (e.getMessage() != null) {
                            addError(adjust, e.getMessage(), "shareadjust");
                        } else {
                            StringWriter sw = new StringWriter();
                            PrintWriter writer = new PrintWriter(sw);
                            e.printStackTrace(writer);
                            writer.flush();
                            addError(adjust, sw.toString(), "shareadjust");
                        }
                        // 异常后 且标识该次分录复制是失败的
                        failedSourceId2ShareOrg.put(sourceId, targetOrg.getLong("id"));
                    }
                } else {
                    // Same currency: only rows flagged as default currency whose entryrowtype is
                    // empty or neither "1" nor "2" are kept; other rows of the group are dropped.
                    List<DynamicObject> filter = dataList.stream()
                        .filter(e -> e.getBoolean("isdefaultcurrency") && (e.get(ENTRYROWTYPE) == null || (
                            !"2".equals(e.get(ENTRYROWTYPE).toString()) && !"1".equals(e.get(ENTRYROWTYPE).toString())))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(filter)) {
                        DynamicObjectCollection commembentry = adjust.getDynamicObjectCollection("commembentry");
                        commembentry.forEach(c -> {
                            if ("Currency".equals(c.getDynamicObject("comdimension").getString("number"))) {
                                c.set("commembid", targetCurrencyId);
                                return;
                            }
                        });
                        for (DynamicObject data : filter) {
                            BigDecimal debit = data.getBigDecimal("cvtbeforedebit");
                            BigDecimal credit = data.getBigDecimal("cvtbeforecredit");
                            BigDecimal summoney = data.getBigDecimal("cvtbeforesummoney");
                            // A header that was converted before is restored to its pre-conversion
                            // amounts at rate 1 (1/1 at scale 16). Otherwise the row's own amounts
                            // are rewritten, and in both cases the currency is set to the source
                            // currency.
                            if (isCvtEntry) {
                                data.set("rate",
                                    BigDecimal.ONE.divide(BigDecimal.ONE, 16, RoundingMode.HALF_UP));
                            } else {
                                debit = data.getBigDecimal("debit");
                                credit = data.getBigDecimal("credit");
                                summoney = data.getBigDecimal("summoney");
                            }
                            data.set("debit", debit);
                            data.set("credit", credit);
                            data.set("summoney", summoney);
                            data.set("currency", sourceCurrency);
                        }
                    }
                    convData.addAll(filter);
                }
                if (CollectionUtils.isNotEmpty(convData)) {
                    // Sequence numbers are renumbered only within this group's rows before they
                    // join the overall list.
                    AdjustConvertUtil.resetSeq(convData);
                    allConvData.addAll(convData);
                }
            }
            // The row list is replaced only when at least one row survived; otherwise the
            // unconverted rows stay queued.
            if (CollectionUtils.isNotEmpty(allConvData)) {
                waitSaveData.get(adjustDataForm).clear();
                waitSaveData.get(adjustDataForm).addAll(allConvData);
            }
            // distinct() removes a row object that was added twice.
            List<DynamicObject> filter =
                waitSaveData.get(adjustDataForm).stream().distinct().collect(Collectors.toList());
            waitSaveData.get(adjustDataForm).clear();
            waitSaveData.get(adjustDataForm).addAll(filter);
        }
    }

    /**
     * 转换导入的条目，按照目标（共享组织）币种 对条目进行过滤
     * 
     * @param list 待转换的条目列表
     * @param targetCurrency 目标（共享组织）币种
     * @return 返回被汇总或保留的条目集合
     */
    private Collection<DynamicObject> convertImportEntry(List<DynamicObject> list, DynamicObject targetCurrency) {
        Map<String, DynamicObject> importMap = new HashMap<>();
        // Every row is taken out of the list and recolored to the target currency. Per
        // groupnum_dseq key the first row is kept, unless a later row is in the target currency,
        // which then replaces it. Example with target USD and a key holding a CNY row then a USD
        // row: the USD row is kept and the CNY row is dropped entirely.
        list.removeIf(dy -> {
            String seq = dy.getString("groupnum") + "_" + dy.getString("dseq");
            boolean istargetCurrency = targetCurrency.getString("number").equalsIgnoreCase(dy.getString("currency.number"));
            dy.set("isdefaultcurrency", istargetCurrency ? "1" : "0");
            dy.set("currency", targetCurrency);
            if (importMap.get(seq) == null || istargetCurrency) {
                importMap.put(seq, dy);
            }
            return true;
        });
        // Kept rows that are already in the target currency with a non-empty rate stay in the map
        // and are returned as finished. All other kept rows have rate and amounts cleared and go
        // back into the list for batchConvert.
        importMap.values().removeIf(p -> {
            if (p.getBoolean("isdefaultcurrency")
                && !AdjustConvertUtil.isBigDecimalEmpty(p.getBigDecimal("rate"))) {
                return false;
            }
            p.set("isdefaultcurrency", "1");
            p.set("currency", targetCurrency);
            p.set("rate", null);
            p.set("debit", null);
            p.set("credit", null);
            p.set("summoney", null);
            list.add(p);
            return true;
        });
        return importMap.values();
    }
    
    /**
     * 处理共享失败的撤销操作
     *
     * 此方法旨在处理调整失败后的回退（撤销）逻辑，主要涉及对调整分录的撤销处理
     * 它通过分析调整分录的当前状态和关联信息，确定需要撤销的分录，并相应地更新系统记录
     *
     * @param adjust 需要处理的调整分录对象
     * @param entryKey 调整分录的关键字，用于标识特定的调整分录
     */
    private void dealShareFail2Revert(DynamicObject adjust, String entryKey) {
        // 收集需要撤销的调整分录ID
        Set<Long> toReverIds =
            adjust.getDynamicObjectCollection("shareentry").stream()
                .filter(p -> p.get(entryKey) instanceof DynamicObject)
                .map(e -> DynUtils.getBaseId(e, entryKey)).collect(Collectors.toSet());

        // A failed header keeps the shares it had. Old share ids referenced from its shareentry,
        // the header itself, and every old share that delId2SourceAdjs maps to one of these ids
        // are taken off the deletion list.
        deleteIds.removeAll(toReverIds);

        deleteIds.remove(adjust.getLong("id"));

        // Example: covering source S queued old share O1 with O1→S. addError on S puts S into
        // toReverIds, so O1 is removed from deleteIds and survives the run.
        toReverIds.add(adjust.getLong("id"));

        Set<Long> toReverAdjIds = new HashSet<>(16);

        for (Map.Entry<Long,Long> entry : delId2SourceAdjs.entrySet()) {
            if (toReverIds.contains(entry.getValue())) {
                deleteIds.remove(entry.getKey());
                toReverAdjIds.add(entry.getKey());
            }
        }

        // 相关分录的明细数据不再删除
        exitsData.row(adjustDataForm).values().forEach(d -> {
            // Row ids of the failed header and of the restored shares are also taken off the
            // deletion list.
            if (toReverIds.contains(d.getLong("adjust.id")) || toReverAdjIds.contains(d.getLong("adjust.id")) || adjust.getLong("id") == d.getLong("adjust.id")) {
                deleteIds.remove(d.getLong("id"));
            }
        });
    }
    
    /**
     * Finds active linkage mappings of the model and scenario, excluding TARGET linkage types,
     * whose account and changetype match any given row. It groups their ids into the caller's
     * aclinkIdMap by account+changetype key and keeps only mappings whose effective settings apply
     * to the year and period. It returns null when none match; otherwise it returns the mappings
     * loaded with their entry fields.
     */
    public static Map<Object, DynamicObject> initLinkageData(long modelId, long scenarioId, Long year, Long period,
        List<DynamicObject> adjustData, Map<String, Set<Long>> aclinkIdMap) {
        Set<String> keys = new HashSet<>();
        adjustData.forEach(adj -> keys.add(adj.getString("account.id") + adj.getString("changetype.id")));
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("status", "=", "1");
        qf.add("entryentity.linkagetype", "!=", LinkageTypeEnum.TARGET.getIndex());
        DynamicObjectCollection filterLink =
            QueryServiceHelper.query("bcm_linkagemapping", "id, entryentity.account, entryentity.changetype",
                qf.toArray());
        Set<Long> allIds = new HashSet<>();
        filterLink.forEach(f -> {
            String key = f.getString("entryentity.account") + f.getString("entryentity.changetype");
            if (keys.contains(key)) {
                Set<Long> ids = aclinkIdMap.get(key);
                if (ids == null) {
                    ids = new HashSet<>();
                    aclinkIdMap.put(key, ids);
                }
                ids.add(f.getLong("id"));
                allIds.add(f.getLong("id"));
            }
        });
        if (allIds.isEmpty()) {
            return null;
        }
        // 过滤掉不满足条件的关联映射
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        String selector = "effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope";
        Map<Object, DynamicObject> toBeFiltered =
            BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector,
                new QFBuilder("id", "in", allIds).toArray());
        toBeFiltered.forEach((linkageMappingId, linkageDy) -> {
            DynamicObjectCollection effectives = linkageDy.getDynamicObjectCollection("effective");
            if (!ConvertDifferenceHandle.isApply(year, period, effectives, yearIdsList)) {
                allIds.remove(linkageMappingId);
                return;
            }
        });
        if (allIds.isEmpty()) {
            return null;
        }
        selector = "number, entryentity.id, entryentity.groupnum, entryentity.seq, entryentity.linkagetype, "
            + "entryentity.weight, entryentity.operator, entryentity.account, entryentity.changetype, "
            + "entryentity.mycompany, entryentity.intercompany, entryentity.userdefined1, entryentity.userdefined2, "
            + "entryentity.userdefined3, entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6,"
            + "entryentity.mycompanyrange, entryentity.intercompanyrange, entryentity.userdefinedrange1, "
            + "entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, "
            + "entryentity.userdefinedrange5, entryentity.userdefinedrange6 ";
        Map<Object, DynamicObject> linkagesMap = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector,
            new QFBuilder("id", "in", allIds).toArray());
        return linkagesMap;
    }
    
    /**
     * 保存调整头和调整行，并在需要时同步到MDD
     * 最后删除被覆盖的共享分录
     */
    private void saveData() {
        // 保存
        saveAdjustHeaderAndEntry();

        // Sync runs after the save so the shared headers exist in storage; deletion comes last so
        // the MDD sync can still act on the replaced ids first.
        if (needSycMdd) {
            sync2MDD();
        }
        
        deleteCreatedBeforeData();
    }

    
    /**
     * 保存调整分录头和调整分录
     *
     * 此方法的主要作用是处理和保存待保存的分录头和分录数据
     * 它首先会遍历待保存的数据集，对于源分录，它会移除共享失败的组织并更新共享组织名称，
     * 然后将整理好的数据存储到临时列表中，最终将这些数据一次性保存到数据库中
     * 同时，它会记录成功的共享分录并写入操作日志
     */
    private void saveAdjustHeaderAndEntry() {
        if (waitSaveData.size() > 0) {
            waitSaveData.asMap().forEach((key, value) -> {
                List<DynamicObject> tmp = new ArrayList<>(8);
                int count = 0;
                for (DynamicObject v : value) {
                    if (key.equals(adjustForm)) {
                        // 共享生成的分录
                        if ("1".equals(v.getString("entrysource")) || "3".equals(v.getString("entrysource"))) {
                            count++;
                            if (errorIds.contains(v.getLong("id"))) {
                                continue;
                            }
                            // The first success of this save resets the log's success count, so
                            // the count covers only headers saved here.
                            if (this.result.getSuccessPkIds().isEmpty()) {
                                adjLog.setSuccessConut(0);
                            }
                            this.result.addSuccessPkId(v.getLong("id"));
                            adjLog.addSuccessCount();
                            writeOpLog(v, ResultStatusEnum.SUCCESS.getName());
                            tmp.add(v);
                        } else {
                            // 源分录：移除共享失败的组织，并重新设置共享组织名称
                            Collection<Long> failedIds = failedSourceId2ShareOrg.get(v.getLong("id"));
                            DynamicObjectCollection dys = v.getDynamicObjectCollection("shareentry");
                            List<Long> reservedIds = new ArrayList<>();

                            if (failedIds != null) {
                                dys.removeIf(dy -> {
                                    if (dy.get("shareorg") instanceof DynamicObject) {
                                        long id = dy.getDynamicObject("shareorg").getLong("id");

                                        if (failedIds.contains(id)) {
                                            return true;
                                        }
                                        reservedIds.add(id);

                                    } else if (dy.get("shareorg") instanceof Long) {

                                        if (failedIds.contains(dy.getLong("shareorg"))) {
                                            return true;
                                        }
                                        reservedIds.add(dy.getLong("shareorg"));
                                    }
                                    return false;
                                });
                            }
                            if(CollectionUtils.isNotEmpty(reservedIds)){
                                StringBuilder sb = new StringBuilder();
                                BusinessDataServiceHelper
                                    .loadFromCache(orgForm, "name", new QFBuilder("id", "in", reservedIds).toArray()).values()
                                    .forEach(org -> {
                                        sb.append(org.getString("name")).append(",");
                                    });

                                // The names of the remaining orgs are joined without the trailing
                                // comma; with none left, the field becomes an empty string.
                                v.set("allshareorg", sb.toString().substring(0, sb.length() - 1));
                            } else {
                                v.set("allshareorg", "");
                            }
                            tmp.add(v);
                        }
                    } else {
                        if (v != null && !errorIds
                            .contains(v.getDynamicObject("adjust").getLong("id"))) {
                            Optional<DynamicObject> result = waitSaveData.get(adjustForm).stream().
                                filter(p -> v.getDynamicObject("adjust").getLong("id") == p.getLong("id"))
                                .findFirst();
                            // A saved row's merge is set to the entity of its shared header.
                            result.ifPresent(dynamicObject -> v.set("merge", dynamicObject.get("entity")));
                            tmp.add(v);
                        }
                    }
                }
                if (key.equals(adjustForm)) {
                    this.result.setBillCount(count);
                }

                // One save call per form, with only the filtered objects.
                SaveServiceHelper.save(tmp.toArray(new DynamicObject[tmp.size()]));
            });
        }
    }
    
    private void sync2MDD() {
        Collection<DynamicObject> adjustList = waitSaveData.get(adjustForm);
        if (CollectionUtils.isNotEmpty(adjustList)) {
            // Source header ids are excluded, so only new shared headers are pushed with true,
            // while replaced shares are pushed with false.
            Set<Long> noNeed2Mdd = commonSettingOrgs.keySet();
            List<Long> collect = adjustList.stream()
                .map(v -> v.getLong("id"))
                .filter(v -> !noNeed2Mdd.contains(v))
                .collect(Collectors.toList());
            if (!deleteIds.isEmpty()) {
                AdjustCheckServiceHelper.doSysToMdd(modelId, (Long) paramMap.get("scenario"), (Long) paramMap.get("year"),
                    (Long) paramMap.get("period"), deleteIds, false, adjLog);
            }
            if (CollectionUtils.isNotEmpty(collect)) {
                AdjustCheckServiceHelper.doSysToMdd(modelId, (Long) paramMap.get("scenario"), (Long) paramMap.get("year"),
                    (Long) paramMap.get("period"), collect, true, adjLog);
            }
        }
    }
    
    private void deleteCreatedBeforeData() {
        // Removes the replaced shared headers and all rows that reference them.
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            DeleteServiceHelper.delete(adjustForm, new QFilter("id", "in", deleteIds).toArray());
            DeleteServiceHelper.delete(adjustDataForm, new QFilter("adjust.id", "in", deleteIds).toArray());
        }
    }

    /**
     * Mutable holder that lets lambdas update a flag or counter.
     */
    private static class ObjectWapper<T> {
        private T t;

        public ObjectWapper(T t) {
            this.t = t;
        }

        public void set(T t) {
            this.t = t;
        }

        public T get() {
            return t;
        }
    }

    /**
     * Target org id → orgs found under it, so each target's subtree is queried once per instance.
     */
    private Map<Long, DynamicObjectCollection> orgid2treeCollectionMapping = Maps.newHashMap();

    /**
     * Looks for orgs under the target with the same number as the row's org and records the found
     * id in belong2source2shareOrgId. When a mapping already exists, a candidate whose longnumber
     * lies under the merge header's entity node is passed over. Example: target T, row org A,
     * candidates A(7) and later A(9) under "!S1!" with mergenumber S1: 7 is mapped, and 9 is
     * skipped because a mapping exists.
     */
    private Boolean validateShareContainsEntryOrgs(String mergenumber, DynamicObject entryOrg, DynamicObject shareOrg) {
        DynamicObjectCollection orgCollection = orgid2treeCollectionMapping.get(shareOrg.getLong("id"));
        if (orgCollection == null) {
            orgCollection = this.getAllVersionOrgCollection(shareOrg);
        }
        boolean isSuccess = false;
        String entryOrgNum =  entryOrg.getString("number");
        for (DynamicObject org : orgCollection) {
            if(!org.getString("number").equals(entryOrgNum)) {
                continue;
            }
            long shareOrgId = org.getLong("id");

            if (belong2source2shareOrgId.contains(shareOrg.getLong("id"), entryOrg.getLong("id"))
                && org.getString("longnumber").contains("!"+mergenumber+"!")) {
                continue;
            }

            belong2source2shareOrgId.put(shareOrg.getLong("id"), entryOrg.getLong("id"), shareOrgId);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Replaced by the constructor argument; getAllVersionOrgCollection and sync2MDD read it.
     */
    private Map<String, Object> paramMap = Maps.newHashMap();

    private DynamicObjectCollection getAllVersionOrgCollection(DynamicObject shareOrg) {
        // The "like longnumber!%" filter selects strict descendants of the target org, so the
        // target itself is never a candidate.
        String longnumber =  QueryServiceHelper.queryOne(orgForm, "longnumber", QFilter.of("id = ?",shareOrg.getLong("id")).toArray()).getString("longnumber");
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        param.setNeedSchemeFilter(false);
        // Calls toString on these entries, so periodId, yearNum and scenario must be present in
        // the map.
        param.setPeriodId(paramMap.get("periodId").toString());
        param.setYearNum(paramMap.get("yearNum").toString());
        param.setSceneId(paramMap.get("scenario").toString());
        QFBuilder builder = new QFBuilder();
        builder.add("longnumber","like",longnumber+"!%");
        param.setBuilder(builder);
        DynamicObjectCollection queryResult = param.getOrgDynamicObjectCollection();
        orgid2treeCollectionMapping.put(shareOrg.getLong("id"),queryResult);
        return queryResult;
    }

    /**
     * 记录操作日志
     * 
     * 本方法用于根据操作的成功或失败，记录相应的操作日志
     * 它通过构造日志消息，包括操作名称、结果状态等信息，来描述操作的具体情况
     * 
     * @param dy 包含操作相关信息的数据实体
     * @param status 操作的结果状态，如"成功"或"失败"
     */
    private void writeOpLog(DynamicObject dy, String status) {
        // 默认操作名称为新增
        String btn = OpItemEnum.CREATENEW.getName();
        // 覆盖模式下操作名称为覆盖
        if (isCover) {
            // In cover mode the logged action is the cover label instead of the create label.
            btn = OpItemEnum.COVERNEW.getName();
        }
        // 构造操作日志消息
        String logs = String.format("%s %s,%s%s", dy.getString("number"),
            dy.getLocaleString("name").getLocaleValue(), btn, status);
        // 记录操作日志
        OperationLogUtil.writeOperationLog(OpItemEnum.SHAREFROMOTHER.getName(), logs, modelId, "bcm_rptadjust_list");
    }
    
    /**
     * 处理共享分录
     *
     * 该方法查询与共享分录联动生成的分录，并与共享分录一起执行清除操作。
     *
     * 参数:
     * modelId - 模型ID，标识进行调整的具体模型。
     * scenarioId - 场景ID，标识调整所涉及的场景。
     * yearId - 年份ID，标识调整所涉及的年份。
     * periodId - 期间ID，标识调整所涉及的期间。
     * share2Map - 共享分录映射表，存储待处理的共享分录及其关联信息。
     */
    public static void handleShareEntry(Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, DynamicObject> share2Map) {
        // A null or empty map does nothing.
        if (share2Map == null || share2Map.size() <= 0) {
            return;
        }
        Set<Long> shareIds = new HashSet<>(share2Map.keySet());
        // Headers whose linkagelinksource is one of the shared ids are cleared together with them.
        List<Object> sharelink = QueryServiceHelper.queryPrimaryKeys(adjustForm, new QFBuilder("linkagelinksource","in", shareIds).toArray(),null,-1);
        if (!sharelink.isEmpty()) {
            shareIds.addAll(sharelink.stream().filter(Objects::nonNull).map(p -> Long.parseLong(p.toString())).collect(Collectors.toList()));
        }
        // Clears all collected ids in one operation with automatic elimination switched on.
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId,scenarioId,yearId,periodId, new ArrayList(shareIds));
        clearOperation.setAutoElim(Boolean.TRUE);
        clearOperation.excute();
    }

}
