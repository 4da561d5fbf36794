/*
 * Reads, creates and resets merge-control status rows, each keyed by model, scenario, year,
 * period, org number and currency number. The read paths query these rows. buildMergeData then
 * sorts each org's rows into three parts, all wrapped in a MergeData: the row in the org's own
 * currency, the row in its translation currency (the parent's currency or a given one), and every
 * row not in the own currency. The init paths ask buildMercObject-style logic in buildMcObject
 * which rows must exist and save only the missing ones, with calculatestatus B. The reset paths
 * move rows from calculatestatus C to B when flowstatus is not C. Every reset path except
 * batchUpdateCalcStatus then climbs the org tree, through share nodes and
 * OrgServiceHelper.findAllParentOrgs, to reset ancestor rows as well.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.UserUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 合并状态记录：按方案、年、期间、组织、币种
 */
public class MergeStatusService {

    /**
     * Used only by the two init methods, to log the save failures they swallow instead of
     * rethrowing.
     */
    private static final Log logger = LogFactory.getLog(MergeStatusService.class);

    /**
     * Field name shared by every filter in this class and by newly built status rows.
     */
    private static final String MODEL = "model";

    /**
     * Entity that every load, query and save here works on; updateCheckStatus instead writes the
     * backing table with plain SQL.
     */
    private static final String MERGE_STATUS_ENTITY = "bcm_mergecontrolstatus";

    private MergeStatusService() {
    }

