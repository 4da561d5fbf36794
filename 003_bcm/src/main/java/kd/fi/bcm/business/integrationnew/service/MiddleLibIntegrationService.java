/*
 * Maps each row of a loaded source dataset to target members through configured mapping rows and
 * writes the matched values through the output from getOutput. The constructor preloads lookup
 * state: target-to-source dimension keys, single-member mapping records, member leaf flags and
 * source dimension keys. execute runs pre-processing and loads the data. For each row it first
 * tries the mapping rows keyed by the row's account value, then the remaining rows. match records
 * a matched value under its mapping row in the context result, but a mapping row without source
 * items only holds its result in context parameters, and handleAllFromSingleValue applies that
 * result when no ordinary row matched. Unmatched rows, missing target members and non-leaf targets
 * are gathered for checkData, which decides whether output runs or an exception is thrown.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StandardMultiDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Uses the inherited context _ctx, provider _provider, output _output and log, plus
 * callServiceflow and appendSpendTimeMessage from the base class.
 */
public class MiddleLibIntegrationService extends AbstractFlowIntergrateService {

    /**
     * Lowercase target dimension number to source dimension number, for single pairs of mapped
     * type 1. It turns a target dimension into the column key read from a source row; for example,
     * account maps to the source dimension mapped onto account.
     */
    private Map<String, String> mapkey;
    /**
     * Single-member mapping records grouped by dimmapid; filled for the whole scheme in the
     * constructor and extended in match when an id is not yet present.
     */
    private Map<Long, List<DynamicObject>> singleMap;
    /**
     * Target dimensions whose single-member mappings match applies to source dimensions absent
     * from a mapping row: the model's non-system dimensions in dseq order plus the fixed
     * dimensions added in initDimNumber.
     */
    private List<String> dimNumber = new ArrayList<>(10);
    /**
     * Entity, year, period and currency numbers; these dimensions are skipped when adding
     * base-entity source dimensions and when filling wildcard targets.
     */
    private Set<String> preNumber = new HashSet<>(10);
    /**
     * Context key for the list of maps (row id with matched flag, or target members with amount)
     * collected for the check table.
     */
    private static final String DATA_SET = "databaseset";
    /**
     * Set by match when a mapping row with source items matched the current row; it blocks the
     * fallback held under the next two keys.
     */
    private static final String EXISTNORMALMAPPING = "exist_normal_mapping";
    /**
     * Together with the next key, holds the value and mapping row of a match by a row without
     * source items until handleAllFromSingleValue decides whether to use them.
     */
    private static final String AllSINGLE_VALUE = "allFromSingle_Value";
    private static final String AllSINGLE_MAPPEDROW = "allFromSingle_MappedRow";
    /**
     * Target map of that fallback match, added to the check data only together with the fallback.
     */
    private static final String TARGETMAP = "targetMap";
    private static final String MATCHED = "matched";
    /**
     * Target number that marks a dimension as ignored; always compared ignoring case.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Dimension number by problem kind (the not-exist or not-leaf column constant) to the member
     * numbers found; checkData builds its message from it.
     */
    private Table<String, String, Set<String>> forcheck = HashBasedTable.create();
    private static final String TARMEMBERNOTEXIST = "tarMemberNotExist";
    private static final String TARMEMBERNOTLEAF = "tarMemberNotLeaf";
    /**
     * Context key for the check message that execute throws when checkData returns false.
     */
    private static final String CHECKRESULT = "checkresult";
    
    /**
     * Dimension number to member number to leaf flag, for every dimension of the model.
     */
    private Map<String, Map<String, Boolean>> memberCollection;
    /**
     * Mapped keys of every source dimension, used in match to find source dimensions a mapping row
     * does not cover.
     */
    private List<String> allSourceKey = new ArrayList<>();
    /**
     * Dimension number to its lowercase form, built from memberCollection keys; a number missing
     * there yields null.
     */
    private Map<String, String> lowerKeyMap;
    /**
     * Mapping rows with an account source of equals scope and priority 999, keyed by that source
     * member number and tried before any other row.
     */
    private Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    /**
     * All other mapping rows: those with source items first, then rows without source items.
     */
    private List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    /**
     * Fields loaded from bcm_issinglemap, including the entry fields read by buildSourceMapped.
     */
    private static final String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";

