/*
 * Imports static shareholding-ratio rows into bcm_invrelation as a batch import. beforeSave first
 * reads the working context from the parent form: model, scheme, scenario, year, period,
 * organisation ranges, permission map and selected node. If any of it is missing, the whole batch
 * is dropped. save then loads the existing relations for that context and indexes them by a
 * composite key. Each row is checked as raw JSON, built into a record (a copy of the matching
 * record or a new one) and checked again. Passing rows are saved in bulk as inserts or updates,
 * and change logs and an operation log are written. save depends on fields that only beforeSave
 * sets, so the two must run in that order.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * 静态股比导入
 */
public class InvRelationSearchImportNewPlugin extends BatchImportPlugin {

    /**
     * Static logger; its only use is reporting a failure to read the parent form's context in
     * intModelAndPermMap.
     */
    private static Log log = LogFactory.getLog(InvShareRelaImportNewPlugin.class);

    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";

    /**
     * Highest relaseq per relation type. prepareData seeds it from existing records and save
     * increments it for each new or revived row. Example: existing type A rows with seq 2 and 5
     * give A=5, so the next A row gets 6 and the one after gets 7.
     */
    private Map<String, Integer> relationType2Seq = new HashMap<>(16);

    /**
     * The context fields below are filled by intModelAndPermMap from the parent form. save and the
     * validators read them directly, so they rely on beforeSave having emptied the batch when any
     * of them is null.
     */
    private DynamicObject model;
    private DynamicObject cslScheme;
    private DynamicObject scenario;
    private DynamicObject year;
    private DynamicObject period;
    /**
     * Empty when the parent page is the outermost one; otherwise deserialized from the parent page
     * cache and passed to the permission validators.
     */
    private Map<String, Integer> permMap;
    /**
     * Organisation number to base member id, built by selectOrgRanges; save also uses its values
     * to load existing relations.
     */
    private Map<String, Long> mergeNumber2BaseId;
    /**
     * Read from the parent page cache; 0 means no node was selected, and beforeSave rejects the
     * batch in that case.
     */
    private long selectedNodeId;
    /**
     * Relation type number to localized name, rebuilt in prepareData; a type missing here fails
     * validation.
     */
    private Map<String, String> relationTypeNumber2Name;
    /**
     * Existing relations of the current context keyed by generateKey; when two records share a
     * key, the first one loaded is kept.
     */
    private Map<String, DynamicObject> collect;

