/*
 * Runs intercompany reconciliation for the organisation held in the check context and stores the
 * resulting check records, adjustment heads and adjustment rows. execute drives the fixed order
 * beforeExecute, doExecute, afterExecute. beforeExecute runs ADJ rules, converts currencies and
 * queries the OLAP data into rs. doExecute feeds rs through one executor per template group, then,
 * under a distributed lock and one transaction, deletes earlier auto-eliminated records and saves
 * the new ones. check(DiffModeEnum) instead rebuilds records from stored record ids and saves them
 * through the same doDelete, doSave and doSycToMDD path. The steps share state through ctx
 * properties: doDelete fills retainRecs and checkRecordMark, and doSave reads them, so doDelete
 * must run first.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.executor.CheckExecutorFactory;
import kd.fi.bcm.business.check.executor.ICheckExecutor;
import kd.fi.bcm.business.check.executor.InterCheckExecutor;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state in instance fields (chain, rs). One instance serves one execute or check run
 * for the context passed to the constructor.
 */
public class CheckService implements ICheckService {

    /**
     * Shared run context. Besides parameters, its property map carries data between steps:
     * retainRecs, checkRecordMark, rptdata, AllInOneSubmitted, deleted_AdjustDatas and
     * addeded_AdjustDatas.
     */
    protected ICheckContext ctx;
    /**
     * One executor per key of the context's template map, built in beforeExecute. It stays null
     * when beforeExecute returns early, and doExecute checks for that.
     */
    private List<ICheckExecutor> chain;
    /**
     * Reconciliation data queried in prepareData. TARPT data is read when ADJ is included,
     * otherwise Rpt. Every executor in chain and initCommonParent read it, each rewinding it as
     * needed.
     */
    private IMDResultSet rs;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    public CheckService(ICheckContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Runs the three phases in order, logging elapsed time after each one. The parameter's
     * stepCount is called four times here, around the phases.
     */
    @Override
    public void execute() {
        log.startWatch();
        ctx.getCheckParam().stepCount();
        beforeExecute();
        ctx.getCheckParam().stepCount();
        // rs is still null when the context is unavailable, because beforeExecute then returns
        // before prepareData, so the count falls back to 0.
        log.info(String.format("组织%s对账，多维库查询出来的对账数据有%s条，准备数据耗时。", ctx.getCheckParam().getEntity().p2, rs == null ? 0 : rs.getFetchSize()));
        doExecute();
        ctx.getCheckParam().stepCount();
        log.info(String.format("组织%s对账，对账耗时。", ctx.getCheckParam().getEntity().p2));
        afterExecute();
        log.info(String.format("组织%s对账，对账后处理耗时。", ctx.getCheckParam().getEntity().p2));

        log.infoEnd(String.format("组织%s对账，execute方法共耗时。", ctx.getCheckParam().getEntity().p2));
        ctx.getCheckParam().stepCount();
    }

    @Override
    public void beforeExecute() {
        // An unavailable context skips every phase; doExecute and afterExecute make the same
        // check.
        if (!ctx.isAvailable()) {
            return;
        }
        prepareData();
        // With no data the executor chain is never built, but doExecute still runs doDelete, so
        // earlier auto-eliminated records in scope are removed and nothing new is saved.
        if (rs.isEmpty()) {
            log.warn("多维库中查询出来的对账数据为空，不进行对账。");
            return;
        }
        chain = new ArrayList<>(5);
        ctx.getCheckTmplMap().forEach((k, v) -> {
            // The template map key is turned into an elimination type, and the factory picks the
            // matching executor. Each distinct key therefore adds exactly one executor.
            chain.add(CheckExecutorFactory.getExecutor(ctx, ElimTypeEnum.getEnum(k)));
        });
        // Runs after rs is known to be non-empty. It caches common parents and org currencies that
        // isGenerateElim later reads through ctx.
        initCommonParent(ctx, rs);
    }

    /**
     * The two writing steps (ADJ rules, currency conversion) run before the read, so the query at
     * the end runs after both have finished.
     */
    private void prepareData() {
        doExecuteADJRule();
        doConvert();

        rs = queryCheckData(ctx, ctx.isIncludeADJ() ? "TARPT" : "Rpt");

        // 配置支持对账执行调整规则时，另外缓存Rpt数据
        if (ctx.isIncludeADJ() && ConfigServiceHelper.getBoolParam(ctx.getModel().p1,
                "isSupportCheckADJRule")) {
            // The extra Rpt result is kept only when ADJ is included and the model flag
            // isSupportCheckADJRule is on. The same flag also gates doExecuteADJRule.
            ctx.putProperty("rptdata", queryCheckData(ctx, "Rpt"));
        }
    }


    /**
     * 按配置对未保留的非叶子组织执行调整规则
     */
    private void doExecuteADJRule() {
        // All three conditions must hold: ADJ included, at least one non-leaf entity, and the
        // model flag set. Otherwise no rule runs.
        if (ctx.isIncludeADJ() && !CollectionUtils.isEmpty(ctx.getUnLeafEntityIds())
                && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
            for (Long id : ctx.getUnLeafEntityIds()) {
                IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p1, "bcm_entitymembertree", id);
                // An orgStatus value of true marks an org that keeps its history, and such orgs
                // are skipped. Orgs missing from the map count as false via getOrDefault, so their
                // ADJ rule runs.
                if (!ctx.getOrgStatus().getOrDefault(member.getNumber(), Boolean.FALSE)) {
                    OrgBuilder build = OrgBuilder.build(ctx.getModel().p1, ctx.getCheckParam().getScene().p1,
                            ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
                    // The node is extended with its direct children only, and the ADJ rule is run
                    // for the merge pairs of parent and children. A fresh rule service is built
                    // for every org.
                    OrgNode orgNode = build.genOrgNode(id);
                    build.extendDirectChildren(orgNode);
                    getBizRuleExecuteService().executeMultiOrgRule(Collections.singletonList("ADJ"),
                            orgNode.getEC(), orgNode.getMergeChildrenRelaWithParentPair());
                }
            }
        }
    }


    /**
     * Converts raw data into the target currency of each own-side org before the check query reads
     * it. The first pass over the raw rows collects orgs and own-side to counterpart pairs. Target
     * currencies come from the common parent of each pair, unless a check currency was given
     * outside single-company mode. The second pass schedules one conversion per distinct entity,
     * input currency, target currency and process, runs them on the thread pool, and throws if any
     * task returns messages.
     */
    private void doConvert() {
        // 待对账范围涉及的组织
        Set<String> allOrgs = Sets.newHashSetWithExpectedSize(16);
        // 本方单位->对方单位
        HashMultimap<String, String> abMap = HashMultimap.create();
        IMDResultSet rs = queryRawData(ctx);
        while (rs.next()) {
            String entityNum = rs.getString(PresetConstant.ENTITY_DIM);
            // The my-company value is read only when that dimension is supported. Otherwise it
            // stays null, and null is added to allOrgs below.
            String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
            String ic = rs.getString(PresetConstant.INTERNALCOMPANY_DIM);
            allOrgs.add(entityNum);
            allOrgs.add(mc);
            allOrgs.add(ic);
            // Preset counterpart members such as ICNone or ICTotal do not name a real counterpart,
            // so they create no own-side to counterpart pair.
            if (isNotPresetICMember(ic)) {
                String abOrg = ctx.isSpptMyCompany() ? mc : entityNum;
                // Combined numbers hold two org numbers joined by an underscore, and the second
                // segment is kept. For example, "P01_C02" becomes "C02". With more underscores
                // only segment index 1 is used, so "P_A_B" becomes "A".
                if (abOrg != null && abOrg.contains("_")) {
                    abOrg = abOrg.split("_")[1];
                }
                abMap.put(abOrg, ic);
            }
        }

        QFilter modelQf = new QFilter("model", "=", ctx.getModel().p1);
        // Combined numbers are split so that both the parent part and the child part get their
        // currency looked up.
        QFilter numberQf = new QFilter("number", "in", transVirtrual2RealEntity(allOrgs));
        // Orgs with share storage type are left out, so their numbers are absent from currencyMap
        // and hit the currency error below if they occur in the data.
        QFilter storageQf = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection orgs = OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[] {modelQf, numberQf, storageQf},
                ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
        Map<String, Pair<Long, String>> currencyMap = new HashMap<>(orgs.size());
        // currencyMap maps an org number to a pair of the org id and its currency number for the
        // checked year and period.
        orgs.forEach(dy -> currencyMap.put(dy.getString("number"), Pair.onePair(dy.getLong("id"), dy.getString("currency.number"))));
        // 本方->本方与对方共同上级的长编码
        HashMultimap<String, String> theSameParentOrgMap = HashMultimap.create();
        // 本方->折算目标币别
        HashMultimap<String, String> org2CurrencyMap = HashMultimap.create();

        Set<String> abOrgs = new HashSet<>(16);
        abOrgs.addAll(abMap.keySet());
        abOrgs.addAll(abMap.values());
        HashMultimap<String, String> orgNumMapLongNum = CheckingDataHandler.queryEntiyLongNumber(abOrgs, ctx);
        // An org may have several long numbers, so every long number of the own side is crossed
        // with every long number of each counterpart. Each combination adds one common-parent long
        // number for the own-side org.
        abMap.asMap().entrySet().forEach(abEntry -> orgNumMapLongNum.get(abEntry.getKey()).forEach(myCompLongNum -> abEntry.getValue()
            .forEach(interCompNum -> orgNumMapLongNum.get(interCompNum).forEach(interCompLongNum -> {
                String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(myCompLongNum, interCompLongNum);
                theSameParentOrgMap.put(abEntry.getKey(), theSameParentLongNum);
            }))));
        if (!theSameParentOrgMap.isEmpty()) {
            Map<String, String> orgLongNum2CurrencyMap = CheckingDataHandler.queryEntityCurrencyByLongNum(theSameParentOrgMap.values(),
                    ctx.getModel().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
            theSameParentOrgMap.forEach((k, v) -> {
                // A given check currency replaces the parent currency only outside single-company
                // mode. In single-company mode the common parent's currency is always the target.
                if (ctx.getCheckParam().getCurrency() != null && !ctx.isCompany()) {
                    org2CurrencyMap.put(k, ctx.getCheckParam().getCurrency().p2);
                } else {
                    org2CurrencyMap.put(k, orgLongNum2CurrencyMap.get(v));
                }
            });
        }

        Set<String> msgs = new HashSet<>();
        Set<String> cvtSet = new HashSet<>(), adj2TAdjSet = new HashSet<>();
        // Rewinds the raw result set for the second pass, which reads the same rows again.
        rs.beforeFirst();
        List<Callable<Set<String>>> tasks = new ArrayList<>();
        while (rs.next()) {
            String entity = rs.getString(PresetConstant.ENTITY_DIM);
            String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
            String process = rs.getString(PresetConstant.PROCESS_DIM);
            // TADJ rows are handled as ADJ, so a TADJ and an ADJ row of the same entity and
            // currencies share one deduplication key and one conversion task.
            if ("TADJ".equals(process)) {
                process = "ADJ";
            }

            String inputCurrency;
            Set<String> transCurrencies;
            if ("ADJ".equals(process)) {
                // ADJ entities are combined numbers, parent first. For "P01_C02" the input
                // currency is P01's, the targets are looked up under the my-company value or under
                // "C02", and entity becomes "C02".
                String[] parts = entity.split("_");
                if (!currencyMap.containsKey(parts[0])) {
                    // A first part equal to the root member "Entity" has no currency row, and such
                    // rows are skipped without error. Any other missing org aborts the whole
                    // conversion.
                    if ("Entity".equals(parts[0])) {
                        continue;
                    }
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3",
                                    "fi-bcm-business", new Object[0]), parts[0]));
                }
                inputCurrency = currencyMap.get(parts[0]).p2;
                // Guava's HashMultimap.get returns an empty collection for an unknown key, so an
                // org with no target currency just produces no task.
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : parts[1]);
                entity = parts[1];
            } else {
                if (!currencyMap.containsKey(entity)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3",
                                    "fi-bcm-business", new Object[0]), entity));
                }
                inputCurrency = currencyMap.get(entity).p2;
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : entity);
            }

            for (String cvtCurrency : transCurrencies) {
                // When the input currency already equals the target, nothing is converted. For ADJ
                // rows, TADJ is computed instead, and only once per original combined entity,
                // because adj2TAdjSet.add returns false on repeats.
                if (inputCurrency.equals(cvtCurrency)) {
                    String originalEntity = rs.getString(PresetConstant.ENTITY_DIM);
                    if ("ADJ".equals(process) && adj2TAdjSet.add(originalEntity)) {
                        // 只有组织涉及 ADJ 时才计算TADJ
                        calculateTAdj(originalEntity, cvtCurrency);
                    }
                    continue;
                }
                // org is the stripped org used for the id lookup. org2 is the number exactly as
                // stored in the data, with any underscore, and is what the conversion writes for.
                String org = entity, org2 = rs.getString(PresetConstant.ENTITY_DIM);
                // Deduplication key, for example "P01_C02&CNY&USD&ADJ". The same key from a later
                // row adds no second task.
                String key = String.format("%s&%s&%s&%s", org2, inputCurrency, cvtCurrency, process);
                if (cvtSet.add(key)) {
                    // 供异步任务使用的不可变副本
                    String cvtProcess = process;
                    List<Pair<Long, String>> cvtPaths = new ArrayList<>(2);
                    // The conversion path has two steps, from the input currency to the target
                    // currency, and neither step carries an id.
                    cvtPaths.add(Pair.onePair(null, inputCurrency));
                    cvtPaths.add(Pair.onePair(null, cvtCurrency));
                    // Each task returns a set of error messages. The org id comes from currencyMap
                    // under the stripped number and is paired with the stored number.
                    tasks.add((Callable<Set<String>>) () -> ConvertServiceHelper.convert4Checking(cvtPaths, ctx.getModel(),
                            Pair.onePair(currencyMap.get(org).p1, org2), ctx.getCheckParam().getYear(),
                            ctx.getCheckParam().getPeriod(), ctx.getCheckParam().getScene(), cvtProcess, false));
                }
            }
        }
        if (tasks.size() > 0) {
            // Blocks until every task has finished, then gathers all returned messages into one
            // set, so duplicates collapse.
            List<Set<String>> results = ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[0]));
            results.forEach(r -> msgs.addAll(r));
        }
        if (msgs.size() > 0) {
            // All distinct messages are joined with ";" into a single inner_chk_101 error, which
            // stops beforeExecute before any data is read.
            throw new KDBizException(new ErrorCode("inner_chk_101", String.join(";", msgs)), new Object[0]);
        }
    }

    /**
     * Expands combined numbers into both parts and keeps plain numbers as they are. For example,
     * {"P01_C02", "C03"} gives {"P01", "C02", "C03"}. A null entry is kept as null.
     */
    private Set<String> transVirtrual2RealEntity(Set<String> orgs) {
        Set<String> newOrgs = new HashSet<>(orgs.size());
        for (String o : orgs) {
            if (o != null && o.contains("_")) {
                String[] org = o.split("_");
                newOrgs.add(org[0]);
                newOrgs.add(org[1]);
            } else {
                newOrgs.add(o);
            }
        }
        return newOrgs;
    }

    /**
     * Returns true for anything other than the five preset members, including null.
     */
    private boolean isNotPresetICMember(String ic) {
        return !"ICEntity".equals(ic) && !"ICOEntity".equals(ic)
                && !"ICTotal".equals(ic) && !"ICNone".equals(ic)
                && !"InternalCompany".equals(ic);
    }

    @Override
    public void afterExecute() {
        if (!ctx.isAvailable()) {
            return;
        }
        // Merges submitted-org info into the result first, then writes logs for adjustment rows
        // deleted or added during doExecute. Passing null keeps the default operation name.
        dealPhaSubmitCheckMsg(ctx);
        dealAdjustDataChangeLog(null);

    }

    private void dealPhaSubmitCheckMsg(ICheckContext ctx) {
        // The property is set outside this class. When it is absent, the check result is left
        // untouched.
        Map<String, Set<Long>> subMap = (Map<String, Set<Long>>) ctx.getProperty("AllInOneSubmitted");
        if (subMap != null) {
            CheckResult checkResult = ctx.getCheckResult();
            // When the result already carries a Map, the submitted entries are merged into it, and
            // same keys are overwritten. Otherwise a success result carrying the map replaces a
            // null or non-failed result, and a result with error code "fail" is kept.
            if ((checkResult != null) && (checkResult.getData() != null) && checkResult.getData() instanceof Map) {
                Map<String, Set<Long>> data = (Map<String, Set<Long>>) checkResult.getData();
                data.putAll(subMap);
            } else if (ctx.getCheckResult() != null && !"fail".equals(ctx.getCheckResult().getErrorCode()) || ctx.getCheckResult() == null) {
                ctx.setCheckResult(CheckResult.success(subMap));
            }
        }
    }

    /**
     * Records the id of a manually handled record under its duplicate key, so doSave can drop new
     * records that would duplicate it. Rows where debit and credit are both zero are ignored. A
     * later row with the same key overwrites the earlier id.
     */
    private void generateRetainRecs(DynamicObject dy, Map<String, Long> retainRecs) {
        BigDecimal value1 = dy.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dy.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }
        String key = getRepeatKey(
                dy.getString("currency.number"),
                dy.getString("entryentity.entryorg.number"),
                dy.getString("entryentity.entrymycompany.number"),
                dy.getString("entryentity.entrycompany.number"),
                dy.getString("checktmpl.number"),
                dy.getString("entryentity.entrydebitaccout.number"),
                dy.getString("entryentity.entrycreditaccout.number")
        );
        retainRecs.put(key, dy.getLong("id"));
    }

    /**
     * Builds the same key as the DynamicObject variant, from ids resolved to member numbers. A
     * missing or zero my-company id becomes "", matching the empty handling in the string
     * overload. Both overloads must produce identical keys for doSave's removeIf to match retained
     * records.
     */
    private String getRepeatKey(CheckRecord.Entry entry, String checkTmplNum, Long currencyId) {
        return getRepeatKey(
                getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, currencyId),
                getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, entry.getEntryorg()),
                entry.getEntrymycompany() != null && entry.getEntrymycompany() != 0L
                        ? getCacheNumberById(ctx, PresetConstant.MYCOMPANY_DIM, entry.getEntrymycompany()) : "",
                getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()),
                checkTmplNum,
                getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrydebitaccout()),
                getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrycreditaccout())
        );
    }

    /**
     * Concatenates the seven parts, each followed by "#". For example, CNY, A, no my-company, B,
     * T01, 1001, 2001 gives "CNY#A##B#T01#1001#2001#". Only myCompany has empty-value handling.
     */
    private String getRepeatKey(String currency, String org1, String myCompany, String icCompany, String checkTmpl, String debit, String credit) {
        return currency + '#'
                + org1 + '#'
                + (StringUtils.isEmpty(myCompany) ? "" : myCompany) + '#'
                + icCompany + '#'
                + checkTmpl + '#'
                + debit + '#'
                + credit + '#';
    }

    private void doExecute() {
        if (!ctx.isAvailable()) {
            return;
        }
        // Records from every executor are collected before the lock is taken, so the lock covers
        // only deletion and saving.
        List<CheckRecord> recs = new ArrayList<>(10);
        if (chain != null) {
            chain.forEach(checkExecutor -> {
                List<CheckRecord> results = checkExecutor.check(rs);
                if (results != null) {
                    recs.addAll(results);
                }
            });
        }
        ctx.getCheckParam().stepCount();
        // The lock key is scoped to model, scene, year, period and entity, so two runs for the
        // same org and period serialise, while different orgs do not.
        String lockKey = getLockKey(ctx);
        try (DLock lock = DLock.create(lockKey)) {
            // Only a run that is not single-company waits for the lock, with a timeout of 10000,
            // and reports the org as busy on failure. Single-company runs go ahead without calling
            // tryLock. try-with-resources releases the lock on exit.
            if (!ctx.isCompany()) {
                if (!lock.tryLock(10000)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("“%s”正在进行对账，请稍后重试。",
                                    "CheckService_2", "fi-bcm-business", new Object[0]),
                            ctx.getCheckParam().getEntity().p2));
                }
            }
            // Delete and save share one transaction. Any Throwable marks it for rollback, so old
            // records are not lost when saving fails, and the error is rethrown with its stack
            // text.
            try (TXHandle tx = TX.required("saveCheckRecord")) {
                try {
                    // Must run before saving, because it builds the retainRecs and checkRecordMark
                    // properties that doSave reads.
                    doDelete(ctx);
                    ctx.getCheckParam().stepCount();
                    doSaveBatch(ctx, recs);
                } catch (Throwable t) {
                    tx.markRollback();
                    log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        }
    }

    private void doSaveBatch(ICheckContext ctx, List<CheckRecord> recs) {
        // An empty or null list saves nothing and skips the sync.
        if (recs != null && !recs.isEmpty()) {
            // 1. 不支持本方维度时，非抵销主体不自动生成调整分录
            if (!ctx.isSpptMyCompany()
                    && ctx.getCsteUnLeafEntitySet().contains(ctx.getEntity().p2)
                    && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(ctx.getCheckParam().getCreateTypeEnum().value)) {
                return;
            }

            // 2. 同组织、同抵销类型、同模板
            Map<String, List<CheckRecord>> groupMap = recs.stream().collect(Collectors.groupingBy(r -> {
                    return r.getEntityid()
                            + "&" + ElimTypeEnum.getEnum(r.getElimType()).getNumber()
                            + "&" + r.getTmpl().getId();
                }));

            Set<Long> elimPks = new HashSet<>(16);
            // Each group is saved in chunks of at most 1000 records. elimPks gathers adjustment
            // ids across all chunks, so doSycToMDD runs once at the end.
            groupMap.values().forEach(list -> BatchProcessHelper.batchConsume(list, 1000,
                    subList -> doSave(ctx, subList, elimPks)));
            doSycToMDD(elimPks);
        }
    }

    /**
     * Writes one operation log per adjustment number for the rows deleted by doDelete and added by
     * doSave. The rows come from context properties set during the run.
     */
    private void dealAdjustDataChangeLog(DiffModeEnum diffModeEnum) {
        String opName = ResManager.loadKDString("对账并抵销", "CheckService_4",
                "fi-bcm-business", new Object[0]);
        if (diffModeEnum != null) {
            opName = diffModeEnum.getName();
        }
        // checkExecuteType "1" overrides both the default name and the diff-mode name.
        if ("1".equals(ctx.getCheckExecuteType())) {
            opName = ResManager.loadKDString("智能合并", "CheckService_5",
                    "fi-bcm-business", new Object[0]);
        }
        String operaName = opName;
        ILogService logService = ServiceFactory.getService(ILogService.class);
        DynamicObjectCollection deletedDatas = (DynamicObjectCollection) ctx.getProperty("deleted_AdjustDatas");
        DynamicObjectCollection addedDatas = (DynamicObjectCollection) ctx.getProperty("addeded_AdjustDatas");
        List<AppLogInfo> logList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(deletedDatas)) {
            // Rows are grouped by adjustment number, then by group number. For example, rows
            // (E1,g1), (E1,g2) and (E2,g1) give two logs: E1 with "g1,g2" in map key order, and E2
            // with "g1".
            Map<String, Map<String, List<DynamicObject>>> numGroups = deletedDatas.stream().collect(Collectors.groupingBy(
                    e -> e.getString("adjust.number"), Collectors.groupingBy(e -> e.getString("groupnum"))));
            if (numGroups.size() > 0) {
                numGroups.forEach((adjustNum, m) -> {
                    String opDescriotion = String.format(ResManager.loadKDString("删除调整抵销分录数据：编码[%1$s]-分组号[%2$s]",
                            "CheckService_7", "fi-bcm-business", new Object[0]),
                            adjustNum, String.join(",", m.keySet()));
                    AppLogInfo logInfo = OperationLogUtil.buildLogInfo(operaName, opDescriotion,
                            (long) ctx.getModel().p1, "bcm_rptadjust");
                    logList.add(logInfo);
                });

            }
        }
        if (!CollectionUtils.isEmpty(addedDatas)) {
            Map<String, Map<String, List<DynamicObject>>> numGroups = addedDatas.stream().collect(Collectors.groupingBy(
                    e -> e.getString("adjust.number"), Collectors.groupingBy(e -> e.getString("groupnum"))));
            if (numGroups.size() > 0) {
                numGroups.forEach((adjustNum, m) -> {
                    String opDescriotion = String.format(ResManager.loadKDString("新增调整抵销分录数据：编码[%1$s]-分组号[%2$s]",
                            "CheckService_8", "fi-bcm-business", new Object[0]),
                            adjustNum, String.join(",", m.keySet()));
                    AppLogInfo logInfo = OperationLogUtil.buildLogInfo(operaName, opDescriotion,
                            (long) ctx.getModel().p1, "bcm_rptadjust");
                    logList.add(logInfo);
                });
            }
        }
        if (!CollectionUtils.isEmpty(logList)) {
            // Logs are sent in batches of at most 1000.
            BatchProcessHelper.batchConsume(logList, 1000, logService::addBatchLog);
        }
    }

    /**
     * For example, model "M", scene "S", year "Y", period "P" and entity "E" give
     * "fi/bcm/M.S.Y.P.E".
     */
    private String getLockKey(ICheckContext ctx) {
        return new StringBuilder("fi/bcm/")
                .append(ctx.getModel().p2).append(".")
                .append(ctx.getCheckParam().getScene().p2).append(".")
                .append(ctx.getCheckParam().getYear().p2).append(".")
                .append(ctx.getCheckParam().getPeriod().p2).append(".")
                .append(ctx.getCheckParam().getEntity().p2)
                .toString();
    }

    private void initCommonParent(ICheckContext ctx, IMDResultSet rs) {
        // Runs only for MDResultSet, so for other result types the parent map and the entity
        // currency map are not set here.
        if (rs instanceof MDResultSet) {
            Set<EntityKey> entityKey = new HashSet<>(rs.getFetchSize());
            Set<String> mycompanies = new HashSet<>(rs.getFetchSize());
            Set<String> entities = new HashSet<>(rs.getFetchSize());
            Set<String> parentEntityNum = new HashSet<>(16);
            rs.beforeFirst();
            while (rs.next()) {
                // The own side is the my-company member when that dimension is supported,
                // otherwise the entity. A combined number contributes its second segment as the
                // org and its first segment to parentEntityNum.
                String mycompany = rs.getRow().getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM);
                if (mycompany.contains("_")) {
                    String[] split = mycompany.split("_");
                    mycompany = split[1];
                    parentEntityNum.add(split[0]);
                }
                String company = rs.getRow().getString(PresetConstant.INTERNALCOMPANY_DIM);
                entityKey.add(EntityKey.genKey(mycompany, company));
                mycompanies.add(mycompany);
                String entity = rs.getRow().getString(PresetConstant.ENTITY_DIM);
                if (entity.contains("_")) {
                    String[] split = entity.split("_");
                    entity = split[1];
                    parentEntityNum.add(split[0]);
                }
                entities.add(entity);
            }
            // Common parents are looked up per own-side and counterpart key, and the result is
            // stored in ctx for the executors.
            ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKey));
            // 所有可能涉及到的主体
            Set<String> ents = new HashSet<>(mycompanies);
            ents.addAll(entities);
            if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
                for (Pair<Long, String> p : ctx.getParentMap().values()) {
                    ents.add(p.p2);
                }
            }
            // Parents taken from combined numbers get currencies only when ADJ is included, since
            // only then can combined numbers come from TARPT data.
            if (ctx.isIncludeADJ()) {
                ents.addAll(parentEntityNum);
            }
            // isGenerateElim later compares the checked currency against this map.
            ctx.setEntCurrencyMapped(getEntityCurrencyMap((long) ctx.getModel().p1, ents));
        }
    }


    /**
     * Returns member number to currency number for the given model. Members flagged isexchangerate
     * are excluded, so their numbers are absent from the result.
     */
    public Map<String, String> getEntityCurrencyMap(Long modelId, Collection<String> orgMembNumbers) {
        String entity = "bcm_entitymembertree";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "in", orgMembNumbers);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        String selector = "id, number, currency.number";
        DynamicObjectCollection doc = QueryServiceHelper.query(entity, selector, qfBuilder.toArray());
        Map<String, String> entCurrencyMap = new HashMap<>(16);
        doc.forEach(e -> entCurrencyMap.put(e.getString("number"), e.getString("currency.number")));
        return entCurrencyMap;
    }

    /**
     * Deletes the earlier auto-eliminated check records in scope and records what the save step
     * needs. Non-auto records are kept, and their duplicate keys go into retainRecs. Marks of
     * deleted records go into checkRecordMark. With ADJ and elimination on, committed or audited
     * linked adjustments are batch deleted first. Both maps are replaced on every call.
     */
    private void doDelete(ICheckContext ctx) {
        Map<String, Long> retainRecs = new HashMap<>();
        ctx.putProperty("retainRecs", retainRecs);
        Map<String, String> checkRecordMark = new HashMap<>(16);
        ctx.putProperty("checkRecordMark", checkRecordMark);

        String selectFields = "id,isautoelim,diffmode,currency.number,checktmpl"
                + ",checktmpl.number,entryentity.entryorg.number,entryentity.entrycompany.number"
                + ",entryentity.entrymycompany.number"
                + ",entryentity.entrydebitaccout.number,entryentity.entrycreditaccout.number"
                + ",entryentity.entrydebit,entryentity.entrycredit"
                + ",entryentity.checktmplentry"
                + ",model,scene,year,period,process,currency"
                + ",entity,entryentity.entryorg,entryentity.entrymycompany,entryentity.entrycompany"
                + ",entity.number,myentity.number,oppositeentity.number"
                + ",checktmpl.balance,entryentity.dc,mark";
        // Only records of templates in the current context are touched, in both query modes.
        Set<Long> checkTmplIds = ctx.getCheckTmplMap().values().stream()
                .flatMap(a 
                        -> a.stream().map(CheckTmpl::getId))
                .collect(Collectors.toSet());
        Set<Long> adjustCheckIds = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();

        DynamicObjectCollection doc;
        // Given explicit record ids, as check() passes them, the query uses only those ids and the
        // templates, so builder stays empty.
        if (ctx.getCheckParam().get("checkRecordIds") != null) {
            Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
            doc = QueryServiceHelper.query("bcm_checkrecord", selectFields,
                    new QFilter[] {
                        new QFilter("id", "in", checkRecordIds),
                        new QFilter("checktmpl.id", "in", checkTmplIds)
                    });

        } else {
            CheckParam param = ctx.getCheckParam();
            builder.add("model", "=", param.getModel().p1);
            builder.add("scene", "=", param.getScene().p1);
            builder.add("year", "=", param.getYear().p1);
            builder.add("period", "=", param.getPeriod().p1);
            // Single-company mode matches records where the org appears on either side of an
            // entry. It is further limited to entities whose long number equals the org's
            // second-level long number or lies under it. For example, "A!B" matches "A!B" and
            // "A!B!C".
            if (ctx.isCompany()) {
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "=", param.getEntity().p2)
                            .or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                } else {
                    builder.add(new QFilter("entryentity.entryorg.number", "=", param.getEntity().p2)
                            .or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                }

                String secondLn = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
                builder.add(new QFilter("entity.longnumber", "like", secondLn + "!%")
                        .or("entity.longnumber", "=", secondLn));
            } else {
                builder.add("entity.number", "=", param.getEntity().p2);
            }
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                List<String> icNumbers = new ArrayList<>(Arrays.asList(ctx.getCheckParam().getIcNumbers()));
                if (ctx.isCompany()) {
                    // In single-company mode the org itself is removed from the counterparts. If
                    // nothing is left, the method returns with nothing deleted and both maps
                    // empty.
                    icNumbers.removeIf(e1 -> e1.equals(ctx.getEntity().p2));
                }
                if (icNumbers.isEmpty()) {
                    return;
                }
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "in", icNumbers)
                            .or("entryentity.entrycompany.number", "in", icNumbers));
                } else {
                    builder.add(new QFilter("entryentity.entryorg.number", "in", icNumbers)
                            .or("entryentity.entrycompany.number", "in", icNumbers));
                }
            }

            // 排除保留历史数据的组织
            Map<String, Boolean> orgStatus = ctx.getOrgStatus();
            // Orgs whose status is true keep their history, so their records are excluded from
            // deletion.
            Set<String> detainOrgs = new HashSet<>(orgStatus.size());
            for (Map.Entry<String, Boolean> e : orgStatus.entrySet()) {
                if (e.getValue()) {
                    detainOrgs.add(e.getKey());
                }
            }
            if (!detainOrgs.isEmpty()) {
                builder.add("entity.number", "not in", detainOrgs);
            }

            // The createtype filter splits records by origin. With ADJ, a CHECK_CREATE run touches
            // only CHECK_CREATE records and any other run touches everything else. Without ADJ,
            // CHECKADJUST_CREATE records are never touched.
            if (ctx.isIncludeADJ()) {
                // 创建方式为 CHECK_CREATE 时只处理该类记录
                if (param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECK_CREATE == param.getCreateTypeEnum()) {
                    builder.add("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
                } else {
                    // 其他情况下处理 CHECK_CREATE 以外的记录
                    builder.add("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
                }
            } else {
                // 不含调整数据时排除 CHECKADJUST_CREATE 的记录
                builder.add("createtype", "!=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            }
            builder.add("checktmpl", "in", checkTmplIds);
            doc = QueryServiceHelper.query("bcm_checkrecord", selectFields, builder.toArray());
        }

        Map<Long, Boolean> markPut = new HashMap<>(16);
        // The query returns one row per entry, so a record can appear several times.
        // adjustCheckIds is a set, and cacheCheckMark tracks record ids, so each record is handled
        // once.
        for (DynamicObject dyn : doc) {
            String isAutoElim = dyn.getString("isautoelim");
            Long id = dyn.getLong("id");
            // Only isautoelim "1" records are deleted. Every other record is left in place and
            // registered as a duplicate key.
            if ("1".equals(isAutoElim)) {
                cacheCheckMark(checkRecordMark, markPut, dyn);
                adjustCheckIds.add(id);
            } else {
                // 非自动抵销的记录保留，用于后续去重
                generateRetainRecs(dyn, retainRecs);
            }
        }

        if (adjustCheckIds.size() == 0) {
            return;
        }

        // builder is empty when explicit record ids were given, so addDeleteIds is skipped then.
        if (ctx.getCheckParam().isGenerateElim() && ctx.isIncludeADJ()) {
            if (ctx.getCheckParam().get("checkRecordIds") == null) {
                // addDeleteIds can add further ids to adjustCheckIds, which the mapping lookup and
                // the final delete then include.
                addDeleteIds(builder, adjustCheckIds);
            }
            // 已提交或已审核的关联调整分录通过批量删除处理
            Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord",
                    "id,entryentity.id", new QFilter[] {new QFilter("id", "in", adjustCheckIds)})
                    .stream().map(e -> e.getLong("entryentity.id"))
                    .collect(Collectors.toSet());
            DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
                    "elim.id", new QFilter[] {
                        new QFilter("model", "=", ctx.getModel().p1),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        new QFilter("linkid", "in", checkEntryIds),
                        new QFilter("elim.status", "in", new String[] {RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status()})
                    });
            if (mappings.size() > 0) {
                Set<Long> needDeleteAdjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
                // 记录调整抵销数据变动日志
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.id,adjust.number,groupnum",
                    new QFilter[] {new QFilter("adjust.id", "in", needDeleteAdjustIds)});
                CheckParam param = ctx.getCheckParam();
                String sign = ctx.getCheckParam().get("checkRecordIds") != null ?
                        ResManager.loadKDString("批量差异处理", "CheckService_9",
                                "fi-bcm-business", new Object[0])
                        : ResManager.loadKDString("对账并抵销", "CheckService_4",
                        "fi-bcm-business", new Object[0]);
                OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(sign,
                        (long) param.getModel().p1,
                        (long) param.getScene().p1,
                        (long) param.getYear().p1, // 年
                        (long) param.getPeriod().p1, new ArrayList<>(needDeleteAdjustIds));
                // A failed batch delete throws, and the surrounding transaction then rolls back
                // the whole delete and save.
                if (!operationResult.isSuccess()) {
                    log.error(String.format("CheckService.doDelete error, Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(),
                        operationResult.getAllErrorInfo().toString()));
                    throw new KDBizException(String.format(
                        "AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(),
                        operationResult.getAllErrorInfo().toString()));
                } else {
                    ctx.putProperty("deleted_AdjustDatas", dynamicObjects);
                }

            }
        }
        // The check records themselves are deleted last, inside the caller's transaction.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecord"), adjustCheckIds.toArray());
    }

    /**
     * Keeps the mark of a deleted record under its mark key, so a new record with the same key
     * inherits it in doSave. Zero rows, rows missing either side, and rows without a matching
     * template entry are skipped.
     */
    private void cacheCheckMark(Map<String, String> checkRecordMark, Map<Long, Boolean> markPut, DynamicObject dyn) {
        BigDecimal value1 = dyn.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dyn.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }
        // 本方或对方主体为空时不缓存备注
        if (dyn.getString("myentity.number") == null || dyn.getString("oppositeentity.number") == null) {
            return;
        }
        String markKey = getMarkKey(dyn);
        if (markKey == null) {
            return;
        }
        String mark = checkRecordMark.getOrDefault(markKey, "");
        Long chkRecId = dyn.getLong("id");
        // Balance templates join the marks of different records with "\r\n". markPut stops a
        // record seen again on another entry row from being appended twice. For example, record 1
        // with "a" and record 2 with "b" give "a\r\nb".
        if (dyn.getBoolean("checktmpl.balance")) {
            if (!markPut.containsKey(chkRecId)) {
                if (StringUtils.isNotBlank(mark) && StringUtils.isNotBlank(dyn.getString("mark"))) {
                    mark += "\r\n" + dyn.getString("mark");
                } else {
                    mark = StringUtils.isNotBlank(mark) ? mark : dyn.getString("mark");
                }
            }
        } else {
            // 非余额类模板直接取当前记录的备注
            mark = dyn.getString("mark");
        }
        // 备注为空时取当前记录的备注
        if (StringUtils.isEmpty(mark)) {
            mark = dyn.getString("mark");
        }
        // The record is marked as seen even when its mark is blank.
        markPut.put(chkRecId, true);
        checkRecordMark.put(markKey, mark);
    }

    private String getMarkKey(DynamicObject dyn) {
        // Rebuilt on every call from all template entries in the context, keyed by entry id.
        Map<Long, CheckTmpl.Entry> entryMap = new HashMap<>(16);
        ctx.getCheckTmplMap().values()
                .forEach(l -> l.forEach(t -> t.getEntries().forEach(e -> entryMap.put(e.getEntryId(), e))));
        CheckTmpl.Entry entry = entryMap.get(dyn.getLong("entryentity.checktmplentry"));
        if (entry != null) {
            return getMarkKey(dyn.getString("entity.number"),
                    dyn.getString("myentity.number"),
                    dyn.getString("oppositeentity.number"),
                    dyn.getString("currency.number"),
                    dyn.getString("checktmpl.number"),
                    dyn.getBoolean("checktmpl.balance"),
                    dyn.getBoolean("entryentity.dc"),
                    dyn.getString("entryentity.entrycompany.number"),
                    entry);
        }
        return null;
    }

    private String getMarkKey(CheckRecord rec) {
        // The key comes from the first entry that is not flagged isDi. With none, null is
        // returned, and the lookup in doSave then finds no mark.
        Optional<CheckRecord.Entry> first = rec.getEntries().stream().filter(e -> !e.isDi()).findFirst();
        return first.map(entry -> getMarkKey(getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getEntityid()),
                getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getMyentityid()),
                getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, rec.getOpentityid()),
                getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, rec.getCurrencyid()),
                rec.getTmpl().getNumber(),
                rec.getTmpl().isGroupDC(),
                entry.isDc(),
                getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()),
                entry.getTmplEntry())).orElse(null);
    }

    /**
     * Builds a key that matches a deleted record to a new one regardless of which side each was
     * stored from.
     */
    private String getMarkKey(String entity, String myentity, String oppositeentity,
                              String currency, String tmplNum, boolean balance, boolean isDebit,
                              String icNum, CheckTmpl.Entry tmplEntry) {
        // 本方借贷方向
        Boolean myDebit = null;
        // 本方操作符
        String myopType = "0";
        // For non-balance templates the own side is on the debit when either the entry is a debit
        // and the opposite org is the entry's counterpart, or it is a credit and the opposite org
        // is not. For example, debit with opposite "B" and counterpart "B" gives true.
        if (!balance) { // 非余额类模板才计算本方借贷方向
            if ((isDebit && (oppositeentity.equals(icNum))) || (!isDebit && !(oppositeentity.equals(icNum)))) {
                myDebit = true;
            } else {
                myDebit = false;
            }
            // In single-company mode a record stored from the other org's view flips the
            // direction, so both views produce the same key.
            if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2)) {
                // 反转
                myDebit = !myDebit;
            }
        }
        // The template's operator "1" or "2" is kept when the opposite org is the counterpart and
        // swapped when it is not. Any other operator gives "0".
        boolean ab = oppositeentity.equals(icNum);
        // 根据对方是否为分录上的往来单位确定操作符
        if ((ab && tmplEntry.getEntrymyop().equals("1")) || (!ab && tmplEntry.getEntrymyop().equals("2"))) {
            myopType = "1";
        } else if ((ab && tmplEntry.getEntrymyop().equals("2")) || (!ab && tmplEntry.getEntrymyop().equals("1"))) {
            myopType = "2";
        }
        // The same single-company flip applies to the operator. "0" is never flipped.
        if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2) && !myopType.equals("0")) {
            myopType = myopType.equals("1") ? "2" : "1";
        }
        // 本方和对方排序后拼接，与顺序无关
        String myoppoEntitySorted = Lists.newArrayList(myentity, oppositeentity).stream().sorted()
                .collect(Collectors.joining(String.valueOf('#')));
        return entity + '#' + myoppoEntitySorted + '#' + currency + '#' + tmplNum + '#'
                + (myDebit == null ? "" : myDebit.toString()) + '#' + myopType;
    }

    /**
     * Writes one bcm_checkrecordid row per auto-eliminated record in doc, copying the scope,
     * entity, currency and the entry's orgs. All rows are saved in one call using the type of the
     * first.
     */
    private void saveDeletedCheckId(DynamicObjectCollection doc) {
        List<DynamicObject> lst = new ArrayList<>(doc.size());
        for (DynamicObject dyn : doc) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordid");
            if (!dyn.getBoolean("isautoelim")) {
                // 只保存自动抵销的记录
                continue;
            }
            rec.set("model", dyn.get("model"));
            rec.set("scene", dyn.get("scene"));
            rec.set("year", dyn.get("year"));
            rec.set("period", dyn.get("period"));
            rec.set("entity", dyn.get("entity"));
            rec.set("currency", dyn.get("currency"));
            rec.set("deletedcheckid", dyn.get("id"));
            rec.set("org", dyn.get("entryentity.entryorg"));
            rec.set("mycompany", dyn.get("entryentity.entrymycompany"));
            rec.set("company", dyn.get("entryentity.entrycompany"));
            lst.add(rec);
        }
        if (lst.size() > 0) {
            SaveServiceHelper.save(lst.get(0).getDynamicObjectType(), lst.toArray(new Object[0]));
        }
    }

    /**
     * Reuses doDelete's scope filters on bcm_checkrecordid to find previously stored record ids
     * and adds them to ids, so they are deleted too.
     */
    private void addDeleteIds(QFBuilder builder, Set<Long> ids) {
        List<QFilter> qfs = new ArrayList<>(10);
        for (QFilter qf : builder.toArray()) {
            String property = qf.getProperty();
            // Filters on fields that bcm_checkrecordid does not carry in this form are dropped.
            // Entry org and my-company filters are rewritten to the flat org, mycompany and
            // company fields.
            if ("isautoelim".equals(property) || "process.number".equals(property)
                    || "createtype".equals(property) || "checktmpl".equals(property)) {
                continue;
            } else if ("entryentity.entrymycompany.number".equals(property)) {
                // qf.getValue() comes from a filter that was already an OR of two conditions with
                // the same operator; only its first value is used here.
                qfs.add(new QFilter("mycompany.number", qf.getCP(), qf.getValue())
                    .or("company.number", qf.getCP(), qf.getValue()));
            } else if ("entryentity.entryorg.number".equals(property)) {
                qfs.add(new QFilter("org.number", qf.getCP(), qf.getValue())
                    .or("company.number", qf.getCP(), qf.getValue()));
            } else {
                qfs.add(qf);
            }
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordid", "deletedcheckid",
                qfs.toArray(new QFilter[0]));
        doc.forEach(e -> ids.add(e.getLong("deletedcheckid")));
        List<Long> deletedcheckid = doc.stream().map(e -> e.getLong("deletedcheckid")).collect(Collectors.toList());
        DynamicObject[] checkids = BusinessDataServiceHelper.load("bcm_checkrecord", "id,checktmpl",
                new QFilter("id", "in", deletedcheckid).toArray());
        // Stored ids whose check record belongs to a template outside the current context are
        // taken back out of ids. Ids with no loaded record stay in.
        Arrays.stream(checkids).forEach(e -> {
            if (!ctx.getCheckTmplMap().entrySet().stream().flatMap(a -> a.getValue()
                    .stream()).map(p -> p.getId()).collect(Collectors.toList())
                    .contains(e.getLong("checktmpl.id"))) {
                ids.remove(e.getLong("id"));
            }
        });
        // The stored id rows for everything now in ids are removed. This includes the ids from
        // doDelete's own query.
        BusinessDataWriter.delete("bcm_checkrecordid", new QFilter[] {
            new QFilter("deletedcheckid", "in", ids)
        });
    }

    /**
     * Turns one chunk of check records into saved records and, with ADJ, into adjustment heads and
     * rows. It drops records that duplicate retained manual records, picks status and marks,
     * builds adjustments, prunes those of closed periods or with no rows, then saves. Added
     * adjustment ids go into elimPks for the caller's single sync.
     */
    private void doSave(ICheckContext ctx, List<CheckRecord> recs, Set<Long> elimPks) {
        if (recs == null || recs.isEmpty()) {
            return;
        }

        // 1. 不支持本方维度时，非抵销主体不自动生成调整分录
        if (!ctx.isSpptMyCompany()
                && ctx.getCsteUnLeafEntitySet().contains(ctx.getEntity().p2)
                && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(ctx.getCheckParam().getCreateTypeEnum().value)) {
            return;
        }

        int size = recs.size();
        List<DynamicObject> recDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDataDynaObj = new ArrayList<>(10);
        Set<Long> linkSourceAdjustId = new HashSet<>(16);
        List<Long> elimDynaPks = new ArrayList<>(10);
        Map<String, Long> retainRecs = (Map<String, Long>) ctx.getProperty("retainRecs");
        // A record is dropped when any non-zero entry has the same duplicate key as a record kept
        // by doDelete.
        recs.removeIf(rec -> rec.getEntries().stream().filter(entry -> !BigDecimal.ZERO.equals(entry.getValue()))
                .anyMatch(e -> retainRecs.containsKey(getRepeatKey(e, rec.getTmpl().getNumber(), rec.getCurrencyid()))));
        if (recs.isEmpty()) {
            return;
        }

        Map<Long, String> checkNumbers = CheckRecordHelper.batchQueryCheckNumber(ctx, recs);
        Map<String, String> elimNumbers = new HashMap<>();
        List<String> adjustNumbers = new ArrayList<>(recs.size());
        // 2. 调整分录编号：批量差异处理时逐条生成，否则按对账组织、抵销类型、模板取号
        if (ctx.isBatchDiff()) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            dy.set("createtime", TimeServiceHelper.now());
            String[] numbers = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null, recs.size());
            adjustNumbers.addAll(Arrays.asList(numbers));
        } else {
            elimNumbers = CheckRecordHelper.batchQueryElimNumber(ctx, recs);
        }

        Map<String, String> checkRecordMark = (Map<String, String>) ctx.getProperty("checkRecordMark");
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int i = 0; i < recs.size(); i++) {
            CheckRecord rec = recs.get(i);
            DynamicObject checkInfo = CheckRecordHelper.buildCheckDynamicObject(ctx, rec, checkNumbers);
            // 需要生成调整抵销分录的差异处理
            if (isGenerateElim(rec)) {
                checkInfo.set("status", ctx.getCheckParam().isGenerateElim()
                        ? CheckStatusEnum.CONFIRMED.getValue() : CheckStatusEnum.UNCONFIRM.value);
                handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 3 && rec.getDifference().compareTo(BigDecimal.ZERO) != 0) {
                // 存在差异时处理差异项分录
                handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 5) {
                checkInfo.set("status", CheckStatusEnum.CONFIRMED.getValue());
            }
            // A new record gets the mark of the deleted record with the same mark key, so user
            // marks survive re-running reconciliation.
            String mark = checkRecordMark.get(getMarkKey(rec));
            if (StringUtils.isNotBlank(mark)) {
                checkInfo.set("mark", mark);
            }
            recDynaObj.add(checkInfo);
            // 3. 调整抵销处理
            if (isGenerateElim(rec) && ctx.getCheckParam().isGenerateElim()) {
                DynamicObject elimInfo;
                if (ctx.isBatchDiff()) {
                    elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"), adjustNumbers.get(i), null);
                    elimDynaObj.add(elimInfo);
                } else {
                    // The lookup key must be built exactly like doSaveBatch's grouping key.
                    // Records sharing it reuse the head found by number in elimDynaObj, so all of
                    // a group's rows land in one adjustment.
                    String elimNumber = elimNumbers
                            .get(rec.getEntityid() + "&" + ElimTypeEnum.getEnum(rec.getElimType()).getNumber() + "&" + rec.getTmpl().getId());
                    // 若已经存在对应编号的调整分录
                    Optional<DynamicObject> optElimInfo = elimDynaObj.stream().filter(dy -> dy.getString("number").equals(elimNumber)).findFirst();
                    if (optElimInfo.isPresent()) {
                        elimInfo = optElimInfo.get();
                    } else {
                        // 创建新的调整分录
                        elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"), elimNumber, null);
                        elimDynaObj.add(elimInfo);
                    }
                }
                checkInfo.set("adjustnumber", elimInfo.getString("number"));
                // countMap is shared over the whole loop and passed to each build call.
                DynamicObjectCollection elimDataColl = CheckRecordHelper.buildElimDataDynamicObject(ctx, rec, elimInfo, checkInfo.getString("number"),
                        EntrySourceEnum.CHECKAUTOCREATE, countMap);
                elimDataDynaObj.addAll(elimDataColl);

                // 模板勾选联动时记录联动来源调整分录
                if (rec.getTmpl().isLinkage() == 1) {
                    linkSourceAdjustId.add(elimInfo.getLong("id"));
                }
                elimDynaPks.add(elimInfo.getLong("id"));
            }
        }

        List<String> orgNumber = new ArrayList<>(16);
        // The period check runs before the empty-head check. Both add removed adjustment numbers
        // to the same set and prune linkSourceAdjustId.
        Set<String> removedElimNum = checkPeriodStatusOpen(elimDynaObj, elimDataDynaObj, orgNumber, linkSourceAdjustId);

        checkAdjustData(removedElimNum, elimDynaObj, elimDataDynaObj, linkSourceAdjustId);

        // 重置调整分录平衡
        CheckRecordHelper.resetAdjustBalance((long) ctx.getModel().p1, elimDynaObj, elimDataDynaObj);

        // 4. 保存对账记录、调整单、调整分录
        if (recDynaObj.size() > 0) {
            Set<String> groupnums = elimDataDynaObj.stream().map(e -> e.getString("groupnum")).collect(Collectors.toSet());
            recDynaObj.forEach(e -> {
                // A record whose adjustment was removed, or whose own number is not among the
                // rows' groupnum values, has its adjustnumber set to a single space.
                if (removedElimNum.contains(e.getString("adjustnumber"))
                        || !groupnums.contains(e.getString("number"))) {
                    e.set("adjustnumber", " ");
                }
            });
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
            SaveServiceHelper.save(rec.getDynamicObjectType(), recDynaObj.toArray(new Object[0]));
        }
        ctx.getCheckParam().stepCount();

        // Without ADJ only check records are saved. No adjustment is written or synced.
        if (!ctx.isIncludeADJ()) {
            return;
        }
        if (ctx.getCheckParam().isGenerateElim()) {
            if (orgNumber.size() != 0) {
                // Orgs whose period is not open are passed to saveLockInfo with -2.
                orgNumber.stream().forEach(e -> CheckUtil.saveLockInfo(ctx, e, Long.valueOf("-2")));
            }
            if (elimDynaObj.size() > 0) {
                DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));
            }
            if (elimDataDynaObj.size() > 0) {
                dealElimDataSeq(elimDataDynaObj);
                DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);
                // 联动生成合并逻辑
                if (linkSourceAdjustId.size() > 0) {
                    LinkageMappingService.newObject(linkSourceAdjustId, EntrySourceEnum.CHECKLINKAGECREATE)
                        .buildAutoElimLinkage();
                }
                // Adjustments created by linkage from these adjustments are added as well, so the
                // sync covers them.
                List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                    new QFilter("linkagelinksource", "in", elimDynaPks).toArray(), null, -1);
                for (Object linkId : linkIds) {
                    elimDynaPks.add(Long.valueOf(linkId.toString()));
                }

                elimPks.addAll(elimDynaPks);

                // 记录调整抵销数据变动日志
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata",
                    "id,adjust.id,adjust.number,groupnum,checkrecordentry",
                    new QFilter[] {new QFilter("adjust.id", "in", elimDynaObj.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
                // Rows added across all chunks pile up under one property, which afterExecute or
                // check logs once.
                DynamicObjectCollection adjustDatas = (DynamicObjectCollection) ctx.getProperty("addeded_AdjustDatas");
                if (adjustDatas != null) {
                    adjustDatas.addAll(dynamicObjects);
                } else {
                    adjustDatas = dynamicObjects;
                }
                ctx.putProperty("addeded_AdjustDatas", adjustDatas);
            }
        }
    }

    /**
     * Pushes the given adjustments to the cube. Only a failure whose first error code is
     * illegal_entry_org raises an error here; other failures are not raised by this method.
     */
    private void doSycToMDD(Set<Long> elimPks) {
        if (!elimPks.isEmpty()) {
            OperationResult result = AdjustmentServiceHelper.sycToMDD(new OperationResult(), new ArrayList<>(elimPks), true, AdjustTypeEnum.ELIM, ctx.isNeedMonitorDataStatus());
            if (!result.isSuccess() && "illegal_entry_org".equals(result.getAllErrorInfo().get(0).getErrorCode())) {
                throw new KDBizException(ResManager.loadKDString("状态操作失败，请检查调整抵销分录数据正确性",
                        "CheckService_1", "fi-bcm-business", new Object[0]));
            }
        }
    }

    // 移除没有分录数据的调整单
    private void checkAdjustData(Set<String> removedElimNum, List<DynamicObject> heads, List<DynamicObject> entry, Set<Long> linkSourceAdjustId) {
        Set<Long> adjust = entry.stream().map(e1 -> e1.getLong("adjust")).collect(Collectors.toSet());
        Set<Long> removeAdjustIds = new HashSet<>(16);
        Iterator<DynamicObject> iterator = heads.iterator();
        while (iterator.hasNext()) {
            DynamicObject e = iterator.next();
            if (!adjust.contains(e.getLong("id"))) {
                removedElimNum.add(e.getString("number"));
                removeAdjustIds.add(e.getLong("id"));
                // Removing through the iterator avoids a ConcurrentModificationException while
                // scanning heads.
                iterator.remove();
            }
        }
        linkSourceAdjustId.removeAll(removeAdjustIds);
    }

    /**
     * Pads each row's sequence number to the digit count of its adjustment's row count. For
     * example, with 12 rows, 3 becomes "03"; with 5 rows it stays "3". Display order is then set
     * per adjustment.
     */
    private void dealElimDataSeq(List<DynamicObject> elimDataDynaObj) {
        // 把序号列转成按调整单内条数补零的字符串
        Map<Long, List<DynamicObject>> adjustGroup = elimDataDynaObj.parallelStream()
                .collect(Collectors.groupingBy(e -> e.getLong("adjust")));
        elimDataDynaObj.forEach(e -> {
            int size = String.valueOf(adjustGroup.get(e.getLong("adjust")).size()).length();
            e.set("dseq", String.format("%0" + size + "d", e.getInt("dseq")));
        });
        AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(elimDataDynaObj, AdjustDataSortRuleEnum.SEQ_SORT);
    }

    /**
     * Copying comes before zeroing, so a non-merge diff item keeps its original amounts in the
     * elimination fields while its own debit and credit become zero.
     */
    private void handleDiffItems(DynamicObject info) {
        DynamicObjectCollection doc = info.getDynamicObjectCollection("entryentity");
        doc.forEach(item -> {
            if (!item.getBoolean("merge")) {
                item.set("entrydebelimval", item.get("entrydebit"));
                item.set("entrycreelimval", item.get("entrycredit"));
            }
            if (item.getBoolean("isdiffitem")) {
                item.set("entrydebit", BigDecimal.ZERO);
                item.set("entrycredit", BigDecimal.ZERO);
            }
        });
    }

    // 启用期间管理时，期间未开放的组织不生成调整分录
    private Set<String> checkPeriodStatusOpen(List<DynamicObject> elimDynaObj, List<DynamicObject> elimDataDynaObj, List<String> orgNumber, Set<Long> linkSourceAdjustId) {
        Set<String> removedElimNumber = new HashSet<>(16);
        boolean periodManage = ConfigServiceHelper.getBoolParam(ctx.getModel().p1,"CM012");
        if (periodManage && !CollectionUtils.isEmpty(elimDynaObj)) {
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject elimDyn : elimDynaObj) {
                orgIds.add(elimDyn.getLong("entity"));
            }
            QFilter qf = new QFilter("id", "in", orgIds);
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[] {qf});
            Set<String> orgNumbers = new HashSet<>(16);

            Map<String, Long> orgMap = new HashMap<>(16);
            for (DynamicObject org : orgs) {
                orgNumbers.add(org.getString("number"));
                orgMap.put(org.getString("number"), org.getLong("id"));
            }
            CheckParam checkParam = ctx.getCheckParam();
            // Returns the subset of org numbers whose entrystatus period is open.
            Set<String> orgNumbersOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen((long) checkParam.getModel().p1, orgNumbers,
                (long) checkParam.getScene().p1, (long) checkParam.getYear().p1,
                (long) checkParam.getPeriod().p1, "entrystatus");
            // 记录期间未开放的组织范围
            orgNumber.addAll(orgNumbers);

            Set<Long> orgIdsOpen = new HashSet<>(16);
            for (String orgOpen : orgNumbersOpen) {
                orgNumber.remove(orgOpen);
                orgIdsOpen.add(orgMap.get(orgOpen));
            }
            Set<Long> removeAdjustIds = new HashSet<>(16);
            // Iterating backwards keeps index removal from skipping elements. Every head whose
            // entity is not open is removed along with its rows.
            for (int i = elimDynaObj.size() - 1; i >= 0; i--) {
                if (!orgIdsOpen.contains(elimDynaObj.get(i).getLong("entity"))) {
                    removeAdjustIds.add(elimDynaObj.get(i).getLong("id"));
                    removedElimNumber.add(elimDynaObj.get(i).getString("number"));
                    elimDynaObj.remove(i);
                }
            }

            for (int i = elimDataDynaObj.size() - 1; i >= 0; i--) {
                if (removeAdjustIds.contains(elimDataDynaObj.get(i).getLong("adjust"))) {
                    elimDataDynaObj.remove(i);
                }
            }
            linkSourceAdjustId.removeAll(removeAdjustIds);
            return removedElimNumber;
        }
        return removedElimNumber;
    }


    /**
     * Modes 1, 2, 4, 6, 7, 8, 9 and 10 always qualify, mode 3 only with zero difference, and mode
     * 5 never. For example, mode 3 with difference 0 qualifies, while mode 3 with difference 12
     * does not.
     */
    private boolean isGenerateElim(CheckRecord e) {
        boolean isAuto = e.getDiffMode() == 8
                || e.getDiffMode() == 1
                || e.getDiffMode() == 2
                || e.getDiffMode() == 6
                || e.getDiffMode() == 7
                || e.getDiffMode() == 9
                || e.getDiffMode() == 10
                || e.getDiffMode() == 4
                || (e.getDiffMode() == 3 && e.getDifference().compareTo(BigDecimal.ZERO) == 0);
        // 合并组织币别与对账币别不一致时不抵销
        boolean isSameCurrency = true;
        // With a check currency and a currency map, the record's entity currency must equal it. An
        // entity missing from the map yields null, which never equals the currency, so no
        // elimination is made.
        if (ctx.getCheckParam().getCurrency() != null && ctx.getEntCurrencyMapped() != null) {
            String mergeOrgCurrency = ctx.getEntCurrencyMapped().get(getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, e.getEntityid()));
            isSameCurrency = ObjectUtils.equals(ctx.getCheckParam().getCurrency().p2, mergeOrgCurrency);
        }
        return isAuto && isSameCurrency;
    }

    /**
     * Builds and runs the OLAP query for reconciliation data of one process. Scopes on process,
     * entity and currency are replaced by this method's own filters. Counterparts default to all
     * leaf entities. Single-company mode queries both directions and merges them. All-org mode
     * adds a reverse query only when counterparts were given.
     */
    private IMDResultSet queryCheckData(ICheckContext ctx, String process) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        sql.setIncludeNull(false);
        ctx.getScopes().forEach(e -> {
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1) && !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        sql.addFilter(PresetConstant.PROCESS_DIM, process);
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);

        // Without adjustment entities the result is empty and no query runs.
        if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) {
            return new MDResultSet();
        }
        String[] adjEntities;
        // TARPT data is stored under combined parent and child numbers, so the entity set is
        // converted first.
        if ("TARPT".equals(process)) {
            adjEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getAdjEntitySet()).toArray(new String[0]);
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else {
            adjEntities = ctx.getAdjEntitySet().toArray(new String[0]);
        }

        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        if (icNumbers == null || icNumbers.length == 0) {
            icNumbers = leafEntities;
        }

        MDResultSet result;
        if (ctx.isCompany()) {
            // 单组织对账
            String[] entities = "TARPT".equals(process)
                    ? EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(ctx.getEntity().p2)).toArray(new String[0])
                    : new String[] { ctx.getEntity().p2 };
            if (entities.length == 0) {
                return new MDResultSet();
            }
            sql.addFilter(PresetConstant.ENTITY_DIM, entities);
            if (ctx.isSpptMyCompany()) {
                // With the my-company dimension, the entity filter just added is replaced by all
                // adjustment entities, and the org is matched on my-company instead.
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
            }
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);

            // 反过来查一遍
            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
            } else {
                String[] entityNums = "TARPT".equals(process)
                        ? EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[0])
                        : icNumbers;
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, entityNums);
            }
            // The reverse query keeps the org as counterpart, so records reported by the other
            // side are included.
            sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
        } else {
            // 全组织对账
            sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
            if (ctx.isSpptMyCompany()) {
                sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
            }
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // 指定了对方单位时，再以对方单位为本方反查
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                String[] entityArr = "TARPT".equals(process)
                        ? EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[0])
                        : icNumbers;
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
                } else {
                    sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, entityArr);
                }
                // 对方单位为其余叶子组织
                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                icEntity.removeAll(Sets.newHashSet(icNumbers));
                if (icEntity.size() > 0 && entityArr.length > 0) {
                    sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, icEntity.toArray(new String[0]));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        // TADJ rows of non-leaf SRPT entities are merged in only for TARPT with the my-company
        // dimension.
        if ("TARPT".equals(process) && ctx.isSpptMyCompany() && !CollectionUtils.isEmpty(ctx.getSrptUnLeafEntitySet())) {
            // 补充查询非叶子调整主体的 TADJ 数据
            MDResultSet adjResult = queryCheckDataForSRPTADJ(ctx);
            result.merger(adjResult);
        }
        return result;
    }

    /**
     * Same two-direction layout as queryCheckData, but fixed to TADJ and to the combined numbers
     * of SRPT non-leaf entities. The my-company filter is always applied, as the caller runs this
     * only when that dimension is supported.
     */
    private MDResultSet queryCheckDataForSRPTADJ(ICheckContext ctx) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        sql.setIncludeNull(false);
        ctx.getScopes().forEach(e -> {
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1) && !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        sql.addFilter(PresetConstant.PROCESS_DIM, "TADJ");
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
        String[] srptUnLeafEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getSrptUnLeafEntitySet()).toArray(new String[0]);
        if (srptUnLeafEntities.length == 0) {
            return new MDResultSet();
        }
        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        if (icNumbers == null || icNumbers.length == 0) {
            icNumbers = leafEntities;
        }
        MDResultSet result;
        if (ctx.isCompany()) {
            // 单组织对账
            sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities);
            sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // 反过来查一遍
            sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
            sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
        } else {
            // 全组织对账
            sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities);

            sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // 指定了对方单位时，再以对方单位为本方反查
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
                // 对方单位为其余叶子组织
                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                icEntity.removeAll(Sets.newHashSet(icNumbers));
                if (icEntity.size() > 0) {
                    sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, icEntity.toArray(new String[0]));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        return result;
    }

    /**
     * Rpt is always read. ADJ and TADJ are merged in only when ADJ is included.
     */
    private IMDResultSet queryRawData(ICheckContext ctx) {
        IMDResultSet rs1 = queryRawData(ctx, "Rpt");
        if (ctx.isIncludeADJ()) {
            IMDResultSet rs3 = queryRawData(ctx, "ADJ");
            rs1.merger(rs3);
            IMDResultSet rs4 = queryRawData(ctx, "TADJ");
            rs1.merger(rs4);
        }
        return rs1;
    }

    private IMDResultSet queryRawData(ICheckContext ctx, String process) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // Unlike queryCheckData, null cells are included here.
        sql.setIncludeNull(true);

        ctx.getScopes().forEach(e -> {
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && !PresetConstant.ENTITY_DIM.equals(e.p1) && !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        sql.addFilter(PresetConstant.PROCESS_DIM, process);
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
        String[] adjEntities;
        if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) {
            return new MDResultSet();
        }

        Set<String> totalEntity = new HashSet<>(16);
        totalEntity.addAll(ctx.getAdjEntitySet());
        // Level-2 processes use combined parent and child numbers. An empty result of that
        // conversion returns an empty set.
        if (ProcessUtils.getLevel(process) == 2) {
            // 二级过程的数据需要加上非叶子调整主体，并转成带父节点的组织
            totalEntity.addAll(ctx.getSrptUnLeafEntitySet());
            adjEntities = EntityServiceHelper.trans2WithParentEntity(ctx, totalEntity).toArray(new String[0]);
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else {
            adjEntities = totalEntity.toArray(new String[0]);
        }

        // For Rpt, single-company mode first queries the org itself as entity against all leaves,
        // then all adjustment entities with the org as counterpart. For other processes the first
        // query already uses the adjustment entities, with the org matched on my-company when
        // supported.
        if ("Rpt".equals(process)) {
            if (ctx.isCompany()) {
                // 单组织对账
                sql.addFilter(PresetConstant.ENTITY_DIM, ctx.getEntity().p2);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                // 反过来查一遍
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
                MDResultSet result2 = batchQueryData(sql);
                result.merger(result2);
                return result;
            } else {
                // 全组织对账
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                return result;
            }
        } else {
            if (ctx.isCompany()) {
                // 单组织对账
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                // 反过来查一遍
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
                MDResultSet result2 = batchQueryData(sql);
                result.merger(result2);
                return result;
            } else {
                // 全组织对账
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                return result;
            }
        }
    }

    /**
     * The org dimensions whose filter lists may be split into chunks.
     */
    private static final Set<String> dimSet = Sets.newHashSet("Entity", "MyCompany", "InternalCompany");

    /**
     * Splits the longest of the Entity, MyCompany and InternalCompany filters into chunks of
     * ctx.getBatchSize() and merges one query per chunk. For example, 2500 counterparts with size
     * 1000 give queries of 1000, 1000 and 500. The split filter keeps the last chunk afterwards,
     * and every caller that queries again first replaces these filters.
     */
    private MDResultSet batchQueryData(SQLBuilder sql) {
        Optional<Pair<String, String[]>> maxPairOptional = sql.getFilters()
            .stream().filter(e -> dimSet.contains(e.p1)).max(Comparator.comparingInt(e -> e.p2.length));
        if (maxPairOptional.isPresent()) {
            MDResultSet result = new MDResultSet();
            Pair<String, String[]> maxPair = maxPairOptional.get();
            BatchProcessHelper.batchConsume(Arrays.asList(maxPair.p2), ctx.getBatchSize(), t -> {
                sql.replaceOrAddFilter(maxPair.p1, t.toArray(new String[0]));
                result.merger(OlapServiceHelper.queryData(sql));
            });
            return result;
        } else {
            return OlapServiceHelper.queryData(sql);
        }

    }

    /**
     * Runs a cube script setting TADJ equal to ADJ for one entity and currency in the checked
     * year, period and scene.
     */
    private void calculateTAdj(String entity, String currency) {
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        run.addDimensionScope(PresetConstant.ENTITY_DIM, entity);
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency);
        run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
        run.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2);
        run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "TADJ"));
        run.appendEqualSign();
        run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"));
        run.endRunExpress();
        run.runScript(false);
    }

    /**
     * Rebuilds check records from the stored records in the checkRecordIds parameter, which must
     * be set, and applies the given diff mode. Records are recreated per template, then passed to
     * the inter-company executor, then deleted and saved with sync in one transaction. Unlike
     * doExecute, no distributed lock is taken.
     */
    @Override
    public void check(DiffModeEnum diffMode) {
        if (!ctx.isAvailable()) {
            return;
        }
        ICheckExecutor executor = new InterCheckExecutor(ctx);
        Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_checkrecord",
                "number,checktmpl.number,process.number, currency.number,entryentity.entryorg.number,entryentity.entrycompany.number"
                        + ",entryentity.isdiffitem,entryentity.entryorg"
                        + ",entryentity.entrydebitaccout,entryentity.entrycreditaccout,entryentity.entryyear,entryentity.entryperiod"
                        + ",entryentity.entryscene,entryentity.entryprocess,entryentity.entrycurrency"
                        + ",entryentity.entryaudittrail,entryentity.entrychangetype,entryentity.entrymycompany,entryentity.entrycompany"
                        + ",entryentity.entrymultigaap,entryentity.entrydatasort"
                        + ",entryentity.entrydim1,entryentity.entrydim2,entryentity.entrydim3"
                        + ",entryentity.entrydim4,entryentity.entrydim5,entryentity.entrydim6"
                        + ",entryentity.entrymyecmoney,entryentity.entryopecmoney,entryentity.entryocmoney"
                        + ",entryentity.entrydebit,entryentity.entrycredit",
                new QFilter[] {
                        new QFilter("id", "in", checkRecordIds)
                });
        List<CheckRecord> recs = new ArrayList<>(checkRecordIds.size());
        Set<EntityKey> entityKeys = new HashSet<>(docs.length);
        Set<String> allOrgNums = new HashSet<>(16);
        for (DynamicObject doc : docs) {
            // Own side and counterpart are read from the first entry only. A record whose either
            // side is empty aborts the whole run.
            String anumber = doc.getDynamicObjectCollection("entryentity")
                    .get(0)
                    .getString(ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
            String bnumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString("entrycompany.number");
            if (StringUtils.isAnyEmpty(anumber, bnumber)) {
                throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。",
                        "CheckService_10", "fi-bcm-business", new Object[0]));
            }
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
            entityKeys.add(entityKey);
            allOrgNums.add(anumber);
            allOrgNums.add(bnumber);

        }
        // Parents and currencies are cached from these records, since no OLAP data was queried.
        // isGenerateElim reads the currency map.
        ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKeys));
        // 所有可能涉及到的主体
        Set<String> ents = new HashSet<>(16);
        ents.addAll(allOrgNums);

        if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
            for (Pair<Long, String> p : ctx.getParentMap().values()) {
                ents.add(p.p2);
            }
        }
        ctx.setEntCurrencyMapped(getEntityCurrencyMap((long) ctx.getModel().p1, ents));

        for (DynamicObject doc : docs) {
            String currency = doc.getString("currency.number");
            String anumber = doc.getDynamicObjectCollection("entryentity")
                    .get(0)
                    .getString(ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
            String bnumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString("entrycompany.number");
            if (StringUtils.isAnyEmpty(anumber, bnumber)) {
                throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。",
                        "CheckService_10", "fi-bcm-business", new Object[0]));
            }
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
            Optional<CheckTmpl> opt = ctx.getCheckTmplMap().entrySet().stream().flatMap(p -> p.getValue().stream()).filter(e -> doc.getString("checktmpl.number").equals(e.getNumber())).findFirst();
            if (opt.isPresent()) {
                CheckTmpl tmpl = opt.get();
                // 使用传入的差异处理模式
                tmpl.setDiffMode(diffMode.getValue());
                List<ReportData> datas = getReportDta(doc.getDynamicObjectCollection("entryentity"));
                List<Pair<ReportData, CheckTmpl.Entry>> dataPairs = new ArrayList<>(16);
                datas.forEach(data -> {
                    // Each data row pairs with the first matching template entry. Rows without a
                    // match or without a value are dropped.
                    Optional<CheckTmpl.Entry> optEntry = tmpl.getEntries().stream().filter(te -> CheckRecordHelper.matchReportDataAndCheckTmplEntry(data, te)).findFirst();
                    // 原始数据为空的不作为数据
                    if (optEntry.isPresent() && data.getValue() != null) {
                        dataPairs.add(Pair.onePair(data, optEntry.get()));
                    }
                });
                if (dataPairs.size() > 0) {
                    // Operator "0" entries produce one record per call. Entries with "1" or "2"
                    // produce separate records for both operators. The false-flag set is built
                    // only for templates that are not group DC, so at most six records come from
                    // one stored record.
                    boolean isContainsMyop = dataPairs.stream().anyMatch(p -> "0".equals(p.p2.getEntrymyop()));
                    boolean isContainsMyOrOp = dataPairs.stream().anyMatch(p -> "1".equals(p.p2.getEntrymyop()) || "2".equals(p.p2.getEntrymyop()));
                    if (isContainsMyop) {
                        CheckRecord rec1Myop = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                currency, entityKey, tmpl, dataPairs, true, "0");
                        if (rec1Myop != null) {
                            recs.add(rec1Myop);
                        }
                    }
                    if (isContainsMyOrOp) {
                        CheckRecord rec1My = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                currency, entityKey, tmpl, dataPairs, true, "1");
                        if (rec1My != null) {
                            recs.add(rec1My);
                        }

                        CheckRecord rec1Op = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                currency, entityKey, tmpl, dataPairs, true, "2");
                        if (rec1Op != null) {
                            recs.add(rec1Op);
                        }
                    }
                    if (!tmpl.isGroupDC()) {
                        if (isContainsMyop) {
                            CheckRecord rec2Myop = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                    currency, entityKey, tmpl, dataPairs, false, "0");
                            if (rec2Myop != null) {
                                recs.add(rec2Myop);
                            }
                        }
                        if (isContainsMyOrOp) {
                            CheckRecord rec2My = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                    currency, entityKey, tmpl, dataPairs, false, "1");
                            if (rec2My != null) {
                                recs.add(rec2My);
                            }

                            CheckRecord rec2Op = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"),
                                    currency, entityKey, tmpl, dataPairs, false, "2");
                            if (rec2Op != null) {
                                recs.add(rec2Op);
                            }
                        }

                    }
                }
            }
        }

        executor.check(recs, diffMode);
        // Delete, save and sync share a transaction, and any failure rolls back all three.
        try (TXHandle tx = TX.required()) {
            try {
                doDelete(ctx);
                Set<Long> elimPks = new HashSet<>(16);
                doSave(ctx, recs, elimPks);
                doSycToMDD(elimPks);
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--CheckService.check--:\n" + ThrowableHelper.toString(t));
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
        // Logging runs after the transaction, using the properties filled by doDelete and doSave.
        dealAdjustDataChangeLog(diffMode);
    }

    /**
     * Turns stored entries back into report data rows for the executor. Entries with zero debit
     * and zero credit are skipped.
     */
    private List<ReportData> getReportDta(DynamicObjectCollection entryentity) {
        List<ReportData> datas = new ArrayList<>(entryentity.size());

        Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>();
        MDResultSetMetaData metaData = new MDResultSetMetaData();
        // Columns follow ctx.getAllDims order. The row is filled in the same order, so dims absent
        // from the map get null.
        for (String dim : ctx.getAllDims()) {
            metaData.addColumnMeta(dim);
        }
        for (DynamicObject dynamicObject : entryentity) {
            BigDecimal value1 = dynamicObject.getBigDecimal("entrydebit");
            BigDecimal value2 = dynamicObject.getBigDecimal("entrycredit");
            BigDecimal ecValue1 = dynamicObject.getBigDecimal("entrymyecmoney");
            BigDecimal ecValue2 = dynamicObject.getBigDecimal("entryopecmoney");
            if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
                // 金额为0不作为数据
                continue;
            }
            Row row = new Row(metaData, memberMetaDic);

            Map<String, String> map = new HashMap<>();
            map.put(PresetConstant.ENTITY_DIM, getCacheNumberById(ctx, PresetConstant.ENTITY_DIM, dynamicObject.getLong("entryorg.id")));
            long debit = dynamicObject.getLong("entrydebitaccout.id");
            long credit = dynamicObject.getLong("entrycreditaccout.id");
            // The debit account is used unless its id is 0, in which case the credit account is
            // used.
            map.put(PresetConstant.ACCOUNT_DIM, getCacheNumberById(ctx, PresetConstant.ACCOUNT_DIM, debit != 0 ? debit : credit));
            map.put(PresetConstant.FY_DIM, getCacheNumberById(ctx, PresetConstant.FY_DIM, dynamicObject.getLong("entryyear.id")));
            map.put(PresetConstant.PERIOD_DIM, getCacheNumberById(ctx, PresetConstant.PERIOD_DIM, dynamicObject.getLong("entryperiod.id")));
            map.put(PresetConstant.SCENE_DIM, getCacheNumberById(ctx, PresetConstant.SCENE_DIM, dynamicObject.getLong("entryscene.id")));
            map.put(PresetConstant.PROCESS_DIM, getCacheNumberById(ctx, PresetConstant.PROCESS_DIM, dynamicObject.getLong("entryprocess.id")));
            map.put(PresetConstant.CURRENCY_DIM, getCacheNumberById(ctx, PresetConstant.CURRENCY_DIM, dynamicObject.getLong("entrycurrency.id")));
            map.put(PresetConstant.AUDITTRIAL_DIM, getCacheNumberById(ctx, PresetConstant.AUDITTRIAL_DIM, dynamicObject.getLong("entryaudittrail.id")));
            map.put(PresetConstant.CHANGETYPE_DIM, getCacheNumberById(ctx, PresetConstant.CHANGETYPE_DIM, dynamicObject.getLong("entrychangetype.id")));
            map.put(PresetConstant.MYCOMPANY_DIM, ctx.isSpptMyCompany() ? getCacheNumberById(ctx, PresetConstant.MYCOMPANY_DIM, dynamicObject.getLong("entrymycompany.id")) : null);
            map.put(PresetConstant.INTERNALCOMPANY_DIM, getCacheNumberById(ctx, PresetConstant.INTERNALCOMPANY_DIM, dynamicObject.getLong("entrycompany.id")));
            map.put(PresetConstant.RULE_DIM, ctx.isSpptMultRule() ? getCacheNumberById(ctx, PresetConstant.RULE_DIM, dynamicObject.getLong("entrymultigaap.id")) : null);
            map.put(PresetConstant.DATASORT_DIM, ctx.isSpptDataSort() ? getCacheNumberById(ctx, PresetConstant.DATASORT_DIM, dynamicObject.getLong("entrydatasort.id")) : null);
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(0)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim1.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(1)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim2.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(2)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim3.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(3)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim4.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(4)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim5.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(5)), getCacheNumberById(ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim6.id")));
            ctx.getAllDims().forEach(d -> row.addColumnValue(map.get(d)));

            ReportData data = new ReportData(row, ctx.getFieldMapped());

            // For example, debit 0 and credit 150 give a value of 150. The same rule applies to
            // the two EC amounts.
            data.setValue(value1.compareTo(BigDecimal.ZERO) != 0 ? value1 : value2);
            data.setEcValue(ecValue1.compareTo(BigDecimal.ZERO) != 0 ? ecValue1 : ecValue2);
            data.setOcValue(dynamicObject.getBigDecimal("entryocmoney") == null ?
                    BigDecimal.ZERO : dynamicObject.getBigDecimal("entryocmoney"));

            data.setTc(CheckUtil.getTc(ctx, data.getRow()));
            data.setEc(CheckUtil.getEc(ctx, data.getRow()));
            datas.add(data);
        }
        return datas;
    }

    /**
     * A null or 0 id gives null. Otherwise the member number comes from the member cache of the
     * dimension's member entity.
     */
    private String getCacheNumberById(ICheckContext ctx, String dimnumber, Long id) {
        if (id == null || id == 0) {
            return null;
        }
        return MemberReader.findMemberById( ctx.getModel().p1, DimensionServiceHelper
            .getDimMembEntityNumByDimNum( dimnumber), id).getNumber();
    }

    /**
     * Builds a new service for each call from the context's model, entity, year, period and scene.
     * Being protected, it can be overridden by a subclass.
     */
    protected BizRuleExecuteService getBizRuleExecuteService() {
        ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModel().p1, ctx.getModel().p2),
                SimpleItem.newOne(ctx.getEntity().p1, ctx.getEntity().p2),
                SimpleItem.newOne(ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getYear().p2),
                SimpleItem.newOne(ctx.getCheckParam().getPeriod().p1, ctx.getCheckParam().getPeriod().p2),
                SimpleItem.newOne(ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getScene().p2), false);
        return new BizRuleExecuteService(exeCtx);
    }
}
