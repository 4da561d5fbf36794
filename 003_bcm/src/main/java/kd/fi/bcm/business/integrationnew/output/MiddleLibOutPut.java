/*
 * Turns the integration result map held by the context into OLAP cells and saves them, and also
 * writes exchange-rate records when the current organisation is set up for rate integration.
 * doOutput gets the model's dimension order from getAllDims and has preHandle record the positions
 * that need default members and the parents of inter-company members. generateOlapData then builds
 * one "&"-joined member key per value item, filling each position from the context, from the row's
 * target mapping, from members mapped back from source values, or from defaults, and merges the
 * values that share a key. Steps pass data through context custom params, so preHandle must run
 * before generateOlapData. The save runs in one transaction; business rules run afterwards and the
 * cached params are cleared.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation.DimAndDefValRela;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RateEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * handleGroupResult is empty, so nothing is handled per group; all work is done in doOutput over
 * the whole result map.
 */
public class MiddleLibOutPut extends AbstractOutput {

    /**
     * Custom-param key for the cached dimension-number array from getAllDims, so later calls on
     * the same context skip the query until doOutput clears it.
     */
    private static final String all_dims = "all_dims";

    /**
     * Custom-param key for the map from array position to dimension number of positions that take
     * default members; preHandle writes it and defaultHandleData reads it.
     */
    private static final String default_number = "default_number";

    /**
     * Custom-param key that this class only clears at the end of doOutput.
     */
    private static final String back_number = "back_number";

    /**
     * Custom-param key for the dimension number to id map stored next to all_dims.
     */
    private static final String all_dims_idnumber = "all_dims_idnumber";

    /**
     * Custom-param key that doOutput clears after saving.
     */
    private static final String single_Dim_Mapping = "singleDimMapping";

    /**
     * Custom-param key for the inter-company member number to parent number map that preHandle
     * builds and backHandleData checks.
     */
    private static final String InterCompany = "InterCompany";

    /**
     * Key in the per-cell param map that buildSaveParam fills for the exchange-rate record.
     */
    private static final String Model = "Model";

    private static final String Amount = "Amount";

