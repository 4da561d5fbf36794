/*
 * Integrates rows from an extend-model data provider into an extend-model output by mapping each
 * row's dimension values to target members through single-point mapping configurations. The
 * constructor preloads all lookup state in a fixed order: mapping keys, cached single-map rows,
 * user-defined dimensions, the dimension list, member leaf flags, source keys and lowercased
 * dimension keys. execute then loads the data set and calls match on every row. match walks the
 * source keys, resolves each target dimension through matchSingleMemMap, and writes accepted rows
 * into the context result before output. State is shared through context custom params:
 * "extendModelId", "matched", "singleDimMap", "exAttrMap" and "spendTimeMessage".
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.XExtendOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.XExtendDataProvider;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 拓展模型数据整合服务
 */
public class XExtendIntegrationService extends AbstractFlowIntergrateService {

    /**
     * Field numbers of the scheme's extend model in "sequence" order; match copies the row value
     * of each field into the output value item.
     */
    List<String> extendFields = new ArrayList<>();

    /**
     * Lowercased target dimension number mapped to the source dimension number, only for pairs
     * whose mapped type is 1; match uses it to redirect a dimension to the source field it must
     * read from the row.
     */
    protected Map<String, String> mapkey;

    /**
     * Single-map rows grouped by dimmapid; preloaded for the scheme and filled lazily in match for
     * ids with no preloaded entry.
     */
    protected Map<Long, List<DynamicObject>> singleMap;

    /**
     * Dimension numbers that match is allowed to resolve; target dimensions outside this list are
     * skipped.
     */
    protected List<String> dimNumber = new ArrayList<>(10);


    /**
     * 获取所有的环境基础维度
     */
    protected Set<String> preNumber = new HashSet<>(10);

    /**
     * Context key reset to false for every row in execute and set to true only when match adds a
     * value for the row.
     */
    protected static final String MATCHED = "matched";

    /**
     * Target member number that marks a matched source value as shielded, so the row is not
     * output.
     */
    protected static final String IGNORE = "IGNORE";
    protected static final String TARMEMBERNOTEXIST = "tarMemberNotExist";
    protected static final String TARMEMBERNOTLEAF = "tarMemberNotLeaf";
    protected static final String CHECKRESULT = "checkresult";

    // 成员集合
    protected Map<String /*维度编码*/, Map<String /*成员number*/, Boolean /*是否叶子*/>> memberCollection;

    // 所有映射源维度key
    protected List<String> allSourceKey = new ArrayList<>();
    /**
     * Dimension number mapped to its lowercased form, keyed only by dimensions present in
     * memberCollection.
     */
    protected Map<String,String> lowerKeyMap;
    /**
     * Columns loaded from bcm_issinglemap: scope and targmembnumber feed matchSingleMemMap, and
     * the issinglemapentry columns feed buildSourceMapped.
     */
    protected String selectField= "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname," +
            "issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";

    /**
     * Non-system dimensions of the model ordered by dseq; they form the head of dimNumber.
     */
    DynamicObjectCollection userdefinedDims ;

    /**
     * Initialisation order matters: initPreNumber must run before initAllSourceKey, the
     * userdefinedDims query before initDimNumber, and initMemberCollection before initLowerKeyMap.
     */
    public XExtendIntegrationService(IIntegrateContext ctx) {
        super(ctx);
        // Only extendsmodel.id of the integration scheme is loaded; it selects which extend-model
        // fields are collected below.
        DynamicObject isScheme = BusinessDataServiceHelper.loadSingle(ctx.getSchema().p1, "bcm_isscheme", "extendsmodel.id");
        //当前数据整合方案对接的拓展模型。
        long extendModelId = isScheme.getLong("extendsmodel.id");
        //查询拓展模型字段.
        BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", "extfield.number",
                new QFilter("extmodelid", "=", extendModelId).toArray(), "sequence").values()
                .forEach(f -> extendFields.add(f.getString("extfield.number")));
        // Published so that other components sharing this context can read the extend model id.
        ctx.putCustomParam("extendModelId", extendModelId);

