/*
 * Maps source balance rows onto target dimension members using the integration context's mapping
 * rules, and hands the matched values to a MiddleLibOutPut. The constructor caches the
 * single-dimension maps, the numbers of the dimensions that may be filled, and every source
 * mapping key. beforeExecute then splits the rules into two groups: account rules with equality
 * scope and priority 999, keyed by source account number, and an ordered list of the rest. execute
 * loads the rows and, for each row, tries the account rules first and the other list only if
 * nothing matched; match and matchSingleMemMap fill one ValueItem per rule. The matched flag, the
 * first matched priority, the break request and the unmatched count pass between methods through
 * the context's custom parameters.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.MappedModelBuilder;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class AbstractEasGLBalanceIntegrateService extends AbstractFlowIntergrateService {
    /**
     * Single-dimension map records keyed by dimension mapping id. They are built once by
     * MappedModelBuilder, stored in the context under "singleMap", and extended lazily in match
     * when an id is missing.
     */
    private Map<Long, List<DynamicObject>> singleMap;
    /**
     * Target dimensions that the single-dimension fallback in match may fill: the user-defined
     * dimensions plus nine fixed system dimensions. Entity, year, period and currency are not
     * among them.
     */
    private List<String> dimNumber = new ArrayList<>(10);
    /**
     * Entity, year, period and currency numbers. Source dimensions with these numbers are not
     * added as extra source keys in initAllSourceKey.
     */
    private Set<String> preNumber = new HashSet<>(10);
    /**
     * Context key of the per-row flag that execute resets to false and match sets to true once a
     * rule fully matches.
     */
    private static final String MATCHED = "matched";
    /**
     * Target member number, compared ignoring case, that makes match drop the value while the row
     * still counts as matched.
     */
    private static final String IGNORE = "IGNORE";

    // 全部映射源维度key
    private List<String> allSourceKey = new ArrayList<>();
    // 账户维度等于匹配且优先级为999的映射
    private Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    // 其他映射
    private List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();
    /**
     * Columns loaded for bcm_issinglemap records when match finds no cached entry.
     * matchSingleMemMap reads scope, targmembnumber and the issinglemapentry fields from them.
     */
    private final static String selectField = "dseq,dimmapid," +
            "scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname," +
            "issinglemapentry.seq,issinglemapentry.srcdim," +
            "issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";

    /**
     * Non-system dimensions of the current model, ordered by dseq. Only their numbers are used, by
     * initDimNumber.
     */
    private DynamicObjectCollection userdefinedDims;

    /**
     * The call order matters: preNumber must be filled before initAllSourceKey filters on it, and
     * userdefinedDims must be queried before initDimNumber reads it.
     */
    public AbstractEasGLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
        initPreNumber();
        initSingleMap();
        userdefinedDims = QueryServiceHelper.query("bcm_dimension",
                "id,name,fieldmapped,membermodel,number,dseq",
                new QFBuilder().add("model", "=", _ctx.getModel().p1)
                        .add("issysdimension", "=", "0")
                        .toArray(), "dseq");
        initDimNumber();
        initAllSourceKey();
    }

    private void initPreNumber() {
        // 特殊处理的维度
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    /**
     * Runs its body only while the list is empty, so the list is built once. The stream result
     * replaces the initial list and is then extended with the fixed dimensions.
     */
    private void initDimNumber() {
        if (dimNumber.isEmpty()) {
            dimNumber = userdefinedDims.stream().map(d -> d.getString("number")).collect(Collectors.toList());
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
     * Collects the mapped key of every source dimension into allSourceKey, the list that match
     * compares each rule against. Besides the multi-dimension source map, it takes base-data
     * source dimensions that appear only in single-dimension relations of mapped type 1, excluding
     * the preNumber dimensions. These are read from bcm_isbaseentlist for the current scheme and
     * number, and put into the source map obtained from the context.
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
            if (singleDimRelationPair.getMappedType() == 1
                    && !hasNumber.contains(srcNumber)
                    && !preNumber.contains(srcNumber)) {//映射表中存在，但是映射表维度设置中没有的部分基础资料
                QFilter numberQf = new QFilter("number", "=", srcNumber);
                Map<Object, DynamicObject> baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist",
                        new QFilter[]{schemeQf, numberQf});
                // One MappedDimItem is added per loaded record, keyed by the record id and
                // carrying its entitynumber.
                for (Map.Entry<Object, DynamicObject> map : baseMap.entrySet()) {
                    Long baseId = (Long) map.getKey();
                    DynamicObject baseDy = map.getValue();
                    MappedDimItem mdi = new MappedDimItem(baseId, srcNumber,
                            srcNumber, baseDy.getString("entitynumber"));
                    sourceDimMap.put(baseId, mdi);
                }
            }
        }
        for (Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Builds the map only while it is still null, then stores it in the context under "singleMap".
     */
    private void initSingleMap() {
        if (singleMap == null) {
            MappedModelBuilder builder = new MappedModelBuilder(_ctx);
            singleMap = builder.buildSingleMap();
        }
        _ctx.putCustomParam("singleMap", singleMap);
    }

    /**
     * 读取所有的源数据
     * 遍历源数据
     * 遍历匹配
     */
    @Override
    public void execute() {
        log.startWatch();
        StringBuilder spendTimeMessage = new StringBuilder();//存储总计花费的时间
        StopWatch sw = new StopWatch();//计时器
        sw.start();
        // callServiceflow receives the stopwatch and the message buffer first. Each later stage
        // appends its elapsed time to the same buffer, which ends up in the context as
        // "spendTimeMessage".
        callServiceflow(sw, spendTimeMessage);
        //流程开始
        //前置过程
        beforeExecute();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时", "MiddleLibIntegrationService_0",
                "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        //记录耗时
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10",
                "fi-bcm-business", new Object[0]));
        // 加载源数据
        IDataSet<IRow> ds = _provider.loadData();
        // The logged size comes from a cast, so the loaded data set must be a StdMdDataSet.
        log.info(String.format(ResManager.loadKDString("集成方案[%s]查询数据耗时,源数据条数为%s", "MiddleLibIntegrationService_1",
                "fi-bcm-business", new Object[0]), _ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        //记录耗时
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11",
                "fi-bcm-business", new Object[0]));
        ds.forEach(row -> {//遍历这些数据
            // The matched flag and the first matched priority are reset for each row. "break" is
            // not reset here; it is cleared only in the second loop below.
            _ctx.putCustomParam(MATCHED, false);
            _ctx.putCustomParam("priority", null);

            //首先对账户进行匹配
            Collection<MappedRow> accountHigh = accountHighPriority.get(row.get("Account"));
            if (accountHigh != null && accountHigh.size() > 0) {
                //对账户进行匹配
                for (MappedRow maprow : accountHigh) {
                    match(row, maprow);
                }
            }

            // The other rules run only when no account rule matched, in beforeExecute order with
            // source-less rules last. After a rule matches, the first later matching rule with a
            // different priority sets "break" and ends the scan. Example: matching rules with
            // priorities 5, 5 and 3 give values for both 5 rules, and the scan stops at the 3.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    match(row, mrow);
                    if (_ctx.getCustomParam("break") != null) {
                        // 优先级与已匹配的不同则停止
                        _ctx.putCustomParam("break", null);
                        break;
                    }
                }
            }
            // Rows that no rule fully matched are counted here.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                //统计未匹配数
                countNotMatchNum();
            }
        });
        log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "MiddleLibIntegrationService_2",
                "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12",
                "fi-bcm-business", new Object[0]));
        log.info(String.format(ResManager.loadKDString("集成方案[%s]校验检查过程耗时", "MiddleLibIntegrationService_3",
                "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        // Output runs once, after every row has been matched.
        _output.output();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "MiddleLibIntegrationService_4", "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        // 校验检查过程耗时 + 输出olap耗时
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("校验检查过程及输出olap耗时:", "MiddleLibIntegrationService_13",
                "fi-bcm-business", new Object[0]));

        afterExecute();
        sw.stop();
        _ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
    }

    private void countNotMatchNum() {
        // The counter starts at 1 when the parameter is absent and is incremented otherwise.
        _ctx.putCustomParam("check_countNotMatchNum",
                _ctx.getCustomParam("check_countNotMatchNum") == null ?
                        1 : ((Integer) _ctx.getCustomParam("check_countNotMatchNum")) + 1);
    }

    /**
     * 匹配维度
     *
     * @param r         源行数据
     * @param mappedRow 映射行
     */
    @Override
    public void match(IRow r, MappedRow mappedRow) {
        // Priority starts at -2 and stays there for rules with no Account source. The amount stays
        // null for rules with no AccessType source.
        ValueItem valueItem = new ValueItem();
        Recorder<Integer> priority = new Recorder(-2);
        Recorder<BigDecimal> value = new Recorder(null);
        //匹配映射行的源维度并填充目标维度
        if (!handleMappedRowSrc(mappedRow, r, valueItem, priority, value)) return;

        //所有的源维度数量
        int allSourceSize = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size();
        //映射行的源维度少于全部源维度时，其余维度按单维度映射处理
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            // 比较全部源维度和当前规则已映射的源维度
            Collection<?> c = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
            // 需按单维度映射处理的目标维度
            Set<String> goSingleTarDimNums = new HashSet<>(c.size());
            // A copy taken before the loop, so only targets set by the rule itself, and not
            // targets filled by this loop, cause a key to be skipped.
            Map<String, Object> tarNumberMapFromMappedRow = new HashMap<>(valueItem.getProperties());
            l1:
            for (Object key : c) {
                for (Map.Entry<MappedDimItem, Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair>> rowKey : _ctx.getMappedRelation().getSingleMappedRelationPair().rowMap().entrySet()) {
                    if (key.equals(rowKey.getKey().getMappedKey())) {
                        for (Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {
                            String tarDimNum = dim.getKey().getNumber();
                            goSingleTarDimNums.add(tarDimNum);
                            // A target that the rule already set ends handling of the whole source
                            // key, including that key's other targets.
                            if (tarNumberMapFromMappedRow.get(tarDimNum) != null) continue l1;
                            // Only targets in dimNumber are filled here. Any other collected
                            // target that the rule did not set stays empty, and the check below
                            // then abandons the rule.
                            if (dimNumber.contains(tarDimNum)) {
                                String srcDimNum = dim.getValue().getSourceDimItem().getDimItem().getNumber();
                                String srcMember = (String) r.get(srcDimNum);
                                // A blank source member becomes "*", which matchSingleMemMap lets
                                // match only wildcard records.
                                if (StringUtils.isEmpty(srcMember)) {
                                    srcMember = "*";
                                }
                                List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                // Records missing from the cache are loaded for this scheme and
                                // mapping id, ordered by entry seq, and cached for later rows.
                                if (null == issinglemap) {
                                    QFilter qf1 = new QFilter("schemeid", "=", _ctx.getSchema().p1).and(new QFilter("dimmapid", "in", dim.getValue().getDimMappedId()));
                                    DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
                                    issinglemap = new ArrayList<>(temp.length);
                                    Collections.addAll(issinglemap, temp);
                                    singleMap.put(dim.getValue().getDimMappedId(), issinglemap);
                                }
                                matchSingleMemMap(srcMember, issinglemap, valueItem, tarDimNum);
                            }
                        }
                    }
                }
            }
            // 有目标维度未匹配到成员则放弃该行
            for (String tarDim : goSingleTarDimNums) {
                if (valueItem.getProperty(tarDim) == null) {
                    return;
                }
            }
        }
        // From here on the rule counts as matched, even if its value is discarded below.
        _ctx.putCustomParam(MATCHED, true);
        // Only the first matched rule's priority is kept for each row. A later matched rule with a
        // different priority requests a break and contributes nothing.
        if (_ctx.getCustomParam("priority") != null) {
            if (priority.getRecord().intValue() != (Integer) _ctx.getCustomParam("priority")) {
                _ctx.putCustomParam("break", true);
                return;
            }
        }
        _ctx.putCustomParam("priority", priority.getRecord());
        // put数据
        ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
        BigDecimal amount = value.getRecord();
        String text = (String) r.get("text");
        // A negated rule stores the amount with its sign flipped. The row's "text" value is kept
        // alongside the amount.
        if (mappedRow.isNegate()) {//是否取反
            valueItem.setValue(Pair.onePair(amount.negate(), text));
        } else {
            valueItem.setValue(Pair.onePair(amount, text));
        }
        // A value is discarded when any target is "IGNORE", or when any target is an empty string,
        // which is what the "*" target lookups store when no model member exists.
        boolean isIgnore = valueItem.getProperties().values().stream().anyMatch(s -> IGNORE.equalsIgnoreCase(s.toString()));
        boolean targetMemberExist = valueItem.getProperties().values().stream().anyMatch(s -> StringUtils.isEmpty(s.toString()));

        if (!isIgnore && !targetMemberExist) {
            vl.addValue(valueItem);
        }
    }

    /**
     * 设置target维度
     */
    private boolean handleMappedRowSrc(MappedRow mappedRow, IRow r, ValueItem valueItem, Recorder<Integer> priority, Recorder<BigDecimal> value) {
        // Each source item of the rule is checked against the row and, when the rule has a target
        // item for it, sets the target member on the ValueItem. The method returns false at the
        // first failure.
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            // The target dimension is resolved through the single-dimension relation of the source
            // dimension's id.
            String tarDimNum = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId())
                    .getTargetDimItem().getDimItem().getNumber();
            String srcDimNum = src.getMappedDim().getNumber();
            // The Account source item supplies the rule's priority.
            if ("Account".equals(srcDimNum)) {
                priority.setRecord(src.getPriority());
            }

            // The AccessType item does not filter by member. It reads the amount from the row
            // column named by the item's number, and fails only when that column is null.
            if ("AccessType".equals(srcDimNum)) {
                // this src key is AccessType
                if (r.get(src.getNumber()) == null) {
                    return false;
                }
                value.setRecord((BigDecimal) r.get(src.getNumber()));
            } else {
                String v = (String) r.get(srcDimNum);
                if (StringUtils.isEmpty(v)) {
                    v = "*";
                }
                // A "*" rule member accepts any value, including a blank one. A concrete member
                // rejects a blank value and otherwise defers to the filter for its scope.
                if (!"*".equals(src.getNumber()) && !"*".equals(v)) {
                    if (!FilterFactory.getFilter(src, _ctx).isMatched(src, v, _ctx)) {
                        return false;
                    }
                } else if (!"*".equals(src.getNumber()) && "*".equals(v)) {
                    return false;
                }

                MappedTargetItem mappedTargetItem = mappedRow.getTargMapped().get(tarDimNum);
                if (mappedTargetItem != null) {
                    String targetMemNum = mappedTargetItem.getNumber();
                    // A "*" target copies the source value into the target dimension through a
                    // case-insensitive member lookup in the model, storing "" when no member
                    // exists. A blank source cannot be copied, so the rule fails.
                    if ("*".equals(targetMemNum)) {
                        if ("*".equals(v)) {
                            return false;
                        }
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, tarDimNum, v);
                        valueItem.setProperty(tarDimNum, m == null ? "" : m.getNumber());
                    } else {
                        valueItem.setProperty(tarDimNum, targetMemNum);
                    }
                }
            }
        }
        return true;
    }

    // 按单维度映射匹配成员，取优先级最高的目标成员
    private void matchSingleMemMap(
            String srcMember,
            List<DynamicObject> issinglemap,
            ValueItem valueItem,
            String tarDimNum) {
        // Keeps at most one target per priority value; the first record in list order that reaches
        // a priority wins it.
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // All entries of a record are merged into one source item, starting from the first
            // entry.
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    MappedSourceItem enItem = buildSourceMapped(srcDyn, scope);
                    sourceItem.mergeSourceItem(enItem);
                }
            }
            // A record without entries is reported as a business error.
            if (sourceItem == null) {
                throw new KDBizException("no issinglemapentry:" + tarDimNum + ":" + srcMember);
            }
            // The priority comes from the scope. Equality with a "*" source member gives LOW and
            // other equality gives HIGH; range, include and like give BETWEEN, IN and LIKE; any
            // other scope leaves 0.
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = "*".equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            if (tempTargetMap.get(isPriority) != null) {
                continue;
            }
            // When either side is "*", only wildcard records apply. A blank source member
            // therefore matches nothing else, and a wildcard record accepts every member.
            if ("*".equals(sourceItem.getNumber()) || "*".equals(srcMember)) {
                // 源成员为空时只匹配*映射
                if (!"*".equals(sourceItem.getNumber())) {
                    continue;
                }
            } else {
                if (!FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                    continue;
                }
            }

            String targetMemNum = isObject.getString("targmembnumber");
            // A "*" target needs a real source member to look up. The lookup ignores case and
            // yields "" when the member is missing.
            if ("*".equals(targetMemNum)) {
                if ("*".equals(srcMember)) {
                    continue;
                }
                // 目标为*时按源成员编码查找目标成员
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, tarDimNum, srcMember);
                tempTargetMap.put(isPriority, m == null ? "" : m.getNumber());
            } else {
                tempTargetMap.put(isPriority, targetMemNum);
            }
        }
        if (tempTargetMap.size() > 0) {
            // The entry with the largest priority value wins. An existing value for the dimension,
            // set by an earlier source key with the same target, is kept only when the winner is
            // LOW; otherwise it is overwritten.
            Map.Entry<Integer, String> tarEntry = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get();
            if (valueItem.getProperty(tarDimNum) != null) {
                if (ValueItemPriorityEnum.LOW.getValue() == tarEntry.getKey()) return;
            }
            String targetNumber = tarEntry.getValue();
            valueItem.setProperty(tarDimNum, targetNumber);
        }
    }

    /**
     * Nothing runs after output for this service.
     */
    @Override
    protected void afterExecute() {

    }

    /**
     * Builds the source item from one entry row, resolving its dimension through the context and
     * taking the scope from the parent record. The two boolean flags are always false here.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainScope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq,
                mainScope, false, false);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return null;
    }

    @Override
    protected IOutput getOutput() {
        // Results are written through MiddleLibOutPut.
        return new MiddleLibOutPut(_ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        // Rules come from the context's combined mapping groups.
        return _ctx.getCombineMappedGroup();
    }

    @Override
    protected void beforeExecute() {
        // The parent's preparation runs before the rules are partitioned.
        super.beforeExecute();
        // 映射分为账户高优先级映射和其他映射两组
        // 源维度为空的映射放在其他映射的最后
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();

        List<MappedRow> srcIsEmpty = new ArrayList<>();
        // Each rule goes to exactly one place. It goes to accountHighPriority when any source item
        // targets the account dimension with equality scope and priority 999, keyed by that item's
        // member number. Otherwise it goes to srcIsEmpty if it has no source items, or to
        // notHighPriorityMappedRows in group order.
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            boolean accountHigh = false;
            for (MappedSourceItem src : row.getSrcMapped().values()) {
                String upperKey = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId())
                        .getTargetDimItem().getDimItem().getNumber();
                if (DimEntityNumEnum.ACCOUNT.getNumber().equals(upperKey)) {
                    if (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope()) && src.getPriority() == 999) {
                        accountHighPriority.put(src.getNumber(), row);
                        accountHigh = true;
                        break;
                    }
                }
            }
            if (!accountHigh) {
                if (row.getSrcMapped().size() == 0) {
                    srcIsEmpty.add(row);
                } else {
                    notHighPriorityMappedRows.add(row);
                }
            }
        }));
        // Rules without source items are appended last, so rules with source conditions are tried
        // before them.
        notHighPriorityMappedRows.addAll(srcIsEmpty);
    }
}