    /**
     * Param flag set to "1" when packExchangeRateDyObj creates a new record, so
     * buildExchangeRateObj fills its identifying fields.
     */
    private static final String IS_NEW = "isnew";

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MiddleLibOutPut.class);


    public MiddleLibOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * 处理每组映射分录的执行结果
     *
     * @param group  映射分录
     * @param result 执行结果
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> result) {

    }

    /**
     * 保存并记录数据
     */
    @Override
    protected void doOutput() {
        // When the result is null, nothing is saved, no rules run and the custom params are not
        // cleared.
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();

        try {
            // A failure to serialise the result for the log aborts the whole output as a
            // KDException.
            log.info(String.format("Debug Info - saveResult:\n%s", JSONUtils.toString(resultSet)));
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.systemError, ex);
        }
        // Every cell is written under this one money measure.
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();

        // 封装参数信息
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});

        // 生成所有位置的服务端维度定义
        String[] allDims = getAllDims();
        // Position lookup used by every later step; all key lists are in allDims order, e.g. with
        // {Entity, Account, Year} the Account member goes to index 1.
        Map<String, Integer> dimLocation = new HashMap<>(allDims.length);
        for (int i = 0; i < allDims.length; i ++) {
            dimLocation.put(allDims[i], i);
        }

        Map<Object, DimAndDefValRela> targetDefaultValsMap = _ctx.getTargetDefaultValsMap();
        // 此处构建默认值维度信息
        Map<String, DimAndDefValRela> tarNumbDefaultValueMap = targetDefaultValsMap.values().stream().collect(Collectors.toMap(v -> v.getDimItem().getNumber(), v -> v));

        if(resultSet!=null){
            // 找出所有目标的默认值维度，找出 反算维度
            preHandle(resultSet, allDims);

            // 最终生成OLAP数据集
            Map<String, Object> olapSaveData = generateOlapData(allDims, tarNumbDefaultValueMap, resultSet, dimLocation);
            info.setDimensions(allDims);

            CellSet cellSets = new CellSet(allDims, new String[]{measure});
            // Existing exchange-rate records keyed by source currency id; filled on the first
            // buildSaveParam call and extended as new records are created.
            Map<Long,DynamicObject> exchangeRateMap = new HashMap<>(16);
            List<DynamicObject> resultExchangeRateList = new ArrayList<>(10);
            boolean isRateIntegration = getIsRateIntegration();
            // A Recorder holder is used because the lambdas below cannot assign a local variable.
            Recorder<Boolean> existData = new Recorder<>(false);
            int insertOlapCount = 0;
            // In rate mode existData is set before the loop, so a save is attempted even if every
            // entry is skipped; entries that buildSaveParam rejects are kept out of the cell set.
            if (isRateIntegration) {
                existData.setRecord(true);
                olapSaveData.forEach((k, v) -> {
                    if (!buildSaveParam(allDims, exchangeRateMap, k.split("&"), v, resultExchangeRateList)) return;
                    cellSets.set(k.split("&"), measure, v);
                });
            } else {
                olapSaveData.forEach((k, v) -> {
                    cellSets.set(k.split("&"), measure, v);
                    existData.setRecord(true);
                });
            }
            // The OLAP save and the exchange-rate save share one transaction; any exception marks
            // it for rollback and is rethrown as a KDBizException built from the first cause.
            try (TXHandle tx = TX.required()) {
                try {
                    if (existData.getRecord()) {
                        // Stays 0 when no cell was set; the count is put into the InsertOlapCount
                        // param below.
                        insertOlapCount = cellSets.getCount();
                        OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true, false);
                    }
                    if (isRateIntegration) {
                        SaveServiceHelper.save(resultExchangeRateList.toArray(new DynamicObject[0]));
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("error"+ex.getMessage());
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
                }
            }
            try {
                log.info(String.format("Debug Info - cellSets:\n%s", cellSets.toString()));
                _ctx.putCustomParam("InsertOlapCount", insertOlapCount);
            } catch (Exception ex) {
                throw new KDException(BosErrorCode.systemError, ex);
            }
            // Rules run only when the result had rows, and only after the save transaction has
            // closed.
            if (!resultSet.isEmpty())
                executeBizRule();
            // Clearing these makes the next run on the same context query the dimensions again and
            // rebuild the default positions.
            _ctx.putCustomParam(all_dims,null);
            _ctx.putCustomParam(default_number,null);
            _ctx.putCustomParam(back_number,null);
            _ctx.putCustomParam(all_dims_idnumber,null);
            _ctx.putCustomParam(single_Dim_Mapping,null);
        }
    }

    /**
     * True when the current organisation id appears in the rate-integration organisation list of
     * the model.
     */
    private boolean getIsRateIntegration(){
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(_ctx.getModel().p1);

        return rateOrgIdList.contains(_ctx.getOrg().p1);

    }

    /**
     * 存在从互算，三角计算得到的数据直接跳过
     * @param dynamicObject
     * @return
     */
    private boolean removeFromMutualAndTriangle(DynamicObject dynamicObject){
        // Returns false, which keeps the cell, only when fromid is 0 and triangle is empty;
        // otherwise a message is added and the cell is skipped.
        long fromId = dynamicObject.getLong("fromid");
        String triangle = dynamicObject.getString("triangle");

        if (fromId == 0L && !StringUtils.isNotEmpty(triangle)) return false;
        // Messages pile up in the checkresult param, one sentence for each rejected cell.
        String msg = (String) _ctx.getCustomParam("checkresult");
        msg = msg == null ? "" : msg;
        StringBuilder sb = new StringBuilder();
        sb.append(msg);

        // The record's source field holds a Process member id (see buildExchangeRateObj), so the
        // source currency number is read from the Process dimension.
        IDNumberTreeNode srcCurrency = MemberReader.findProcessMemberById(_ctx.getModel().p2, dynamicObject.getLong("source.id"));
        //原币为%1$s目标币为%2$s的数据无法集成，原因是该条数据通过互算或三角计算得到。
        sb.append(String.format(ResManager.loadKDString("原币为%1$s目标币为%2$s的数据无法集成，原因是该条数据通过互算或三角计算得到。", "MiddleLibOutPut_1", "fi-bcm-business", new Object[0]), srcCurrency.getNumber(), _ctx.getCurrency().p2));
        _ctx.putCustomParam("checkresult", sb.toString());
        return true;
    }

    /**
     * 最终结果封装
     * @param allDims
     * @param exchangeRateMap
     * @param k
     * @param v
     * @param resultExchangeRateList
     * @return
     */
    private boolean buildSaveParam(String[] allDims, Map<Long, DynamicObject> exchangeRateMap, String[] k, Object v, List<DynamicObject> resultExchangeRateList) {
        // Maps each dimension to the member id of the key part at the same index; Account keeps
        // its number because buildExchangeRateObj compares it with the rate enum values.
        Map<String, Object> param = new HashMap<>(16);
        for (int i = 0; i < allDims.length; i++) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getModel().p2, allDims[i], k[i]);
            param.put(allDims[i], member.getId());
            if (allDims[i].equals(DimEntityNumEnum.ACCOUNT.getNumber())) {
                param.put(allDims[i], member.getNumber());
            }
        }
        param.put(Amount, v);
        param.put(Model, _ctx.getModel().p1);
        return packExchangeRateDyObj(param, exchangeRateMap, resultExchangeRateList);
    }

    /**
     * 最终结果转为真实结构
     * @param param
     * @param exchangeRateMap
     * @param resultExchangeRateList
     * @return
     */
    private boolean packExchangeRateDyObj(Map<String, Object> param, Map<Long, DynamicObject> exchangeRateMap, List<DynamicObject> resultExchangeRateList) {
        // Loads the stored records only on the first call; a missing record is created and cached
        // under the source id, so a later cell for the same source currency (say closing rate
        // after average rate) updates the same object.
        getHistoryExchangeRateData(exchangeRateMap,param);
        // The Process position holds the source currency id, the same key that
        // getHistoryExchangeRateData uses.
        DynamicObject dynamicObject = exchangeRateMap.get(Long.parseLong(param.get(DimEntityNumEnum.PROCESS.getNumber()).toString()));
        if (dynamicObject == null){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            param.put(IS_NEW,"1");
            exchangeRateMap.put(Long.parseLong(param.get(DimEntityNumEnum.PROCESS.getNumber()).toString()),dynamicObject);
        }
        return buildExchangeRateObj(dynamicObject, param, resultExchangeRateList);
    }

    /**
     * 获取历史汇率数据表数据
     */
    private void getHistoryExchangeRateData(Map<Long, DynamicObject> exchangeRateMap, Map<String, Object> param){
        // The load runs once, with the filter taken from the first cell's entity, currency,
        // scenario, year and period; later cells reuse that result.
        if (exchangeRateMap.size()!= 0) return;
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_exchagerate", getPropertySelector(), getQFilter(param));
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Keyed by source id so packExchangeRateDyObj can match cells by their Process member
            // id.
            exchangeRateMap.put(dynamicObject.getLong("source.id"), dynamicObject);
        }
    }

    private String getPropertySelector(){
        // fromid and triangle are loaded because removeFromMutualAndTriangle checks them.
        return "source.id,average,periodend,modifytime,fromid,triangle,precision";
    }

    /**
     * 封装真实结构
     * @param exchangeRateObj
     * @param param
     * @param resultExchangeRateList
     */
    private boolean buildExchangeRateObj(DynamicObject exchangeRateObj, Map<String, Object> param, List<DynamicObject> resultExchangeRateList) {

        // Identifying fields are set only on new records; loaded records already carry them.
        if ("1".equals(param.get(IS_NEW))){
            exchangeRateObj.set("entity",param.get(DimEntityNumEnum.ENTITY.getNumber()));
            exchangeRateObj.set("source",param.get(DimEntityNumEnum.PROCESS.getNumber()));
            exchangeRateObj.set("target",param.get(DimEntityNumEnum.CURRENCY.getNumber()));
            exchangeRateObj.set("model",param.get(Model));
            exchangeRateObj.set("scene",param.get(DimEntityNumEnum.SCENARIO.getNumber()));
            exchangeRateObj.set("fy",param.get(DimEntityNumEnum.YEAR.getNumber()));
            exchangeRateObj.set("period",param.get(DimEntityNumEnum.PERIOD.getNumber()));
        }
        // Runs after the identity fields are set; a loaded record that came from mutual or
        // triangle calculation is left as it is and the cell is dropped.
        if (removeFromMutualAndTriangle(exchangeRateObj)){
            return false;
        }

        // average/periodend
        if (param.get(DimEntityNumEnum.ACCOUNT.getNumber()).equals(RateEnum.AverageRate.getValue())){
            exchangeRateObj.set("average",param.get(Amount));
        }else if (param.get(DimEntityNumEnum.ACCOUNT.getNumber()).equals(RateEnum.ClosingRate.getValue())){
            exchangeRateObj.set("periodend",param.get(Amount));
        }
        // modifytime
        exchangeRateObj.set("modifytime",TimeServiceHelper.now());

        // precision
        exchangeRateObj.set("precision",15);

        // Two cells that hit the same record, such as average and closing rate, must add that
        // object only once.
        if (!resultExchangeRateList.contains(exchangeRateObj)){
            resultExchangeRateList.add(exchangeRateObj);
        }
        return true;
    }

    /**
     * 过滤条件
     * @param param
     * @return
     */
    private QFilter[] getQFilter(Map<String, Object> param) {
        // Source currency is not filtered, so every source currency for this entity, target,
        // scenario, year, period and model is loaded at once.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("entity", "=", param.get(DimEntityNumEnum.ENTITY.getNumber()));
        qfBuilder.add("target", "=", param.get(DimEntityNumEnum.CURRENCY.getNumber()));
        qfBuilder.add("scene", "=", param.get(DimEntityNumEnum.SCENARIO.getNumber()));
        qfBuilder.add("fy", "=", param.get(DimEntityNumEnum.YEAR.getNumber()));
        qfBuilder.add("period", "=", param.get(DimEntityNumEnum.PERIOD.getNumber()));
        qfBuilder.add("model", "=", param.get(Model));

        return qfBuilder.toArray();
    }

    /**
     * 执行业务规则
     */
    protected void executeBizRule() {
        // Runs only when the context has template ids; entity, year, period and currency come from
        // the context, scenario from the "scene" custom param, and the process is fixed to the
        // IRpt member.
        Set<Long> templateIds = _ctx.getAllVersionTemplateIds();
        if (templateIds != null && templateIds.size() > 0) {
            @SuppressWarnings("unchecked")
            Pair<Long, String> scence = (Pair<Long, String>) _ctx.getCustomParam("scene");
            BizRuleExecParam p = new BizRuleExecParam(_ctx.getModel().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, _ctx.getOrg().p1, _ctx.getOrg().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFy().p1, _ctx.getFy().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriod().p1, _ctx.getPeriod().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, _ctx.getCurrency().p1, _ctx.getCurrency().p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);
            p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(_ctx.getModel().p2, PresetConstant.PROCESS_DIM, "IRpt").getId(), "IRpt");
            BizRuleExecStarter.execBizRule(BizRuleExecStarter.getRuleByTmp(new ArrayList<>(templateIds)), p, true, false);
        }
    }

    /**
     * 生成最终需要保存的olap数据集
     *
     * @param allDims                  ：所有维度的number组成的一维数组
     * @param tarNumbDefaultValueMap   ：目的默认值集合
     * @param resultSet                ：集成执行的out数据集
     * @param dimLocation              ：维度对应的list下标
     * @return ：去掉pair结构后的Map数据空间结构
     */
    private Map<String, Object> generateOlapData(String[] allDims, Map<String, DimAndDefValRela> tarNumbDefaultValueMap, Map<MappedRow, ValueList> resultSet, Map<String, Integer> dimLocation) {
        // For each row, commonHandleData fills the fixed and mapped positions and backHandleData
        // makes one key list per value item. handleMyCompany then rewrites the MyCompany position,
        // and defaultHandleData fills null positions and adds each value list to the multimap
        // under its joined key.
        ArrayListMultimap<String, Object> finalResult = ArrayListMultimap.create();
        // allDims numberList
        resultSet.forEach((k, v) -> {
            String[] result = new String[allDims.length];
            // 处理本维度，实体，币种，年，期间
            commonHandleData(allDims, k, result);

            // 处理反算维度
            Map<List<String>, List<Object>> tempMap = backHandleData(k, v, result, dimLocation);

            // 结果集中处理实体本身
            handleMyCompany(k, tempMap, dimLocation);

            // 处理默认值
            defaultHandleData(tarNumbDefaultValueMap, finalResult, tempMap);
        });
        // 计算合并后的多条数据的取值
        Map<String, Object> _finalResult = new HashMap<>(16);
        // One data-type lookup per final key, with one cache map shared across all keys.
        Map<String, DataTypeEnum> typeEnumMap = getDataTypeEnumMap(finalResult.keySet(), allDims, _ctx.getModel().p1);
        finalResult.forEach((k, v) -> {
            DataTypeEnum type = typeEnumMap.get(k);
            // Numeric types sum the p1 amounts of every value list stored under the key, e.g.
            // lists [100] and [30, 20] under one key give 150.
            if (DataTypeEnum.CURRENCY == type || DataTypeEnum.DEFAULT == type || DataTypeEnum.UNCURRENCY == type || DataTypeEnum.PROPORTION == type) {
                List<BigDecimal> bList = new ArrayList<>(10);
                ((Iterable<?>) v).forEach(value -> bList.add(((Pair<BigDecimal, ? extends Object>) value).p1));
                if (bList.size() != 0) {
                    BigDecimal vBig = BigDecimal.ZERO;
                    if (_finalResult.get(k) != null) {
                        vBig = (BigDecimal) _finalResult.get(k);
                    }
                    _finalResult.put(k, bList.stream().reduce(vBig, BigDecimal::add));
                }
            } else {
                // Other types keep the last non-empty p2 text; a later list with text overrides an
                // earlier one, and a key with no text gets no entry.
                Recorder<String> recorder = new Recorder<>("");
                ((Iterable<?>) v).forEach(value -> {
                    if (ObjectUtils.isNotEmpty(((Pair<? extends Object, ? extends Object>) value).p2)) {
                        recorder.setRecord((String) ((Pair<? extends Object, ? extends Object>) value).p2);
                    }
                });
                if (StringUtils.isNotEmpty(recorder.getRecord())) {
                    _finalResult.put(k, recorder.getRecord());
                }
            }
        });

        // 数值类型：目的取值下的值求和
        // 非数值的取最后一个非空值
        return _finalResult;
    }

    // 获取数据类型枚举
    private Map<String, DataTypeEnum> getDataTypeEnumMap(Set<String> membersStr, String[] allDims, long modelId) {
        // Each "&"-joined key is split back into dimension-to-member pairs to find its data type.
        Map<String, DataTypeEnum> typeMap = new HashMap<>(membersStr.size());
        HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);
        membersStr.forEach(s -> {
            Map<String, String> dim2Members = getDim2MembersMap(s, allDims);
            typeMap.put(s, DataTypeUtil.getDataTypeThreadCache(modelId, dim2Members, cachemap));
        });
        return typeMap;
    }

    // 将维度与成员的对照转为map
    private Map<String, String> getDim2MembersMap(String memberStr, String[] allDims) {
        Map<String, String> dim2Members = new HashMap<>(allDims.length);
        // Relies on every key having one part per dimension, in allDims order.
        String[] members = memberStr.split("&");
        for (int i = 0; i < allDims.length; i ++) {
            dim2Members.put(allDims[i], members[i]);
        }
        return dim2Members;
    }

    /*
     * 将本公司维度替换为当前组织
     */
    private Map<String[], Object> handleMyCompany(MappedRow k, Map<List<String>, List<Object>> tempMap, Map<String, Integer> dimLocation) {
        // Only when the row maps MyCompany to the MyCompany member, the org number is written into
        // that position of each key list in place.
        MappedTargetItem mappedTargetItem = k.getTargMapped().get("MyCompany");
        Map<String[], Object> result = new HashMap<>(tempMap.size());
        if (mappedTargetItem != null && "MyCompany".equals(mappedTargetItem.getNumber())) {
            tempMap.forEach((tk, tv) -> {
                tk.set(dimLocation.get("MyCompany"), _ctx.getOrg().p2);
            });
        }
        return result;
    }

    /**
     * 处理目的默认维度
     *
     * @param tarNumbDefaultValueMap
     * @param finalResult            ：最终结果集
     * @param tempMap                ：反算维度按照映射取完成员后的数据结构
     */
    private void defaultHandleData(Map<String, DimAndDefValRela> tarNumbDefaultValueMap, ArrayListMultimap<String, Object> finalResult, Map<List<String>, List<Object>> tempMap) {
        // Each key list is expanded over the default positions it has not filled. A single default
        // is set in place; several defaults build a cross product. For example, defaults A,B at
        // one position and C,D at another give four keys, and each key gets the same value list.
        tempMap.forEach((tk, tv) -> {
            Map<Integer, String> defaultNumber = (Map<Integer, String>) _ctx.getCustomParam(default_number);
            List<List<String>> lResult = new ArrayList<>(10);
            lResult.add(tk);

            defaultNumber.forEach((dk, dv) -> {
                // A position already filled by a mapping or a source value keeps its member.
                if (tk.get(dk) != null) {
                    return;
                }
                // 获取映射的json字符串对应的默认值
                DimAndDefValRela dimAndDefValRela = tarNumbDefaultValueMap.get(dv);
                // A default position with no configured default value aborts the whole output.
                if (dimAndDefValRela == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度不存在缺省值： %s ", "MiddleLibOutPut_4", "fi-bcm-business", new Object[0]), dv));
                }
                List<List<String>> temp = new ArrayList<>(10);
                List<MappedDefaultVal> defVals = dimAndDefValRela.getDefVals();
                if (defVals.size() == 1) {
                    for (List<String> tr : lResult) {
                        tr.set(dk, defVals.get(0).getNumber());
                    }
                    return;
                }
                for (MappedDefaultVal defVal : defVals) {
                    for (List<String> tr : lResult) {
                        // Arrays.asList over a new array gives a fixed-size copy, so setting a
                        // member does not change the list being expanded.
                        List<String> copyOf = Arrays.asList(tr.toArray(new String[0]));
                        copyOf.set(dk, defVal.getNumber());
                        temp.add(copyOf);
                    }
                }
                // The expanded lists replace the current ones, so the next default position
                // multiplies them again.
                lResult.clear();
                lResult.addAll(temp);
            });
            // 写数据集
            lResult.forEach(lv -> {
                finalResult.put(String.join("&", lv), tv);
            });
        });
    }

    /**
     * 反算维度取值
     *
     * @param k            ： 映射关联关系
     * @param v            ：原始集成数据源的筛选过的json字符串
     * @param result       ：按正常维度映射的结果分组的结果
     * @param dimLocation
     * @return ：List<String> 为反算维度内容， Object 为目的取值
     */
    private Map<List<String>, List<Object>> backHandleData(MappedRow k, ValueList v, String[] result, Map<String, Integer> dimLocation) {

        // Source dimensions marked follow-value are mapped back to target members by source
        // member; a failed lookup drops the value item. For ICEntity or ICOEntity targets, the
        // item is kept only if the mapped member's parent equals that number. Values whose key
        // lists match are grouped.
        Map<List<String>, List<Object>> tempMap = new HashMap<>(16);
        v.getValueList().forEach(vItem -> {
            // Each value item works on its own copy of the result array, so members set for one
            // item do not carry over to the next; newList below takes the snapshot that is used as
            // the map key.
            List<String> copyOf = Arrays.asList(result.clone());
            // Single-element array so the lambda can clear it; once false, the remaining source
            // dimensions are skipped.
            boolean[] flag = {true};
            /*
             * 反算维度就是，反为源的 Json中，我勾选了的，并且，我的目的维度也是卡了的
             */
            k.srcMappediterator().forEachRemaining(srcDimEntry -> {
                MappedSourceItem srcDimItemp = srcDimEntry.getValue();
                // 这里进行检验
                if (flag[0] && srcDimItemp.isFollowValue()) {
                    // 按照源维度编号取回映射关系列
                    DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(srcDimItemp.getMappedDim());
                    String dimNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
                    String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), vItem.getMembByMappedDimItem(srcDimItemp.getMappedDim()));
                    if (backNumber == null) {
                        // 取不到说明映射有问题
                        flag[0] = false;
                    } else {
                        // 内部公司下需要去验证是否按照
                        MappedTargetItem mappedTargetItem = k.getTargMapped().get(dimNumber);
                        if (mappedTargetItem != null && ("ICEntity".equals(mappedTargetItem.getNumber()) || "ICOEntity".equals(mappedTargetItem.getNumber()))) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> numberParentMapping = (Map<String, String>) _ctx.getCustomParam(InterCompany);
                            if (numberParentMapping != null) {
                                // Flag starts true here, so it ends false only when the parent
                                // number differs from ICEntity or ICOEntity.
                                flag[0] = numberParentMapping.get(backNumber).equals(mappedTargetItem.getNumber());
                            }
                        }
                        copyOf.set(dimLocation.get(dimNumber), backNumber);
                    }
                }
            });

            // 此处处理目的映射勾选项
            k.targMappediterator().forEachRemaining(e -> {
                MappedTargetItem tarDimItemp = e.getValue();
                // 本身次维度的逻辑是 解析json串中的内置维度
                String dimNumber = tarDimItemp.getMappedDim().getNumber();
                // Applied after the back mapping, so a member carried directly by the value item
                // wins at that position.
                if (vItem.getProperty(dimNumber) != null) {
                    copyOf.set(dimLocation.get(dimNumber), vItem.getProperty(dimNumber));
                }
            });
            List<String> newList = new ArrayList<>(10);
            // Fills newList with nulls first, because Collections.copy needs the target to be at
            // least as long as the source.
            CollectionUtils.addAll(newList, new Object[copyOf.size()]);
            Collections.copy(newList, copyOf);

            // 形成一个反算维度的原始数据.基于不反算的维度的值
            if (flag[0]) {
                // Items that resolve to the same key list share one value list, which
                // generateOlapData later merges.
                List<Object> value = tempMap.getOrDefault(newList, new ArrayList<>(3));
                value.add(vItem.getValue());
                tempMap.put(newList, value);
            }
        });
        return tempMap;
    }

    /**
     * Entity, currency, period and year come from the context numbers; other positions take the
     * row's target member, and unmapped ones stay null for the back mapping or defaults.
     */
    private void commonHandleData(String[] allDims, MappedRow k, String[] result) {
        Map<String, MappedTargetItem> targMapped = k.getTargMapped();
        for (int i = 0; i < allDims.length; i++) {
            String dim = allDims[i];
            // 实体 币种 期间 年 处理
            if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                result[i] = _ctx.getOrg().p2;
            } else if (SysDimensionEnum.Currency.getNumber().equals(dim)) {
                result[i] = _ctx.getCurrency().p2;

            } else if (SysDimensionEnum.Period.getNumber().equals(dim)) {
                result[i] = _ctx.getPeriod().p2;
            } else if (SysDimensionEnum.Year.getNumber().equals(dim)) {
                result[i] = _ctx.getFy().p2;
            } else {
                // 本维度成员
                MappedTargetItem mappedTargetItem = targMapped.get(dim);
                // 不为空，就代表是本维度，给出本维度的处理
                if (mappedTargetItem != null) {
                    result[i] = mappedTargetItem.getNumber();
                }
            }
        }
    }

    /**
     * 找出所有目标的默认值维度
     *
     * @param resultSet  ：结果集
     * @param allDims    ：所有维度的number组成的一维数组
     */
    private void preHandle(Map<MappedRow, ValueList> resultSet, String[] allDims) {
        // Collects the follow-value source dimensions and, for InternalCompany targets mapped to
        // ICEntity or ICOEntity, their mapped members. It then looks up the parents of those
        // members and stores the default positions.
        ArrayListMultimap<MappedDimItem, String> targetDim = ArrayListMultimap.create();
        Map<Integer, String> defaultNumber = new HashMap<>(16);
        // 维度number对应的维度成员的内部公司
        Table<String, String, String> interCompany = HashBasedTable.create();
        resultSet.forEach((k, v) -> {
            Map<String, MappedTargetItem> targMapped = k.getTargMapped();
            v.getValueList().forEach(vl -> {
                // 取出所有关联反算的维度
                k.srcMappediterator().forEachRemaining(ks -> {
                    MappedDimItem mappedDimTemp = ks.getValue().getMappedDim();
                    String membByMappedDimItem = vl.getMembByMappedDimItem(mappedDimTemp);
                    if (ks.getValue().isFollowValue()) {
                        targetDim.put(mappedDimTemp, membByMappedDimItem);
                        // 取出所有反算维度的内部公司
                        DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(mappedDimTemp);
                        DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
                        String dimNumber = targetDimItem.getDimItem().getNumber();

                        // Only the InternalCompany target dimension needs its parent checked
                        // later.
                        if ("InternalCompany".equals(dimNumber)) {
                            MappedTargetItem mappedTargetItem = targMapped.get(dimNumber);
                            String targetNumber = mappedTargetItem == null ? null : mappedTargetItem.getNumber();
                            if ("ICEntity".equals(targetNumber) || "ICOEntity".equals(targetNumber)) {
                                String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), membByMappedDimItem);
                                // The table is keyed by target number and source member; only its
                                // values, the mapped member numbers, are queried below.
                                if (backNumber != null)
                                    interCompany.put(targetNumber, membByMappedDimItem, backNumber);
                            }
                        }
                    }
                });
                // The default dimension list is built only from the first value item; a later
                // row that maps its own member at such a position keeps it (see defaultHandleData).
                if (defaultNumber.size() <= 0) {
                    // 取得剩余的默认值维度 , 这些维度是影响 不算维度的
                    for (int i = 0; i < allDims.length; i++) {
                        String dim = allDims[i];
                        // A position needs no default when the context fills it, the row maps it,
                        // or its number matches, ignoring case, a follow-value source dimension.
                        boolean isContains = SysDimensionEnum.Entity.getNumber().equals(dim) ||
                                SysDimensionEnum.Currency.getNumber().equals(dim) ||
                                SysDimensionEnum.Period.getNumber().equals(dim) ||
                                SysDimensionEnum.Year.getNumber().equals(dim) ||
                                targMapped.get(dim) != null ||
                                // 这里代表的是，这个维度的维度成员存在于，反算维度的维度成员map数组中
                                targetDim.keySet().stream().anyMatch(targDim -> dim.equalsIgnoreCase(targDim.getNumber()));
                        if (!isContains) {
                            String defaultDim = defaultNumber.get(i);
                            if (defaultDim == null) {
                                defaultNumber.put(i, dim);
                            }
                        }
                    }
                }
            });
        });
        Collection<String> companys = interCompany.values();
        if (companys != null && companys.size() > 0) {
            // 查出所有的上级，组成map
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.output.OlapOutput.preHandle(Map<MappedRow, ValueList>, String[])",
                    SysDimensionEnum.InternalCompany.getMemberTreefrom(),
                    "id, number, parent.number",
                    QFilter.of("model = ?", _ctx.getModel().p1).and(new QFilter("number", "in", companys)).toArray(),
                    null);
            Map<String, String> numberParentMapping = new HashMap<>(16);
            queryDataSet.forEach(row -> {
                // Maps each inter-company member number to its parent number for the check in
                // backHandleData.
                numberParentMapping.put(row.getString("number"), row.getString("parent.number"));
            });
            // When no mapped inter-company members were found, the InterCompany param is left
            // unchanged.
            _ctx.putCustomParam(InterCompany, numberParentMapping);
        }
        // Stored even when empty, because defaultHandleData reads it without a null check.
        _ctx.putCustomParam(default_number, defaultNumber);
    }

    /**
     * 根据目标维度,来获取目标模型下面的所有维度 + 默认值维度(服务端维度定义)
     *
     * @return String[]
     */
    private String[] getAllDims() {
        // Once cached, the same array and order are used for every key in the run; on a miss the
        // model's dimensions are queried and their order follows the HashMap key set.
        String[] allDims = (String[]) _ctx.getCustomParam(all_dims);
        if (allDims == null) {
            QFilter modelFilter = new QFilter("model", "=", _ctx.getModel().p1);
            DynamicObjectCollection userDefines = QueryServiceHelper.query(
                    "bcm_dimension",
                    "id, number, name, fieldmapped",
                    modelFilter.toArray());
            Map<String, Long> temp = userDefines.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
            allDims = temp.keySet().toArray(new String[0]);
            _ctx.putCustomParam(all_dims, allDims);
            // Cached number-to-id map; toMap above throws if two dimensions share a number.
            _ctx.putCustomParam(all_dims_idnumber, temp);
        }
        return allDims;
    }

}