    /**
     * Non-system dimensions of the model ordered by dseq; the user-defined part of dimNumber comes
     * from here.
     */
    private DynamicObjectCollection userdefinedDims;

    /**
     * Order matters here: dimNumber reads userdefinedDims, initAllSourceKey reads preNumber, and
     * lowerKeyMap is built from memberCollection keys.
     */
    public MiddleLibIntegrationService(IIntegrateContext ctx) {
        super(ctx);

        initPreNumber();

        mapkey = new HashMap<>(16);
        // Keys are lowercased with Locale.ENGLISH so lookups by lowercase dimension number do not
        // depend on the default locale.
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
            if (v.getMappedType() == 1) {
                mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH),
                        v.getSourceDimItem().getDimItem().getNumber());
            }
        });

        initSingleMap();

        userdefinedDims = QueryServiceHelper.query("bcm_dimension",
                "id,name,fieldmapped,membermodel,number,dseq",
                new QFBuilder().add("model", "=", _ctx.getModel().p1).add("issysdimension", "=", "0").toArray(),
                "dseq");
        initDimNumber();
        initMemberCollection();
        initAllSourceKey();
        initLowerKeyMap();
    }

    private void initLowerKeyMap() {
        lowerKeyMap = new HashMap<>();
        memberCollection.keySet().forEach(dim -> lowerKeyMap.put(dim, dim.toLowerCase(Locale.ENGLISH)));
    }

    private void initPreNumber() {
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    /**
     * Builds the list only while it is empty, so a second call leaves it unchanged.
     */
    private void initDimNumber() {
        if (dimNumber.isEmpty()) {
            dimNumber = (List) userdefinedDims.stream().map(d -> d.getString("number")).collect(Collectors.toList());
            dimNumber.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
            dimNumber.add(DimEntityNumEnum.CHANGETYPE.getNumber());
            dimNumber.add(DimEntityNumEnum.ACCOUNT.getNumber());
            dimNumber.add(DimEntityNumEnum.PROCESS.getNumber());
            dimNumber.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            dimNumber.add(DimEntityNumEnum.DATASORT.getNumber());
            dimNumber.add(DimEntityNumEnum.SCENARIO.getNumber());
            dimNumber.add(DimEntityNumEnum.MULTIGAAP.getNumber());
            dimNumber.add(DimEntityNumEnum.MYCOMPANY.getNumber());
        }
    }

    /**
     * Starts from the multi-dimension source map. For each single pair of mapped type 1 whose
     * source number is neither present nor in preNumber, every bcm_isbaseentlist record of the
     * scheme with that number is added as a MappedDimItem keyed by the record id.
     */
    private void initAllSourceKey() {
        Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
        Set<String> hasNumber = new HashSet<>(16);
        for (Map.Entry<Long, MappedDimItem> map : sourceDimMap.entrySet()) {
            hasNumber.add(map.getValue().getNumber());
        }
        Collection<DimMappedRelation.SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
        QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
            if (singleDimRelationPair.getMappedType() == 1 && !hasNumber.contains(srcNumber) &&
                    !preNumber.contains(srcNumber))
            {
                QFilter numberQf = new QFilter("number", "=", srcNumber);
                Map<Object, DynamicObject> baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist",
                        new QFilter[]{schemeQf, numberQf});
                for (Map.Entry<Object, DynamicObject> map : baseMap.entrySet()) {
                    Long baseId = (Long)map.getKey();
                    DynamicObject baseDy = map.getValue();
                    MappedDimItem mdi = new MappedDimItem(baseId, srcNumber, srcNumber, baseDy.getString("entitynumber"));
                    sourceDimMap.put(baseId, mdi);
                }
            }
        }
        // Keys are collected after the additions so base-entity dimensions also take part in the
        // disjunction in match.
        for (Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Reads every member of each model dimension once, so leaf checks during matching use this
     * map.
     */
    private void initMemberCollection() {
        memberCollection = new HashMap<>(16);
        List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(_ctx.getModel().p1);
        dimNumbs.forEach(number -> {
            Map<String, Boolean> members = new HashMap<>(16);
            MemberReader.getAllNodeByDimNum(number, _ctx.getModel().p2).forEach(node -> members.put(node.getNumber(),
                    node.isLeaf()));
            memberCollection.put(number, members);
        });
    }

    private void initSingleMap() {
        singleMap = new HashMap<>(16);
        QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        // Records come ordered by entry seq and are appended in that order, so each list keeps it
        // for matchSingleMemMap.
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{filter},
                "issinglemapentry.seq");
        for (DynamicObject dot : col) {
            Long id = dot.getLong("dimmapid");
            singleMap.computeIfAbsent(id, k -> new ArrayList<>(10));
            List<DynamicObject> objs = singleMap.get(id);
            objs.add(dot);
        }
    }

    /**
     * Runs the service flow, beforeExecute (which builds the two mapping-row lists), the data
     * load, per-row matching, the checks, output only when checks pass, and afterExecute. The
     * check failure is thrown only after the timing message is stored.
     */
    @Override
    public void execute() {
        log.startWatch();
        StringBuilder spendTimeMessage = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        //服务流处理
        callServiceflow(sw, spendTimeMessage);

        // 预处理数据
        beforeExecute();
        log.info(String.format(
                ResManager.loadKDString("集成方案[%s]预处理耗时", "MiddleLibIntegrationService_0", "fi-bcm-business", new Object[0])
                , _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));

        // 加载数据
        IDataSet<IRow> ds = _provider.loadData();
        log.info(String.format(
                ResManager.loadKDString("集成方案[%s]查询数据耗时,源数据条数为%s", "MiddleLibIntegrationService_1", "fi-bcm-business", new Object[0])
                , _ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business", new Object[0]));
        ds.forEach(row -> {
            // MATCHED and priority are per source row and are cleared first so an earlier row
            // cannot affect this one.
            _ctx.putCustomParam(MATCHED, false);
            _ctx.putCustomParam("priority", null);
            // The account value is read from the source column mapped to account, or from account
            // itself when no mapping exists; the multimap returns an empty collection for an
            // unknown value.
            Collection<MappedRow> accountHigh = accountHighPriority.get(row.get(mapkey.getOrDefault("account", "account")));
            if (accountHigh != null && accountHigh.size() > 0) {
                for (MappedRow maprow : accountHigh) {
                    match(row, maprow);
                }
            }
            // Ordinary rows are tried only when no high-priority row matched. The loop stops at
            // the match that set break, that is, a match whose account priority differs from the
            // first.
            if (!((Boolean)_ctx.getCustomParam(MATCHED))) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    match(row, mrow);
                    if (_ctx.getCustomParam("break") != null){
                        _ctx.putCustomParam("break", null);
                        break;
                    }
                }
            }
            // 不管匹配到了或者没有匹配到，都会调用这个方法
            handleAllFromSingleValue();

            // A row counts as unmatched only when no mapping row matched it, including rows
            // without source items.
            if (!((Boolean)_ctx.getCustomParam(MATCHED))) {
                handleNotMatchRow(row);
                countNotMatchNum();
            }

        });

        log.info(String.format(
                ResManager.loadKDString("集成方案[%s]匹配过程耗时", "MiddleLibIntegrationService_2", "fi-bcm-business", new Object[0])
                , _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));
        
        // checkData reads forcheck and the unmatched counter filled by the loop above, so it must
        // follow it.
        boolean checkSuccess = checkData(ds);
                
        
        log.info(String.format(
                ResManager.loadKDString("集成方案[%s]校验检查过程耗时", "MiddleLibIntegrationService_3", "fi-bcm-business", new Object[0])
                , _ctx.getSchema().p2));
        if (checkSuccess) {
            _output.output();
        }
        log.info(String.format(
                ResManager.loadKDString("集成方案[%s]输出olap耗时", "MiddleLibIntegrationService_4", "fi-bcm-business", new Object[0])
                , _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("校验检查过程及输出olap耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business", new Object[0]));
        afterExecute();
        sw.stop();
        _ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
        
        
        //校验检查失败，抛出异常
        if (!checkSuccess) {
            // checkData sets CHECKRESULT on every path that returns false.
            throw new KDBizException((String)_ctx.getCustomParam(CHECKRESULT)); 
        }
    }

    /**
     * The counter is created as 1 on the first unmatched row and grows by one each time; three
     * unmatched rows leave 3.
     */
    private void countNotMatchNum() {
        _ctx.putCustomParam("check_countNotMatchNum", _ctx.getCustomParam("check_countNotMatchNum") == null ? 1 :
                (int)_ctx.getCustomParam("check_countNotMatchNum") + 1);
    }

    /**
     * Only LG models can fail. Their message covers the unmatched count, missing targets and
     * non-leaf targets, and the check fails when the message is non-empty and the scheme location
     * is PR in any case. Other models store only the non-leaf message and return true.
     */
    private boolean checkData(IDataSet<IRow> ds) {
        // LG 模型做完整校验检查，其他模型只检查非明细目标成员
        boolean checkSuccess = true;
        if (HWModelTypeEnum.LG.getNumber().equals(HWModelParamUtil.getModelType(_ctx.getModel().p1))) {
            StringBuilder result = new StringBuilder();
            if (_ctx.getCustomParam("check_countNotMatchNum") != null) {
                result.append(String.format(ResManager.loadKDString("存在%s条数据未找到映射，请打开校验表检查。","MiddleLibIntegrationService_6", "fi-bcm-business", new Object[0]),
                        _ctx.getCustomParam("check_countNotMatchNum").toString())).append("\n");
            }
            if (forcheck.size() > 0) {
                if (forcheck.containsColumn(TARMEMBERNOTEXIST)) {
                    result.append(ResManager.loadKDString("以下维度有目标成员编码不存在，请检查相应维度或集成方案配置：","MiddleLibIntegrationService_7", "fi-bcm-business", new Object[0]));
                    // Each dimension is written as its number, the label, its members joined by
                    // comma and space, then a semicolon.
                    forcheck.column(TARMEMBERNOTEXIST)
                            .forEach((k, v) -> result
                                    .append(k)
                                    .append(ResManager.loadKDString("维：","MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0]))
                                    .append(String.join(", ", v))
                                    .append(";")
                            );
                }

                if (forcheck.containsColumn(TARMEMBERNOTLEAF)) {
                    result.append(ResManager.loadKDString("以下维度有目标成员为非明细，请检查相应维度配置：","MiddleLibIntegrationService_8", "fi-bcm-business", new Object[0]));
                    forcheck.column(TARMEMBERNOTLEAF)
                            .forEach((k, v) -> result.append(k).append(ResManager.loadKDString("维：","MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0])).append(String.join(", ", v)).append(";"));
                }

            }
            // In the LG branch the message is stored even when empty.
            _ctx.putCustomParam(CHECKRESULT, result.toString());
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "bcm_isscheme", "location");
            if (result.length() > 0 && "PR".equalsIgnoreCase(scheme.getString("location"))) {
                checkSuccess = false;
            }
        } else {
            if (forcheck.size() > 0 && forcheck.containsColumn(TARMEMBERNOTLEAF)) {
                StringBuilder result = new StringBuilder(ResManager.loadKDString("以下维度有目标成员为非明细，请检查相应维度配置：","MiddleLibIntegrationService_8", "fi-bcm-business", new Object[0]));
                forcheck.column(TARMEMBERNOTLEAF)
                        .forEach((k, v) -> result.append(k).append(ResManager.loadKDString("维：","MiddleLibIntegrationService_9", "fi-bcm-business", new Object[0])).append(String.join(", ", v)).append(";"));
                _ctx.putCustomParam(CHECKRESULT, result.toString());
            }
        }
        return checkSuccess;
    }

    /**
     * Records an unmatched row in the check list with only its id and matched=false; the list is
     * created on first use and put back into the context.
     */
    private void handleNotMatchRow(IRow row) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
        if (null == _ctx.getCustomParam(DATA_SET)) {
            rows = new ArrayList<>(10);
        }
        Map<String, Object> targetMap = new HashMap<>(16);
        targetMap.put("id", row.get("id"));
        targetMap.put(MATCHED, false);
        rows.add(targetMap);
        _ctx.putCustomParam(DATA_SET, rows);
    }

    /**
     * Applies the held fallback only when no mapping row with source items matched this source
     * row: the value goes into the result under the held mapping row, and the target map into the
     * check data.
     */
    private void handleAllFromSingleValue() {
        if (_ctx.getCustomParam(EXISTNORMALMAPPING) == null) {
            if (_ctx.getCustomParam(AllSINGLE_VALUE) != null) {
                ValueList vl = _ctx.getResult().computeIfAbsent((MappedRow) _ctx.getCustomParam(AllSINGLE_MAPPEDROW), (k) -> new ValueList());
                vl.addValue((IValueItem)_ctx.getCustomParam(AllSINGLE_VALUE));
            }
            if (_ctx.getCustomParam(TARGETMAP) != null) {
                setDataSet4Check((Map<String, Object>)_ctx.getCustomParam(TARGETMAP));
            }
        }
        // All four keys are reset so a fallback from one source row never leaks into the next.
        _ctx.putCustomParam(TARGETMAP, null);
        _ctx.putCustomParam(EXISTNORMALMAPPING, null);
        _ctx.putCustomParam(AllSINGLE_VALUE, null);
        _ctx.putCustomParam(AllSINGLE_MAPPEDROW, null);
    }

    @Override
    public void match(IRow r, MappedRow mappedRow) {
        Map<String, Object> targetMap = new HashMap<>(16);
        ValueItem valueItem = new ValueItem();
        // Stays -2 when the mapping row has no account source, so all such rows share one
        // priority.
        int priority = -2;
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            // 来源维度id --》 目标维度id 目标维度编码
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            // Source dimensions without a single-dimension relation neither get checked nor block
            // the match.
            if (singlePair == null) {
                continue;
            }
            String upperKey = singlePair
                    .getTargetDimItem()
                    .getDimItem()
                    .getNumber();
            // key starts as the lowercase target number and becomes the source column name when
            // mapkey holds one.
            String key = lowerKeyMap.get(upperKey);
            if ("account".equals(key)) {
                priority = src.getPriority();
            }
            if (mapkey.containsKey(key)) {
                key = mapkey.get(key);
            }
            String v = (String)r.get(key);
            if (StringUtils.isEmpty(v)) {
                return;
            }
            // A "*" source accepts any non-empty value without a filter.
            if (!"*".equals(src.getNumber())) {
                if (!FilterFactory.getFilter(src, _ctx).isMatched(src, v, _ctx)) {
                    return;
                }
            }
            // 来源维度 --》 目标数据
            String targetMemNum = mappedRow.getTargMapped().get(upperKey).getNumber();
            // An IGNORE target still lets the row match but sets isIgnore, so the value stays out
            // of the result list while the target map still reaches the check data.
            if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                targetMap.put(key, IGNORE);
                flagMap.put("isIgnore", true);
                continue;
            }

            // When no member is found, the value item keeps the source value, the check map gets
            // an empty string and the value is reported as not existing.
            if ("*".equals(targetMemNum)) {
                // 通配符：按来源值查找目标成员
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, upperKey, v);
                if (m != null) {
                    targetMap.put(key, m.getNumber());
                    collectNotLeafMember(upperKey, m.getNumber());
                } else {
                    targetMap.put(key,"");
                    flagMap.put("targetMemberExist", false);
                    collectNotExistMember(upperKey, v);
                }
                valueItem.setProperty(upperKey, m == null ? v : m.getNumber());
            } else {
                // A fixed target is not checked for existence; only its leaf flag is checked.
                targetMap.put(key, targetMemNum);
                collectNotLeafMember(upperKey, targetMemNum);// 非叶子结点
            }
        }
        // 以下是处理不在行上的维度
        int allSourceSize = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size();
        // When the mapping row covers fewer source dimensions than exist, the others are resolved
        // through single-member mappings.
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            // disjunction is the symmetric difference; allSourceKey [A, B, C] with row keys [A]
            // yields [B, C].
            Collection<?> c = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
            // 取不在映射行上的来源维度
            for (Object key : c) {
                for (Map.Entry<MappedDimItem,Map<MappedDimItem,DimMappedRelation.SingleDimRelationPair>> rowKey : _ctx.getMappedRelation()
                        .getSingleMappedRelationPair().rowMap().entrySet())
                {
                    if (key.equals(rowKey.getKey().getMappedKey())) {
                        for (Map.Entry<MappedDimItem,DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {
                            // Only target dimensions listed in dimNumber are handled here.
                            if (dimNumber.contains(dim.getKey().getMappedKey())) {
                                String dimKey = lowerKeyMap.get(dim.getKey().getMappedKey());
                                if (null != mapkey.get(dimKey)) {
                                    dimKey = mapkey.get(dimKey);
                                }
                                // A source row without a value for this dimension cannot match
                                // this mapping row.
                                if (null == r.get(dimKey)) {
                                    return;
                                }
                                List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                // A dimmapid missing from the preloaded map is loaded once and
                                // cached for later rows.
                                if (null == issinglemap) {
                                    QFilter qf1 = new QFilter("schemeid", "=", _ctx.getSchema().p1)
                                            .and(new QFilter("dimmapid", "in", dim.getValue().getDimMappedId()));
                                    // 缓存中没有时按维度映射查询单值映射并缓存
                                    DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap", selectField,
                                            new QFilter[] {qf1}, "issinglemapentry.seq");
                                    issinglemap = new ArrayList<DynamicObject>(temp.length);
                                    Collections.addAll(issinglemap, temp);
                                    singleMap.put(dim.getValue().getDimMappedId(), issinglemap);
                                }
                                if (!matchSingleMemMap(targetMap, dimKey, issinglemap, r, valueItem, dim, flagMap)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // MATCHED is set before the priority check, so a match rejected for its priority still
        // counts as matched in execute.
        _ctx.putCustomParam(MATCHED, true);
        // Example: the first match with account priority 999 stores 999. A later match with
        // priority 10 sets break and records nothing, which ends the ordinary-row loop in execute.
        if (_ctx.getCustomParam("priority") != null && priority != (int)_ctx.getCustomParam("priority")) {
            _ctx.putCustomParam("break", true);
            return;  //整个分组不用再进行匹配操作了
        }
        _ctx.putCustomParam("priority", priority);
        targetMap.put("id", r.get("id"));
        targetMap.put("amount", r.get("amount"));
        // The result list for this mapping row is created even when the value is then withheld for
        // IGNORE or a missing member.
        ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, (k) -> new ValueList());
        BigDecimal amount = (BigDecimal)r.get("amount");
        String text = (String)r.get("text");
        // A negate row stores the negated amount both on the value item and in the check map; 100
        // becomes -100.
        if (mappedRow.isNegate()) {
            valueItem.setValue(Pair.onePair(amount.negate(), text));
            targetMap.put("amount", amount.negate());
        } else {
            valueItem.setValue(Pair.onePair(amount, text));
        }
        // Rows with source items record at once and set EXISTNORMALMAPPING. Rows without source
        // items only hold their result in context, and a later such match replaces the held target
        // map.
        if (mappedRow.getSrcMapped().size() != 0) {
            if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
                vl.addValue(valueItem);
            }
            _ctx.putCustomParam(EXISTNORMALMAPPING, true);
            setDataSet4Check(targetMap);
        } else {
            if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
                _ctx.putCustomParam(AllSINGLE_VALUE, valueItem);
                _ctx.putCustomParam(AllSINGLE_MAPPEDROW, mappedRow);
            }
            _ctx.putCustomParam(TARGETMAP, targetMap);
        }
    }

    /**
     * Records a member only when its dimension knows it and it is not a leaf; a number unknown in
     * that dimension gives null and is skipped.
     */
    private void collectNotLeafMember(String upperKey, String memberNumber) {
        Boolean isleaf = memberCollection.get(upperKey).get(memberNumber);
        if (isleaf != null && !isleaf) {
            Set<String> set = forcheck.get(upperKey, TARMEMBERNOTLEAF) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTLEAF);
            set.add(memberNumber);
            forcheck.put(upperKey, TARMEMBERNOTLEAF, set);
        }
    }

    /**
     * Adds the source value to the dimension's not-exist set; the set is put back so a new set is
     * stored on first use.
     */
    private void collectNotExistMember(String upperKey, String v) {
        Set<String> set = forcheck.get(upperKey, TARMEMBERNOTEXIST) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTEXIST);
        set.add(v);
        forcheck.put(upperKey, TARMEMBERNOTEXIST, set);
    }

    /**
     * Appends a map to the check list in the context, creating the list on first use.
     */
    private void setDataSet4Check(Map<String, Object> targetMap) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>)_ctx.getCustomParam(DATA_SET);
        if (null == _ctx.getCustomParam(DATA_SET)) {
            rows = new ArrayList<>(10);
        }
        rows.add(targetMap);
        _ctx.putCustomParam(DATA_SET, rows);
    }

    /**
     * Picks one target for a source dimension absent from the mapping row. Each record's entries
     * are merged into one source item and the record is ranked by scope. Within a rank only the
     * first record whose filter accepts the value is kept, and the rank with the highest key wins.
     * Returns false when no record matched, which makes match reject the mapping row.
     */
    private boolean matchSingleMemMap(Map<String, Object> targetMap, String dimKey, List<DynamicObject> issinglemap,
        IRow r, ValueItem valueItem, Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim, Map<String, Boolean> flagMap)
    {
        boolean matchSingle = false;
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        String v = (String)r.get(dimKey);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // All entries of a record share the record's scope.
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {// 合并分录中的来源成员
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            // A scope other than the four below keeps rank 0.
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                // An equals record with a "*" source ranks LOW; any other equals record ranks
                // HIGH.
                isPriority = sourceItem != null && "*".equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() :
                        ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if(MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // Once a rank holds a target, later records of that rank are not examined.
            if (tempTargetMap.get(isPriority) == null) {
                if (StringUtils.isEmpty(v)) {
                    return false;
                }
                // A record without entries, or with a "*" source, accepts any value.
                if (sourceItem != null) {
                    if (!"*".equals(sourceItem.getNumber())) {
                        if (!FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, v, _ctx)) {
                            continue;
                        }
                    }
                }
                String targetMemNum = isObject.getString("targmembnumber");
                // IGNORE is kept for this level unless the "*" branch below replaces it. The else
                // branch stores the target number as written, in any case; the check after the
                // loop compares it ignoring case.
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                }
                if ("*".equals(targetMemNum)) {
                    // A "*" target is looked up by the value, ignoring case, in the dimension that
                    // dim's key names; an empty string records that no member was found.
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        tempTargetMap.put(isPriority, "");

                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        // When two ranks are filled, the entry with the larger rank value wins whatever order the
        // records came in.
        if (tempTargetMap.size() > 0) {
            String targetNumber = tempTargetMap.entrySet().stream()
                    .max(Map.Entry.comparingByKey())
                    .get()
                    .getValue();
            // An empty winner withholds the value and reports the source value as missing; an
            // IGNORE winner withholds it without a report.
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
                collectNotExistMember(dim.getKey().getNumber(), v);
            } else if (IGNORE.equalsIgnoreCase(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            valueItem.setProperty(dim.getKey().getNumber(), targetNumber);
            // The check map key is the lowercased source column name, the same key form match
            // uses.
            targetMap.put(dimKey.toLowerCase(Locale.ENGLISH), targetNumber);
            collectNotLeafMember(dim.getKey().getNumber(), targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    @Override
    protected void afterExecute() {
    }

    /**
     * Builds a source item from one entry using the record-level scope, with both trailing flags
     * false.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        // fill data to SourceItem
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        int scope = mainscope;
        MappedSourceItem item = new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, scope, false, false);
        return item;
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        List<MappedGroup> combineMappedGroup = _ctx.getCombineMappedGroup();
        if (combineMappedGroup.size() == 0) {
            MappedGroup mg = new MappedGroup();
            combineMappedGroup.add(mg);
            MappedRow mr = new MappedRow(false, false);
            mg.addMappedRow(mr);
        }
        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> singleMappedRelationPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
        Collection<DimMappedRelation.SingleDimRelationPair> values = singleMappedRelationPair.values();
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String dimTempNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
            //单值模式的映射维度，映射行上没有该目标维度的，自动补通配符目标
            if (Integer.parseInt(DimMappTypeEnum.SINGLE.getCode()) == singleDimRelationPair.getMappedType() && !preNumber.contains(dimTempNumber)) {
                for (MappedGroup mg : combineMappedGroup) {
                    Iterator<MappedRow> mrIterator = mg.iterator();
                    while (mrIterator.hasNext()) {
                        MappedRow mr = mrIterator.next();
                        if (mr.getTargMapped().get(dimTempNumber) == null) {
                            // The dimension id, then its cached bcm_dimension record, supply the
                            // memberform for the new target item; this lookup runs for each row
                            // that lacks the target.
                            long dimensionId = MemberReader.getDimensionIdByNum(_ctx.getModel().p1, dimTempNumber);
                            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension");
                            String memberform = dimension.getString("memberform");
                            MappedDimItem mdi = new MappedDimItem(dimensionId, dimTempNumber, dimTempNumber, memberform);
                            MappedTargetItem mti = new MappedTargetItem(0L, "*", mdi);
                            mr.addMappedTargetItem(mti);
                        }
                    }
                }
            }
        }
        return combineMappedGroup;
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new StandardMultiDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new MiddleLibOutPut(_ctx);
    }

    @Override
    protected void beforeExecute() {
        super.beforeExecute();
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("组合映射为空", "MiddleLibIntegrationService_15", "fi-bcm-business", new Object[0]));
        }
        List<MappedRow> srcIsEmpty = new ArrayList<>();
        serviceMappedGroup.forEach(g -> {
            g.forEach(row -> {
                // 科目等于且优先级为999的映射行按科目编码单独分组，优先匹配
                boolean accountHigh = false;
                for (MappedSourceItem src : row.getSrcMapped().values()) {
                    DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
                    if (singlePair == null) {
                        continue; //没有单维映射关系的来源维度跳过
                    }
                    String upperKey = singlePair.getTargetDimItem().getDimItem().getNumber();
                    // Only the first account source with equals scope and priority 999 counts, and
                    // the row is stored once under that member number.
                    if (DimEntityNumEnum.ACCOUNT.getNumber().equals(upperKey) &&
                            MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope()) && src.getPriority() == 999){
                        accountHighPriority.put(src.getNumber(), row);
                        accountHigh = true;
                        break;
                    }
                }
                if (!accountHigh) {
                    if (row.getSrcMapped().size() == 0) {
                        srcIsEmpty.add(row);
                    } else {
                        notHighPriorityMappedRows.add(row);
                    }
                }
            });
        });
        // Rows without source items go last, so fallback rows are tried after every ordinary row.
        notHighPriorityMappedRows.addAll(srcIsEmpty);

    }
}
