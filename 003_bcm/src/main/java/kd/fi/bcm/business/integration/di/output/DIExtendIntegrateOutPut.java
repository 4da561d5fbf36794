/*
 * Writes an integration run's value rows into extend-data records. beforeOutput picks the target
 * entity (the transaction variant when the extend model's group type is transaction), the six
 * fixed dimensions and whether the scheme uses merge import. doOutput runs saveData in a new
 * transaction. saveData groups rows by fixed-dimension values, deletes each group's old records
 * (narrowed to unique-field values under merge import) and then saves the group. Skipped or
 * rejected rows have their idnew flagged in the convert table, and any rejected rows make doOutput
 * throw.
 */
package kd.fi.bcm.business.integration.di.output;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

public class DIExtendIntegrateOutPut extends AbstractDIOutput {

    private String extendDataEntity =  "bcm_extenddata";

    private ExtendsModel extendsModel ;

    private List<String> fixDims;// 拓展固定维度

    private boolean isMerge = false; // 是否合并导入

    /**
     * Value arrays the save rejected; they go into the exception message at the end of doOutput.
     */
    private List<Object[]> errorValues;

    /**
     * idnew of rows that were not stored; saveData marks them in the convert table after all
     * groups.
     */
    private List<String> idNews;

    private String modelNumber;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExtendIntegrateOutPut.class);

    public DIExtendIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        super.beforeOutput();
        // The context must carry the extend model under "extendModel"; the next line reads its
        // group type.
        extendsModel = (ExtendsModel) _ctx.getCustomParam("extendModel");
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        // Order matters: saveData reads positions 0 to 3 of each group key as entity, scenario,
        // year and period.
        fixDims = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Currency", "Process");
        isMerge = checkMerge(); // 判断是否合并导入
        errorValues = new ArrayList<>(10);
        idNews = new ArrayList<>(10);
        modelNumber = MemberReader.findModelSNumberById(_ctx.getModel().p1);
    }

    /**
     * Rows with equal values in every fixed dimension share one group, keyed by those values
     * joined with '|', for example "E1|S1|Y1|P1|EC|PR". Each group keeps the value list in fixDims
     * order and the rows' property maps. Each item is cast to ValueItem.
     */
    private Collection<Pair<List<String>, List<Map<String,Object>>>> groupDataWithFixDim(ValueList valueList) {
        Map<String, Pair<List<String>, List<Map<String,Object>>>> data = new HashMap<>(16);
        for (IValueItem valueItem : valueList.getValueList()) {
            List<String> collect = fixDims.stream().map(e -> (String) valueItem.getProperty(e)).collect(Collectors.toList());

            String key = String.join("|", collect);
            List<Map<String, Object>> list = data.computeIfAbsent(key, k ->
                                    Pair.onePair(collect, new ArrayList<>(10)))
                                    .p2;
            list.add(((ValueItem) valueItem).getProperties());
        }
        return data.values();
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        // Empty input returns before any transaction or timing starts.
        if(valueList == null || valueList.isEmpty()){
            return;
        }
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // A failure in saveData marks the new transaction for rollback and rethrows with the first
        // cause message. Rejected rows are reported after the inner try without markRollback, and
        // "complete" is set before that exception.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                saveData(sw, logMsg, valueList);
                String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? ""
                        : (String) _ctx.getCustomParam("spendTimeMessage");
                // This run's timings come first, followed by any message already in the context.
                _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
            if (!errorValues.isEmpty()) {
                _ctx.putCustomParam("complete", "complete");
                throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误数据：%s", "DIExtendIntegrateOutPut_1", "fi-bcm-business"), JSON.toJSONString(errorValues)));
            }
        }
        sw.stop();
    }

    /**
     * Only AuditTrail and Scenario are taken, each with its first mapped member. saveData adds
     * them after the group values, so a Scenario default overrides the rows' own Scenario.
     */
    private Map<String,String> getTrgDefValues() {
        Map<String,String> trgDefValues = new HashMap<>(3);
        _ctx.getDefMapping().forEach((dimNumber, members) -> {
            // 默认类型固定值
            // AuditTrail, Scenario
            if ("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)) {
                trgDefValues.put(dimNumber, members.get(0));
            }
        });
        return trgDefValues;
    }

    private void saveData(StopWatch sw, StringBuilder logMsg, ValueList resultSet) {
        Map<String,String> trgDefValues = getTrgDefValues();
        // Empty unless the extend model has unique-check fields among the target dimensions.
        Set<String> uniqueKeySet = checkUnique();
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("输出预处理耗时:", "DIExtendIntegrateOutPut_2", "fi-bcm-business"));
        log.info(String.format("XExtendOutPut-[%s] processed data size:%s", _ctx.getSchema().p2, resultSet.getValueList().size()));
        // 按固定维分组，一组固定维的值对应一组数据
        Collection<Pair<List<String>, List<Map<String,Object>>>> datas = groupDataWithFixDim(resultSet);
        // Both maps are passed to turnAttr to translate unique field numbers into query properties
        // for the delete filter.
        Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
        Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream()
                .collect(Collectors.toMap(e -> e.getExtField().getNumber() , v -> v.getExtField().getMapped()));
        // The label lets the inner loop skip a whole group, leaving it neither deleted nor saved.
        l1:
        for (Pair<List<String>, List<Map<String, Object>>> pair : datas) {
            Map<String,String> fixDim = new HashMap<>(8);
            List<Map<String, Object>> datalist = pair.p2;

            for (int i = 0; i < fixDims.size(); i++) {
                String value = pair.p1.get(i);

                // EC and DC both resolve to the currency of the group's own entity.
                if ("Currency".equals(fixDims.get(i)) && ("EC".equals(value) || "DC".equals(value))) {
                    value = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, pair.p1.get(0)).getCurrency();
                    Set<String> autoCvts = getAutoCvts(pair.p1.get(0), pair.p1.get(1), pair.p1.get(2), pair.p1.get(3));
                    // 如果转换方案中存在该币种则不保存
                    if (autoCvts.contains(value)) {
                        datalist.forEach(e -> {
                            idNews.add(e.get("idnew").toString());
                        });
                        continue l1;
                    }
                }
                fixDim.put(fixDims.get(i), value);
            }
            // Default members replace same-named group values, so the delete and the save both use
            // them.
            fixDim.putAll(trgDefValues);

            // Deleting before saving means re-importing a group replaces its old records instead
            // of adding to them.
            removeOldData(uniqueKeySet, userDefDim2Mapped, extField2Mapped, fixDim, datalist);
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("清数耗时[%s]:","DIExtendIntegrateOutPut_3", "fi-bcm-business", fixDim.toString()));

            saveEDInfo(fixDim, datalist, extField2Mapped);
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("保存拓展数据耗时[%s]:","DIExtendIntegrateOutPut_4", "fi-bcm-business", fixDim.toString()));
        }

        // Uses the table named by the convertTable parameter, which must be set whenever idNews is
        // not empty. Collected rows get folapstatus "0" and the extend-unique description.
        if (!idNews.isEmpty()) {
            String sql = String.format("update %s set folapstatus=?,fmsg=? where fidnew in(%s)", _ctx.getCustomParam("convertTable").toString(), String.join(",", idNews));
            DB.execute(DBRoute.of("bcm"), sql, new Object[]{"0", DIOlapDescEnum.EXTEND_UNIQUE.getIndex()});
        }
    }

    /**
     * Builds one save request per group. cols are the extend field numbers, and dims are the
     * remaining target dimensions that are neither fixed nor extend fields. Each row gives a value
     * array in cols order and a dimension array in dims order, and collectErrorValues relies on
     * that layout.
     */
    private void saveEDInfo(Map<String, String> fixDim, List<Map<String, Object>> datalist, Map<String, String> extField2Mapped) {
        EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // 忽略唯一字段重复导入
        eci.setIgnoreuniquevalue(true);


        eci.setFixDim(fixDim);
        List<String> cols = extField2Mapped.keySet().stream().collect(Collectors.toList());
        eci.setCols(cols.toArray(new String[0]));
        List<String> dims = _ctx.getAllTarDim().stream().filter(key -> !fixDim.containsKey(key) && !extField2Mapped.containsKey(key)).collect(Collectors.toList());
        eci.setDims(dims.toArray(new String[0]));
        for (Map<String, Object> m : datalist) {
            eci.addValue(cols.stream().map(m::get).toArray(), dims.stream().map(m::get).toArray(String[]::new));
        }

        ExtDataServiceHelper.saveData(eci);

        // 日志记录
        log.info(String.format("DIExtendIntegrateOutPut.scheme %s ,save:\n%s",
                _ctx.getSchema().p2,
                fixDim.toString()
        ));
        collectErrorValues(eci, datalist);

        // Running total across groups: each group adds the number of value rows it passed to the
        // save.
        Integer count = (Integer) _ctx.getCustomParam("InsertOlapCount");
        _ctx.putCustomParam("InsertOlapCount", (count == null ? 0 : count) + eci.getValue().size());
    }


    /**
     * Each rejected array holds column values followed by dimension values, in eci's cols and dims
     * order. The first row that matches at every position has its idnew collected. A rejected
     * array is recorded even when no row matches it.
     */
    private void collectErrorValues(EDSaveComInfo eci, List<Map<String, Object>> datalist) {
        if (!eci.getErrorvalues().isEmpty()) {
            eci.getErrorvalues().stream().forEach(e -> {
                errorValues.add(e);
                l1:
                for (Map<String, Object> data : datalist) {
                    for (int i = 0; i < eci.getCols().length; i++) {
                        if (!ismatch(e[i], data.get(eci.getCols()[i]))) {
                            continue l1;
                        }
                    }
                    for (int i = 0; i < eci.getDims().length; i++) {
                        if (!ismatch(e[i + eci.getCols().length], data.get(eci.getDims()[i]))) {
                            continue l1;
                        }
                    }
                    idNews.add(data.get("idnew").toString());
                    break l1;
                }
            });
        }
    }


    /**
     * Same reference or both null match, and exactly one null does not. BigDecimals compare by
     * value, so 1.0 matches 1.00, with value2 cast to BigDecimal. Other types compare as strings.
     */
    private boolean ismatch(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        }
        if (value1 == null || value2 == null) {
            return false;
        }
        if (value1 instanceof BigDecimal) {
            return ((BigDecimal)value1).compareTo((BigDecimal)value2) == 0;
        }
        return value1.toString().equals(value2.toString());
    }

    private void removeOldData(Set<String> uniqueKeySet,
                               Map<String, String> userDefDim2Mapped,
                               Map<String, String> extField2Mapped,
                               Map<String,String> fixDim,
                               List<Map<String, Object>> datas){
        // Matches the model and data model, then each fixed dimension on its lower-case field.
        // Process "EIRpt" is looked up as "IRpt", and Entity also filters on org.
        QFilter qf = new QFilter("modelnumber","=",modelNumber);
        qf.and("datamodel","=",extendsModel.getNumber());
        fixDim.forEach((dimNum, value) -> {
            if ("Process".equals(dimNum) && "EIRpt".equals(value)){
                qf.and(dimNum.toLowerCase(Locale.ENGLISH),"=", "IRpt");
            } else {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH),"=",value);
                if("Entity".equals(dimNum)){
                    qf.and("org","=",value);
                }
            }
        });
        // 判断是否存在合并导入
        if(isMerge){
            getUniqueAttrMap(uniqueKeySet, datas).forEach((fieldNumber, values) -> {
                qf.and(turnAttr(fieldNumber, userDefDim2Mapped, extField2Mapped), "in", values);
            });
        }
        DeleteServiceHelper.delete(extendDataEntity, new QFilter[]{qf});
        String clearDataScope = (String) _ctx.getCustomParam("clearDataScope");
        if (StringUtils.isEmpty(clearDataScope)) {
            clearDataScope = ResManager.loadKDString("清数范围：", "DIExtendIntegrateOutPut_5", "fi-bcm-business");
        }
        // Each group's filter is appended, so the scope lists every delete of the run.
        _ctx.putCustomParam("clearDataScope", clearDataScope + ",[" + qf.toString() + "]");

    }


    /**
     * 字段编码转为查询属性：自定义维度取映射值，其次扩展维取mapped，否则取小写编码
     *
     * @param key  fieldnumber
     * @param userDefDim2Mapped 自定义维度映射
     * @param extField2Mapped 扩展维：key 编码，value mapped
     */
    private String turnAttr(String key, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped){
        if(userDefDim2Mapped.containsKey(key)){
            return userDefDim2Mapped.get(key);
        }else if(extField2Mapped.containsKey(key)) {
            return extField2Mapped.get(key);
        }else {
            return key.toLowerCase(Locale.ENGLISH);
        }
    }


    /**
     * True when a bcm_isimportmode record exists for this scheme with the merge-import code.
     */
    private boolean checkMerge(){
        QFilter qf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        qf.and("importmode","=", ISImpModeEnum.MERGEIMPORT.getCode());
        final DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "id", qf.toArray());
        return null != importModeObj;
    }


    /**
     * Collects, for each unique field, the values of all rows in order, keeping duplicates and
     * nulls. For example, two rows with code A and B give {code=[A, B]}.
     */
    private Map<String,List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet,Collection<Map<String, Object>> datas) {
        Map<String, List<Object>> uniqueAttrMap = new HashMap<>();
        for(Map<String, Object> map : datas) {
            uniqueKeySet.forEach(unique -> {
                uniqueAttrMap.computeIfAbsent(unique, e->new ArrayList<>()).add(map.get(unique));
            });
        }
        return uniqueAttrMap;
    }


    private Set<String> checkUnique() {
        Set<String> uniqueKeySet = new HashSet<>();
        for(FieldEntry entry : extendsModel.getFieldEntry()) {
            /* 导入的值字段中含有唯一性校验的值字段 */
            if(entry.getUniqueCheck() && _ctx.getAllTarDim().contains(entry.getNumber())){
                uniqueKeySet.add(entry.getNumber());
            }
        }
        return uniqueKeySet;
    }

    /**
     * Splits, records the time since the last restart, then resets and restarts, so each message
     * covers only its own step.
     */
    private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }
}
