/*
 * Imports investment elimination templates in batches for the model open in the calling page. save
 * reads the model id from the parent view's page cache. getEffectiveData then checks each bill and
 * its entry rows against members, catalogs, relation types and scenarios fetched up front by
 * number, and turns valid bills into DynamicObjects keyed by template number and by name plus
 * model. collectionData matches these with stored templates to build updates and new templates,
 * dbUniValid rejects name clashes with stored templates, and doSave writes the result in one
 * transaction. Any failure logged before saving raises a KDBizException, which save turns into a
 * failure of the whole batch.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.invest.util.InvRelaTypeConfigUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 投资消除模板导入插件
 */
public class InvElimTemplatetImportPlugin extends BatchImportPlugin {

    /**
     * Shared by all instances; save writes caught business exceptions here before turning them
     * into row messages.
     */
    private static Log log = LogFactory.getLog(InvElimTemplatetImportPlugin.class);
    /**
     * Property name for member numbers, used both in import JSON objects and in query filters.
     */
    private static final String NUMBER = "number";
    /**
     * Property name of the model reference, used as a filter field and as the JSON key that
     * checkModel reads.
     */
    private static final String MODEL = "model";
    /**
     * Resource project passed to every ResManager.loadKDString lookup for localized messages.
     */
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";

    // 获取当前体系
    private long modelId;
    /**
     * Page cache of the parent form, set by intModelAndPermMap; besides giving the model id, it is
     * handed to FormulaServiceHelper.analyFullFormula when entry formulas are parsed.
     */
    IPageCache pageCache;
    /**
     * Row of bcm_model holding only id and shownumber. checkModel compares its shownumber with
     * each bill, and cvtDynamicObject writes its id into the model property.
     */
    DynamicObject modelDy;

    /**
     * Dimensions that getEffectiveData removes from the list checked on entry rows. dataFromDB
     * receives the full list before that removal, so members of these dimensions are still queried
     * but never checked per entry row.
     */
    private String[] noDealDims =  new String[]{"scenario", "model", "entity",
    		"internalcompany", "mycompany",
    		"period", "year",
    		"currency"};

    /**
     * Dimensions checked on the bill header instead of on entry rows; validDimMember also exempts
     * them from the leaf-member rule.
     */
    private String[] entityDims = new String[]{"process"};

    public static final String SEPARATOR = "@@@";


    /**
     * Always answers true to the base plugin's batch question; save processes the whole list it
     * receives in one pass.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Size handed to the base plugin for one batch; the "in" filters in the bulk queries below
     * grow with it.
     */
    @Override
    protected int getBatchImportSize() {
        return 50000;
    }

