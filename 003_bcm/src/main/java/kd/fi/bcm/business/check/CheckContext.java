/*
 * Builds, in one constructor pass, everything a reconciliation run needs for one organization,
 * period and model: the dimension list, the applicable check templates, the organizations taking
 * part and the member ranges (scopes) to query. The constructor calls the init steps in a fixed
 * order, because each reads fields set by earlier ones: entity before templates, the no-merge set
 * before the entity version, and the entity version before the entity scope. Each step after
 * initModel and initEntity returns at once when isAvailable is already false. Any throwable marks
 * the context unavailable with a failed CheckResult, so callers test isAvailable and
 * getCheckResult instead of catching exceptions. A string-keyed property map carries shared values
 * such as noMerge and entityVersion between the steps and later consumers.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang.math.NumberUtils;

public class CheckContext implements ICheckContext {

    /**
     * Shared by every instance; the constructor starts the watch and ends it in its finally block,
     * so the elapsed time is logged even when initialization fails.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CheckContext.class);

    /**
     * Model id and number, taken from the parameter; p1 is used for queries and p2 for
     * thread-cache and ordering lookups.
     */
    private Pair<Long, String> model;
    /**
     * Query ranges keyed by dimension number, each pair holding the dimension number and its
     * member numbers; a later addScope for the same dimension replaces the earlier one.
     */
    private Map<String, Pair<String, String[]>> scopes;
    private List<String> selectDimKeys;
    /**
     * Organization id, number and long number (a path of numbers joined by "!"), read from the
     * entity tree in initEntity.
     */
    private Tuple<Long, String, String> entity;
    protected String currencyNumber;
    /**
     * True when the organization is a leaf node; this switches the long number used for the
     * organization ranges and whether a currency scope is added.
     */
    private boolean isCompany;
    private boolean isSpptMultRule;
    private boolean isSpptDataSort;
    private boolean isSpptMyCompany;
    private CheckParam param;
    private List<String> userDefineDims;
    private List<String> allDims;
    /**
     * Two-way map: the field name maps to the dimension number and the number maps back to the
     * field name, so one map serves both lookups.
     */
    private Map<String, String> fieldMapped;
    /**
     * Two-way map between number and short number for user-defined dimensions only.
     */
    private Map<String, String> userDefineNumberMap;
    private Map<EntityKey, Pair<Long, String>> parentMap;
    private Map<String, List<CheckTmpl>> checkTmplMap;
    private Map<String, Long> allDimNumberIdMapped;
    private Map<Long, String> allDimIdNumberMapped;
    private Map<String, String> entCurrencyMapped;
    /**
     * Starts true; the context never reads it and only passes it on through the getter and setter.
     */
    private boolean isNeedMonitorDataStatus = true;

    /**
     * Leaf organization numbers that fall inside the entity version; if this ends up empty,
     * checkScope turns the context off.
     */
    private Set<String> leafEntitySet;
    private Set<String> unLeafEntitySet;
    private Set<Long> unLeafEntityIds;
    private Set<String> srptUnLeafEntitySet;
    private Set<String> csteUnLeafEntitySet;
    /**
     * Long numbers of the organizations chosen for this run; also stored under the "entityVersion"
     * property, and both refer to the same set.
     */
    private Set<String> entityVersion;
    private Map<String, Boolean> orgStatus;

    /**
     * Cleared by any init step that finds nothing to reconcile or hits an error; every later step
     * then returns without work.
     */
    private boolean isAvailable = true;
    //对账是否包括调整数据
    private boolean isIncludeADJ;

    /**
     * Stays as this default unless an init step records a failure or an early result marker.
     */
    private CheckResult checkResult = new CheckResult();

    /**
     * Holds values keyed by name, such as noMerge, entityVersion and the two template range maps,
     * that are shared with other code through getProperty.
     */
    private Map<String,Object> properties = new HashMap(16);

    /**
     * Change-type number mapped to the id and long number of the first organization that
     * sortOrgByChangeType lists for it; filled in initEntityVersion.
     */
    Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap(16);

    /**
     * Organizations used for adjustment data; made from the my-company sets or from leafEntitySet,
     * as decided in initEntityScope.
     */
    private Set<String> adjEntitySet;

    /**
     * Default execution type "0" until a caller sets another value.
     */
    private String checkExecuteType = "0";

    /**
     * 一次查询最多查多少个成员
     * */
    private int batchSize = 1000;


    /**
     * The order of the init calls matters: for example, initEntityVersion reads the noMerge
     * property written by initNoMerges, and initOrgStatus reads unLeafEntitySet from
     * initEntityScope. A failure in any step is caught below, so the constructor itself does not
     * throw.
     */
    public CheckContext(CheckParam param) {
        log.startWatch();
        this.scopes = new HashMap(16);
        this.orgStatus = new HashMap(16);
        this.param = param;
        this.model = param.getModel();
        this.isIncludeADJ = param.isIncludeAdj();
        try {
            initModel();
            initEntity();
            initDim();
            initCheckTmpls();
            initNoMerges();
            initEntityVersion();
            initEntityScope();
            initScope();
            initOrgStatus();
            checkScope();
        } catch (Throwable t) {
            // Only the message goes into the result; the full stack trace is written to the log
            // below.
            isAvailable = false;
            setCheckResult(CheckResult.fail(t.getMessage()));
            log.error(String.format("init CheconText error:\n%s", ThrowableHelper.toString(t)));
        }finally {
            log.infoEnd(String.format("组织%s进行对账，初始化CheckContext耗时。", getCheckParam().getEntity().p2));
        }
    }

    /**
     * 只针对调整过程，获取调整传递过程的组织状态
     * */
    private void initOrgStatus() {
        // Only an adjustment-created check fetches submit status, one entry per non-leaf
        // organization number, in a single batch call.
        if (!isAvailable) {
            return;
        }
        if(param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model.p1, unLeafEntitySet, param.getScene().p1, param.getYear().p1, param.getPeriod().p1);
            setOrgStatus(orgStatus);
        }
    }

    private void initNoMerges() {
        if (!isAvailable) {
            return;
        }
        // Must run before initEntityVersion, which reads this set through getNoMerge.
        putProperty("noMerge", MergeControlHelper.getNoMergeByNumber(model.p1, getCheckParam().getScene().p1, getCheckParam().getYear().p1, getCheckParam().getPeriod().p1));
    }

    /**
     * Runs first and never checks isAvailable. A missing model row makes queryOne return null, and
     * the resulting exception is caught by the constructor.
     */
    private void initModel() {
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort", new QFilter[]{new QFilter("id", "=", model.p1)});
        this.isSpptMultRule = dyna.getBoolean("isspptmultrule");
        this.isSpptDataSort = dyna.getBoolean("isspptdatasort");
        try{
            // The config value may hold a decimal; for example "1500.7" passes isNumber and
            // becomes 1500 through BigDecimal.intValue. "0", "-5" or "abc" leave the default of
            // 1000.
            String batchSizStr = ConfigServiceHelper.getStringParam(model.p1,"checkQueryOlapBatchSize");
            if(StringUtils.isNotEmpty(batchSizStr)&& NumberUtils.isNumber(batchSizStr)){
                int i = new BigDecimal(batchSizStr).intValue();
                if(i>0){
                    batchSize = i;
                }
            }
        }catch (Exception e){
            // A bad config value only logs; the batch size keeps its previous value.
            log.error("init config check_olap_batchSize  error"+e.getCause());
        }
    }

    private void initDim() {
        if (!isAvailable) {
            return;
        }
        // Ordered by dseq, so allDims and selectDimKeys follow the model's dimension sequence.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", "=", model.p1).toArray(),
                "dseq");
        this.fieldMapped = new HashMap(16);
        this.allDims = new ArrayList(10);
        this.selectDimKeys = new ArrayList(10);
        this.userDefineDims = new ArrayList(10);
        this.userDefineNumberMap = new HashMap(16);
        this.allDimNumberIdMapped = new HashMap(16);
        this.allDimIdNumberMapped = new HashMap(16);
        dims.forEach(e -> {
            allDims.add(e.getString("number"));
            selectDimKeys.add(e.getString("number"));
            // System dimensions go only into the general lists; custom ones also get the field and
            // short-number mappings that the template scope building relies on.
            if (!e.getBoolean("issysdimension")) {
                fieldMapped.put(e.getString("fieldmapped"), e.getString("number"));
                fieldMapped.put(e.getString("number"), e.getString("fieldmapped"));
                userDefineDims.add(e.getString("number"));
                userDefineNumberMap.put(e.getString("number"), e.getString("shortnumber"));
                userDefineNumberMap.put(e.getString("shortnumber"), e.getString("number"));
            }
            allDimNumberIdMapped.put(e.getString("number"), e.getLong("id"));
            allDimIdNumberMapped.put(e.getLong("id"), e.getString("number"));
        });
        // True only when the model has the my-company dimension and it is a system dimension
        // rather than a user-defined one.
        this.isSpptMyCompany = allDims.contains(PresetConstant.MYCOMPANY_DIM) && !userDefineDims.contains(PresetConstant.MYCOMPANY_DIM);
    }

    @Override
    public void addScope(String dimNum, Pair<String, String[]> scope) {
        // A null scope deletes the dimension's range, so the query is not limited on that
        // dimension at all.
        if (scope == null) {
            scopes.remove(dimNum);
            return;
        }
        scopes.put(dimNum, scope);
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public void setScopes(Map<String, Pair<String, String[]>> scopes) {
        this.scopes = scopes;
    }

    @Override
    public String[] getSelectField() {
        // Builds the dimension lists on first use when they have not been set.
        if(selectDimKeys == null){
            initDim();
        }
        return selectDimKeys.toArray(new String[0]);
    }

    public void setSelectField(List<String> fields) {
        selectDimKeys = fields;
    }

    @Override
    public String[] getMeasures() {
        // A single measure: the money field of the fact table.
        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        return this.scopes.values();
    }

    /**
     * The entry-level fields make the query return one row per template entry, so a template with
     * three entries yields three rows that share the header fields.
     */
    private String getSelector() {
        List<String> selector = new ArrayList(29);
        selector.add("id");
        selector.add("issingledc");
        selector.add("islinkage");
        selector.add("balance");
        selector.add("number");
        selector.add("name");
        selector.add("elimtype");
        selector.add("diffmode");
        selector.add("diffmodeformula");
        selector.add("checkconfig");
        selector.add("journaltype");

        // The aliases set here are the keys later read with getString and getLong, and the process
        // number alias is what the templates are grouped by.
        selector.add("entryentity.id as tmplentryid");
        //单据内变动类型
        selector.add("entryentity.changetype.id as changetypeid");
        selector.add("entryentity.changetype.number as " + PresetConstant.CHANGETYPE_DIM);
        //跨单据变动类型
        selector.add("entryentity.elim_changetype.id as elimchangetypeid");
        selector.add("entryentity.elim_changetype.number as elim" + PresetConstant.CHANGETYPE_DIM);
        //规则
        selector.add("entryentity.multigaap.id as multigaapid");
        selector.add("entryentity.multigaap.number as " + PresetConstant.RULE_DIM);
        //排序类
        selector.add("entryentity.datasort.id as datasortid");
        selector.add("entryentity.datasort.number as " + PresetConstant.DATASORT_DIM);
        //我的组织
        selector.add("entryentity.mycompany.id as mycompanyid");
        selector.add("entryentity.mycompany.number as " + PresetConstant.MYCOMPANY_DIM);

        selector.add("entryentity.dc as dc");
        selector.add("entryentity.elimdc as elimdc");
        selector.add("entryentity.seq as seq");
        selector.add("entryentity.diffitem as diffitem");
        selector.add("entryentity.entrygroup as entrygroup");
        selector.add("entryentity.entrymyop as entrymyop");

        selector.add("templatecatalog.id");
        selector.add("templatecatalog.number");
        selector.add("templatecatalog.process.id as processid");
        selector.add("templatecatalog.process.number as processnumber");
        return String.join(",", selector);
    }

    /**
     * Sequence: find candidate ids, load the rows, drop templates the user may not use, fill in
     * any missing catalog process, keep only templates effective for the year and period, then
     * build CheckTmpl objects grouped by process number.
     */
    private void initCheckTmpls() {
        if (!isAvailable) {
            return;
        }
        Set<Long> tmplids = new HashSet();
        Set<Long> tmplIdParam = new HashSet();
        QFBuilder qf = new QFBuilder();
        // In a batch-difference run the template ids come from the given check records; otherwise
        // they come from the parameter's template array, if any.
        if (isBatchDiff()) {
            tmplIdParam.addAll(queryTmplsByCheckRecord(getCheckParam().get("checkRecordIds")));
        } else {
            if (param.getCheckTmpl() != null) {
                tmplIdParam.addAll(Arrays.asList(param.getCheckTmpl().p1));
            }
        }
        //查询可用的对账/抵消模板
        qf.add("id", "in",
                CheckUtil.queryDispensedTmpls(model.p1,param.getScene().p1, tmplIdParam, param.getElimType(), Sets.newHashSet(entity.p2)));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmpl", getSelector(), qf.toArray());
        //管理员不过滤权限，处理权限
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(model.p1));
        // Only users without root permission on the model are filtered, by dropping rows whose id
        // is in the NOPERM group.
        if (!adminUserBol){
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl", String.valueOf(model.p1), RequestContext.get().getUserId());
            List<Long> noPermIds = checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
            if (!CollectionUtils.isEmpty(noPermIds)){
                doc.removeIf(e -> noPermIds.contains(e.getLong("id")));
            }
        }
        // Catalogs are collected by id so one catalog shared by several templates is loaded and
        // saved once.
        Map<Long, DynamicObject> needUpdateDy = new HashMap(5);
        for (DynamicObject d : doc) {
            if (StringUtils.isEmpty(d.getString("processnumber"))) {
                initTmplCatalogProcess(d, needUpdateDy);
            }
            tmplids.add(d.getLong("id"));
        }
        if (needUpdateDy.size() > 0) {
            SaveServiceHelper.save(needUpdateDy.values().toArray(new DynamicObject[0]));
        }
        // The effective set is computed from every permitted template id, including those whose
        // catalog process was filled in above.
        Set<Long> effectiveTmpls = CheckUtil.queryEffectiveTmpls(model.p1, param.getYear().p1, param.getPeriod().p1, tmplids);
        doc.removeIf(d -> !effectiveTmpls.contains(d.getLong("id")));
        // No usable template ends the run early with a success result that maps the organization
        // number to the marker -3, rather than a failure.
        if (doc.isEmpty()) {
            isAvailable = false;
            Map<String, Set<Long>> result = new HashMap(16);
            result.put(param.getEntity().p2, Sets.newHashSet(Long.valueOf("-3")));
            this.checkResult = CheckResult.success(result);
            return;
        }
        // Rows are grouped first by process number and then by template number, so each inner list
        // holds all entry rows of one template.
        Map<String, Map<String, List<DynamicObject>>> groupDos = doc.stream().collect(Collectors.groupingBy(e -> e.getString("processnumber"), Collectors.groupingBy(e -> e.getString("number"))));
        if (checkTmplMap == null) {
            checkTmplMap = new HashMap(16);
        }
        if (!checkTmplMap.isEmpty()) {
            checkTmplMap.clear();
        }
        // Two passes over the same groups: every template's entries are added to the batch model
        // and initialized once, then each CheckTmpl is built from that shared model.
        CheckTmplDetailBatchModel checkTmplBatchModel = new CheckTmplDetailBatchModel();
        groupDos.forEach((elimType, v) -> {
            v.forEach((tmplNumber, doList) -> {
                checkTmplBatchModel.addEntryInfo(elimType, tmplNumber, doList);
            });
        });
        checkTmplBatchModel.initCheckTmplDetailModels();
        groupDos.forEach((elimType, v) -> {
            List<CheckTmpl> tmplList = new ArrayList(10);
            v.forEach((tmplNumber, doList) -> {
                // 每一个检查模板的具体信息
                tmplList.add(CheckRecordHelper.newCheckTmpl(this, elimType, tmplNumber, checkTmplBatchModel));
            });
            // The map key is the process number even though the lambda calls it elimType.
            checkTmplMap.put(elimType, tmplList);
        });
        // Puts null under both range keys, so getProperty returns null for them until other code
        // stores fresh values for this template set.
        putProperty("TmplSingleMemberRangeMap",null);
        putProperty("TmplCellMemberRangeMap",null);
    }

    /**
     * Reads the template id of each given check record; the set removes duplicates when several
     * records share a template.
     */
    private Set<Long> queryTmplsByCheckRecord(Object checkRecordIds) {
        Set<Long> tmplIds = new HashSet<>();
        QueryServiceHelper.query("bcm_checkrecord","checktmpl.id",new QFilter[]{new QFilter("id","in",checkRecordIds)}).forEach(e->
                tmplIds.add(e.getLong("checktmpl.id")));
        return tmplIds;
    }

    /**
     * Links a template row to the process member whose number equals its catalog number, and
     * queues the catalog so the link is saved.
     */
    private void initTmplCatalogProcess(DynamicObject d, Map<Long, DynamicObject> needUpdateDy) {
        Long id = d.getLong("templatecatalog.id");
        String number = d.getString("templatecatalog.number");
        DynamicObject dy = needUpdateDy.get(id);
        // The catalog was already handled for an earlier row, so the row is updated from that
        // catalog without a second lookup.
        if (dy != null) {
            d.set("processid", dy.getLong("process.id"));
            // The process number written to the row is the catalog number, since the process was
            // found by that same number.
            d.set("processnumber", number);
            return;
        }
        DynamicObject process = DimensionServiceHelper.queryMemberIdByNumber("bcm_processmembertree", model.p1, number);
        if (process != null) {
            Long processId = process.getLong("id");
            DynamicObject cat = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("bcm_checktmplcatalog"));
            DynamicObject processObj = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_processmembertree"));
            processObj.set("id", processId);
            cat.set("process", processObj);
            // Sets both the reference object and its id property on the catalog before it is
            // queued for saving.
            cat.set("process.id", processId);
            needUpdateDy.put(id, cat);
            d.set("processid", processId);
            d.set("processnumber", number);
            return;
        }
        // No process member matches the catalog number: the exception is caught by the constructor
        // and the context becomes unavailable.
        throw new KDBizException(String.format(ResManager.loadKDString("请维护模板分类中的过程属性：%s", "CheckContext_1", "fi-bcm-business", new Object[0]), number));
    }

    // 当前任务所依赖的调整范围、检查模板所依赖的范围
    private void initScope() {
        if (!isAvailable) {
            return;
        }
        // A non-empty template map is required because all other ranges are drawn from template
        // entries.
        if (checkTmplMap.isEmpty()) {
            return;
        }
        addScope(PresetConstant.SCENE_DIM, Pair.onePair(PresetConstant.SCENE_DIM, toStringArray(param.getScene().p2))); // 场景
        addScope(PresetConstant.FY_DIM, Pair.onePair(PresetConstant.FY_DIM, toStringArray(param.getYear().p2))); // 年
        addScope(PresetConstant.PERIOD_DIM, Pair.onePair(PresetConstant.PERIOD_DIM, toStringArray(param.getPeriod().p2))); // 期间
        // A company (leaf) run adds no currency scope, so data in every currency is read.
        if (!isCompany) {
            // The parameter's currency number wins; otherwise the number set in initEntity is
            // used.
            if (param.getCurrency() != null && param.getCurrency().p2 != null) {
                addScope(PresetConstant.CURRENCY_DIM, Pair.onePair(PresetConstant.CURRENCY_DIM, toStringArray(param.getCurrency().p2))); //币种
            } else {
                addScope(PresetConstant.CURRENCY_DIM, Pair.onePair(PresetConstant.CURRENCY_DIM, toStringArray(currencyNumber))); //币种
            }
        }

        Set<String> accountNumb = new HashSet(16);
        Set<String> ctNumb = new HashSet(16);
        Set<String> ruleNumb = new HashSet(16);
        Set<String> dataSortNumb = new HashSet(16);
        Set<String> auditTrailNumb = new HashSet(16);
        Map<String, Set<String>> userDefinedDimMap = new HashMap<>(16);

        QFBuilder qf = new QFBuilder();
        // 过滤出跳过合并的审计调整方式
        qf.add("model.id", "=", model.p1);
        qf.add("aggoprt", "=", AggOprtEnum.SKIP.getSign());
        qf.add("isleaf", "=", Boolean.TRUE);
        // Audit-trail leaf members whose aggregation operator is SKIP; they are later removed from
        // the audit-trail scope.
        Set<String> skipAggoprtATNums = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", qf.toArray()).stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        checkTmplMap.forEach((k, v) -> {
            v.stream().forEach(e -> {
                e.getEntries().forEach(entry -> {
                    // Difference-item entries add nothing to any scope.
                    if (entry.isDiffitem()) {
                        return;
                    }
                    // 科目
                    Optional.ofNullable(entry.getAccountNumbers()).ifPresent(p -> accountNumb.addAll(entry.getAccountNumbers()));
                    // 单据内变动类型
                    Optional.ofNullable(entry.getChangetypeNumber()).ifPresent(p -> ctNumb.add(entry.getChangetypeNumber()));
                    // Rule and data-sort members are collected only when the model supports those
                    // dimensions, matching the scopes added further down.
                    if (isSpptMultRule) {
                        // 规则
                        Optional.ofNullable(entry.getRuleNumber()).ifPresent(p -> ruleNumb.add(entry.getRuleNumber()));
                    }
                    if (isSpptDataSort) {
                        // 排序类
                        Optional.ofNullable(entry.getDatasortNumber()).ifPresent(p -> dataSortNumb.add(entry.getDatasortNumber()));
                    }
                    userDefineDims.forEach(dimNum -> initUserDefineDimScope(userDefinedDimMap, entry, dimNum));
                    initAudittrailDimScope(auditTrailNumb, entry, "audittrail", skipAggoprtATNums);
                });
            });
        });

        // Added even when empty; an empty array then makes checkScope throw and name the account
        // dimension.
        addScope(PresetConstant.ACCOUNT_DIM, Pair.onePair(PresetConstant.ACCOUNT_DIM, accountNumb.toArray(new String[]{}))); // 科目维
        // 存在变动类型维
        if (MemberReader.isExistChangeTypeDimension(model.p1)) {
            addScope(PresetConstant.CHANGETYPE_DIM, Pair.onePair(PresetConstant.CHANGETYPE_DIM, ctNumb.toArray(new String[]{})));
        }
        // 存在审计调整方式维
        if (MemberReader.isExistAuditTrailDimension(model.p1)) {
            addScope(PresetConstant.AUDITTRIAL_DIM, Pair.onePair(PresetConstant.AUDITTRIAL_DIM, auditTrailNumb.toArray(new String[]{})));
        }
        // A user dimension whose collected set is empty has its scope removed rather than kept as
        // an empty range.
        userDefinedDimMap.forEach((dimNumber, membSet) -> {
            if (membSet == null || membSet.size() == 0) {
                addScope(dimNumber, null);
            } else {
                addScope(dimNumber, Pair.onePair(dimNumber, membSet.toArray(new String[]{})));
            }
        });

        if (isSpptMultRule) {
            addScope(PresetConstant.RULE_DIM, Pair.onePair(PresetConstant.RULE_DIM, ruleNumb.toArray(new String[]{})));
        }
        if (isSpptDataSort) {
            addScope(PresetConstant.DATASORT_DIM, Pair.onePair(PresetConstant.DATASORT_DIM, dataSortNumb.toArray(new String[]{})));
        }
    }

    /**
     * Validates the built scopes and then decides whether there is anything to reconcile.
     */
    private void checkScope() {
        if (!isAvailable) {
            return;
        }
        Set<String> dimNames = new HashSet(16);
        for (Pair<String, String[]> pair : getScopes()) {
            if (pair == null) {
                continue;
            }
            // Entity, my-company and internal-company ranges are not checked for emptiness here.
            if (PresetConstant.ENTITY_DIM.equals(pair.p1) || PresetConstant.MYCOMPANY_DIM.equals(pair.p1) || PresetConstant.INTERNALCOMPANY_DIM.equals(pair.p1)) {
                continue;
            }
            if (!DimTypesEnum.include(pair.p1)) {
                continue;
            }
            // For example, if no template entry names an account, the account scope is an empty
            // array and its display name goes into the error message.
            if (pair.p2 == null || pair.p2.length == 0) {
                dimNames.add(DimTypesEnum.getDimTypesEnumByNumber(pair.p1).getName());
            }
        }
        if (dimNames.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("抵消模板中%s维度为空，请检查抵消模板", "CheckContext_3", "fi-bcm-business", new Object[0]), String.join(", ", dimNames))); // 抵消模板中%s维度为空，请检查抵消模板
        }
        // 当前组织下没有可执行对账的明细节点，不需要对账
        if (leafEntitySet.isEmpty()) {
            isAvailable = false;
            log.warn(String.format("组织%s下没有可参与对账的明细节点，不需要对账。", getCheckParam().getEntity().p2));
        }

        // 没有匹配到对账模板，不需要对账
        if (checkTmplMap.isEmpty()) {
            isAvailable = false;
            log.warn("没有匹配到对账模板，不需要对账。");
        }
    }

    /**
     * Protected and run without the isAvailable check. It rewrites the parameter's entity number
     * from the entity tree, so later steps and log lines use the stored number.
     */
    protected void initEntity() {
        Long entityid = getCheckParam().getEntity().p1;
        // A missing organization id throws, and the constructor turns that into a failed result.
        if (entityid == null) {
            throw new KDBizException(ResManager.loadKDString("组织为空，请检查对账参数。", "CheckContext_11", "fi-bcm-business", new Object[0]));
        }
        DynamicObject dyna = OrgCurrencyServiceHelper.getOrgById(entityid, getCheckParam().getYear().p1, getCheckParam().getPeriod().p1);
        if (dyna != null) {
            boolean isLeaf = dyna.getBoolean("isleaf");
            setCompany(isLeaf);
            this.getCheckParam().setEntity(Pair.onePair(entityid, dyna.getString("number")));
            this.entity = Tuple.create(dyna.getLong("id"), dyna.getString("number"), dyna.getString("longnumber"));
            if (getCheckParam().getCurrency() != null) {
                this.currencyNumber = getCheckParam().getCurrency().p2;
            } else {
                this.currencyNumber = dyna.getString("currency.number");
            }
            // 不参与对账的组织：非内部组织的明细节点
            if (isLeaf && !dyna.getBoolean("isinnerorg")) {
                isAvailable = false;
            }

            // All four conditions must hold: non-leaf organization, generating eliminations,
            // including adjustments and an adjustment-created check.
            if (!isLeaf && getCheckParam().isGenerateElim() && getCheckParam().isIncludeAdj() && getCheckParam().getCreateTypeEnum() == CheckCreateTypeEnum.CHECKADJUST_CREATE) {
                boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(getModel().p1, getCheckParam().getScene().p1, getCheckParam().getYear().p1, getCheckParam().getPeriod().p1, getCheckParam().getEntity().p1);
                if (isQuoteLocked) {
                    //已锁单，不允许对账
                    isAvailable = false;
                    Map<String, Set<Long>> result = new HashMap<>(16);
                    // A quote-locked organization ends the run with a success result carrying the
                    // marker -4 for this organization.
                    result.put(param.getEntity().p2, Sets.newHashSet(Long.valueOf("-4")));
                    this.checkResult = CheckResult.success(result);
                }
            }
        }
    }


    /**
     * 初始化组织版本
     */
    private void initEntityVersion() {
        // Finds which organizations take part: the tree nodes in range, minus no-merge nodes,
        // filtered by the merge structure, with one organization chosen per change type.
        if (!isAvailable) {
            return;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", model.p1);
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);
        // Inner organizations always qualify; non-leaf nodes also qualify unless
        // ConfigServiceHelper.isHwApp() is true.
        if (!ConfigServiceHelper.isHwApp()) {
            // 同时包含非明细节点
            qFilter.or("isleaf", "=", Boolean.FALSE);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE); // 非虚拟汇率节点

        qfBuilder.add(getEntityVersionLongNumberQF());// 当前节点、其下级节点及其上级节点

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf,longnumber, number", qfBuilder.toArray());
        // 过滤不参与合并的组织
        Set<String> noMerge = getNoMerge();
        // For a group (non-company) run, no-merge numbers that lie on the current entity's own
        // path are dropped first, so the current node and its parents stay. Example: entity path
        // A!B!C and no-merge B gives "!A!B!C!" containing "!B!", so B is removed from the set.
        if (!isCompany) {
            if (noMerge!=null&&noMerge.size()>0) {
                // This removal changes the set stored under the noMerge property, so later
                // getNoMerge calls return the reduced set.
                noMerge.removeIf(num -> ("!" + entity.p3 + "!").contains("!" + num + "!"));
                // A row is dropped when any no-merge number is a segment of its path, which
                // removes that node and everything under it; "!A!X!Y!" contains "!X!", so Y goes
                // when X is no-merge.
                doc.removeIf(e -> noMerge.stream().anyMatch(num -> {
                    return ("!" + e.getString("longnumber") + "!").contains("!" + num + "!");
                }));
            }
        } else {
            // For a company run only leaf rows are dropped, and only when the last path segment is
            // a no-merge number; "!A!B!X" ends with "!X".
            doc.removeIf(e -> e.getBoolean("isleaf") && noMerge.stream().anyMatch(num -> ("!" + e.getString("longnumber")).endsWith("!" + num)));
        }

        FilterOrgStructParam orgParam = new FilterOrgStructParam(model.p1, this.param.getScene().p1, this.param.getYear().p2, this.param.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        // 开启排序用的数据字典缓存
        orgParam.setOpenSortedDictionary(true);
        //合并结构下的有效组织
        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, doc.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        //排序
        Map<String, List<Long>> orgByChangeType = EntityVersioningUtil.sortOrgByChangeType(model.p2, isCompany ? null : entity.p2, effectiveOrgMap.keySet(), orgParam.getSortedDictionary());
        // Only the first organization id of each list is used, and its id and long number are read
        // from the thread cache keyed by model number.
        orgByChangeType.forEach((num, orgIdList) -> {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(model.p2, "Entity", orgIdList.get(0));
            sortedOrgByChangeType.put(num, Pair.onePair(orgNode.getId(), orgNode.getLongNumber()));
        });

        // The long numbers of those chosen organizations become the entity version used to filter
        // every organization set after this.
        entityVersion = sortedOrgByChangeType.values().stream().map(e -> e.p2).collect(Collectors.toSet());
        putProperty("entityVersion", entityVersion);
    }

    /**
     * 初始化组织明细节点
     * 1、非虚拟汇率的底层非明细节点
     * 2、非虚拟汇率的明细节点
     */
    private void initEntityScope() {
        // qf3 : 非虚拟汇率的底层非明细节点
        if (!isAvailable) {
            return;
        }
        unLeafEntitySet = new HashSet(16);
        unLeafEntityIds = new HashSet(16);
        QFBuilder qf3 = new QFBuilder();
        qf3.add("model", "=", model.p1);
        qf3.add("isleaf", "=", Boolean.FALSE); //非明细组织节点
        qf3.add("isexchangerate", "=", Boolean.FALSE); //非虚拟汇率节点
        qf3.add(getLongNumberQF());
        // A non-leaf node is kept only when its long number is in the entity version, so nodes
        // filtered out in initEntityVersion are skipped here too.
        QueryServiceHelper.query("bcm_entitymembertree", "id,number, longnumber, currency.number", qf3.toArray())
                .forEach(e -> {
                    // 当前组织版本下，过滤不参与合并的节点
                    if (this.entityVersion.contains(e.getString("longnumber"))) {
                        unLeafEntitySet.add(e.getString("number"));
                        unLeafEntityIds.add(e.getLong("id"));
                    }
                });
        srptUnLeafEntitySet = new HashSet(16);
        csteUnLeafEntitySet = new HashSet(16);
        // Non-leaf organizations are split by merge data source: CSTE in one set, every other
        // source in the other.
        Map<String, MergeDataSourceEnum> mergeDataSourceMap = MergeControlHelper.getMergeSource(model.p1, getCheckParam().getScene().p1, getCheckParam().getYear().p1, getCheckParam().getPeriod().p1, unLeafEntitySet);
        mergeDataSourceMap.forEach((k, v) -> {
            if (v == MergeDataSourceEnum.CSTE) {
                csteUnLeafEntitySet.add(k);
            } else {
                srptUnLeafEntitySet.add(k);
            }
        });
        //我的组织，合计节点需要特殊处理：CM028关闭且为调整过程时，剔除CSTE合计节点的下级组织
        Set<String> myCsteUnLeafEntitySetByCM028 = new HashSet(16);
        Set<String> myLeafEntitySet = new HashSet(16);
        // Copy of the version used for my-company data, so it can be reduced without touching
        // entityVersion.
        Set<String> adjentityVersion = new HashSet(entityVersion);
        // Reads getCreateTypeEnum().value only when it is set, like initOrgStatus.
        if (!ConfigServiceHelper.getBoolParam(model.p1, "CM028")
                && param.getCreateTypeEnum() != null
                && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            // With the my-company dimension only the copy is reduced; without it the shared
            // entityVersion itself is reduced, which also affects leafEntitySet below.
            if (isSpptMyCompany) {
                adjentityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        // Matching needs a "!" after the CSTE number, so nodes beneath it are
                        // removed but the CSTE node itself stays: "A!X!L" is removed and "A!X" is
                        // kept for CSTE node X.
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });
            } else {
                entityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });
            }
            csteUnLeafEntitySet.forEach(e -> {
                // A CSTE node is kept when some remaining long number ends with its number; this
                // is a plain suffix test with no "!" boundary.
                if (adjentityVersion.stream().anyMatch(v -> v.endsWith(e))) {
                    myCsteUnLeafEntitySetByCM028.add(e);
                }
            });
            // 重新改写缓存中的组织版本
            putProperty("entityVersion", entityVersion);
        }else {
            myCsteUnLeafEntitySetByCM028.addAll(csteUnLeafEntitySet);
        }

        // qf2 : 非虚拟汇率的明细节点
        leafEntitySet = new HashSet(16);
        // A company queries leaves under the path from getSecondLongNumber, not under its own
        // path, so sibling leaves under that node are included.
        if (isCompany) {// 当前节点为底层单体公司
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.p1);
            qf.add("isinnerorg", "=", Boolean.TRUE);
            qf.add("isexchangerate", "=", Boolean.FALSE); //非虚拟汇率节点
            qf.add("isleaf", "=", Boolean.TRUE); //明细组织节点
            qf.add("isinnerorg", "=", Boolean.TRUE);//纳入集团合并范围的组织
            qf.add("longnumber", "like", EntityServiceHelper.getSecondLongNumber(entity.p3) + "!%");
            QueryServiceHelper.query("bcm_entitymembertree", "number, longnumber, currency.number", qf.toArray())
                    .forEach(e -> {
                        // One query fills both sets: leafEntitySet against entityVersion and
                        // myLeafEntitySet against the copy, which may differ after the CM028
                        // pruning.
                        if (entityVersion.contains(e.getString("longnumber"))) {
                            leafEntitySet.add(e.getString("number"));
                        }
                        if (adjentityVersion.contains(e.getString("longnumber"))) {
                            myLeafEntitySet.add(e.getString("number"));
                        }
                    });
        } else {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.p1);
            qf.add("isinnerorg", "=", Boolean.TRUE);
            qf.add("isexchangerate", "=", Boolean.FALSE); //非虚拟汇率节点
            qf.add("isleaf", "=", Boolean.TRUE); //明细组织节点
            qf.add("longnumber", "like", entity.p3 + "!%");
            QueryServiceHelper.query("bcm_entitymembertree", "number, longnumber, currency.number", qf.toArray())
                    .forEach(e -> {
                        if (entityVersion.contains(e.getString("longnumber"))) {
                            leafEntitySet.add(e.getString("number"));
                        }
                        if (adjentityVersion.contains(e.getString("longnumber"))) {
                            myLeafEntitySet.add(e.getString("number"));
                        }
                    });
        }
        adjEntitySet = new HashSet(16);
        // With the my-company dimension, adjustment data covers the kept CSTE totals plus the
        // leaves of the copy; without it, only the ordinary leaf set.
        if (isSpptMyCompany) {
            // 调整过程、开启我的组织维度、合计节点
            adjEntitySet.addAll(myCsteUnLeafEntitySetByCM028);
            // 调整过程、开启我的组织维度、明细节点
            adjEntitySet.addAll(myLeafEntitySet);
        } else {
            //调整过程、未开启我的组织维度、明细节点
            adjEntitySet.addAll(leafEntitySet);
        }
    }

    /**
     * 获取longnumber的过滤条件
     */
    private QFilter getEntityVersionLongNumberQF() {
        // Matches the node's descendants, the node itself and the long numbers returned by
        // getParentLongNumber.
        String longNumber = getLongNumber();
        return new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber).or("longnumber", "in", EntityServiceHelper.getParentLongNumber(longNumber));
    }

    /**
     * 获取longnumber的过滤条件
     */
    private QFilter getLongNumberQF() {
        // Same as above without the parent long numbers, so only the node and its descendants are
        // matched.
        String longNumber = getLongNumber();
        return new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber);
    }

    /**
     * 获取longNumber
     */
    private String getLongNumber() {
        // 公司则选择第二层级，非公司直接选自身
        return isCompany ? EntityServiceHelper.getSecondLongNumber(entity.p3) : entity.p3;
    }

    /**
     * Wraps one value in an array; a null value gives a one-element array holding null, not an
     * empty one.
     */
    private String[] toStringArray(String... s) {
        return s;
    }

    @Override
    public List<String> getAllDims() {
        return allDims;
    }

    /**
     * Finds the template entry detail whose sign equals the dimension's mapped field name and
     * merges its member numbers into that dimension's set; only the first matching detail is used.
     */
    private void initUserDefineDimScope(Map<String, Set<String>> userDefineDimMap, CheckTmpl.Entry entry, String dimNum) {
        String field = fieldMapped.get(dimNum);
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> field.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign detailWithSign = t.get();
            // The set is created on the first match, so a dimension no entry mentions never gets a
            // key and keeps whatever scope it had.
            Set<String> dimSet = userDefineDimMap.computeIfAbsent(dimNum, k -> new HashSet(16));
            dimSet.addAll(detailWithSign.getNumberSet());
        }
    }

    /**
     * Same as the user-dimension lookup but keyed by a fixed sign, removing "EntityInputTraDif"
     * and the members whose aggregation is skipped before merging.
     */
    private void initAudittrailDimScope(Set<String> dimSet, CheckTmpl.Entry entry, String dimNum, Set<String> skipAggoprtATNums) {
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> dimNum.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign detailWithSign = t.get();
            // Copies the detail's numbers first, so the removal below leaves the template's own
            // set unchanged.
            Set<String> numberSet = new HashSet(detailWithSign.getNumberSet());
            numberSet.removeIf(e -> "EntityInputTraDif".equals(e) || skipAggoprtATNums.contains(e));
            dimSet.addAll(numberSet);
        }
    }

    @Override
    public List<String> getUserDefineDims() {
        return userDefineDims;
    }

    @Override
    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    @Override
    public CheckParam getCheckParam() {
        return this.param;
    }

    @Override
    public Map<String, String> getUserDefineNumberMap() {
        return this.userDefineNumberMap;
    }

    @Override
    public Map<String, String> getFieldMapped() {
        return this.fieldMapped;
    }

    @Override
    public boolean isCompany() {
        return this.isCompany;
    }

    public void setCompany(boolean isCompany) {
        this.isCompany = isCompany;
    }

    @Override
    public Map<EntityKey, Pair<Long, String>> getParentMap() {
        return parentMap;
    }

    @Override
    public void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap) {
        this.parentMap = parentMap;
    }

    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }


    @Override
    public Map<String, Long> getAllDimNumberIdMapped() {
        return allDimNumberIdMapped;
    }

    @Override
    public Map<Long, String> getAllDimIdNumberMapped() {
        return allDimIdNumberMapped;
    }

    @Override
    public Map<String, String> getEntCurrencyMapped() {
        return entCurrencyMapped;
    }

    @Override
    public void setEntCurrencyMapped(Map<String, String> entCurrencyMapped) {
        this.entCurrencyMapped = entCurrencyMapped;
    }

    @Override
    public boolean isSpptMultRule() {
        return isSpptMultRule;
    }

    @Override
    public boolean isSpptDataSort() {
        return isSpptDataSort;
    }

    @Override
    public boolean isSpptMyCompany() {
        return isSpptMyCompany;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean b) {
        this.isNeedMonitorDataStatus = b;
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return this.isNeedMonitorDataStatus;
    }

    @Override
    public Set<String> getLeafEntitySet() {
        return this.leafEntitySet;
    }

    @Override
    public Set<String> getUnLeafEntitySet() {
        return this.unLeafEntitySet;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public Map<String, Boolean> getOrgStatus() {
        return orgStatus;
    }

    @Override
    public void setOrgStatus(Map<String, Boolean> orgStatus) {
        this.orgStatus = orgStatus;
    }

    @Override
    public CheckResult getCheckResult() {
        return checkResult;
    }

    @Override
    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    @Override
    public <T> void putProperty(String key, T v) {
        this.properties.put(key, v);
    }

    @Override
    public <T> T getProperty(String key) {
        // Unchecked cast: the caller's expected type decides T, and a wrong type only fails where
        // the value is used.
        return (T) this.properties.get(key);
    }

    @Override
    public String getCurrencyNumber() {
        return this.currencyNumber;
    }

    @Override
    public boolean isIncludeADJ() {
        return this.isIncludeADJ;
    }

    @Override
    public Set<String> getAdjEntitySet() {
        // Null until initEntityScope runs; it stays null when an earlier step made the context
        // unavailable.
        return this.adjEntitySet;
    }

    @Override
    public Set<String> getNoMerge() {
        // Reads the set stored by initNoMerges; it may already be reduced by initEntityVersion.
        return getProperty("noMerge");
    }

    @Override
    public boolean isBatchDiff() {
        // A run counts as batch difference whenever the parameter holds a "checkRecordIds" entry,
        // even an empty one.
        return getCheckRecordIds() != null;
    }

    @Override
    public Set<Long> getCheckRecordIds() {
        return getCheckParam().get("checkRecordIds");
    }

    @Override
    public Set<String> getSrptUnLeafEntitySet() {
        return srptUnLeafEntitySet;
    }

    @Override
    public Set<String> getCsteUnLeafEntitySet() {
        return csteUnLeafEntitySet;
    }

    @Override
    public Set<Long> getUnLeafEntityIds() {
        return unLeafEntityIds;
    }

    @Override
    public String getCheckExecuteType() {
        return checkExecuteType;
    }

    @Override
    public void setCheckExecuteType(String checkExecuteType) {
        this.checkExecuteType = checkExecuteType;
    }

    @Override
    public int getBatchSize() {
        // Either the default of 1000 or the positive value read from config in initModel.
        return batchSize;
    }

    @Override
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        // Filled by initEntityVersion; stays empty if the run stopped before that step.
        return sortedOrgByChangeType;
    }

    public List<String> getSelectDimKeys() {
        return selectDimKeys;
    }

    public CheckParam getParam() {
        return param;
    }

    /**
     * The same set object as the "entityVersion" property.
     */
    public Set<String> getEntityVersion() {
        return entityVersion;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the template map built in initCheckTmpls; the scopes already built from the old map
     * are not rebuilt.
     */
    public void setCheckTmplMap(Map<String, List<CheckTmpl>> checkTmplMap) {
        this.checkTmplMap = checkTmplMap;
    }
}