    /**
     * Returns a fresh object on each call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static MergeStatusService getInstance() {

        return new MergeStatusService();
    }

    /**
     * 加载合并状态数据
     */
    public MergeData loadMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {

        // A status row stores the org number, not the id, so the id is first resolved to its tree
        // node; the same node also supplies the currencies that buildMergeData compares against.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber);
        // The filter has no currency condition, so rows in every currency of the org come back;
        // buildMergeData splits them afterwards.
        DynamicObject[] mcs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name",
                qcf.toArray());
        // The array is copied into a list because buildMergeData takes a List; false lets it
        // derive the translation currency from the parent node.
        return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), false, null);
    }


    /**
     * 加载合并状态数据 手动币种
     */
    public MergeData loadMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber);
        DynamicObject[] mcs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name",
                qcf.toArray());

        // true makes currencyNumber the translation currency instead of the parent's currency;
        // buildMergeData throws KDBizException if it is null.
        return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), true, currencyNumber);
    }

    /**
     * 获取并构建合并状态数据
     */
    public MergeData getMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber);
        // Same filter and fields as loadMergeData, but read through QueryServiceHelper.query,
        // whose collection is passed to buildMergeData directly.
        DynamicObjectCollection mcs = QueryServiceHelper.query(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
        return buildMergeData(orgNode, mcs, false, null);
    }

    /**
     * 获取并构建合并状态数据
     */
    public MergeData getMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber);
        DynamicObjectCollection mcs = QueryServiceHelper.query(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
        // Differs from getMergeData only in using the given currencyNumber as the translation
        // currency.
        return buildMergeData(orgNode, mcs, true, currencyNumber);
    }

    /**
     * 构建合并数据
     */
    private MergeData buildMergeData(IDNumberTreeNode orgNode, List<DynamicObject> dynList, boolean isManual, String currencyNumber) {
        // The own currency comes from the org node, so which row counts as its own-currency row
        // follows the member tree, not anything stored on the rows.
        String ecCurrency = orgNode.getCurrency();
        String pcCurrency;
        // 获取到上级父节点
        if (isManual) {
            if (currencyNumber == null) {
                throw new KDBizException("Currency is null");
            }
            pcCurrency = currencyNumber;
        } else if (orgNode.getParent() != null) {
            pcCurrency = orgNode.getParent().getCurrency();
        } else {
            pcCurrency = ecCurrency;
        }

        DynamicObject ecData = null;
        DynamicObject pcData = null;
        List<DynamicObject> allConvertList = new ArrayList<>();
        // dynList is null when a batch caller found no rows for this org; the result then has null
        // own and translation rows and an empty conversion list.
        if (dynList != null) {
            for (DynamicObject dyn: dynList) {
                // Example: own currency CNY, parent currency USD, rows in CNY, USD and HKD give
                // ecData the CNY row, pcData the USD row and allConvertList the USD and HKD rows.
                if (Objects.equals(ecCurrency, dyn.getString("currencynumber"))) {
                    ecData = dyn;
                } else {
                    allConvertList.add(dyn);
                }
                // Checked apart from the branch above, so when pcCurrency equals ecCurrency one
                // row is both ecData and pcData; if two rows share a currency, the later one wins.
                if (Objects.equals(pcCurrency, dyn.getString("currencynumber"))) {
                    pcData = dyn;
                }
            }
        }

        return new MergeData(ecData,pcData,allConvertList,orgNode);
    }

    /**
     * 批量获取合并状态记录
     */
    public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // Non-manual form: each org's translation currency is its parent's currency.
        return batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, false, null);
    }

    /**
     * 获取或初始化对应的合并控制记录，会回写本位和转本位合并状态记录
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        // A null currency means each read and build step derives the translation currency from the
        // parent node.
        return getOrInitMcData(modelId, scenarioId, yearId, periodId, orgId, null);
    }

    /**
     * 获取或初始化对应的合并控制记录
     *
     * @param pcCurrencyNumber 转换币种，等于本位币时无记录
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String pcCurrencyNumber) {
        MergeData mergeData;
        if(pcCurrencyNumber == null){
            mergeData = loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
        }else {
            mergeData = loadMergeDataByCurrencyNumber(modelId,scenarioId,yearId,periodId,orgId,pcCurrencyNumber);
        }
        // Returns only rows absent from mergeData; an empty list means every expected row exists,
        // and the loaded data is returned without any save.
        List<DynamicObject> dataList = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber, mergeData);
        if (dataList.isEmpty()) {
            return mergeData;
        }
        try {
            // A failed save is logged and not rethrown, so the caller cannot tell that creation
            // failed except by what the reload finds.
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            logger.error("Init MergeStatus Error: ", ex);
        } finally {
            // The finally block reloads even when the save fails, so the caller always gets the
            // stored state. That reload uses pcCurrencyNumber when one was given.
            if (pcCurrencyNumber == null) {
                mergeData = loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
            } else {
                mergeData = loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
            }
        }

        return mergeData;
    }

    /**
     * 批量初始化合并状态
     */
    public void batchInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // Keyed by org number plus currency number, because two org ids that resolve to the same
        // org number would each build a new row for the same pair in one save.
        Set<String> orgAndCurrency = new HashSet<>(16);
        List<DynamicObject> dataList = new ArrayList<>(orgIds.size());

        // Reads only the given scenario, with no versioned-scenario fallback as in batchGetMcData;
        // every org id gets an entry in the map.
        Map<Long, MergeData> mcMap = batchQueryMcData(modelId, scenarioId, yearId, periodId, orgIds);
        for (Long orgId : orgIds) {
            MergeData mergeData = mcMap.get(orgId);
            // A null currency lets buildMcObject take the parent's currency as the translation
            // currency for each org.
            List<DynamicObject> newDyns = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, null, mergeData);
            newDyns.forEach(dyn -> {
                if(orgAndCurrency.add(dyn.getString("orgnumber") + dyn.getString("currencynumber"))) {
                    dataList.add(dyn);
                }
            });
        }
        if (dataList.isEmpty()) {
            return;
        }
        try {
            // Failures are only logged; nothing is reloaded or returned, so callers that need the
            // stored rows must read them again.
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            logger.error("Batch Init MergeStatus Error: ", ex);
        }
    }

    /**
     * isManual and currencyNumber apply to every org in the batch, so in manual mode all orgs
     * share one translation currency.
     */
    public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds,boolean isManual, String currencyNumber) {
        String modelNumber = MemberReader.findModelNumberById(modelId);

        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);

        // For a versioned scenario, orgs that MergeEntityService reports as versioned read rows
        // from this scenario, and all other orgs read rows from the scenario referenced by
        // scenequote.id.
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        List<DynamicObject> mcs;
        if (isVersioned) {
            long quoteSceneId = (long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
            Set<String> unVersionedOrgs = new HashSet<>(orgNumbers);
            unVersionedOrgs.removeAll(versionedOrgs);

            mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, versionedOrgs);
            // addAll needs a mutable list; batchQueryMergeData returns a new ArrayList when its
            // org set is empty.
            mcs.addAll(batchQueryMergeData(modelId, quoteSceneId, yearId, periodId, unVersionedOrgs));

        } else {
            mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers);
        }
        // Rows from the own and the quoted scenario are grouped only by org number, so each org
        // draws on whichever scenario it was queried from.
        Map<String, List<DynamicObject>> orgMap = mcs.stream()
                .collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            // null when the org has no rows; buildMergeData then returns empty MergeData rather
            // than failing.
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            map.put(orgId, buildMergeData(orgNode, dynList,isManual,currencyNumber));
        }
        return map;
    }

    /**
     * 批量查询合并状态明细
     */
    public Map<Long, MergeData> batchQueryMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {

        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);

        // Unlike batchGetMcData, versioned scenarios are not redirected to their quoted scenario.
        List<DynamicObject> mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers);

        Map<String, List<DynamicObject>> orgMap = mcs.stream()
                .collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            map.put(orgId, buildMergeData(orgNode, dynList,false,null));
        }
        return map;
    }

    /**
     * 查询合并状态明细
     */
    private List<DynamicObject> batchQueryMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId,
            Collection<String> orgNumbers) {

        // An empty org set skips the query and returns a mutable empty list, so callers can still
        // addAll into it.
        if (orgNumbers.isEmpty()) {
            return new ArrayList<>();
        }
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers);
        return QueryServiceHelper.query(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
    }

    /**
     * 批量加载合并状态数据
     */
    public Map<Long, MergeData> batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // Same grouping as batchQueryMcData, but rows come through BusinessDataServiceHelper.load
        // and there is no empty-set guard before the query.
        Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers);
        DynamicObject[] mcs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY,
                "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());

        Map<String, List<DynamicObject>> orgMap = Stream.of(mcs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            // Each requested id gets an entry, including orgs with no rows.
            map.put(orgId, buildMergeData(orgNode, dynList, false, null));
        }
        return map;
    }

    /**
     * 根据多个方案、年、周期、组织的明细数据
     */
    public Map<String, MergeData> batchGetMcData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
        List<DynamicObject> mcs = batchQueryMergeData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);

        // Key format is scenario_year_period_orgnumber, built from the row fields that
        // batchQueryMergeData4Periods selects in addition to the usual ones.
        Map<String, List<DynamicObject>> orgMap = mcs.stream()
                .collect(Collectors.groupingBy(m ->
                        String.join("_", m.getString("scenario"), m.getString("year"), m.getString("period"), m.getString("orgnumber"))
                ));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Gathers the quoted scenario of each versioned scenario so that a single extra query
        // covers all of them.
        Collection<Long> quoteScenarioIds = new HashSet<>(16);
        for (Long scenarioId : scenarioIds) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            if (isSceneQuote) {
                quoteScenarioIds.add((Long) sceneNode.getProperty("scenequote.id"));
            }
        }
        // When no scenario is versioned, quoteScenarioIds is empty and batchQueryMergeData4Periods
        // returns an empty list without querying.
        List<DynamicObject> quoteMcs = batchQueryMergeData4Periods(modelId, quoteScenarioIds, yearIds, periodIds, orgIds);
        Map<String, List<DynamicObject>> quoteOrgMap = quoteMcs.stream()
                .collect(Collectors.groupingBy(m ->
                        String.join("_", m.getString("scenario"), m.getString("year"), m.getString("period"), m.getString("orgnumber"))
                ));
        Map<String, MergeData> map = new HashMap<>(orgIds.size());
        for (Long scenarioId : scenarioIds) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            long quoteScenarioId = (long) sceneNode.getProperty("scenequote.id");
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    Set<String> versionedOrgs = new HashSet<>(16);
                    if (isSceneQuote) {
                        // Which orgs are versioned depends on scenario, year and period, so the
                        // set is fetched once per such combination, inside both loops.
                        versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
                    }
                    for (Long orgId : orgIds) {
                        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                        String orgNumber = orgNode.getNumber();
                        String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
                        List<DynamicObject> dynList;
                        // Example: versioned scenario 10 quoting scenario 5; for year 2, period 3
                        // and org A, which is not versioned, key 10_2_3_A is filled from the
                        // quoted rows under 5_2_3_A.
                        if (isSceneQuote && !versionedOrgs.contains(orgNumber)) {
                            String queryKey = String.join("_", String.valueOf(quoteScenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
                            dynList = quoteOrgMap.get(queryKey);
                        } else {
                            dynList = orgMap.get(key);
                        }
                        // The result key always carries the requested scenario id, even when the
                        // rows came from the quoted scenario.
                        map.put(key, buildMergeData(orgNode, dynList, false, null));
                    }
                }
            }
        }
        return map;
    }

    /**
     * 多个方案、年、周期、组织查询合并状态记录
     */
    private List<DynamicObject> batchQueryMergeData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds,
            Collection<Long> orgIds) {
        // Only an empty scenario collection short-circuits; empty year, period or org collections
        // still go into the in filters.
        if (scenarioIds.isEmpty()) {
            return new ArrayList<>(16);
        }
        Collection<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);
        QFBuilder qcf = new QFBuilder(MODEL, "=", modelId)
                .and("scenario", "in", scenarioIds)
                .and("year", "in", yearIds)
                .and("period", "in", periodIds)
                .and("orgnumber", "in", orgNumbers);
        // model, scenario, year and period are selected in addition to the usual fields because
        // the caller builds its grouping keys from them.
        return QueryServiceHelper.query(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name,model,scenario,year,period",
                qcf.toArray());
    }

    /**
     * 构造合并控制对象
     */
    private List<DynamicObject> buildMcObject(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String pcCurrency, MergeData mergeData) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // A null MergeData is treated as having no rows, so both the own-currency row and the
        // translation row may be built.
        if (mergeData == null) {
            mergeData = new MergeData(null,null,new ArrayList<>(),orgNode);
        }
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData =  mergeData.getPcData();
        String orgNumber = orgNode.getNumber();
        String ecCurrency = orgNode.getCurrency();
        // An explicit pcCurrency wins; otherwise the parent's currency is used. For a root org
        // without a parent it stays null, and the parent check below then skips the translation
        // row.
        if(pcCurrency == null && orgNode.getParent()!=null){
            pcCurrency = orgNode.getParent().getCurrency();
        }
        List<DynamicObject> dataList = new ArrayList<>();
        // The own-currency row is always required, including for root orgs.
        if (ecData == null) {
            ecData = newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, ecCurrency);
            dataList.add(ecData);
        }
        //不为根节点且转换币种与本位币不相等
        if((orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber())) && pcData == null && !Objects.equals(ecCurrency,pcCurrency)) {
            pcData = newDynamicObject(modelId, scenarioId, yearId, periodId,orgNumber, pcCurrency);
            dataList.add(pcData);
        }
        return dataList;
    }

    /**
     * Builds an unsaved row starting at calculatestatus B, with creator and create time set; the
     * callers save the whole batch together.
     */
    private DynamicObject newDynamicObject(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber){
        DynamicObject mergeData = BusinessDataServiceHelper.newDynamicObject(MERGE_STATUS_ENTITY);
        mergeData.set(MODEL, modelId);
        mergeData.set("scenario", scenarioId);
        mergeData.set("year", yearId);
        mergeData.set("period", periodId);
        mergeData.set("orgnumber", orgNumber);
        mergeData.set("currencynumber",currencyNumber);
        mergeData.set("calculatestatus", "B");

        mergeData.set("creator", UserUtils.getUserId());
        mergeData.set("createtime", TimeServiceHelper.now());
        return mergeData;
    }


    /**
     * 重置合并状态
     */
    public void updateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
        // Only rows at calculatestatus C whose flowstatus is not C are reset; there is no currency
        // filter, so every currency row of the org qualifies.
        QFBuilder qf = new QFBuilder(MODEL, "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber)
                .and("calculatestatus", "=", "C")
                .and("flowstatus", "!=", "C"); // 流程状态不为C
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY,
                "id,calculatestatus,flowstatus", qf.toArray());
        // When nothing was reset, the method returns before propagating, so parents are left
        // unchanged.
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("calculatestatus", "B");
        }
        // After this update, parent propagation runs with a null currency, which treats the change
        // as own-currency and includes every share position.
        SaveServiceHelper.update(mergeObjs);
        // 向上级父节点传递合并状态
        updateParentCalcStatusByCurrencyNum(modelId,scenarioId,yearId,periodId,orgNumber,null);
    }

    /**
     * 按币种设置合并状态
     */
    public void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber) {
        boolean isEc = true;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
        // A null currency means the own currency; virtual groups (id <= 0) and the Entity root are
        // skipped entirely, with no reset and no propagation.
        if (null == currencyNumber) {
            if(orgNode.getId() <= 0 || "Entity".equals(orgNumber)){//公司虚拟分组,根节点，不用更新
                return;
            }
            currencyNumber = orgNode.getCurrency();
        } else {
            isEc = currencyNumber.equals(orgNode.getCurrency());
        }
        //本位币调整
        if (isEc){
            // An own-currency reset delegates to updateCalcStatus, which resets every currency row
            // of the org, not only the row in this currency.
            updateCalcStatus(modelId,scenarioId,yearId,periodId,orgNumber);
            return;
        }

        // Translation-currency reset: only the org's row in currencyNumber is considered.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId)
                .and("scenario","=",scenarioId)
                .and("year","=",yearId)
                .and("period","=",periodId)
                .and("currencynumber","=",currencyNumber)
                .and("orgnumber","=",orgNumber)
                .and("calculatestatus","=","C")
                .and("flowstatus","!=","C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus", qfBuilder.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        List<String> info = new ArrayList<>();
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("calculatestatus", "B");
        }
        // Propagation gets the translation currency, so only positions whose parent uses that
        // currency climb upward.
        SaveServiceHelper.update(mergeObjs);
        // 向上级父节点传递合并状态
        updateParentCalcStatusByCurrencyNum(modelId, scenarioId, yearId, periodId, orgNumber,currencyNumber);
        if (!info.isEmpty()) {
            ErrorLogServiceHelper.saveErrorLog(modelId, "ResetMCStatus By CurrencyNumber", String.join(",", info),
                    ThrowableHelper.getThreadTrace());
        }
    }

    /**
     * 批量设置合并状态
     */
    public void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {

        // Ids that resolve to the same org number collapse into one filter value.
        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);

        QFBuilder qf = new QFBuilder(MODEL, "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers)
                .and("calculatestatus", "=", "C")
                .and("flowstatus", "!=", "C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY,
                "id,calculatestatus,flowstatus,orgnumber", qf.toArray());

        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }

        for (DynamicObject dyn : mergeObjs) {
            dyn.set("calculatestatus", "B");
        }
        // Unlike the single-org reset, this batch variant touches no parent orgs; it updates with
        // the updateModifyDate option set to false.
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(mergeObjs,op);
    }

    /**
     * 按币种批量重置组织及其父节点的合并状态
     */
    public void batchUpdateCalcStatusByCurrencyNum(Long modelId,Long scenarioId,Long yearId, Long periodId,String currencyNumber,Collection<String> orgNumbers) {

        // No currency condition here; which rows to reset is decided per org in memory below.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId)
                .and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers)
                .and("calculatestatus", "=", "C")
                .and("flowstatus", "!=", "C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY,
                "id,calculatestatus,flowstatus,orgnumber,currencynumber", qfBuilder.toArray());
        Map<String, List<DynamicObject>> orgMap = Stream.of(mergeObjs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<DynamicObject> updateList = new ArrayList<>(10);
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
            // For an org whose own currency is currencyNumber, all of its qualifying rows are
            // reset whatever their currency; otherwise only the row in currencyNumber. Example:
            // currencyNumber USD resets every row of a USD org, but only the USD row of a CNY org.
            boolean isEc = currencyNumber.equals(orgNode.getCurrency());
            List<DynamicObject> list = orgMap.get(orgNumber);
            if (null == list) {
                continue;
            }
            if (isEc) {
                for (DynamicObject statusDyn : list) {
                    statusDyn.set("calculatestatus", "B");
                    updateList.add(statusDyn);
                }
                continue;
            }
            for (DynamicObject statusDyn : list) {
                if (currencyNumber.equals(statusDyn.getString("currencynumber"))){
                    statusDyn.set("calculatestatus", "B");
                    updateList.add(statusDyn);
                }
            }

        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // The update runs even when updateList is empty.
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]),op);
        //重置父节点控制单合并状态
        Set<Long> orgIdSet = new HashSet<>(16);
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
            List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
            // The share nodes plus the node itself are every position of the org in the tree, and
            // each position may have a different parent.
            shareNodes.add(orgNode);
            boolean isEc = currencyNumber.equals(orgNode.getCurrency());
            // Own-currency changes propagate from every position.
            if (isEc) {
                orgIdSet.addAll(shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
                continue;
            }
            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode parentNode = shareNode.getParent();
                // 看父节点币种与当前币种是否相等
                if (parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
                    orgIdSet.add(shareNode.getId());
                }
            }
        }

        // Expands the chosen positions to all their ancestor orgs for this scenario, year and
        // period.
        List<Long> allParentOrgIds = OrgServiceHelper.findAllParentOrgs(modelId, scenarioId, yearId, periodId, new ArrayList(orgIdSet));
        if (allParentOrgIds.size() > 0){
            Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId,allParentOrgIds);
            QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                    .and("orgnumber", "in", resetParentOrgNumbers)
                    .and("calculatestatus", "=", "C")
                    .and("flowstatus", "!=", "C");
            DynamicObject[] parentMergeObjs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY,
                    "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
            // Ancestor rows are reset in every currency, not only in currencyNumber.
            for(DynamicObject mcDyn : parentMergeObjs){
                mcDyn.set("calculatestatus", "B");
            }
            // Reuses the option built above, so the ancestor update also carries updateModifyDate
            // set to false.
            SaveServiceHelper.update(parentMergeObjs,op);
        }
    }

    /**
     * 修改合并状态向上传递修改父节点合并状态
     */
    public void updateParentCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber) {
        //查找单据本位币或转换币种币种对应组织父节点
        boolean isEc = true;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
        // A null currency is treated as the own currency, so every share position propagates
        // upward.
        if (null == currencyNumber) {
            currencyNumber = orgNode.getCurrency();
        } else {
            isEc = orgNode.getCurrency().equals(currencyNumber);
        }
        List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
        // Adds the org's own node so its primary position is handled like its share positions.
        shareNodes.add(orgNode);
        List<Long> changeShareOrgIds = new ArrayList<>(10);
        if (isEc) {
            changeShareOrgIds = shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
        } else {
            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode parentNode = shareNode.getParent();
                // 看父节点币种与当前币种是否相等
                if (parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
                    changeShareOrgIds.add(shareNode.getId());
                }
            }
        }
        //查找单据发生币种币种父节点合并状态设为B
        List<Long> allChangeParentOrgIds = OrgServiceHelper.findAllParentOrgs(modelId, scenarioId, yearId, periodId, changeShareOrgIds);
        // No qualifying position gives no ancestors, and then no query or update runs.
        if (allChangeParentOrgIds.size() > 0){
            Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId,allChangeParentOrgIds);
            QFBuilder qcf = new QFBuilder(MODEL, "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                    .and("orgnumber", "in", resetParentOrgNumbers)
                    .and("calculatestatus", "=", "C")
                    .and("flowstatus", "!=", "C");
            DynamicObject[] mcs = BusinessDataServiceHelper.load(MERGE_STATUS_ENTITY, "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
            for(DynamicObject mcDyn : mcs){
                // Ancestor rows in every currency move from C to B, provided their flowstatus is
                // not C.
                mcDyn.set("calculatestatus", "B");
            }
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.update(mcs,op);
        }

    }

    /**
     * Returns a set, so input order is lost and ids that resolve to the same org number yield one
     * entry.
     */
    private Set<String> getOrgNumber4Id(Long modelId,Collection<Long> orgIds) {

        Set<String> orgNumbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            orgNumbers.add(orgNumber);
        }
        return orgNumbers;
    }

    public void updateCheckStatus(Long modelId) {
        // Writes the table behind the status entity directly through the bcm route, bypassing the
        // save helpers used elsewhere; for the model, every row with flowstatus C gets check
        // status C in one statement.
        DBRoute dbRoute = DBRoute.of("bcm");
        String updateSql = "update t_bcm_mergecontrol set fcheckstatus = ?  where fmodelid = ? and fflowstatus ='C'\u3000";
        DB.update(dbRoute, updateSql, new Object[] {"C",modelId});
    }
}