    /**
     * Returns true so the import runs in batch mode, with the batch size set by
     * getBatchImportSize.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return 50000;
    }


    /**
     * Loads the context before anything else. If it is incomplete, writes one operation log that
     * counts every row in the batch as failed (success 0) and clears the list, so no row is
     * processed. The superclass hook still runs afterwards.
     */
    @Override
    public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        intModelAndPermMap();
        // An empty organisation-range map counts as missing context, as does selectedNodeId 0.
        if (Objects.isNull(model) || Objects.isNull(cslScheme) || Objects.isNull(scenario) ||
                Objects.isNull(year) || Objects.isNull(period) || Objects.isNull(mergeNumber2BaseId) || mergeNumber2BaseId.isEmpty() || selectedNodeId == 0) {
            writeOperationLog(ResManager.loadKDString("f7维度信息不足 ",
                    "InvRelationSearchImportNewPlugin_1", FI_BCM_FORM_PLUGIN), billDatas.size(), 0);
            billDatas.clear();
        }
        super.beforeSave(billDatas, logger);
    }


    /**
     * Runs each row through JSON validation, record building and record validation, and gives the
     * row a result map in input order. Passing rows are collected into an insert set or an update
     * set, which are written only after the loop ends. The overall result turns false as soon as
     * any row fails.
     */
    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        ApiResult result = new ApiResult();
        // 先设置成功，后面有失败记录则直接设置false。
        result.setSuccess(true);

        long modelId = model.getLong("id");
        long yearId = year.getLong("id");
        long scenarioId = scenario.getLong("id");
        long periodId = period.getLong("id");
        Collection<Long> baseIds = mergeNumber2BaseId.values();
        // Must run before the loop, because collect, relationTypeNumber2Name and relationType2Seq
        // feed both the duplicate checks and the sequence numbering.
        prepareData(modelId, yearId, scenarioId, periodId, baseIds);

        // Uses the first value in the map's iteration order; beforeSave guarantees the map is not
        // empty.
        Long basePeriod = MemberReader.findEntityMemberById((Long) modelId, baseIds.iterator().next()).getBaseTreeNode().getId();
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId, basePeriod);
        // Collects one change entry per accepted row; all entries are saved together after the
        // loop.
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithStaticChange(logContext);
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        // One timestamp and one user id are shared by every row of the batch.
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();

        // The import mode (NEW or OVERRIDE) decides whether a row must not already exist or must
        // already exist.
        ImportOperateType importType = ImportHelper.getImportType(ctx);

        List<Map<String, Object>> rowRs = new ArrayList<>(16);
        InvValidateHelper<JSONObject> jsonValidateHelper = jsonObjectValidateHelper();
        InvValidateHelper<DynamicObject> dynamicValidateHelper = dynObjectValidateHelper();
        for (int i = 0; i < importBillDataList.size(); i++) {
            ImportBillData importBillData = importBillDataList.get(i);

            JSONObject data = importBillData.getData();
            // Looks up the existing record by organisation, shareholder, investee and type
            // numbers, for example "ORG01&SH01&INV01&T1".
            String key = generateKey(data);
            DynamicObject dynamicObject = collect.get(key);

            // The key passed for messages uses the type name instead of the number; see
            // generateKeyName.
            BillResult rs = validationData(importType, data, generateKeyName(data, relationTypeNumber2Name), dynamicObject, jsonValidateHelper);
            // The index is the row's position within this batch.
            rs.setIndex(i);
            if (!rs.isSucess()) {
                result.setSuccess(false);
                rowRs.add(rs.toMap());
                continue;
            }
            String relationType = data.getString("invrelatype");
            DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
            Consumer<DynamicObject> renderDataCompute;
            Runnable runLog;
            // A matching record is copied and keeps its id, so it is saved as an update even when
            // it was soft-deleted.
            if (Objects.nonNull(dynamicObject)) {
                DynamicObjectUtils.copy(dynamicObject, newDynObject);
                newDynObject.set("id", dynamicObject.getLong("id"));
                renderDataCompute = needUpdateData::add;
                // A soft-deleted record is revived with the next sequence number and logged as
                // having no prior state. A live record keeps its sequence and is logged with the
                // old record as its prior state.
                if (InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode().equals(dynamicObject.getString("isdelete"))) {
                    Integer seq = relationType2Seq.compute(relationType, (k, v) -> v == null ? 1 : v + 1);
                    newDynObject.set("relaseq", seq == null ? 0 : seq);
                    runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
                } else {
                    runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Lists.newArrayList(dynamicObject));
                }
            } else {
                // A new record gets a freshly issued id and the next sequence for its type.
                // Example: if A=6 the row gets 7, and a type never seen before starts at 1.
                newDynObject.set("id", idDistributor.getLongId());
                Integer seq = relationType2Seq.compute(relationType, (k, v) -> v == null ? 1 : v + 1);
                newDynObject.set("relaseq", seq == null ? 0 : seq);
                renderDataCompute = needNewSaveData::add;
                runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
            }
            // The row's context numbers must match the selected F7 values; a mismatch sets null,
            // which the record validators then examine.
            newDynObject.set("model", getF7Id(data, model, "model", "shownumber"));
            newDynObject.set("scenario", getF7Id(data, scenario, "scenario", "number"));
            newDynObject.set("year", getF7Id(data, year, "year", "number"));
            newDynObject.set("period", getF7Id(data, period, "period", "number"));
            // The organisation is stored as its base member id, resolved by number; an unknown
            // number gives null.
            Object baseOrgId = getBaseId(data, mergeNumber2BaseId, "orgunit");
            newDynObject.set("orgunit", baseOrgId);
            newDynObject.set("shareholder", getMemberId(modelNum, data, DimTypesEnum.INTERCOMPANY.getNumber(), "shareholder"));
            // The investee must be an entity-tree member of this model with the given number that
            // is not an exchange-rate member and is either a leaf or an independent org. The first
            // match is used, or 0 when there is none.
            QFBuilder qfBuilder = new QFBuilder("number", "=", getNumberFromJson(data, "investeecompany"))
                    .and("model", "=", modelId)
                    .and("isexchangerate", "=", "0")
                    .and(new QFilter("isleaf", "=", "1").or("isindependentorg", "=", "1"));
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_entitymembertree",
                    "id", qfBuilder.toArray());
            newDynObject.set("investeecompany", collection.isEmpty() ? 0L
                    : collection.get(0).getLong("id"));
            newDynObject.set("invrelatype", relationType);
            newDynObject.set("equvscale", data.getBigDecimal("equvscale"));
            newDynObject.set("confirmscale", data.getBigDecimal("confirmscale"));
            newDynObject.set("minconfirmscale", data.getBigDecimal("minconfirmscale"));
            newDynObject.set("isusedinvrule", data.get("isusedinvrule"));
            newDynObject.set("isconfirmed", data.get("isconfirmed"));
            // The saved row is always marked live, whatever status the copied record had.
            newDynObject.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
            newDynObject.set("modifier", userId);
            newDynObject.set("modifytime", now);
            DynamicObjectCollection limTemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
            // Clears the elimination-template entries so none are carried over from a copied
            // record.
            limTemplate.clear();

            // The second pass checks the resolved references and the organisation permissions on
            // the built record.
            List<String> dyCheckRs =
                    dynamicValidateHelper.doValidate(newDynObject);
            if (!dyCheckRs.isEmpty()) {
                rs.setMessage(String.join(" ", dyCheckRs));
                rs.setSucess(false);
                result.setSuccess(false);
                rowRs.add(rs.toMap());
                continue;
            }
            // Only rows that pass both checks get an id in their result and reach the
            // insert/update sets and the change log.
            rs.setId(newDynObject.getLong("id"));
            rowRs.add(rs.toMap());
            renderDataCompute.accept(newDynObject);
            runLog.run();

        }
        // Inserts and updates are written in two bulk calls, after every row has been checked.
        InvStaticStockRatioHelper.newAddSave(needNewSaveData);
        InvStaticStockRatioHelper.updateStockRadioInfo(needUpdateData);

        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.IMPORT_STATIC);

        result.setData(rowRs);


        // Success count = records saved in this batch; the total also adds the logger's count.
        logSuccess(importBillDataList, logger, needUpdateData, needNewSaveData);

        return result;
    }

    /**
     * Builds the valid relation types and the index of existing relations that save matches rows
     * against.
     */
    private void prepareData(long modelId, long yearId, long scenarioId, long periodId, Collection<Long> baseIds) {
        relationTypeNumber2Name = new HashMap<>(16);
        // Reads the model id from the field; it is the same value as the modelId parameter.
        InvRelationTypeHelper.consumeStaticRelationsType(model.getLong("id"), (number, name, isUse) -> {
            relationTypeNumber2Name.put(number, name.getLocaleValue());
        });
        // The extra number fields are needed so generateKey can read "orgunit.number" and the like
        // from the loaded records.
        DynamicObjectCollection dynamicObjects = InvStaticStockRatioHelper.loadRelationByF7(modelId, scenarioId, yearId, periodId, baseIds,
                InvStaticStockRatioConstant.selectFields("orgunit.number", "shareholder.number", "investeecompany.number"));
        // record the highest existing sequence per relation type while indexing existing relations
        collect = dynamicObjects.stream().peek(dy -> {
            String relationType = dy.getString("invrelatype");
            int seq = dy.getInt("relaseq");
            // computeIfPresent returns null for an unseen type, which then gets its first seq.
            // Example: seqs 3 then 1 for type A leave A=3.
            Integer mergedSeq = relationType2Seq.computeIfPresent(relationType, (k, v) -> Math.max(v, seq));
            if (Objects.isNull(mergedSeq)) {
                relationType2Seq.put(relationType, seq);
            }
        }).collect(Collectors.toMap(this::generateKey, e -> e, (v1, v2) -> v1));

    }

    /**
     * Compares the row's nested property (number or shownumber) with the same property of the
     * selected F7 object and returns that object's id on a match, otherwise null.
     */
    private Object getF7Id(JSONObject data, DynamicObject f7Dy, String member, String number) {
        if (data.getJSONObject(member).get(number).equals(f7Dy.getString(number))) {
            return f7Dy.get("id");
        }
        return null;
    }

    /**
     * Maps the row's organisation number to its base id; numbers outside the selected ranges give
     * null.
     */
    private Object getBaseId(JSONObject data, Map<String, Long> mergeNumber2BaseId, String member) {
        return mergeNumber2BaseId.getOrDefault(data.getJSONObject(member).getString("number"), null);
    }

    /**
     * Starts from the JSON validators' messages and adds the mode checks. NEW fails on a live
     * existing record but accepts a soft-deleted one, which is then revived. OVERRIDE fails when
     * there is no record or only a soft-deleted one. The row also fails on an unknown type or when
     * its organisation's period is not open. All messages are joined with spaces.
     */
    private BillResult validationData(ImportOperateType importType, JSONObject data, String key, DynamicObject dynamicObject, InvValidateHelper<JSONObject> validate) {
        BillResult rs = new BillResult();
        rs.setSucess(true);
        rs.setData(data);
        List<String> validateRs = validate.doValidate(data);
        if (dynamicObject != null && ImportOperateType.NEW == importType && InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode().equals(dynamicObject.getString("isdelete"))) {
            String msg = ResManager.loadKDString("已存在合并节点+投资单位+被投单位+股比类型【%1$s】的静态股比关系。",
                    "InvRelationSearchImportNewPlugin_2", FI_BCM_FORM_PLUGIN);
            validateRs.add(String.format(msg, key));
        }
        if (ImportOperateType.OVERRIDE == importType && (dynamicObject == null || InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode().equals(dynamicObject.getString("isdelete")))) {
            String msg = ResManager.loadKDString("不存在合并节点+投资单位+被投单位+股比类型【%1$s】的静态股比关系。",
                    "InvRelationSearchImportNewPlugin_3", FI_BCM_FORM_PLUGIN);
            validateRs.add(String.format(msg, key));
        }
        if (!relationTypeNumber2Name.containsKey(data.getString("invrelatype"))) {
            String msg = ResManager.loadKDString("不存在股比类型【%1$s】。",
                    "InvRelationSearchImportNewPlugin_4", FI_BCM_FORM_PLUGIN);

            validateRs.add(String.format(msg, data.getString("invrelatype")));
        }

        String orgUnit;
        // The period-status check is skipped when the row has no organisation number.
        if (StringUtils.isNotEmpty(orgUnit = data.getJSONObject("orgunit").getString("number"))
                && !PeriodSettingHelper.checkPeriodStatus(model.getLong("id"),
                orgUnit, scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            String msg = ResManager.loadKDString("合并节点【%1$s】在当前期间未开启。",
                    "InvRelationSearchImportNewPlugin_18", FI_BCM_FORM_PLUGIN);
            validateRs.add(String.format(msg, orgUnit));
        }

        if (!validateRs.isEmpty()) {
            rs.setMessage(String.join(" ", validateRs));
            rs.setSucess(false);
        }
        return rs;
    }

    /**
     * Checks on the raw row: the three ratios lie between 0 and 100, shareholder and investee are
     * independent orgs and differ from each other, the type plus the three numbers form a unique
     * combination, and the ratios are consistent with the relation type.
     */
    private InvValidateHelper<JSONObject> jsonObjectValidateHelper() {
        InvShareholdingValidator<JSONObject> validator = new InvShareholdingValidator(model.getLong("id"));
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchImportNewPlugin_5", FI_BCM_FORM_PLUGIN);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchImportNewPlugin_6", FI_BCM_FORM_PLUGIN);
        return new InvValidateHelper<>(validator)
                .add(() -> validator.ratioBetween0To100("confirmscale", ResManager.loadKDString("确认持股比例", "InvRelationSearchImportNewPlugin_7", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.ratioBetween0To100("minconfirmscale", ResManager.loadKDString("少数股东持股比例", "InvRelationSearchImportNewPlugin_8", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.ratioBetween0To100("equvscale", ResManager.loadKDString("等效持股比例", "InvRelationSearchImportNewPlugin_9", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.independentOrg("shareholder.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder.number", "investeecompany.number"))
                .add(() -> validator.uniqueComboByKey("invrelatype", new String[]{"orgunit.number", "shareholder.number", "investeecompany.number"}))
                .add(() -> validator.staticStockRadioRelation("invrelatype",
                        "equvscale", "confirmscale", "minconfirmscale"));
    }

    /**
     * Checks on the built record: each context reference, the organisation and the shareholder
     * resolved to a value; the investee is present as the type requires; read-write permission on
     * the organisation and permission on the investee, both taken from permMap.
     */
    private InvValidateHelper<DynamicObject> dynObjectValidateHelper() {
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator(model.getLong("id"));

        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchImportNewPlugin_5", FI_BCM_FORM_PLUGIN);
        String orgUnit = ResManager.loadKDString("合并节点", "InvRelationSearchImportNewPlugin_10", FI_BCM_FORM_PLUGIN);
        return new InvValidateHelper<>(validator).
                add(() -> validator.baseDataNotNull("model", ResManager.loadKDString("体系", "InvRelationSearchImportNewPlugin_11", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.baseDataNotNull("scenario", ResManager.loadKDString("情景", "InvRelationSearchImportNewPlugin_12", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.baseDataNotNull("year", ResManager.loadKDString("财年", "InvRelationSearchImportNewPlugin_13", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.baseDataNotNull("period", ResManager.loadKDString("期间", "InvRelationSearchImportNewPlugin_14", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.baseDataNotNull("orgunit", orgUnit))
                .add(() -> validator.baseDataNotNull("shareholder", ResManager.loadKDString("投资单位", "InvRelationSearchImportNewPlugin_6", FI_BCM_FORM_PLUGIN)))
                .add(() -> validator.staticStockInvestedCompanyNotNull("invrelatype", "investeecompany"))
                .add(() -> validator.entHaveReadwritePerm("orgunit", permMap, orgUnit))
                .add(() -> validator.entHavePerm("investeecompany", permMap, investedCompanyPropName));

    }

    /**
     * The nested object under the key must exist in the row; its "number" property is returned.
     */
    private String getNumberFromJson(JSONObject data, String key) {
        return data.getJSONObject(key).getString("number");
    }

    /**
     * Resolves the member id by number within the given dimension of the model.
     */
    private Long getMemberId(String modelNum, JSONObject data, String dimNum, String key) {
        String number = getNumberFromJson(data, key);
        IDNumberTreeNode mc = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        return mc.getId();
    }

    /**
     * The record and JSON versions must build identical strings, or imported rows never match
     * existing records.
     */
    private String generateKey(DynamicObject dynamicObject) {
        return generateKey(dynamicObject.getString("orgunit.number"),
                dynamicObject.getString("shareholder.number"),
                dynamicObject.getString("investeecompany.number"),
                dynamicObject.getString("invrelatype"));
    }

    private String generateKey(JSONObject jsonObject) {
        return generateKey(getNumberFromJson(jsonObject, "orgunit"),
                getNumberFromJson(jsonObject, "shareholder"),
                getNumberFromJson(jsonObject, "investeecompany"),
                jsonObject.getString("invrelatype"));
    }

    /**
     * Same layout as the match key but with the type's localized name, falling back to the number
     * when the type is unknown; used only in messages.
     */
    private String generateKeyName(JSONObject dynamicObject, Map<String, String> relationTypeNumber2Name) {
        String invRelaType = dynamicObject.getString("invrelatype");
        return generateKey(getNumberFromJson(dynamicObject, "orgunit"),
                getNumberFromJson(dynamicObject, "shareholder"),
                getNumberFromJson(dynamicObject, "investeecompany"),
                relationTypeNumber2Name.getOrDefault(invRelaType, invRelaType));
    }

    /**
     * Joins the parts with "&", for example "ORG01&SH01&INV01&T1".
     */
    private String generateKey(String merge, String shareholder, String investedCompany, String changeType) {
        return String.join("&", merge, shareholder, investedCompany, changeType);
    }


    /**
     * Reads the private field "view" from the import context's runtime class by reflection;
     * getDeclaredField finds only fields declared on that exact class. The context comes from that
     * view's parent form. Any exception is logged and swallowed, and the fields keep their earlier
     * values, which beforeSave then checks.
     */
    private void intModelAndPermMap() {
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            IPageCache pageCache = parentView.getPageCache();
            // 是否最外层，true：是，false：不是
            if ("true".equals(pageCache.get("isroot"))) {
                // The outermost page applies no permission map, so an empty one is passed to the
                // validators.
                permMap = Collections.emptyMap();
            } else {
                permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(pageCache.get("permMap"), Map.class);
            }

            model = (DynamicObject) parentView.getModel().getValue("model");
            cslScheme = (DynamicObject) parentView.getModel().getValue("cslscheme");
            scenario = (DynamicObject) parentView.getModel().getValue("scenario");
            year = (DynamicObject) parentView.getModel().getValue("year");
            period = (DynamicObject) parentView.getModel().getValue("period");
            mergeNumber2BaseId = selectOrgRanges(parentView);

            // The local variable shadows the field; its value is converted to a long and stored in
            // the field.
            String selectedNodeId = parentView.getPageCache().get("nodeSelected");
            this.selectedNodeId = LongUtil.toLong(selectedNodeId);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Deserializes the organisation id list kept in the parent page cache and loads those
     * entity-tree members. Each member maps to its copyfrom id, or to its own id when copyfrom is
     * 0. If two members share a number, the later one wins.
     */
    private Map<String, Long> selectOrgRanges(IFormView view) {
        Map<String, Long> mergeNumber2BaseId = new HashMap<>(16);
        String temp = view.getPageCache().get("delOrgMenberPerm");
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> selectOrgRanges = ConvertUtil.convertObjsToLongArray(delOrgMemberPerm);
        DynamicObjectCollection selectOrgRangeDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom",
                new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
        for (DynamicObject selectOrgRangeDy : selectOrgRangeDys) {
            long baseId = selectOrgRangeDy.getLong("copyfrom");
            if (baseId == 0) {
                baseId = selectOrgRangeDy.getLong("id");
            }
            String number = selectOrgRangeDy.getString("number");
            mergeNumber2BaseId.put(number, baseId);
        }
        return mergeNumber2BaseId;
    }


    /**
     * Builds a context prefix from the model, scenario, year, period and the selected node's long
     * number, then logs total and saved counts for the batch.
     */
    private void logSuccess(List<ImportBillData> importBillDataList, ImportLogger logger, Set<DynamicObject> needUpdateData, Set<DynamicObject> needNewSaveData) {
        String f7Msg = String.format(ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchImportNewPlugin_15"
                , FI_BCM_FORM_PLUGIN), model.getString("shownumber"), scenario.getString("number"), year.getString("number"), period.getString("number"), MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber());
        writeOperationLog(f7Msg,
                importBillDataList.size() + logger.getTotal(),
                needNewSaveData.size() + needUpdateData.size());
    }

    /**
     * Failed count = total - success. model can still be null when this is called from beforeSave,
     * in which case no primary key is passed.
     */
    public void writeOperationLog(String f7Msg, int total, int success) {
        String opName = ResManager.loadKDString("导入", "InvRelationSearchImportNewPlugin_16", FI_BCM_FORM_PLUGIN);
        String desc = String.format(ResManager.loadKDString("导入静态股比 成功%1$s 失败%2$s", "InvRelationSearchImportNewPlugin_17", FI_BCM_FORM_PLUGIN)
                , success, total - success);
        ILogService logService = ServiceFactory.getService(ILogService.class);

        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
                f7Msg + desc, model == null ? null : (Long) model.getPkValue(), "bcm_invrelation_search");
        logService.addLog(logInfo);
    }


}
