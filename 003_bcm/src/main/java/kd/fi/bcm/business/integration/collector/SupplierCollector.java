/*
 * Reads cube data for a set of mapping models and turns it into flat row maps for fixed or dynamic
 * reports. collect2 runs one query whose filters come from all models' relations (getScopes,
 * doQuery), then rescans the whole result for each model. Each pass keeps rows that match every
 * dimension (match, matchDim) and sums or takes their values, dividing by the context rate unless
 * a no-conversion member is present. Models are then packed into rows, fixed ones directly and
 * floating ones through sequence suffixes and a Bloom-filter duplicate check.
 * initNotTransMemberSet must run before transTypeCheck, and initSequenceDim before appendSequence;
 * caches, counters and the filter live for the instance and are never cleared.
 */
package kd.fi.bcm.business.integration.collector;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.MappingModel;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integration.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.PeriodTypeEnum;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.enums.integration.RptSrcTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Holds per-run state, so one instance is meant for one collection: a second collect2 call would
 * see rows from the first in the Bloom filter, the sequence counters and the no-conversion set.
 */
public class SupplierCollector extends AbstractCollector {


    /**
     * Kept for the model, mapping models, dimension list, rate, precision and report flags read
     * throughout.
     */
    private IIntegrationContext ctx;
    /**
     * Created on first use in checkDynaRecordExists; mightContain can answer true for a key never
     * put (configured rate 0.001), and such a row is then treated as a duplicate.
     */
    private BloomFilter<String> dynaRowExistsFilter;
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Member names keyed "dimension|member", including the not-found messages; capped at 100
     * entries, so evicted names are loaded again.
     */
    private Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(100).build();
    /**
     * Dimension number to (member entity, dimension id), filled lazily by getDynamicName and never
     * bounded.
     */
    private Map<String, Pair<String, Long>> dim2ModelMap = new HashMap<>();


    /**
     * Entries are "dimension:member" for members whose data type is outside
     * default/currency/uncurrency; filled by initNotTransMemberSet.
     */
    private Set<String> notTransMemberSet = new HashSet<>();
    //按照场景、科目、变动类型、自定义维度的顺序判断
    private List<Pair<String, String>> notTransDimSort = null;
    /**
     * Handed to DataTypeUtil.getDataTypeThreadCache as its lookup map; being static it is shared
     * by every instance.
     */
    private static HashMap<String, DataTypeCacheInfo> dataTypeMap = new HashMap<>(16);