    /**
     * Adds nothing to the base behaviour; all checks run inside save.
     */
    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

    }


    /**
     * The steps run in a fixed order: resolve the model, validate and convert bills, load stored
     * templates by number, split the bills into updates and inserts, check name uniqueness, save,
     * and build the result. Each KDAssert after a stage stops the flow once the logger holds a
     * failure, so later stages work only on rows that passed the earlier ones.
     */
    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {


        // 前台校验错误导入中断
        if (logger.getFailed() != 0){
            // Failures counted before save mean the batch is rejected without any database work.
            return failedBeforeSave( importBillDataList, logger);
        }

        // Assigned both on the success path and in the catch block.
        ApiResult result;
        try {

            // 获取当前体系
            intModelAndPermMap();

            // 校验维度、环境信息
            // 获取导入中符合条件的投资消除模板数据
            Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport = getEffectiveData(importBillDataList, logger, modelId, "bcm_invelimtemplate", dy -> {});
    		// Stops here when any bill or entry row failed validation; the exception is caught
    		// below, so nothing is written.
    		KDAssert.assertTrue(logger.getFailed() == 0,()->new KDBizException(getFailMsg()));

            // 根据可生效的导入消除模板，获取 dby 中的消除模板
            // key -> 模板编码 ；value -> DynamicObject
            Map<String, DynamicObject> dataFromDB = selectDataFromDB(effectiveDataFromImport.p1);


            // 导入类型
            ImportOperateType importType = ImportHelper.getImportType(ctx);

            // 汇总需要更新和新增的模板数据
            Set<DynamicObject> dataCollection = collectionData(effectiveDataFromImport.p1, effectiveDataFromImport.p2, dataFromDB, importType, logger);

    		// Stops when an existing template would be added in NEW mode, a stored template in
    		// status "C" would be updated, or a given bill number fails BCMNumberRule.
    		KDAssert.assertTrue(logger.getFailed() == 0,()->new KDBizException(getFailMsg()));

            // 查询当前体系已有的模板，key 为 名称 + 体系
            Map<String, DynamicObject> dataFromDBByBizKey = selectDataFromDBByBizKey(effectiveDataFromImport.p3);


            // Reached only when every row passed the earlier stages, so its messages are the only
            // ones logged at this point.
            dbUniValid(logger, effectiveDataFromImport, dataFromDB, dataFromDBByBizKey);


            // Name clashes with stored templates stop the import before the transaction opens.
            KDAssert.assertTrue(logger.getFailed() == 0,()->new KDBizException(getFailMsg()));

            // 保存数据
            DynamicObject[] entryEntity = doSave(dataCollection);

            // 构造导入返回结果
            result = buildResult(effectiveDataFromImport.p1,entryEntity);

        } catch (KDBizException e){
            // Any KDBizException raised above, including the stage asserts and code-rule errors,
            // becomes a batch failure: the message is attached to the last logged row and the
            // failure count is set to the size of the whole batch.
            log.error(e);
            // 取最后一个错误的 行号
            int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseThrow(() -> e);

            // lastFailRow is the highest row number in the log cache. When nothing has been
            // logged, as with a code-rule error that had no earlier messages, orElseThrow rethrows
            // the same exception out of save.
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());

            // The call still reports success with no bill results, so the outcome reaches the user
            // only through the logger's messages and counts.
            result = new ApiResult();
            result.setSuccess(true);
            result.setData(Collections.emptyList());
        }
        return result;

    }

    /**
     * Compares each imported name-plus-model key with stored templates. A matching name is
     * accepted only when the stored template with that name is the one the row updates by number.
     * Example: import "A" with billno T01 while the store holds "A" under id 5 and T01 has id 7;
     * the ids differ, so the row fails. A new template fails whenever its name already exists,
     * because its number matches no stored row.
     */
    private void dbUniValid(ImportLogger logger, Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport, Map<String, DynamicObject> dataFromDB, Map<String, DynamicObject> dataFromDBByBizKey) {
        effectiveDataFromImport.p3.entrySet().stream().forEach(data -> {
            String key = data.getKey();
            EffectiveData value = data.getValue();
            String bizUniKey = buildBizUniKey(value.data);
            String rowKey = buildRowKey(value.data);
            DynamicObject dyFromDb = dataFromDB.get(rowKey);
            if (dataFromDBByBizKey.containsKey(key) && (dyFromDb == null || dataFromDBByBizKey.get(key).getLong("id") != dyFromDb.getLong("id"))){
                logger.logAll(value.startIndex,new String[]{ResManager.loadKDString("“名称”、“体系”的组合值与其他表单重复。","InvElimTemplatetImportPlugin_9",FI_BCM_FORM_PLUGIN,new Object[0])}).fail();
            }
        });
    }

    /**
     * Reads id, name and model of every template in the current model, keyed by buildBizUniKey;
     * the import map passed in does not narrow the query. If two stored rows share a key, the
     * first one wins.
     */
    private Map<String, DynamicObject> selectDataFromDBByBizKey(Map<String, EffectiveData> bizDataMap) {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=",modelId);
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id,name,model", qfBuilder.toArray(),"name,model");
        Map<String, DynamicObject> collect = tpls.stream().collect(Collectors.toMap(k -> buildBizUniKey(k), v -> v,(v1,v2) -> v1));
        return collect;
    }

    /**
     * Works in two steps. A light query finds the ids of stored templates whose billno is a row
     * key of the import table, then a full load brings in their entry collections so they can be
     * rewritten. The map is keyed by billno; Collectors.toMap has no merge function here, so two
     * loaded templates with one billno would throw IllegalStateException.
     */
    private Map<String, DynamicObject> selectDataFromDB(Table<String, String, EffectiveData> effectiveDataFromImport) {
        // 获取所有的模板编码
        Set<String> allInvestedCompany = effectiveDataFromImport.rowKeySet();
        // 获取 dby 中当前编码已存在的投资消除模板的 id
        QFBuilder qfBuilder = new QFBuilder(MODEL,"=",modelId).and("billno","in",allInvestedCompany);
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id", qfBuilder.toArray());

        List<Long> ids = tpls.stream().map(tpl -> tpl.getLong("id")).collect(Collectors.toList());
        // 获取 dby 中 存在的 投资消除模板
        DynamicObject[] tplDys = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bcm_invelimtemplate"));

        return Arrays.stream(tplDys).collect(Collectors.toMap(dy -> dy.getString("billno") , dy -> dy));
    }

    /**
     * Splits effective bills into updates and inserts. Bills with a billno are checked against
     * stored templates, and bills without one get numbers from the code rule. In OVERRIDE mode
     * addSet is filled but never merged into the result, so only updates of stored templates are
     * saved; other modes save both. Rejected rows are only logged here, and save aborts on them
     * afterwards.
     */
    private Set<DynamicObject> collectionData(Table<String, String, EffectiveData> effectiveDataMap, List<EffectiveData> effectiveDataList, Map<String, DynamicObject> dataFromDB, ImportOperateType importType, ImportLogger logger) {
        Set<DynamicObject> updateSet = new HashSet<>(16);
        Set<DynamicObject> addSet = new HashSet<>(16);
        Set<DynamicObject> resultSet = new HashSet<>();
        effectiveDataMap.cellSet().forEach(cell -> {
            String key = cell.getRowKey();
            EffectiveData data = cell.getValue();
            DynamicObject dyfromdb = dataFromDB != null? dataFromDB.get(key):null;
            // 当前体系下该编码的模板是否已存在
            if (dyfromdb != null){
                // 存在 && 新增
                if (ImportOperateType.NEW == importType){
                    String msg = ResManager.loadKDString("数据已存在，不可新增。","InvElimTemplatetImportPlugin_0",FI_BCM_FORM_PLUGIN,new Object[0]);
                    logger.logAll(data.startIndex,new String[]{msg}).fail();
                } else {
                	// A stored template in status "C" is rejected, yet the conversion below still
                	// runs; the row is dropped when save aborts on the logged failure.
                	if ("C".equals(dyfromdb.getString("billstatus"))) {
                		String msg = ResManager.loadKDString("数据已启用，不可更新。","InvElimTemplatetImportPlugin_10",FI_BCM_FORM_PLUGIN,new Object[0]);
                		logger.logAll(data.startIndex,new String[]{msg}).fail();
                	}
                    // 存在 && 修改
                    DynamicObject updatedDy = cvtDynamicObject(modelDy,dataFromDB.get(key), data.dataJson,data.dimdys);
                    updateSet.add(updatedDy);
                }
            } else {
                // 不存在 && 新增
                if (BCMNumberRule.checkNumber(data.data.getString("billno"))){
                    // 编码合法
                    addSet.add(data.data);
                } else {
                    String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","InvElimTemplatetImportPlugin_14",FI_BCM_FORM_PLUGIN,new Object[0]);
                    logger.logAll(data.startIndex,new String[]{msg}).fail();
                }
            }
        });

        // Updates are included in every mode.
        resultSet.addAll(updateSet);

        // 新增
        if (ImportOperateType.OVERRIDE != importType){

            // effectiveDataList holds only the bills that had no billno.
            if (CollectionUtils.isNotEmpty(effectiveDataList)){
                // 为新增的数据设置编码
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");

                // Makes one batch request for exactly as many numbers as there are new bills. A
                // short or failed answer, or any exception from the code rule, ends up as the same
                // KDBizException.
                String[] billNos;
                try {
                    billNos = CodeRuleServiceHelper.getBatchNumber("bcm_invelimtemplate", dynamicObject, null, effectiveDataList.size());
                    if (billNos.length < 1 || billNos.length != effectiveDataList.size()) {
                        throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。","InvElimTemplatetImportPlugin_11",FI_BCM_FORM_PLUGIN,new Object[0]));
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。","InvElimTemplatetImportPlugin_11",FI_BCM_FORM_PLUGIN,new Object[0]));
                }

                // Numbers are handed out in list order: the first bill without a number gets
                // billNos[0], the second billNos[1], and so on. Each bill is also put into
                // effectiveDataMap under its new number so buildResult can find its import row.
                AtomicInteger index = new AtomicInteger();
                effectiveDataList.stream().forEach(data -> {
                    String billNo = billNos[index.get()];
                    data.data.set("billno",billNo);
                    index.getAndIncrement();
                    addSet.add(data.data);

                    // 为导入的符合条件的新数据添加标识,以便构造返回结果
                    effectiveDataMap.put(billNo,buildBizUniKey(data.data),data);
                });
            }
            // Only reached outside OVERRIDE mode.
            resultSet.addAll(addSet);
        }

        return resultSet;
    }

    /**
     * Reports a batch that already had failures before save. The message goes on the highest
     * logged row, or on row 5 when the cache is empty, and the failure count becomes the batch
     * size plus the earlier failures.
     */
    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // 取最后一个错误的 行号
        int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(()-> 5);

        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size() + logger.getFailed());

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }

	/**
	 * Generic message shared by every stage abort; the row-level details are already in the
	 * logger.
	 */
	private String getFailMsg() {
		return ResManager.loadKDString("校验失败，请按提示修改后重新导入。","InvShareRelaImportNewPlugin_0",FI_BCM_FORM_PLUGIN,new Object[0]);
	}

    /**
     * Objects with id 0 were built by newDynamicObject and are inserted; loaded templates keep
     * their id and are updated. Both saves run inside one required transaction, so an exception in
     * the second marks the transaction for rollback, undoing the first, and is rethrown to save.
     */
    private DynamicObject[] doSave(Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            if (datum.getLong("id") == 0L){
                addNew.add(datum);
            } else {
                update.add(datum);
            }
        }

        try(TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()){
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()){
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
                // Returns the same objects that were saved; buildResult reads their ids.
                return data.toArray(new DynamicObject[0]);
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }

    /**
     * Maps each saved template back to its import row. The billno selects the table row and the
     * name plus model selects the column, giving the EffectiveData whose dataIndex becomes the
     * index in the result.
     */
    private ApiResult buildResult(Table<String, String, EffectiveData> effectiveData, DynamicObject[] entryEntity) {
        List<Map<String, Object>> billResults = new ArrayList<>(16);

        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");
            String rowKey = buildRowKey(dynamicObject);
            String bizkey = buildBizUniKey(dynamicObject);
            EffectiveData effectiveData1 = effectiveData.row(rowKey).get(bizkey);
            BillResult billResult = new BillResult();
            billResult.setId(id);
            billResult.setIndex(effectiveData1.dataIndex);
            billResult.setSucess(true);
            billResults.add(billResult.toMap());
        }

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }

    /**
     * Template number. It is empty for imported bills that left it blank, and collectEffectiveData
     * uses that to send them to the new-number list.
     */
    private String buildRowKey(DynamicObject relation){
        return relation.getString("billno");
    }

    /**
     * Business key: the name and the raw value of the model property joined by SEPARATOR. It
     * identifies a template within the model regardless of its number.
     */
    private String buildBizUniKey(DynamicObject dy){
        return dy.getString("name") + SEPARATOR + dy.get("model");
    }

    /**
     * Reads the ImportContext field named view through reflection, then takes the model id from
     * KEY_MODEL_ID in the parent form's page cache. getDeclaredField looks only at fields declared
     * on the runtime class itself. Any exception is logged and swallowed, leaving modelId at its
     * previous value (0 on first use), which dataFromDB then rejects with a KDBizException.
     */
    private void intModelAndPermMap() {
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            pageCache = parentView.getPageCache();
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
            modelDy = QueryServiceHelper.queryOne("bcm_model", "id,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 返回条件为
     * 1、当前模型合法
     * 2、维度成员合法（模板维度 + 行维度）
     */
    private Tuple<Table<String, String, EffectiveData>,List<EffectiveData>,Map<String, EffectiveData>> getEffectiveData(List<ImportBillData> importBillDataList,
                                                                                                 ImportLogger logger,
                                                                                                 Long modelId,
                                                                                                 String entityName,
                                                                                                 Consumer<Object> otherCheck){
        // Full dimension list of the model, with user-defined dimensions renamed to
        // userdefine1..6; dataFromDB receives it before the removals below.
        List<String> allDim = getAllDims(modelId);

        // Member lookups keyed by dimension: one query per dimension covers all bills in the
        // batch.
        Map<String, Map<String, DynamicObject>> dbNumberS = dataFromDB(importBillDataList, allDim);

        // 获取所有 模板分类 的编码
        Map<String, DynamicObject> templateCatalogFromDB = templateCatalogFromDB(importBillDataList);

        // 体系持股类型
        Map<String, DynamicObject> templateRelationTypeFromDB = templateRelationTypeFromDB(importBillDataList);

        // 情景
        Map<String, DynamicObject> templateScenariosFromDB = templateScenariosFromDB(importBillDataList);

        // 以模板编码为 rowKey
        // bizKey 为 名称 + 模型
        Table<String, String, EffectiveData> effectiveDatas = HashBasedTable.create();
        // 验证的 bizKey 为 名称 + 模型
        Map<String, EffectiveData> bizDatas = new HashMap<>(16);

        // 未填写编码，需要新增的数据
        List<EffectiveData> addNewEffectiveDatas = new ArrayList<>(16);

        // Header-level messages for the current bill; the list is reused across bills and cleared
        // after each one is logged.
        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);

        // 模板维度
        List<String> entityDimList = Arrays.asList(entityDims);
        // From here on, allDim holds only the dimensions checked on each entry row.
        allDim.removeAll(Arrays.asList(noDealDims));
        allDim.removeAll(entityDimList);

        // Per-relation-type configuration for the model; validInvrelaType reads its inUse flag.
        Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);

        importBillDataList.stream().forEach(importBillData -> {
            JSONObject dataEntity = importBillData.getData();
            // A bill from another model is logged at its start row and skipped; none of the later
            // checks run for it.
            if (!checkModel(modelDy, rowLogs, dataEntity)) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
                return;
            }
            // Members resolved for this bill, keyed by dimension key and then member number. The
            // header and every entry row add to the same map, and cvtDynamicObject reads it to
            // turn numbers into ids.
            Map<String, Map<String,DynamicObject>> dimDys = new HashMap<>(16);

            // 模板维度
            validDimMember(entityDimList, dbNumberS, rowLogs, dimDys, dataEntity);

            // 过程(特殊字段,模板不能用行信息过程替换)
            validProcess(rowLogs, dataEntity);
            // 模板分类
            validTemplateCatalog(templateCatalogFromDB, rowLogs, dimDys, dataEntity);
            // 体系持股类型
            validInvrelaType(invRelaTypeConfig, rowLogs, dataEntity, templateRelationTypeFromDB);

            // 情景
            JSONArray scenarios = (JSONArray) dataEntity.get("scenarios");
            // Each scenario entry is resolved on its own; a bill with no scenarios array is
            // rejected.
            if (Optional.ofNullable(scenarios).isPresent()){
                scenarios.forEach(scen -> validScenario(rowLogs, (JSONObject) scen, templateScenariosFromDB, dimDys));
            } else {
                String msg = ResManager.loadKDString("无适用情景设置，请检查。","InvElimTemplatetImportPlugin_17",FI_BCM_FORM_PLUGIN,new Object[0]);
                rowLogs.add(new ImportLogger.ImportLog(msg));
            }

            // 特殊字段
            Boolean adjustment = dataEntity.getBoolean("adjustment");

            // 模板明细校验
            JSONArray invelimtplentry = dataEntity.getJSONArray("invelimtplentry");
            // Counts entry rows whose formula is bn(); validRuleexpr returns the count so the next
            // row knows whether one was already seen.
            int index = 0;

            // Offset of the entry row within the bill, added to the start row when logging.
            int logIndex = 0;

            for (Object json : invelimtplentry) {
                // 行维度
                JSONObject data = (JSONObject) json;
                        // Messages for one entry row only.
                        List<ImportLogger.ImportLog> entryRowLogs = new ArrayList<>(16);
                validDimMember(allDim, dbNumberS, entryRowLogs, dimDys, data);

                // 额外的逐行校验
                if (otherCheck != null) {
                    // save passes a consumer that does nothing, so this step has no effect on the
                    // import path here.
                    otherCheck.accept(data);
                }

                // 公式解析
                index = validRuleexpr(data, entryRowLogs,index);

                // 组织
                validEntity(data, entryRowLogs, adjustment);

                // Errors on the first entry row go into rowLogs and reject the bill. Errors on
                // later rows are logged at their own row, for example row 12 for the third entry
                // of a bill starting at row 10. They do not keep the bill out of the effective
                // set, but the failure still stops save at the next assert.
                if (!entryRowLogs.isEmpty()){
                    if (logIndex == 0){
                        // 第一行的错误随模板行一并输出
                        rowLogs.addAll(entryRowLogs);
                    } else {
                        // 其余行按各自行号记录
                        logger.logAll(importBillData.getStartIndex() + logIndex, entryRowLogs).fail();
                    }
                    entryRowLogs.clear();
                }
                logIndex++;
            }

            // Only bills with a clean header and a clean first entry row are converted into new
            // objects.
            if(rowLogs.isEmpty()){
                @NotNull DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                dynamicObject = cvtDynamicObject(modelDy,dynamicObject, dataEntity,dimDys);

                EffectiveData effectiveData = new EffectiveData(importBillData.getDataIndex(),
                        importBillData.getStartIndex(),
                        dynamicObject,
                        dataEntity,
                        dimDys);
                // Checks for duplicates by name plus model and by number before the bill joins the
                // result tuple.
                collectEffectiveData(effectiveData, logger, importBillDataList, bizDatas, effectiveDatas, addNewEffectiveDatas);
            } else {
                logger.logAll(importBillData.getStartIndex(),rowLogs).fail();
                rowLogs.clear();
            }

        });
        // p1 holds bills with a number, keyed by number and business key; p2 holds bills without a
        // number; p3 holds every accepted bill by business key.
        return new Tuple<>(effectiveDatas, addNewEffectiveDatas, bizDatas);
    }

    /**
     * Resolves the scenariomeb number of one scenario entry. The member is stored under
     * "scenariomeb", which matches the property name on the scenarios entry rows, so
     * cvtDynamicObject can replace each row's number with its id.
     */
    private void validScenario(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, DynamicObject> templateScenariosFromDB, Map<String, Map<String, DynamicObject>> dimDys) {
        DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity, "scenariomeb",
                ResManager.loadKDString("情景", "InvElimTemplatetImportPlugin_16", FI_BCM_FORM_PLUGIN, new Object[0]),
                templateScenariosFromDB, dy -> {
                });
        if (dynamicObject != null){
            Map<String, DynamicObject> dimMap = dimDys.get("scenariomeb");

            // The first scenario of the bill creates the map, and later scenarios add to it.
            if (dimMap == null){
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString("number"),dynamicObject);
            dimDys.put("scenariomeb",dimMap);
        }
    }

    /**
     * Collects every scenariomeb number across all bills and fetches them in one query from
     * bcm_scenemembertree, leaving out members stored as shares; if a number appears twice, the
     * later row wins. Bills without scenarios contribute nothing.
     */
    private Map<String, DynamicObject> templateScenariosFromDB(List<ImportBillData> importBillDataList) {


        Map<String, DynamicObject> resultMap = new HashMap<>(16);

        Set<String> templateScenariosNumbers = new HashSet<>(16);

        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            JSONArray scenarios = (JSONArray) data.get("scenarios");
            if (Optional.ofNullable(scenarios).isPresent()){
                scenarios.forEach(scen -> {
                    // Entries lacking scenariomeb or its number are skipped here.
                    Optional<Object> number = Optional.ofNullable(((JSONObject) scen).get("scenariomeb"))
                            .map(meb -> ((JSONObject) meb).get("number"));
                    if (number.isPresent()){
                        templateScenariosNumbers.add((String) number.get());
                    }

                });
            }
        });
        if (CollectionUtils.isNotEmpty(templateScenariosNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateScenariosNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_scenemembertree", getDimField("scenario"), new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy,(v1,v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * Splits the batch's relation type numbers by category. Bills whose categorized equals the
     * relation code are queried under that code, and all others under the change_type code.
     * Results are keyed by number, "_", then categorized, the same form validInvrelaType builds;
     * number N with category C is keyed "N_C".
     */
    private Map<String, DynamicObject> templateRelationTypeFromDB(List<ImportBillData> importBillDataList) {


        Map<String, DynamicObject> resultMap = new HashMap<>(16);

        Set<String> templateRelationNumbers = new HashSet<>(16);
        Set<String> templateChangeTypeNumbers = new HashSet<>(16);

        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            String categorized = data.getString("categorized");
            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)){
                templateRelationNumbers.add(data.getString("invrelatypenum"));
            } else {
                templateChangeTypeNumbers.add(data.getString("invrelatypenum"));
            }
        });

        if (CollectionUtils.isNotEmpty(templateRelationNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateRelationNumbers)
                    .and("categorized","=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper
                    .query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }

        if (CollectionUtils.isNotEmpty(templateChangeTypeNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateChangeTypeNumbers)
                    .and("categorized","=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters}).stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy,(v1,v2) -> v2));
            resultMap.putAll(maps);
        }

        return resultMap;
    }

    /**
     * The message ties entitycomb "1" to the investing unit; any other value on an adjustment
     * template fails the entry row.
     */
    private void validEntity(JSONObject data, List<ImportLogger.ImportLog> entryRowLogs, Boolean adjustment) {
        String entityComb = data.getString("entitycomb");
        if (adjustment && !entityComb.equals("1")){
            entryRowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("调整类模板，“组织”字段只能选择投资单位。","InvElimTemplatetImportPlugin_7",FI_BCM_FORM_PLUGIN,new Object[0])));
        }
    }

    /**
     * For the relation category, the type must first be in use according to invRelaTypeConfig;
     * then it must exist in the stored map under number_categorized. On success its id is written
     * into the JSON as invrelatypebase, where cvtDynamicObject's plain-value branch can pick it
     * up.
     */
    private void validInvrelaType(Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig, List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, DynamicObject> templateRelationTypeFromDB) {
        String invrelatype = dataEntity.getString("invrelatypenum");
        String categorized = dataEntity.getString("categorized");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized) && !invRelaTypeConfig.get(invrelatype).getInUse()){
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不可用。","InvElimTemplatetImportPlugin_8",FI_BCM_FORM_PLUGIN,new Object[0]), InvRelaTypeEnum.valueof(invrelatype).getDesc());
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }

        DynamicObject relationTypeDy = templateRelationTypeFromDB.get(invrelatype + "_" +  categorized);
        if (Objects.isNull(relationTypeDy)){
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不存在。","InvElimTemplatetImportPlugin_15",FI_BCM_FORM_PLUGIN,new Object[0]), invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        dataEntity.put("invrelatypebase", relationTypeDy.getLong("id"));
    }

    /**
     * For example, dimension "dim3" becomes "userdefine3", while other numbers pass through
     * unchanged.
     */
    private List<String> getAllDims(Long modelId) {
        List<String> allDim = DimensionServiceHelper.getDimensionNumMapped(modelId).values()
                .stream()
                .map(dim -> {
                    if (StringUtils.isNotEmpty(userdefineMap2Nums.get(dim))){
                        dim =  userdefineMap2Nums.get(dim);
                    }
                    return dim;
                })
                .collect(Collectors.toList());
        return allDim;
    }

    /**
     * The process number is read from the header JSON object named after the process dimension and
     * must be one of the InvProcessEnum numbers.
     */
    private void validProcess(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity) {
        String process = ((JSONObject)dataEntity.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH))).getString(NUMBER);
        if (!InvProcessEnum.getAllNumber().contains(process)){
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("过程配置不在范围EJE、CCADJ、CADJ、ADJ、RAdj、ERAdj中，请检查。","InvElimTemplatetImportPlugin_4",FI_BCM_FORM_PLUGIN,new Object[0])));
        }
    }

    // 返回已设置平衡数的行数，供后续行校验使用
    private int validRuleexpr(JSONObject data, List<ImportLogger.ImportLog> rowLogs,int index) {
        // Rules for each entry row: debit and credit formulas may not both be set; bn() on either
        // side, ignoring case, may appear on at most one row of the bill; any formula is expanded
        // by FormulaServiceHelper and stored in display form, with the typed text kept in
        // ruleexprsource. Example: rows "BN()" and then "bn()" return 1, then log the limit
        // message with the count unchanged.
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");
        if (StringUtils.isNotEmpty(ruleexpr) && StringUtils.isNotEmpty(ruleexprdept)){
            String msg =  ResManager.loadKDString("借方贷方不能同时设置公式。","InvElimTemplatetImportPlugin_1",FI_BCM_FORM_PLUGIN,new Object[0]);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return index;
        }

        // && binds tighter than ||, so this reads as (debit set and equal to bn()) or (credit set
        // and equal to bn()).
        if (StringUtils.isNotEmpty(ruleexpr) && ruleexpr.toLowerCase(Locale.ENGLISH).equals("bn()") || StringUtils.isNotEmpty(ruleexprdept) && ruleexprdept.toLowerCase(Locale.ENGLISH).equals("bn()")){
            if (index > 0){
                String msg =  ResManager.loadKDString("模板平衡数最多设置一行。","InvElimTemplatetImportPlugin_2",FI_BCM_FORM_PLUGIN,new Object[0]);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return index;
            }
            index++;
        }

        if (StringUtils.isNotEmpty(ruleexpr) || StringUtils.isNotEmpty(ruleexprdept)) {
            // Both sides cannot be set here, since that case returned above, so the source is
            // whichever side has text.
            String ruleexprSoruce = "";
            if (StringUtils.isNotEmpty(ruleexpr)) {
                ruleexprSoruce = ruleexpr;
            }
            if (StringUtils.isNotEmpty(ruleexprdept)) {
                ruleexprSoruce = ruleexprdept;
            }
            try {
                // Any exception from parsing or transFormula becomes one row message, and the
                // row's formula fields keep their typed text.
                String fullFormula = FormulaServiceHelper.analyFullFormula(ruleexprSoruce, pageCache, modelId);

                String formulaName = transFormula(fullFormula);

                if (StringUtils.isNotEmpty(ruleexpr)) {
                    data.put("ruleexpr", formulaName);
                }else{
                    data.put("ruleexprdept", formulaName);
                }
                data.put("ruleexprsource", ruleexprSoruce);
            } catch (Exception e) {
                String msg = ResManager.loadKDString("公式解析问题，请检查公式。","InvElimTemplatetImportPlugin_3",FI_BCM_FORM_PLUGIN,new Object[0]);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return index;
            }
        }
        return index;
    }

    /**
     * 解析公式
     */
    public static String transFormula(String formula){
        // Builds the display form by cutting the text at every brace. A piece that splits on
        // commas into one part keeps that part; a piece with two parts keeps the second, trimmed
        // and stripped of its first and last character; a piece with more parts is dropped.
        // Example: "{A,'x'}+{B,'y'}" splits into "", "A,'x'", "+", "B,'y'" and yields "x+y".
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            strLs.addAll(Arrays.asList(rightStrs));
        }

        StringBuilder name = new StringBuilder();
        for (String str : strLs) {
            String[] split = str.split(",");
            if (split.length == 1){
                name.append(split[0]);
            }else if (split.length == 2){
                name.append(split[1].trim().substring(1,split[1].trim().length() - 1));
            }
        }
        return name.toString();
    }

    /**
     * Gathers the templatecatalog number of each bill and fetches them for the model in one query
     * on bcm_invtemplatecatalog; every bill is expected to carry a templatecatalog object. Returns
     * an immutable empty map when no numbers were found.
     */
    private Map<String, DynamicObject> templateCatalogFromDB(List<ImportBillData> importBillDataList) {
        Set<String> templateCatalogNumbers = new HashSet<>(16);

        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> templateCatalogNumbers.add(((JSONObject)data.get("templatecatalog")).getString(NUMBER)));

        if (CollectionUtils.isNotEmpty(templateCatalogNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateCatalogNumbers);
            return QueryServiceHelper.query("bcm_invtemplatecatalog", getDimField("templatecatalog"),new QFilter[]{qFilters}).stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER),dy -> dy,(v1,v2) -> v2));
        }
        return Collections.emptyMap();
    }

    /**
     * The resolved catalog is stored under "templatecatalog", the property name cvtDynamicObject
     * looks for when it sets the catalog id.
     */
    private void validTemplateCatalog(Map<String, DynamicObject> templateCatalogFromDB, List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys, JSONObject dataEntity) {
        String tplName = ResManager.loadKDString("模板分类", "InvLimListPlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]);
        DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity, "templatecatalog", tplName, templateCatalogFromDB, dy -> {
        });
        if (dynamicObject != null){
            Map<String, DynamicObject> dimMap = dimDys.get("templatecatalog");

            if (null == dimMap){
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString(NUMBER),dynamicObject);
            dimDys.put("templatecatalog",dimMap);
        }
    }

    /**
     * Resolves each dimension in allDim from the given JSON object and records hits in dimDys.
     * Message names come from the user-defined dimension names for userdefine1..6 and from
     * DimTypesEnum otherwise. The datasort dimension is read and stored under "datasource".
     * Members must be leaves, except for the header dimensions in entityDims and for account.
     */
    private void validDimMember(List<String> allDim, Map<String, Map<String, DynamicObject>> dbNumberS, List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys, JSONObject data) {

        // Fetched again on every call, that is, once for the header and once for each entry row.
        Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, false);
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
        allDim.stream().forEach(dim -> {
            AtomicReference<String> dimName = new AtomicReference<>("");

            String finalDim = dim;
            // For userdefineN, the code finds the mapped entry whose value is dimN and uses the
            // user-defined name of that entry's key; userdefine2, for instance, looks for the
            // value dim2.
            if (userdefineMap2fields.containsKey(dim)){
                numMapped.entrySet().stream().forEach(e -> {
                    if (e.getValue().equals(userdefineMap2fields.get(finalDim))){
                        dimName.set(userName.get(e.getKey()));
                    }
                });
            }else{
                dimName.set(DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }

            // The rename happens after finalDim is captured, so the leaf rule still sees the
            // original datasort number.
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))){
                dim = "datasource";
            }
            Map<String, DynamicObject> dynamicObjectMap = dbNumberS.get(dim);
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, data, dim, dimName.get(), dynamicObjectMap, dy -> {
                if (!(Arrays.asList(entityDims).contains(finalDim))){
                    if (!finalDim.equals(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ROOT))){
                        if (!dy.getBoolean("isleaf")){
                            String msg = String.format(ResManager.loadKDString("维度信息【%s】不能为非明细成员。","InvElimTemplatetImportPlugin_5",FI_BCM_FORM_PLUGIN,new Object[0]),dimName);
                            rowLogs.add(new ImportLogger.ImportLog(msg));
                        }
                    }
                }
            });
            // Members are kept per dimension and number, so entry rows that use different members
            // of one dimension all stay resolvable.
            if (dynamicObject != null){
                Map<String, DynamicObject> dimMap = dimDys.get(dim);
                if (dimMap == null){
                    dimMap = new HashMap<>(16);
                }
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put(dim,dimMap);
            }
        });
    }

    /**
     * Copies a JSON bill onto a DynamicObject by walking the entity's properties, calling itself
     * for entry rows with a null model and the same dimDys. The branch order matters: model first,
     * then any property with resolved members (number replaced by id), then audit fields, entry
     * collections, multilingual text, and finally raw values present in the JSON. Properties
     * missing from the JSON are left untouched, so an updated stored template keeps fields that
     * were not imported.
     */
    @NotNull
    private DynamicObject cvtDynamicObject(DynamicObject modelDy,DynamicObject dynamicObject, JSONObject data,Map<String, Map<String, DynamicObject>> dimDys) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        properties.stream().forEach(field -> {
            String name = field.getName();
            if (name.equals("model")){
                dynamicObject.set("model",modelDy.get("id"));
            } else if (dimDys.get(name) != null) {
                dynamicObject.set(name,dimDys.get(name).get(((JSONObject)data.get(name)).getString("number")).get("id"));
            } else if ((name.equals("creator")) || (name.equals("modifier"))) {
                Date now = TimeServiceHelper.now();
                long currUserId = RequestContext.get().getCurrUserId();
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("createtime", now);
                dynamicObject.set("modifier", currUserId);
                dynamicObject.set("modifytime", now);
            } else if (field instanceof EntryProp){
                DynamicObjectCollection entryDyCol = dynamicObject.getDynamicObjectCollection(name);
                // Existing entry rows are discarded, so on update the stored entries are replaced
                // entirely by the imported ones; Seq is numbered from 1 in import order.
                entryDyCol.clear();
                JSONArray entryJsons = (JSONArray) data.get(name);
                if (CollectionUtils.isNotEmpty(entryJsons)){
                    for (int i = 0; i < entryJsons.size(); i++) {
                        JSONObject entryData = (JSONObject) entryJsons.get(i);
                        DynamicObject entryDynamicObject = entryDyCol.addNew();
                        entryDynamicObject.set("Seq",i + 1);
                        cvtDynamicObject(null, entryDynamicObject,entryData,dimDys);
                    }
                }
                dynamicObject.set(name,entryDyCol);
            } else if (field instanceof MuliLangTextProp){
                // Multilingual text is built from the JSON map and stored as its trimmed string
                // form.
                dynamicObject.set(name, LocaleString.fromMap((Map)data.get(name)).toString().trim());
            } else if (data.get(name) != null) {
                dynamicObject.set(name,data.get(name));
            }
        });
        return dynamicObject;
    }

    /**
     * A second bill with the same name and model fails with a message naming the first bill's row,
     * shown as its startIndex plus 1. Otherwise a bill without a billno goes to addNewData, and a
     * bill with one goes into the table unless that billno is already there, which fails with a
     * similar message. Each table row therefore holds exactly one cell.
     */
    private void collectEffectiveData(EffectiveData effectiveData,
                                      ImportLogger logger,
                                      List<ImportBillData> importBillDataList,
                                      Map<String, EffectiveData> bizDatas,
                                      Table<String, String, EffectiveData> dataMap,
                                      List<EffectiveData> addNewData){
        String rowKey = buildRowKey(effectiveData.data);
        String bizKey = buildBizUniKey(effectiveData.data);
        // putIfAbsent keeps the first bill's entry, so the get on the next line returns the
        // earlier row, not the current one.
        if (Objects.nonNull(bizDatas.putIfAbsent(bizKey, effectiveData))) {
            int startIndex = effectiveData.startIndex;
            int startIndex1 = bizDatas.get(bizKey).startIndex;
            String msg = String.format(ResManager.loadKDString("数据行与第%1$s行相同。","InvElimTemplatetImportPlugin_12",FI_BCM_FORM_PLUGIN,new Object[0]), startIndex1 + 1);
            logger.log(startIndex,msg).fail();
        } else {
            if (StringUtils.isEmpty(rowKey)){
                addNewData.add(effectiveData);
            } else {
                // 按编码记录
                // 编码重复 有 log 展示
                Map<String, EffectiveData> row = dataMap.row(rowKey);
                if (row.isEmpty()){
                    dataMap.put(rowKey,bizKey,effectiveData);
                    return;
                }
                int startIndex = effectiveData.startIndex;
                int startIndex1 = row.values().stream().map(v -> v.startIndex).findFirst().get();
                String msg = String.format(ResManager.loadKDString("数据行与第%1$s行编码相同。","InvElimTemplatetImportPlugin_13",FI_BCM_FORM_PLUGIN,new Object[0]), startIndex1 + 1);
                logger.log(startIndex,msg).fail();
            }
        }
    }

    /**
     * 验证数据中的体系是否于当前体系一致
     */
    private boolean checkModel(DynamicObject modelDy, List<ImportLogger.ImportLog> rowLogs, JSONObject data){
        //校验体系
        JSONObject modelJson = data.getJSONObject(MODEL);
        // A bill must carry a model object whose shownumber, or its number when shownumber is
        // absent, equals the current model's shownumber.
        if (modelJson == null) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("体系不能为空。","InvShareRelaImportNewPlugin_15",FI_BCM_FORM_PLUGIN,new Object[0])));
            return false;
        }
        String shownumber = modelJson.getString("shownumber");
        if (shownumber == null) {
            shownumber = modelJson.getString("number");
        }
        if (!modelDy.getString("shownumber").equals(shownumber)) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请确认录入体系编码为当前体系。","InvShareRelaImportNewPlugin_16",FI_BCM_FORM_PLUGIN,new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * Builds per-dimension member maps for the whole batch. Numbers come from the header object
     * and from every entry row of every bill, with duplicates removed by the HashMultimap; each
     * dimension is then fetched in one query on its member entity for the current model. modelId
     * must have been set by intModelAndPermMap, and a value of 0 aborts with a KDBizException.
     */
    private Map<String,Map<String, DynamicObject>> dataFromDB(List<ImportBillData> importBillDataList, List<String> allDim){
        KDAssert.assertFalse(modelId == 0L,()->new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。","InvShareRelaImportNewPlugin_17",FI_BCM_FORM_PLUGIN,new Object[0])));

        // 收集各维度成员编码，采用 guava HashMultimap 除重
        HashMultimap<String,String> multimap = HashMultimap.create();
        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            JSONArray invelimtplentry = data.getJSONArray("invelimtplentry");
            allDim.stream().forEach(dim -> {
                String dimLow = dim.toLowerCase(Locale.ENGLISH);
                // Header values are keyed by the lower-cased dimension number.
                String dimValue = data.getJSONObject(dimLow) != null ? data.getJSONObject(dimLow).getString("number") : null;
                if (StringUtils.isNotEmpty(dimValue)) {
                    multimap.put(dimLow, dimValue);
                }

                // Entry rows carry the datasort dimension under "datasource", so the JSON key
                // switches before the entry scan.
                if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))){
                    dimLow = "datasource";
                }
                for (Object json : invelimtplentry) {
                    JSONObject finalJson = (JSONObject) json;
                    String entryValue = finalJson.getJSONObject(dimLow) != null ?  finalJson.getJSONObject(dimLow).getString("number") : null;
                    if (StringUtils.isNotEmpty(entryValue)){
                        dimValue = entryValue;
                        multimap.put(dim,dimValue);
                    }
                }
            });
        });

        // 按维度查询当前体系下的维度成员
        Map<String,Map<String, DynamicObject>> dimDatas = new HashMap<>(16);
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            Set<String> set = multimap.get(dimLow);
            if (CollectionUtils.isNotEmpty(set)){
                QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", set);
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimLow);
                // 只有带共享字段的实体才过滤
                if (DataEntityUtils.isIncludeShareField(entityNum)) {
                    // Share-stored members are excluded only when the member entity has a storage
                    // type field.
                    qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                // When numbers repeat, the later row wins.
                Map<String, DynamicObject> dimValues = QueryServiceHelper.query(entityNum, getDimField(dimLow), new QFilter[]{qFilters}).stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER),dy -> dy,(v1,v2) -> v2));
                // The map for datasort is stored under "datasource", the key validDimMember looks
                // up.
                if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))){
                    dimLow = "datasource";
                }
                dimDatas.put(dimLow,dimValues);
            }
        });

        return dimDatas;
    }

    /**
     * Select list for member queries. Every variant includes isleaf, which validDimMember's leaf
     * rule reads; entity adds currency and isindependentorg, and internal company adds longnumber.
     */
    public static String getDimField(String dimNum){
        String dimField;
        switch (dimNum.toLowerCase(Locale.ENGLISH)){
            case "entity":
                dimField = "id,name,number,currency,isindependentorg,isleaf";
                break;
            case "internalcompany":
                dimField = "id,name,number,longnumber,isleaf";
                break;
            default:
                dimField = "id,name,number,isleaf";
                break;
        }
        return dimField;
    }

    /**
     * 导入数据封装
     * dimdys 其中key为维度编码
     */
    private static class EffectiveData {
        /**
         * Index returned in the BillResult of the saved template.
         */
        final int dataIndex; // 行号
        /**
         * First import row of the bill; used for every logged message about it and as the base for
         * entry-row offsets.
         */
        final int startIndex; // 起始数据行
        /**
         * Converted template; for new bills, collectionData later writes the generated billno into
         * it.
         */
        final DynamicObject data;
        /**
         * Members resolved for the bill, keyed by dimension key and then number; reused when a
         * stored template is rewritten.
         */
        final Map<String,Map<String, DynamicObject>> dimdys;
        /**
         * Raw bill JSON, already carrying parsed formulas and invrelatypebase; collectionData
         * converts it a second time onto a stored template for updates.
         */
        public JSONObject dataJson;


        public EffectiveData(int dataIndex, int startIndex, DynamicObject data,JSONObject dataJson,Map<String,Map<String, DynamicObject>> dimdys){
            this.dataIndex = dataIndex;
            this.startIndex = startIndex;
            this.data = data;
            this.dimdys = dimdys;
            this.dataJson = dataJson;
        }
    }


    /**
     * Maps a dimension number to its userdefine form; applied by getAllDims.
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    /**
     * Reverse mapping, used by validDimMember to find user-defined dimension names.
     */
    private final Map<String, String> userdefineMap2fields = new HashMap<>();

    {
        // Six fixed pairs, dim1..dim6 with userdefine1..userdefine6; the two maps mirror each
        // other and must be changed together.
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

        userdefineMap2fields.put("userdefine1", "dim1");
        userdefineMap2fields.put("userdefine2", "dim2");
        userdefineMap2fields.put("userdefine3", "dim3");
        userdefineMap2fields.put("userdefine4", "dim4");
        userdefineMap2fields.put("userdefine5", "dim5");
        userdefineMap2fields.put("userdefine6", "dim6");
    }
}