        initPreNumber();
        mapkey = new HashMap<>(16);
        // For a type-1 pair with target "Account" and source "ACCT", the entry is "account" ->
        // "ACCT".
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
            if(v.getMappedType() == 1){
                mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH), v.getSourceDimItem().getDimItem().getNumber());
            }
        });
        initSingleMap();
        userdefinedDims = QueryServiceHelper.query("bcm_dimension"
                , "id,name,fieldmapped,membermodel,number,dseq", new QFBuilder().add("model", "=", _ctx.getModel().p1)
                        .add("issysdimension", "=", "0").toArray(), "dseq"
                );
        //初始化所有的维度
        initDimNumber();
        // 初始化成员集合
        initMemberCollection();
        // 初始化所有的源维度key
        initAllSourceKey();
        // 初始化 key小写的和原型的map
        initLowerKeyMap();
    }


    /**
     * Built from memberCollection, so a dimension missing from the model's dimension list gets no
     * lowercase key; for example, "Account" maps to "account".
     */
    private void initLowerKeyMap() {
        lowerKeyMap = new HashMap<>();
        memberCollection.keySet().forEach(dim -> {
            String s = lowerKeyMap.put(dim, dim.toLowerCase(Locale.ENGLISH));
        });
    }

    /**
     * Entity, year, period and currency; initAllSourceKey never adds base entity lists for source
     * dimensions with these numbers.
     */
    private void initPreNumber() {
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    /**
     * Fills the list only when it is empty: user-defined dimensions first, in dseq order, then the
     * fixed system dimensions appended after them.
     */
    private void initDimNumber() {

        if(dimNumber.isEmpty()){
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
     * Starts from the source dimensions of the multi-dimension relation. For each type-1 single
     * pair whose source number is neither among those nor in preNumber, it adds the scheme's base
     * entity list items with that number. Finally it collects the mapped key of every source item,
     * in map iteration order.
     */
    private void initAllSourceKey() {
        Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
        Set<String> hasNumber = new HashSet<>(16);
        for(Map.Entry<Long, MappedDimItem> map : sourceDimMap.entrySet()){
            hasNumber.add(map.getValue().getNumber());
        }
        Collection<DimMappedRelation.SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
        QFilter schemeQf = new QFilter("scheme","=",_ctx.getSchema().p1);
        for(DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values){
            String srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
            if(singleDimRelationPair.getMappedType() == 1 && !hasNumber.contains(srcNumber) && !preNumber.contains(srcNumber)){
                QFilter numberQf = new QFilter("number","=", srcNumber);
                // Each bcm_isbaseentlist record of this scheme with the same number becomes a
                // MappedDimItem keyed by its id, carrying the record's entitynumber.
                Map<Object, DynamicObject> baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", new QFilter[] {schemeQf, numberQf});
                for(Map.Entry<Object, DynamicObject> map : baseMap.entrySet()){
                    Long baseId = (Long) map.getKey();
                    DynamicObject baseDy = map.getValue();
                    MappedDimItem mdi = new MappedDimItem(baseId, srcNumber, srcNumber, baseDy.getString("entitynumber"));
                    sourceDimMap.put(baseId, mdi);
                }
            }
        }
        for(Map.Entry<Long, MappedDimItem>  aSource : sourceDimMap.entrySet()){
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * Reads every node of every model dimension and records member number -> leaf flag; a repeated
     * number keeps the last node's flag.
     */
    private void initMemberCollection() {
        memberCollection = new HashMap<>(16);
        List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(_ctx.getModel().p1);
        dimNumbs.forEach(number -> {
            Map<String, Boolean> members = new HashMap<>(16);
            MemberReader.getAllNodeByDimNum(number, _ctx.getModel().p2).forEach(node -> {
                Boolean b = members.put(node.getNumber(), node.isLeaf());
            });
            memberCollection.put(number, members);
        });
    }

    /**
     * Rows come back sorted by issinglemapentry.seq, so each dimmapid's list keeps that order, and
     * matchSingleMemMap's first-wins rule follows it.
     */
    private void initSingleMap() {

        singleMap = new HashMap<>(16);
        QFilter filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] col = BusinessDataServiceHelper.load( "bcm_issinglemap",selectField,new QFilter[]{filter},"issinglemapentry.seq");
        for (DynamicObject dot : col) {
            Long id = dot.getLong("dimmapid");
            singleMap.computeIfAbsent(id, k -> new ArrayList<>(10));
            List<DynamicObject> objs = singleMap.get(id);
            objs.add(dot);
        }
    }

    @Override
    public void execute() {
        // 记录各阶段耗时
        StringBuilder spendTimeMessage = new StringBuilder();
        // One stopwatch spans every stage; each appendSpendTimeMessage call after a stage adds
        // that stage's label to the message.
        StopWatch sw = new StopWatch();
        sw.start();


        // 调用数据整合开始前插件服务流
        callServiceflow(sw, spendTimeMessage);
        // 执行前处理逻辑
        beforeExecute();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));
        // 加载数据。
        IDataSet<IRow> ds = _provider.loadData();

        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business", new Object[0]));
        // The MATCHED flag is cleared before each row so that it reflects only the current row's
        // outcome; every row is matched with a new MappedRow(FALSE, FALSE).
        ds.forEach(row -> {
            _ctx.putCustomParam(MATCHED, false);
            //匹配逻辑。
            match(row, new MappedRow(Boolean.FALSE, Boolean.FALSE));
        });
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));
        // 输出。
        _output.output();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("输出到拓展数据表耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business", new Object[0]));
        // 执行后处理逻辑
        afterExecute();
        sw.stop();
        // The collected stage timings are left in the context for callers to read after execute
        // returns.
        _ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
    }

    /**
     * @Description 匹配
     * @Param [r, mappedRow]
     * @return void
     */
    @Override
    public void match(IRow r, MappedRow mappedRow) {
        // 目标值项。
        ValueItem valueItem = new ValueItem();

        // Shared with matchSingleMemMap: isIgnore turns true when the winning target is IGNORE,
        // and targetMemberExist turns false when a "*" target finds no member. Both are checked
        // only after every dimension is resolved.
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);

        // For each source key, finds the relation rows whose source item has that key and resolves
        // each of their target dimensions. Any unresolved dimension makes the method return at
        // once, so the row yields no value at all.
        for (Object key : allSourceKey) {
            for(Map.Entry<MappedDimItem, Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair>> rowKey : _ctx.getMappedRelation().getSingleMappedRelationPair().rowMap().entrySet() ){
                if(key.equals(rowKey.getKey().getMappedKey())){
                    for(Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()){

                        if(dimNumber.contains(dim.getKey().getMappedKey())){
                            // 维度编码转为小写后再取对应的源字段
                            String dimKey = lowerKeyMap.get(dim.getKey().getMappedKey());
                            if (null != mapkey.get(dimKey)) {
                                dimKey = mapkey.get(dimKey);
                            }
                            // A missing field value for any mapped dimension drops the whole row.
                            if (null != r.get(dimKey)) {

                                // Without a preloaded list, the rows are loaded for this one
                                // dimmapid. When none exist, addExtendsMap may supply rows from an
                                // inherited scheme, and the result is cached in singleMap, even if
                                // empty.
                                List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                if (null == issinglemap) {
                                    QFilter qf1 = new QFilter("schemeid", "=", _ctx.getSchema().p1)
                                            .and(new QFilter("dimmapid", "in", Long.valueOf(dim.getValue().getDimMappedId())));
                                    DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
                                    temp = addExtendsMap(temp, _ctx.getSchema().p1, dim.getValue().getDimMappedId());
                                    issinglemap = new ArrayList<>(temp.length);
                                    Collections.addAll(issinglemap, temp);
                                    singleMap.put(dim.getValue().getDimMappedId(), issinglemap);
                                }
                                // A false result means no configuration matched this value, so the
                                // row is abandoned.
                                if (!matchSingleMemMap(dimKey, issinglemap, r, valueItem, dim, flagMap)) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
            }

        }

        //未被屏蔽且目标成员存在时才输出
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
            Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
            _ctx.putCustomParam(MATCHED, true);
            // Values are grouped under the MappedRow key; the first value creates the list.
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());

            for (String fieldNumber : extendFields) {
                valueItem.setProperty(singleDimMap.get(fieldNumber), r.get(singleDimMap.get(fieldNumber)));
            }

            vl.addValue(valueItem);
        }
    }

    /**
     * Returns the given rows when there are any. Otherwise it looks up this dimmapid's attributes
     * in the "exAttrMap" context param, and a non-zero inheritancescheme leads to the bcm_isdimmap
     * with the same number in that scheme. Only the first such map is used, and its single-map
     * rows are returned.
     */
    private DynamicObject[] addExtendsMap(DynamicObject[] temp, Long schemeId, long dimMappedId) {
        if(temp.length>0){
            return temp;
        }
        Map<Long, Map<String, Object>> attrMap = (Map<Long, Map<String, Object>>) _ctx.getCustomParam("exAttrMap");
        Map<String, Object> map = attrMap.get(dimMappedId);
        Long id  = (Long) map.get("inheritancescheme");
        if(id==null||id.longValue()==0){
            return temp;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("scheme","=",id);
        qf.add("number","=",map.get("number"));
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qf.toArray());
        if(load==null||load.length==0){
            return temp;
        }
        QFilter qf1 = new QFilter("schemeid", "=", id)
                .and(new QFilter("dimmapid", "in", Long.valueOf(load[0].getLong("id"))));
        DynamicObject[] result = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
        return result;
    }


    /**
     * @Description 匹配成员的单点映射，屏蔽、匹配成员、匹配下一级
     * @Param [dimKey, issinglemap, r, valueItem, dim, flagMap]
     * @return boolean
     */
    protected boolean matchSingleMemMap(String dimKey, List<DynamicObject> issinglemap, IRow r,
                                        ValueItem valueItem, Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim, Map<String, Boolean> flagMap) {
        // Each configuration row merges its entry rows into one source item and gets a priority
        // from its scope. EQUALS with source "*" is LOW and other EQUALS is HIGH; RANGE is
        // BETWEEN, INCLUDE is IN and LIKE is LIKE, and any other scope gets 0. Only the first
        // matching configuration per priority is recorded, and the largest priority value wins.
        // For example, if an EQUALS "*" row and a LIKE row both match, the target of whichever has
        // the larger ValueItemPriorityEnum value is written.
        boolean matchSingle = false;

        //存同一映射关系下，多个单点配置对应的目标成员，根据优先级取最终目标成员
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        //源数据中该维度的值
        String v = (String) r.get(dimKey);

        for (DynamicObject isObject : issinglemap) {
            //取得 *号或从此类型的范围定义
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }


            //计算优先级
            int isPriority = 0;
            // sourceItem stays null when the configuration row has no entries; it is then treated
            // like a "*" source that matches any value.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                //等于*的场景定义为低优先级。
                isPriority = sourceItem != null && "*".equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }

            //同一优先级只取第一个匹配到的单点配置
            if (tempTargetMap.get(isPriority) == null) {
                // An empty source value ends matching with false, but only once a not-yet-filled
                // priority is reached, so the row is dropped.
                if(StringUtils.isEmpty(v)) {
                    return false;
                }
                //单点映射项匹配模糊，等操作，检查到了填填充值
                if (sourceItem != null && !"*".equals(sourceItem.getNumber())) {
                    // The filter chosen for the source item decides whether v satisfies the
                    // configured equality, range, inclusion or pattern.
                    if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, v, _ctx)) {//匹配到单点配置
                        //看单点类型,判断是忽略还是匹配成员。忽略只能等于，
                        String targetMemNum = isObject.getString("targmembnumber");
                        if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                            tempTargetMap.put(isPriority, IGNORE);
                        }else if ("*".equals(targetMemNum)) {
                            // A "*" target resolves to the target dimension member whose number
                            // equals the source value ignoring case; the empty string records that
                            // no such member exists.
                            IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
                            if(m!=null) {
                                tempTargetMap.put(isPriority, m.getNumber());
                            }else{
                                tempTargetMap.put(isPriority, "");
                            }
                        } else {
                            tempTargetMap.put(isPriority, targetMemNum);
                        }
                    }
                } else if (sourceItem == null || "*".equals(sourceItem.getNumber())) {
                    //* 完全匹配成员
                    String targetMemNum = isObject.getString("targmembnumber");
                    if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                        tempTargetMap.put(isPriority, IGNORE);
                    }else if ("*".equals(targetMemNum)) {
                        //无论*匹配任何结果，都是以源成员的编码获取目标的成员
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
                        if(m!=null) {
                            tempTargetMap.put(isPriority, m.getNumber());
                        }else{
                            tempTargetMap.put(isPriority, "");
                        }
                    } else {
                        tempTargetMap.put(isPriority, targetMemNum);
                    }
                }
            }
        }

        //目标成员取最高优先级的成员
        if (tempTargetMap.size() > 0) {
            // Map.Entry.comparingByKey picks the numerically largest priority, which is the
            // configuration with the highest precedence.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);

            }
            Map<String, String> singleDimMap = (Map<String, String>) _ctx.getCustomParam("singleDimMap");
            // The target number is written even when it is "" or IGNORE; the flags set above stop
            // such rows from being output in match.
            valueItem.setProperty(singleDimMap.get(dim.getKey().getNumber()), targetNumber);
            matchSingle = true;
        }

        // Stays false when no configuration matched, which makes match abandon the row.
        return matchSingle;
    }

    /**
     * Nothing runs after output for this service.
     */
    @Override
    protected void afterExecute() {

    }

    /**
     * 构建源对象项
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, Boolean.FALSE, Boolean.FALSE);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        // Rows are loaded by the extend-model provider in execute.
        return new XExtendDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        // Receives the context result filled by match when execute calls output.
        return new XExtendOutPut(_ctx);
    }

    @Override
    protected void beforeExecute() {
        // Keeps the parent's preprocessing, which execute runs after the service flow call.
        super.beforeExecute();
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return null;
    }
}