    public SupplierCollector(IIntegrationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * This collector returns nothing here; its output comes from collect2.
     */
    @Override
    public Map<String, Object> collect() {
        return null;
    }

    @Override
    public Object collect2() {
        // One map per output record, filled in the packing loop after all models are collected.
        List<Map<String, Object>> table = new ArrayList<>();
        beforeCollect();//收集预处理

        List<MappingModel> models = ctx.getMappingModel();
        // With no mapping models the method returns null instead of an empty list.
        if (models.isEmpty()) {
            //没有配置映射关系
            return null;
        }
        // Queried once; every model below rescans this same result set.
        MDResultSet data = doQuery(ctx);
        log.info(String.format("[%s]查询出%d条记录,", ctx.getParam().getCustomParam().get("orgIntemapping"), data.getFetchSize()));
        String valueColName = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String floatTxtval = null;
        String DynaItemKey = null;
        String myCompany = null;
        boolean isNumber = true;
        // Conversion happens only when the rate is above 1, e.g. rate 100 turns 12345 into 123.45;
        // a rate of 1 or less leaves values unchanged.
        boolean willBeTransVal = ctx.getRate().compareTo(BigDecimal.ONE) > 0;
        if (willBeTransVal) {
            initNotTransMemberSet();//如果要转换本位币,先把不用转换的成员组合放入缓存，用于对比，见方法的备注
        }
        if (isDynaRpt()) {
            initSequenceDim();//初始化动态明细表序时簿维度和成员
        }
        // -1 means undecided, 0 keep the value, 1 divide by the rate; reset per model and fixed by
        // that model's first numeric matching row.
        int transFlag = -1;
        //按指标遍历，再遍历绑定映射关系，累积计算指标的值
        for (MappingModel model : models) {
            BigDecimal amount = BigDecimal.ZERO;
            String txt = null;
            // Rewinds so each model sees every row from the start.
            data.beforeFirst();
            transFlag = -1;
            while (data.next()) {
                // Rows with no value are skipped before the more costly match.
                if (Objects.isNull(data.getRow().getOriginalValue(valueColName))
                        || !match(model, data.getRow())) {
                    continue;
                }
                isNumber = true;
                String sequenceVal = null;
                if (data.getRow().getOriginalValue(valueColName) instanceof Number) {
                    // With zero filtering on, a zero row neither adds to a total nor becomes a
                    // dynamic item.
                    if (ctx.getIsFilterZero() && data.getRow().getBigDecimal(valueColName).compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // A multi-value model keeps each row's own value; otherwise matching rows are
                    // summed, e.g. 10 and 5 give 15.
                    amount = model.isMultiValModel()
                            ? data.getRow().getBigDecimal(valueColName)
                            : amount.add(data.getRow().getBigDecimal(valueColName));
                } else {
                    //文本值按数据类型处理，日期统一格式
                    Map<String,String> dim2Members = getDim2MembersMap(data.getRow(),ctx.getDimAll());
                    // The data type comes from the row's full member combination, so text of a
                    // date type is normalised to yyyy-MM-dd.
                    DataTypeEnum dataType = DataTypeUtil.getDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                    if (DataTypeEnum.DATETP == dataType){
                        try {
                            Date date = DateTimeUtils.parseStrDate(data.getRow().getString(valueColName));
                            txt = DateTimeUtils.format(date, "yyyy-MM-dd");
                        } catch (ParseException e) {
                            // An unparseable date keeps the raw text.
                            txt = data.getRow().getString(valueColName);
                        }
                    }else {
                        txt = data.getRow().getString(valueColName);
                    }
                    isNumber = false;
                }
                //表间浮动点
                if (model.getIsfloat() && StringUtils.isNotEmpty(model.getfloatTxtItem())) {
                    // Floating text member for this row, later resolved to a name in
                    // genNewDynaRptFloatTxtRowInfo.
                    floatTxtval = data.getRow().getString(model.getfloatTxtItem());
                    model.setTxtvalue(floatTxtval);
                }
                //表内动态点
                if (model.getIsfloat() && StringUtils.isNotEmpty(model.getFloatItem())) {
                    // Dynamic item key for this row, used as the record key or to build its name.
                    DynaItemKey = data.getRow().getString(model.getFloatItem());
                    model.setDynaItemKey(DynaItemKey);
                }
                //内部往来
                if (ctx.isInterExch()) {
                    model.setMyCompany(data.getRow().getString("MyCompany"));
                    myCompany = data.getRow().getString("MyCompany");
                }
                //根据第一条金额记录判断是否要转换
                if (willBeTransVal && isNumber && transFlag == -1) {
                    transFlag = transTypeCheck(data.getRow());
                }
                // Set only for dynamic reports whose model has a sequence dimension; otherwise
                // sequenceVal stays null.
                if (StringUtils.isNotEmpty(sequenceDimNum)) {
                    sequenceVal = data.getRow().getString(sequenceDimNum);
                }
                if (model.isMultiValModel()) {
                    // Each matching row becomes a separate dynamic item carrying its key, text
                    // member, own company and sequence member.
                    model.addDynaItem(DynaItemKey, isNumber ?
                                    (transFlag == 1 ? transValue(amount) : amount) : txt, floatTxtval,
                            ctx.isInterExch() ? myCompany : null, sequenceVal);
                } else {
                    // Overwritten on every matching row, so the final value is the total after the
                    // last row, converted when transFlag is 1.
                    model.setValue(isNumber ? (transFlag == 1 ? transValue(amount) : amount) : txt);
                }
            }
        }
        afterCollect();//收集后处理
        // Positions come from the first model's member list and are used to read members of every
        // model, so all models must share that order.
        Map<String, Integer> dimIndexMap = new HashMap<>(models.get(0).getMembers().size());
        for (int i = 0; i < models.get(0).getMembers().size(); i++) {
            dimIndexMap.put(models.get(0).getMembers().get(i).p1, i);
        }
        //表间处理
        for (MappingModel model : models) {
            Object value = model.getValue();
            // Totals that came out zero are dropped when zero filtering is on.
            if (value instanceof BigDecimal && ctx.getIsFilterZero() && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The null check below applies only to fixed models; floating models are packed even
            // without a value.
            if (model.getIsfloat()) {//表间和动态点的参考
                packDynaRptRowInfo(table, model, dimIndexMap);
            } else {
                if (value == null) {
                    continue;//去掉没有结果值的记录
                }
                packFixedRptRowInfo(table, model, dimIndexMap);
            }
        }
        return table;
    }
     /**
      * Maps each dimension to this row's member, as the data type lookup expects.
      */
     private Map<String,String> getDim2MembersMap(Row row ,List<String> allDim){
         Map<String,String> dim2Members = new HashMap<>(allDim.size());
         allDim.forEach(dim->{
            dim2Members.put(dim,row.getString(dim));
         });
         return dim2Members;
     }

    /**
     * Divides by the rate at the context precision with HALF_UP, e.g. 1000 / 3 at precision 2
     * gives 333.33.
     */
    private BigDecimal transValue(Object val) {
        BigDecimal bg;
        if (val instanceof BigDecimal) {
            bg = (BigDecimal) val;
        } else
            bg = new BigDecimal(val.toString());

        return bg.divide(ctx.getRate(), ctx.getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * 折本位币时,如果其中一个维度成员在不折本位币的名单库中，就标识不需要折本位币
     * @param row
     * @return
     */
    private int transTypeCheck(Row row) {
        // Keys use the same "dimension:member" form as initNotTransMemberSet, e.g. "Account:1001";
        // any single hit means the row is not converted.
        for (Pair<String, String> p : notTransDimSort) {//遍历顺序：场景、科目、变动类型、自定义维度
            if (notTransMemberSet.contains(p.p1 + ":" + row.getString(p.p1))) {
                return 0;
            }
        }
        return 1;
    }

    private void initNotTransMemberSet() {
        // User-defined dimensions of the model in dseq order, appended after scene, account and
        // change type.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache("bcm_dimension"
                , "number,membermodel", new QFBuilder()
                        .add("membermodel", "=", "bcm_userdefinedmembertree").add("model", "=", ctx.getModel().p1).toArray(), "dseq asc");
        // The dimension list is rebuilt on each call, while notTransMemberSet is only added to.
        notTransDimSort = new ArrayList<>();
        notTransDimSort.add(Pair.onePair(PresetConstant.SCENE_DIM, "bcm_scenemembertree"));
        notTransDimSort.add(Pair.onePair(PresetConstant.ACCOUNT_DIM, "bcm_accountmembertree"));
        notTransDimSort.add(Pair.onePair(PresetConstant.CHANGETYPE_DIM, "bcm_changetypemembertree"));
        dimMap.values().forEach(e -> notTransDimSort.add(Pair.onePair(e.getString("number"), e.getString("membermodel"))));
        //不折本位币的定义应该是：把不用折本位币的维度成员放进对比名单库，
        //后续只要某个维度成员属于该名单库，那么这条数据就不用折本位币，便于查询
        Object[] dataType = Arrays.asList(DataTypeEnum.DEFAULT.index,
                DataTypeEnum.CURRENCY.index, DataTypeEnum.UNCURRENCY.index).toArray();
        // For each dimension's member entity, members whose datatype is not one of the three
        // listed are recorded as not converted.
        notTransDimSort.forEach(d -> {
            Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(d.p2,
                    "number", new QFBuilder().add("datatype", "not in", dataType)
                            .add("model", "=", ctx.getModel().p1).toArray(), "dseq asc");
            members.values().forEach(m -> notTransMemberSet.add(d.p1 + ":" + m.getString("number")));
        });
    }


    /**
     * 打包动态明细表行对象信息
     * @param table
     * @param model
     * @param dimIndexMap
     */
    private void packDynaRptRowInfo(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap) {
        // Multi-value models emit one record per collected item; a null item list emits nothing.
        if (model.isMultiValModel()) {
            if (model.getMultiDynaItems() != null) {
                model.getMultiDynaItems().forEach(dItem -> {
                            // Returning here skips only the current item.
                            if (ctx.getIsFilterZero() && dItem.getValue() instanceof BigDecimal &&
                                    ((BigDecimal) dItem.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                                return;//过滤掉零
                            }
                            // The model is reused as a carrier: each item's fields are copied onto
                            // it before building, so afterwards it holds the last item's values.
                            model.setValue(dItem.getValue());
                            model.setDynaItemKey(dItem.getDynaItemKey());
                            model.setTxtvalue(dItem.getFloatTxt());
                            model.setMyCompany(dItem.getMyCompany());
                            model.setSequence(dItem.getSequence());
                            doBuiltDynaRecord(table, model, dimIndexMap);
                        }
                );
            }
        } else {
            doBuiltDynaRecord(table, model, dimIndexMap);
        }
    }

    //序时簿维度和成员，用于给动态点名称追加序号
    private String sequenceDimNum = null;
    private String sequenceMembNum = null;

    /**
     * Finds the model's non-leaf member flagged isseq; when none exists both fields stay null and
     * no sequence suffixes are added.
     */
    private void initSequenceDim() {
        boolean isTrue = true;
        boolean isFalse = false;
        DynamicObject sequenceDim = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "dimension.number,number",
                new QFBuilder().add("model", "=", ctx.getModel().p1).add("isleaf", "=", isFalse).add("isseq", "=", isTrue).toArray());
        sequenceDimNum = sequenceDim == null ? null : sequenceDim.getString("dimension.number");
        sequenceMembNum = sequenceDim == null ? null : sequenceDim.getString("number");
    }

    /**
     * Always builds the value record first, then possibly a second text record for the floating
     * text member.
     */
    private void doBuiltDynaRecord(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap) {
        packDynaRptRowBodyInfo(table, model, dimIndexMap);//打包动态点和表间信息
        genNewDynaRptFloatTxtRowInfo(table, model, dimIndexMap);//如果结果是浮动点的文本，生成两条记录
    }

    /***
     * 打包普通表其他信息
     * @param table
     * @param model
     * @param dimIndexMap
     */
    private void packFixedRptRowInfo(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap) {
        // Fixed records carry no dynamic key, name or text and always use data type 1 with the
        // model's value as amount.
        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, model, dimIndexMap);
        row.put("fdynaitemkey", null);
        row.put("ftext", null);
        row.put("fdatatype", 1);
        row.put("famount", model.getValue());
        row.put("fdynaItemname", null);
        table.add(row);
    }

    private void packRowCommonInfo(Map<String, Object> row, MappingModel model, Map<String, Integer> dimIndexMap) {
        // A fresh id per record, so headpk never makes two records equal in the duplicate hash.
        row.put("headpk", GlobalIdUtil.genStringId());
        // Every dimension read here except ReportType must exist in dimIndexMap, since
        // getSrcMember unboxes its index.
        row.put("fcompany", getSrcMember(dimIndexMap, model, "Entity"));
        row.put("fcurrency", getSrcMember(dimIndexMap, model, "Currency"));
        row.put("frptitem", getSrcMember(dimIndexMap, model, "RptItem"));
        row.put("fyear", getSrcMember(dimIndexMap, model, "Year"));
        row.put("fperiod", getSrcMember(dimIndexMap, model, "Period"));
        row.put("fperiodtype", PeriodTypeEnum.getEnum(getSrcMember(dimIndexMap, model, "ReportPeriod")).getValue());
        // Without a ReportType dimension the source type falls back to GROUPCOMMREPORT.
        row.put("frptsrctype", RptSrcTypeEnum.getEnum(dimIndexMap.containsKey("ReportType") ?
                getSrcMember(dimIndexMap, model, "ReportType") : "GROUPCOMMREPORT").getValue());
        row.put("fdataelement", getSrcMember(dimIndexMap, model, "DataElement"));
        // Own company number and name are filled only for inter-company collection; the name is
        // looked up as a source member of MyCompany.
        row.put("fisInterexch", ctx.isInterExch() ? 1 : 0);
        row.put("fownnumber", ctx.isInterExch() ? model.getMyCompany() : null);
        row.put("fownname", ctx.isInterExch() ? getDynamicName(model, "MyCompany", model.getMyCompany(), true,
                dimIndexMap, null) : null);
    }

    /**
     * 打包动态表行的的动态点信息
     * @param table
     * @param model
     * @param dimIndexMap
     * @param datatype
     * @return
     */
    private Map<String, Object> packDynaRptRowCommondBodyInfo(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap, int datatype) {
        // Data type 1 marks numeric records and 3 text records, as chosen by the callers.
        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, model, dimIndexMap);
        row.put("fdatatype", datatype);
        // When the floating dimension is not compared, the data member itself is the key;
        // otherwise the mapped member of the relation's dimension is used.
        boolean hasNotMembMapped2Eas = model.isDontCompare(model.getFloatItem());
        String targMembNum = hasNotMembMapped2Eas ? model.getDynaItemKey() :
                getSrcMember(dimIndexMap, model, model.getRelations().get(model.getFloatItem()).getDim());
        row.put("fdynaitemkey", targMembNum);
        //同一动态点存在多个序时簿成员时追加序号，避免唯一值重复
        String appendSequence = appendSequence(model);
        // With a sequence suffix the name becomes unique, e.g. "Cash" with counter 2 gives
        // "Cash@2", and that name replaces the key.
        String targMembNam = getDynamicName(model, model.getFloatItem(), model.getDynaItemKey(), hasNotMembMapped2Eas,
                dimIndexMap, targMembNum) + appendSequence;//有序号就重写可以保存到表的名称
        row.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : targMembNum);
        row.put("fdynaitemname", targMembNam);
        return row;
    }

    //Table([动态点+浮动点],[序号],[序号]物化对象)
    private Table<String, String, SquenceCounter> sequenceTable = HashBasedTable.create();

    private String appendSequence(MappingModel model) {
        // Suffixes apply only when the record has a sequence member that isMatchedAndIsLeaf
        // accepts for the sequence dimension and member.
        if (StringUtils.isNotEmpty(model.getSequence())
                && model.isMatchedAndIsLeaf(sequenceDimNum, model.getSequence(), sequenceMembNum, ctx)) {
            String rowKey = model.getFloatItem() + model.getDynaItemKey();
            SquenceCounter counter = sequenceTable.get(rowKey, model.getSequence());
            if (counter == null) {//新建一个序号计数器
                counter = new SquenceCounter();
                if (sequenceTable.row(rowKey).size() > 0) {
                    // A new counter takes the number of sequence members already seen for this
                    // key: first A gets 0 (no suffix), then B gets 1 ("@1"), C gets 2 ("@2"), and
                    // A again keeps 0.
                    counter.setSequence(sequenceTable.row(rowKey).size());
                }
                sequenceTable.put(rowKey, model.getSequence(), counter);
            }
            return counter.sequence == 0 ? "" : String.format("@%d", counter.sequence);
        } else
            return "";
    }

    /**
     * Joins the record's identifying fields in a fixed order, leaving out name, text and amount.
     */
    private String sugerKey(Map<String, Object> row) {
        String key = new StringBuilder().append(row.get("fcompany")).append(row.get("fcurrency")).append(row.get("frptitem"))
                .append(row.get("fyear")).append(row.get("fperiod")).append(row.get("fperiodtype")).append(row.get("frptsrctype"))
                .append(row.get("fdataelement")).append(row.get("fisInterexch")).append(row.get("fdynaitemkey"))
                .append(row.get("fdatatype")).append(row.get("fownnumber")).append(row.get("fownname")).toString();
        return key;
    }

    /**
     * Read directly through its field in appendSequence; only setSequence writes it.
     */
    protected static class SquenceCounter {
        private int sequence = 0;

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * 处理结果值是动态点的文本的情况
     * @param table
     * @param model
     * @param dimIndexMap
     */
    private void genNewDynaRptFloatTxtRowInfo(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap) {
        // Only numeric records with a floating text item get this extra text record.
        if (!StringUtils.isEmpty(model.getfloatTxtItem())
                && model.getValue() instanceof Number) {
            Map<String, Object> row = packDynaRptRowCommondBodyInfo(table, model, dimIndexMap, 3);
            // The check runs before ftext and famount are set, so both read as null in the hash
            // and records differing only in text count as one.
            if (checkDynaRecordExists(row)) {
                return;
            }
            // The text is the source-member name of the floating text member.
            row.put("ftext", getDynamicName(model, model.getfloatTxtItem(), model.getTxtvalue(), true,
                    dimIndexMap, null));
            row.put("famount", null);
            table.add(row);
        } else
            return;
    }

    private void packDynaRptRowBodyInfo(List<Map<String, Object>> table, MappingModel model, Map<String, Integer> dimIndexMap) {
        // Numeric values go to famount with data type 1; anything else, null included, goes to
        // ftext with data type 3.
        Map<String, Object> row = packDynaRptRowCommondBodyInfo(table, model, dimIndexMap, model.getValue() instanceof Number ? 1 : 3);
        row.put("ftext", model.getValue() instanceof Number ? null : model.getValue());
        row.put("famount", model.getValue() instanceof Number ? model.getValue() : null);
        // Repeats are logged with the scheme's second value and not added.
        if (!checkDynaRecordExists(row)) {
            table.add(row);
        } else {
            log.info(String.format("方案%s存在重复记录%s", ctx.getScheme().p2, row.toString()));
        }
    }

    /**
     * Names are cached by source dimension and member only; source lookups go dimension, member
     * entity, name, and target lookups use the relation's target entity with dimMembNum.
     */
    private String getDynamicName(MappingModel model, String srcDimNum, String srcMembNumb,
                                  boolean isGetSrc, Map<String, Integer> dimIndexMap, String dimMembNum) {
        try {
            return cache.get(srcDimNum + "|" + srcMembNumb, () -> {
                if (isGetSrc) {
                    if (!dim2ModelMap.containsKey(srcDimNum)) {
                        // An unknown dimension leaves dimDyna null, the loader throws, and the
                        // catch below returns the not-found message.
                        DynamicObject dimDyna = QueryServiceHelper.queryOne("bcm_dimension", "membermodel,id", new QFBuilder()
                                .add("model", "=", ctx.getModel().p1).add("number", "=", srcDimNum).toArray());
                        dim2ModelMap.put(srcDimNum, Pair.onePair(dimDyna.getString("membermodel"), dimDyna.getLong("id")));
                    }
                    Pair<String, Long> membermodel = dim2ModelMap.get(srcDimNum);
                    DynamicObject dyna =
                            QueryServiceHelper.queryOne(membermodel.p1, "name", new QFBuilder()
                                    .add("dimension", "=", membermodel.p2).add("number", "=", srcMembNumb).toArray());
                    if (dyna != null) {
                        return dyna.getString("name");
                    }
                } else {
                    String targDimEntity = model.getRelations().get(srcDimNum).getTargDimEntity();
                    if (StringUtils.isNotEmpty(targDimEntity)) {
                        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(targDimEntity, "name",
                                new QFBuilder().add("number", "=", dimMembNum).toArray());
                        if (dyna != null) {
                            return dyna.getString("name");
                        }
                    }
                }
                // A miss returns a localised not-found message, which the cache keeps like a real
                // name.
                if (isGetSrc) {
                    return String.format(ResManager.loadKDString("找不到维度[%1$s]源成员[%2$s]对应名称",
                            "SupplierCollector_0", "fi-bcm-business", new Object[0]), srcDimNum, srcMembNumb);
                } else {
                    return String.format(ResManager.loadKDString("找不到维度[%1$s]目标成员[%2$s]对应名称",
                            "SupplierCollector_1", "fi-bcm-business", new Object[0]), srcDimNum, dimMembNum);
                }
            });
        } catch (ExecutionException | UncheckedExecutionException e) {
            if (isGetSrc) {
                return String.format(ResManager.loadKDString("找不到维度[%1$s]源成员[%2$s]对应名称",
                        "SupplierCollector_0", "fi-bcm-business", new Object[0]), srcDimNum, srcMembNumb);
            } else {
                return String.format(ResManager.loadKDString("找不到维度[%1$s]目标成员[%2$s]对应名称",
                        "SupplierCollector_1", "fi-bcm-business", new Object[0]), srcDimNum, dimMembNum);
            }
        }
    }

    private boolean checkDynaRecordExists(Map<String, Object> row) {
        if (dynaRowExistsFilter == null) {
            // Sized for one million records; the hash joins all identifying fields plus name, text
            // and amount.
            dynaRowExistsFilter = BloomFilter.create(Funnels.stringFunnel(Charset.defaultCharset()), 1000000, 0.001f);
        }
        String hashStr = new StringBuilder()
                .append(row.get("fcompany"))
                .append(row.get("fcurrency"))
                .append(row.get("frptitem"))
                .append(row.get("fyear"))
                .append(row.get("fperiod"))
                .append(row.get("fperiodtype"))
                .append(row.get("frptsrctype"))
                .append(row.get("fdataelement"))
                .append(row.get("fisInterexch"))
                .append(row.get("fdynaitemkey"))
                .append(row.get("fdynaitemname"))
                .append(row.get("fdatatype"))
                .append(row.get("fownnumber"))
                .append(row.get("fownname"))
                .append(row.get("ftext"))
                .append(row.get("famount")).toString();
        // First sight records the key and returns false; any later identical record returns true.
        boolean isExists = dynaRowExistsFilter.mightContain(hashStr);
        if (!isExists) {
            dynaRowExistsFilter.put(hashStr);
        }
        return isExists;

    }

    private String getSrcMember(Map<String, Integer> dimIndexMap, MappingModel model, String srcDim) {
        // The member number is the second value of the pair at that dimension's position.
        return model.getMembers().get(dimIndexMap.get(srcDim)).p2;
    }

    private void log(Row row, Object value) {
    }

    /***
     * 判断行是否匹配规则
     * @param model
     * @param row
     * @return true：匹配 false：不匹配
     */
    private boolean match(MappingModel model, Row row) {
        // A row matches only if every dimension passes matchDim; the first failure stops the scan.
        for (String d : ctx.getDimAll()) {
            if (!this.matchDim(model, row, d)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchDim(MappingModel model, Row row, String dim) {
        String member = row.getString(dim);
        RelationModel relation = model.getRelations().get(dim);
        // A dimension without a relation accepts every member.
        if (relation == null) { //没有源成员,维度全部选中
            return true;
        }
        List<String> srcMembers = relation.getSrcMembers();
        //如果不做比较，那么表间和动态点进行补充判断
        if (model.getIsfloat() && dim.equals(model.getFloatItem()) && model.isDontCompare(model.getFloatItem())) {
            // Not-compared floating dimensions defer to the model, which keeps only leaf members.
            return model.isMatch(member, ctx, true);//只保存动态点的叶子节点
        }
        if (model.getIsfloat() && dim.equals(model.getfloatTxtItem()) && model.isDontCompare(model.getfloatTxtItem())) {
            return model.isMatch(member, ctx, false);
        }
        //动态明细表的源默认维度默认保存所有维度成员，不仅仅保存是叶子成员的
        if (model.isDontCompare(dim) && isDynaRpt() && !model.isleaf(dim, srcMembers.get(0), ctx) && !ctx.getSrcDefaultDims().contains(dim)
                || "MyCompany".equals(dim) && model.isDontCompare(dim)) {
            return model.isleaf(dim, row.getString(dim), ctx);//只保存动态点的叶子节点
        }
        switch (relation.getRelation()) {
            case Equal:
                // Equal compares against the first source member only.
                if (!srcMembers.get(0).equals(member))
                    return false;
                break;

            case In:
                if (!srcMembers.contains(member))
                    return false;
                break;

            case Between:
                String small = srcMembers.get(0);
                String big = srcMembers.get(1);
                // Bounds are swapped when given in reverse, and comparison is by string, inclusive
                // at both ends.
                if (small.compareTo(big) > 0) {
                    String temp = big;
                    big = small;
                    small = temp;
                }
                // String order means "1001" to "1100" accepts "1050" and also "10500".
                if (!(small.compareTo(member) <= 0 && big.compareTo(member) >= 0)) {
                    return false;
                }
                break;

            case Like: {
                // Like is a plain substring test on the member number.
                if (member.indexOf(srcMembers.get(0)) == -1) {
                    return false;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    //收集预处理
    private void beforeCollect() {
    }

    //收集后处理
    private void afterCollect() {
    }

    private MDResultSet doQuery(IIntegrationContext ctx) {
        // Queries the cube named by the model's second value, selecting every dimension and the
        // money measure, filtered by the scopes below.
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getDimAll().toArray(new String[0]));
        sql.addMeasures(getMeasures());
        this.getScopes().forEach(e -> sql.addFilter(e.p1, e.p2));
        log.warn(String.format("采集(bizId:%s)查询olap sql-->%s", ctx.getParam().getCustomParam().get("orgIntemapping"), sql.toString()));
        return OlapServiceHelper.queryData(sql);
    }

    /***
     * {@link SupplierCollector#doQuery} 的备用版本
     * @param sql
     * @return
     */
    protected MDResultSet queryInterExchData(SQLBuilder sql) {
        // With no outside organisations an empty result is returned and no query runs.
        Pair<String[], String[]> orgPair = getInsideOrgsAndOutSideOrgs();
        if (orgPair == null) {
            return new MDResultSet();
        }
        handleScopes(sql, orgPair);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        return rs;
    }

    private void handleScopes(SQLBuilder sql, Pair<String[], String[]> orgPair) {
        this.getScopes().forEach(e -> {
            // Entity is limited to the inside organisations, and process and internal company are
            // both fixed to IRpt; other scopes pass through.
            if (e.p1.equals(PresetConstant.ENTITY_DIM)) {
                sql.addFilter(e.p1, orgPair.p1);
            } else if (e.p1.equals(PresetConstant.PROCESS_DIM)) {
                sql.addFilter(e.p1, "IRpt");
            } else if (e.p1.equals(PresetConstant.INTERNALCOMPANY_DIM)) {
                sql.addFilter(e.p1, "IRpt");
            } else {
                sql.addFilter(e.p1, e.p2);
            }
        });
    }

    /***
     * p1:第一个集合为内部组织，
     * p2:第二个为外部组织
     * <p>
     * 供内部往来采集时候使用
     * @param
     * @return
     */
    private Pair<String[], String[]> getInsideOrgsAndOutSideOrgs() {
        Set<String> insideOrgs = new HashSet<>();
        // Only the first organisation of the context counts as inside.
        insideOrgs.add(ctx.getOrgNumbers().get(0));
        Set<String> outsideOrgs = queryOutSideOrgs(insideOrgs);
        outsideOrgs.addAll(queryOutSideOfModelOrgs());
        if (outsideOrgs.isEmpty()) {
            return null;
        }
        return Pair.onePair(insideOrgs.toArray(new String[]{}), outsideOrgs.toArray(new String[]{}));
    }

    /**
     * Leaf entity members other than the inside ones, excluding shared storage and exchange-rate
     * entities.
     */
    private Set<String> queryOutSideOrgs(Set<String> insideOrgs) {
        boolean isTrue = true;
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModel().p1);
        qf.add("number", "not in", insideOrgs.toArray());
        qf.add("isleaf", "=", isTrue);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());//非共享、非汇率的实体
        qf.add("isexchangerate", "=", 0);
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_entitymembertree", "number", qf.toArray());
        Set<String> outsideOrgs = new HashSet<>();
        coll.forEach(e -> outsideOrgs.add(e.getString("number")));
        return outsideOrgs;
    }

    private Set<String> queryOutSideOfModelOrgs() {
        boolean isTrue = true;
        Set<String> outsideOrgs = new HashSet<>();
        //获得内部公司维度下的外部实体命名为ICOEntity的父节点
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_icmembertree",
                "longnumber", new QFBuilder().add("model", "=", ctx.getModel().p1)
                        .add("number", "=", "ICOEntity").toArray());
        // Without an ICOEntity member in the internal company tree there are no outside
        // organisations from it.
        if (dyna == null) {
            return outsideOrgs;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModel().p1);
        qf.add("isleaf", "=", isTrue);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());//非共享的外部实体
        // Matches leaf, non-shared members whose long number is like the parent's long number
        // followed by '!'.
        qf.add("longnumber", "like", dyna.getString("longnumber") + '!');
        QueryServiceHelper.query("bcm_icmembertree", "number", qf.toArray())
                .forEach(d -> outsideOrgs.add(d.getString("number")));
        return outsideOrgs;
    }

    private String[] getMeasures() {
        // Money is the only measure, the same field collect2 reads values from.
        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    private Collection<Pair<String, String[]>> getScopes() {
        // key -> Dim Name, [] -> member Numbers
        Map<String, Pair<String, String[]>> scope = new HashMap<>();
        Map<String, Map<String, Set<String>>> dimScope = new HashMap<>();
        // The first model alone drives the not-compared and leaf checks in the pruning step below.
        MappingModel model = ctx.getMappingModel().get(0);
        ctx.getDimAll().forEach(d -> {
            Map<String, Set<String>> combineMap = new HashMap<>();
            ctx.getMappingModel().forEach((m) -> {
                if (m != null && m.getRelations() != null) {
                    // combineFilter folds each model's relation for dimension d into combineMap,
                    // whose keys are compared below against relation numbers.
                    IntegrationUtil.combineFilter(m.getRelations().get(d), combineMap);
                }
            });
            Set<String> containSet = new HashSet<>();
            containSet.add("MyCompany");
            // MyCompany is left unfiltered when one of its member sets is exactly {"MyCompany"}.
            if (!"MyCompany".equals(d) || ("MyCompany".equals(d) && !combineMap.values().contains(containSet))) {
                dimScope.put(d, combineMap);
            }
        });
        dimScope.forEach((h, i) -> {
            i.forEach((k, v) -> {
                // Equal and In members are used as they are; Between and Like sets gain the
                // matching member numbers from the dimension's member entity.
                if (!RelationEnum.Equal.getNumber().equals(k) && !RelationEnum.In.getNumber().equals(k)) {
                    if (RelationEnum.Between.getNumber().equals(k)) {
                        QFBuilder qfbuilder = new QFBuilder();
                        v.forEach((m) -> {
                            //如果值包含分隔符，把值根据分隔符转换成QFilter对象
                            if (m.indexOf(':') > 0) {
                                String[] arr = m.split(String.valueOf(':'));
                                String small = arr[0];
                                String big = arr[1];
                                String temp = null;
                                if (big.compareTo(small) < 0) {
                                    temp = big;
                                    big = small;
                                    small = temp;
                                }
                                qfbuilder.or(new QFilter("number", "<=", big).and("number", ">=", small));
                            }
                        });
                        if (qfbuilder.size() > 0) {
                            DynamicObjectCollection col = QueryServiceHelper.query(IntegrationUtil.getDimMembEntityNumByDimNum(h),
                                    "id, number", qfbuilder.toArray());
                            col.forEach(e -> v.add(e.getString("number")));
                        }
                    } else if (RelationEnum.Like.getNumber().equals(k)) {
                        QFBuilder qfbuilder = new QFBuilder();
                        // Each Like value matches anywhere in the number, as in "%1001%".
                        v.forEach((m) -> qfbuilder.or(new QFilter("number", "like", "%" + m + "%")));
                        if (qfbuilder.size() > 0) {
                            DynamicObjectCollection col = QueryServiceHelper.query(IntegrationUtil.getDimMembEntityNumByDimNum(h),
                                    "id, number", qfbuilder.toArray());
                            col.forEach(e -> v.add(e.getString("number")));
                        }
                    }
                }
            });
        });
        ctx.getDimAll().forEach(d -> {
            Map<String, Set<String>> members = dimScope.get(d);
            Set<String> allMembers = new HashSet<>();
            if (members != null && members.size() > 0) {
                members.values().forEach(e -> {
                    e.forEach(m -> allMembers.add(m));
                });
            }
            // All relation sets are merged; a dimension with none is filtered to IRpt and CS for
            // Process, or to its short number plus "None", e.g. "AT" gives "ATNone".
            if (allMembers.size() > 0) {
                scope.put(d, Pair.onePair(d, allMembers.toArray(new String[0])));
            } else {
                if (PresetConstant.PROCESS_DIM.equals(d)) {
                    scope.put(d, Pair.onePair(d, new String[]{"IRpt", "CS"}));
                } else {
                    String member = ctx.getDimShortNumberMapped().get(d) + "None";
                    scope.put(d, Pair.onePair(d, new String[]{member}));
                }
            }
        });
        //查询时的优化：过滤掉维度为为不比较、而且成员等于维度的非序时簿
        Iterator<Map.Entry<String, Pair<String, String[]>>> it = scope.entrySet().iterator();
        boolean isDynaRpt = isDynaRpt();
        boolean isDynaCslRpt = isDynaCslRpt();
        log.info(String.format("[%s]scope-modify-before[%s],", ctx.getParam().getCustomParam().get("orgIntemapping"),scope.values().toString()));
        Set<String> sets = new HashSet<>();
        while (it.hasNext()) {
            Map.Entry<String, Pair<String, String[]>> entry = it.next();
            Pair<String, String[]> p = entry.getValue();
            // 过滤掉维度为为不比较、而且成员等于维度的非序时簿
            if (isDynaRpt && (p.p2.length == 1 && p.p1.equals(p.p2[0]) || model.isDontCompare(p.p1)
                    && p.p2.length == 1 && !model.isleaf(p.p1, p.p2[0], ctx) && !ctx.getSrcDefaultDims().contains(p.p1))
                    || isDynaCslRpt && p.p1.equals("MyCompany") && p.p2.length == 1) {
                it.remove();
            }
            //查询时的优化：如果是动态点且方案设置为叶子成员，那么要把非叶子成员过滤掉
            else if (isDynaRpt && (p.p1.equals(model.getfloatTxtItem())
                    || p.p1.equals(model.getFloatItem()) || model.isDontCompare(p.p1))
                    && p.p2.length > 1) {
                for (String pNum : p.p2) {
                    Set<String> numbers = model.getLeafMembs(p.p1, pNum, ctx);
                    if (numbers.size() > 0) {
                        sets.addAll(numbers);
                    } else if (model.isleaf(p.p1, pNum, ctx)) {//如果是叶子节点，就放进去
                        sets.add(pNum);
                    }
                }
                if (sets.size() > 0) {
                    entry.setValue(Pair.onePair(p.p1, sets.toArray(new String[0])));
                }
                // The set is shared across entries, so it is cleared after each use.
                sets.clear();
            }
        }
        log.info(String.format("[%s]scope-modify-after[%s],", ctx.getParam().getCustomParam().get("orgIntemapping"),scope.values().toString()));
        return scope.values();
    }

    private boolean isDynaRpt() {
        // The first element of the rptType custom parameter decides; any value containing
        // "DYNAMIC", DYNAMICCSLREPORT included, counts as dynamic.
        List<String> ar = (List<String>) ctx.getParam().getCustomParam().get("rptType");
        String rptType = ar.get(0);
        return rptType.contains("DYNAMIC");
    }

    private boolean isDynaCslRpt() {
        // Exact match only, so this is a narrower case of isDynaRpt.
        List<String> ar = (List<String>) ctx.getParam().getCustomParam().get("rptType");
        String rptType = ar.get(0);
        return rptType.equals("DYNAMICCSLREPORT");
    }

}
