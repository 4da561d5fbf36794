/*
 * Writes the integration result into the model's OLAP cube. Each mapped row's values become full
 * member coordinates over every dimension of the model and are saved as amounts in the money
 * measure. doOutput first resolves the model's dimension list. preHandle then scans the result to
 * find which positions need default members and which internal-company members must be checked
 * against a parent, and only after that does generateOlapData build the coordinates. These steps
 * pass data through the context's custom parameters, so preHandle must run before
 * generateOlapData, values on the same coordinate are summed, and the save runs in a transaction
 * that is marked for rollback on failure.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class ModelOutPut extends AbstractOutput{
    /**
     * Keys for intermediate values kept in the context's custom parameters: default_number holds
     * the positions to fill with defaults, and all_dims and all_dims_idnumber cache the model's
     * dimensions.
     */
    private static final String all_dims = "all_dims";

    private static final String default_number = "default_number";

    private static final String back_number = "back_number";

    private static final String all_dims_idnumber = "all_dims_idnumber";

    private static final String single_Dim_Mapping = "singleDimMapping";

    private static final String InterCompany = "InterCompany";

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelOutPut.class);

    public ModelOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * Leaves per-group results untouched; doOutput reads the complete result from the context
     * instead.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
    }

    @Override
    protected void doOutput() {
        // The result maps each mapped row to its list of source values; a null result skips
        // everything below, so nothing is saved and no count is recorded.
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        try {
            // Serialising the result for the debug log can fail; such a failure is rethrown as a
            // system error and stops the output before any save.
            log.info(String.format("Debug Info - saveResult:\n%s", JSONUtils.toString(resultSet)));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        // The order of this array fixes the position of every dimension in each coordinate;
        // dimLocation turns a dimension number into that index, e.g. for [Entity, Account, Year],
        // Account maps to 1.
        String[] allDims = getAllDims();
        Map<String, Integer> dimLocation = new HashMap<>(allDims.length);
        for (int i = 0; i < allDims.length; i++) {
            dimLocation.put(allDims[i], i);
        }
        // <维度 id, 维度默认值>
        Map<Object, DimMappedRelation.DimAndDefValRela> targetDefaultValsMap = _ctx.getTargetDefaultValsMap();
        // <维度 number, 维度默认值>
        Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap = targetDefaultValsMap.values().stream()
                .collect(Collectors.toMap(v ->
                        v.getDimItem().getNumber(), v -> v));
        if (resultSet != null) {
            // Must precede generateOlapData: it stores the default positions and the
            // internal-company parent map that the later steps read from the context.
            preHandle(resultSet, allDims);
            Map<String, Object> olapSaveData = generateOlapData(allDims, tarNumbDefaultValueMap, resultSet, dimLocation);
            info.setDimensions(allDims);
            CellSet cellSets = new CellSet(allDims, new String[]{measure});
            // A one-element holder is used because the flag is set inside a lambda; it stays false
            // when no coordinate was produced, which skips the save.
            Recorder<Boolean> existData = new Recorder<>(false);
            // Each key is the "&"-joined member list built in defaultHandleData, so splitting it
            // gives one member per position of allDims, matching the dimension order given to the
            // CellSet.
            olapSaveData.forEach((k, v) -> {
                cellSets.set(k.split("&"), measure, v);
                existData.setRecord(true);
            });
            int insertOlapCount = 0;
            // The save joins or opens a transaction; on any exception the transaction is marked
            // for rollback before the error is rethrown as a business exception carrying the
            // cause's message.
            try (TXHandle tx = TX.required()) {
                try {
                    if (existData.getRecord()){
                        // The count is taken before saving and stays 0 when there is nothing to
                        // write; it is published afterwards as the InsertOlapCount parameter.
                        insertOlapCount = cellSets.getCount();
                        OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true, false);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    log.error("error" + e.getMessage());
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }

            try {
                log.info(String.format("Debug Info - cellSets:\n%s", cellSets.toString()));
                _ctx.putCustomParam("InsertOlapCount", insertOlapCount);
            } catch (Exception e){
                throw new KDException(BosErrorCode.systemError, e);
            }

            // 清除内部变量参数
            _ctx.putCustomParam(all_dims, null);
            _ctx.putCustomParam(default_number, null);
            _ctx.putCustomParam(back_number, null);
            _ctx.putCustomParam(all_dims_idnumber, null);
            _ctx.putCustomParam(single_Dim_Mapping, null);
        }
    }

    /**
     * 生成需要插入的数据
     */
    private Map<String, Object> generateOlapData(String[] allDims,
                                                 Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap,
                                                 Map<MappedRow, ValueList> resultSet, Map<String, Integer> dimLocation) {
        // Coordinates can receive values from several rows or from default expansion, so the
        // multimap gathers every amount per joined key before they are summed below; e.g. two rows
        // both producing E1&A1&Y1 with 10 and 5 give one entry of 15.
        ArrayListMultimap<String, BigDecimal> finalResult = ArrayListMultimap.create();
        resultSet.forEach((k, v) -> {
            // 解析并填充默认值 <维度,成员>
            String[] result = new String[allDims.length];
            // Fills the positions known for the whole row; positions left null are later filled
            // from back-mapped members, value properties or defaults.
            commonHandleData(allDims, k, result);

            // One row can yield several coordinates, one per distinct member combination among its
            // value items.
            Map<List<String>, Object> tempMap = backHandleData(k, v, result, dimLocation);

            // Runs after backHandleData so the org value overrides whatever ended up at the
            // MyCompany position.
            handleMyCompany(k, tempMap, dimLocation);

            // 处理默认值
            defaultHandleData(tarNumbDefaultValueMap, finalResult, tempMap);
        });
        Map<String, Object> _finalResult = new HashMap<>(16);
        finalResult.asMap().forEach((k, v) -> {
            // The reduction starts from zero, so every key ends up with a non-null sum.
            _finalResult.put(k, v.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        });
        return _finalResult;
    }

    /**
     * Applies only when the row maps the MyCompany dimension to the member also numbered
     * MyCompany; then every coordinate of the row gets the context's org value at that position.
     */
    private void handleMyCompany(MappedRow k, Map<List<String>, Object> tempMap, Map<String, Integer> dimLocation) {
        MappedTargetItem mappedTargetItem = k.getTargMapped().get("MyCompany");
        if (mappedTargetItem != null && "MyCompany".equals(mappedTargetItem.getNumber())){
            tempMap.forEach((tk, tv) -> {
                tk.set(dimLocation.get("MyCompany"), _ctx.getOrg().p2);
            });
        }
    }

    /**
     * 默认值处理
     */
    private void defaultHandleData(Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, ArrayListMultimap<String, BigDecimal> finalResult, Map<List<String>, Object> tempMap) {
        // For each coordinate, every position in default_number that is still null is filled from
        // its dimension's default members: a single default is written in place, several defaults
        // multiply the coordinates. Example: with Audit defaults [A1] and Flow defaults [F1, F2]
        // both unset, the key becomes two coordinates, one with A1 and F1 and one with A1 and F2,
        // and each receives the full value tv. An empty default list leaves no coordinate, so that
        // entry adds nothing.
        tempMap.forEach((tk, tv) -> {
            Map<Integer, String> defaultNumber = (Map<Integer, String>) _ctx.getCustomParam(default_number);
            // <维度，维度value集合>
            List<List<String>> lResult = new ArrayList<>(10);
            // The first candidate is the key list itself, so single-default positions are written
            // straight into it.
            lResult.add(tk);
            defaultNumber.forEach((dk, dv) -> {
                // Positions already holding a member keep it; the return only ends this lambda
                // call, acting as a continue for the next default position.
                if (tk.get(dk) != null) {
                    return;
                }
                DimMappedRelation.DimAndDefValRela dimAndDefValRela = tarNumbDefaultValueMap.get(dv);
                // A position needing a default whose dimension number has no default entry aborts
                // the whole output with a business exception.
                if (dimAndDefValRela == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("维度不存在缺省值： %s", "MiddleLibOutPut_4", "fi-bcm-business", new Object[0]), dv));
                }
                List<List<String>> temp = new ArrayList<>(10);
                List<MappedDefaultVal> defVals = dimAndDefValRela.getDefVals();
                if (defVals.size() == 1){
                    for (List<String> tr : lResult) {
                        tr.set(dk, defVals.get(0).getNumber());
                    }
                    return;
                }
                for (MappedDefaultVal defVal : defVals) {
                    for (List<String> tr : lResult) {
                        // A fresh fixed-size copy per default value keeps the combinations
                        // independent of each other.
                        List<String> copyOf = Arrays.asList(tr.toArray(new String[0]));
                        copyOf.set(dk, defVal.getNumber());
                        temp.add(copyOf);
                    }
                }
                lResult.clear();
                lResult.addAll(temp);
            });
            lResult.forEach((lv) -> {
                finalResult.put(String.join("&", lv), (BigDecimal) tv);
            });
        });
    }

    /**
     * 反向操作
     */
    private Map<List<String>, Object> backHandleData(MappedRow k, ValueList v, String[] result, Map<String, Integer> dimLocation) {
        // Each value item of the row becomes at most one coordinate: follow-value source
        // dimensions are mapped back to target members, then value properties named after target
        // dimensions override positions, and items with equal coordinates are summed.
        Map<List<String>, Object> tempMap = new HashMap<>(16);
        v.getValueList().forEach((vl) -> {
            // Each value item works on its own copy of the result array, so members set for one
            // item do not carry over to the next; newList takes a snapshot used as the map key.
            List<String> copyOf = Arrays.asList(result.clone());
            // Held in an array so the lambda can change it; once false, the remaining follow-value
            // items are skipped and this value item is left out of tempMap.
            boolean[] flag = {true};
            k.srcMappediterator().forEachRemaining((ks) -> {
                MappedSourceItem srcDimItemp = ks.getValue();
                if (flag[0] && srcDimItemp.isFollowValue()) {
                    DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(srcDimItemp.getMappedDim());
                    String dimNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
                    // Maps the item's source member through the relation's mapping id to a target
                    // member number; a null result means no mapping applies, and the value item is
                    // dropped.
                    String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(),
                            vl.getMembByMappedDimItem(srcDimItemp.getMappedDim()));
                    if (backNumber == null){
                        flag[0] = false;
                    } else {
                        // 反向处理是否为自己的内部单位
                        MappedTargetItem mappedTargetItem = k.getTargMapped().get(dimNumber);
                        // For ICEntity or ICOEntity targets, the back-mapped member is kept only
                        // when preHandle's InterCompany map names that target as its parent;
                        // without the map no such check is made.
                        if (mappedTargetItem != null && ("ICEntity".equals(mappedTargetItem.getNumber()) || "ICOEntity".equals(mappedTargetItem.getNumber()))){
                            Map<String, String> numberParentMapping = ((Map<String, String>)_ctx.getCustomParam(InterCompany));
                            if (numberParentMapping != null){
                                flag[0] = numberParentMapping.get(backNumber).equals(mappedTargetItem.getNumber());
                            }
                        }
                        copyOf.set(dimLocation.get(dimNumber), backNumber);
                    }
                }
            });
            k.targMappediterator().forEachRemaining(e -> {
                MappedTargetItem tarDimItemp = e.getValue();
                String dimNumber = tarDimItemp.getMappedDim().getNumber();
                // A value property named after a target dimension wins over both the row's fixed
                // member and a back-mapped member at that position.
                if (vl.getProperty(dimNumber) != null) {
                    copyOf.set(dimLocation.get(dimNumber), vl.getProperty(dimNumber));
                }
            });
            // The key is a separate growable list: it starts as copyOf.size() nulls because
            // Collections.copy needs a destination at least as long as the source.
            List<String> newList = new ArrayList<>(10);
            CollectionUtils.addAll(newList, new Object[copyOf.size()]);
            Collections.copy(newList, copyOf);
            if (flag[0]) {
                // Equal coordinates from several value items of the row add up as BigDecimal.
                if (tempMap.get(newList) != null) {
                    tempMap.put(newList, ((BigDecimal) tempMap.get(newList)).add(((BigDecimal) vl.getValue())));
                } else {
                    tempMap.put(newList, vl.getValue());
                }
            }
        });
        return tempMap;
    }

    /**
     * 处理公共数据
     * @param result 返回值
     */
    private void commonHandleData(String[] allDims, MappedRow k, String[] result) {
        // 获取 目标维度值 .get(维度number) => 维度成员
        Map<String, MappedTargetItem> targMapped = k.getTargMapped();
        // Entity, Currency, Period and Year always come from the context; any other dimension
        // takes the row's target member for that dimension number or stays null for later steps.
        for (int i = 0; i < allDims.length; i++) {
            String dim = allDims[i];
            if (SysDimensionEnum.Entity.getNumber().equals(dim)){
                // 单位
                result[i] = _ctx.getOrg().p2;
            } else if (SysDimensionEnum.Currency.getNumber().equals(dim)){
                // 币种
                result[i] = _ctx.getCurrency().p2;
            } else if (SysDimensionEnum.Period.getNumber().equals(dim)){
                // 期间
                result[i] = _ctx.getPeriod().p2;
            } else if (SysDimensionEnum.Year.getNumber().equals(dim)){
                // 年份
                result[i] = _ctx.getFy().p2;
            } else {
                MappedTargetItem mappedTargetItem = targMapped.get(dim);
                if (mappedTargetItem != null) {
                    result[i] = mappedTargetItem.getNumber();
                }
            }
        }
    }

    /**
     * 预处理
     */
    private void preHandle(Map<MappedRow, ValueList> resultSet, String[] allDims) {
        // <目标维度, 需映射的原始维度成员>
        ArrayListMultimap<MappedDimItem, String> targetDim = ArrayListMultimap.create();
        // Maps a position in allDims to the dimension number that must be filled from defaults.
        Map<Integer, String> defaultNumber = new HashMap<>(16);
        // 保留内部单位
        Table<String, String, String> interCompany = HashBasedTable.create();
        resultSet.forEach((k, v) -> {
            // 获取 目标维度值 .get(维度number) => 维度成员
            Map<String, MappedTargetItem> targMapped = k.getTargMapped();
            v.getValueList().forEach((vl) -> {
                k.srcMappediterator().forEachRemaining((ks) -> {
                    MappedDimItem mappedDimTemp = ks.getValue().getMappedDim();
                    // 获取原始数据单目维度的成员
                    String membByMappedDimItem = vl.getMembByMappedDimItem(mappedDimTemp);
                    // 联动取值
                    if (ks.getValue().isFollowValue()) {
                        // Remembers follow-value dimensions so that their positions are not
                        // treated as needing defaults.
                        targetDim.put(mappedDimTemp, membByMappedDimItem);

                        DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(mappedDimTemp);
                        DimMappedRelation.DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
                        // 目标维度number
                        String dimNumber = targetDimItem.getDimItem().getNumber();
                        // Only InternalCompany targets mapped to ICEntity or ICOEntity are
                        // collected, keyed by target number and source member, with the
                        // back-mapped member as value for the parent lookup below.
                        if ("InternalCompany".equals(dimNumber)){
                            MappedTargetItem mappedTargetItem = targMapped.get(dimNumber);
                            String targetNumber = mappedTargetItem == null ? null : mappedTargetItem.getNumber();
                            if ("ICEntity".equals(targetNumber) || "ICOEntity".equals(targetNumber)){
                                String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(),
                                        membByMappedDimItem);
                                if (backNumber != null){
                                    interCompany.put(targetNumber, membByMappedDimItem, backNumber);
                                }
                            }
                        }
                    }
                });

                // Default positions are computed only while the map is empty, i.e. from the first
                // value item that leaves any dimension uncovered; later items do not change it. A
                // dimension counts as covered if it is one of the four context dimensions, is
                // target-mapped in this row, or matches, ignoring case, the number of a
                // follow-value dimension seen so far.
                if (defaultNumber.size() <= 0){
                    for (int i = 0; i < allDims.length; i++) {
                        String dim = allDims[i];
                        boolean isContains =
                                SysDimensionEnum.Entity.getNumber().equals(dim)        // 是否为单位
                                        || SysDimensionEnum.Currency.getNumber().equals(dim) // 是否为币种
                                        || SysDimensionEnum.Period.getNumber().equals(dim)   // 是否为期间
                                        || SysDimensionEnum.Year.getNumber().equals(dim)     // 是否为年份
                                        || targMapped.get(dim) != null                       // 是否为目标维度
                                        || targetDim.keySet().stream().anyMatch(targDim -> dim.equalsIgnoreCase(targDim.getNumber())); // 是否涉及联动取值的目标维度
                        if (!isContains){
                            String defaultDim = defaultNumber.get(i);
                            if (defaultDim == null){
                                defaultNumber.put(i, dim);
                            }
                        }
                    }
                }
            });
        });

        Collection<String> companys = interCompany.values();
        // The parent lookup runs only when some internal-company member was back-mapped; otherwise
        // no InterCompany map is written here.
        if (companys != null && companys.size() > 0){
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.output.OlapOutput.preHandle(Map<MappedRow, ValueList>, String[])",
                    SysDimensionEnum.InternalCompany.getMemberTreefrom(),
                    "id, number, parent.number",
                    QFilter.of("model = ?", _ctx.getModel().p1).and(new QFilter("number", "in", companys)).toArray(),
                    null);
            Map<String, String> numberParentMapping = new HashMap<>(16);
            // Maps each found member number to its parent's number; members not found in this
            // model are absent from the map.
            queryDataSet.forEach(row -> numberParentMapping.put(row.getString("number"), row.getString("parent.number")));
            _ctx.putCustomParam(InterCompany, numberParentMapping);
        }
        // Stored even when empty, so defaultHandleData can read it; an empty map means no default
        // filling.
        _ctx.putCustomParam(default_number, defaultNumber);
    }

    /**
     * 获取模型下的所有维度
     */
    private String[] getAllDims(){
        // The dimension array is cached in the context, so repeated calls return the same order
        // and the positions built from it stay consistent. On the first call the model's
        // dimensions are queried and both the number array and the number-to-id map are stored; a
        // duplicate dimension number makes Collectors.toMap throw IllegalStateException.
        String[] allDims = (String[])_ctx.getCustomParam(all_dims);
        if (allDims == null){
            QFilter modelFilter = new QFilter("model", "=", _ctx.getModel().p1);
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension",
                    "id, number, name, fieldmapped", modelFilter.toArray());
            // <number, id>
            Map<String, Long> temp = userDefines.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
            // The array follows the HashMap's key order, not the query order.
            allDims = temp.keySet().toArray(new String[0]);
            _ctx.putCustomParam(all_dims, allDims);
            _ctx.putCustomParam(all_dims_idnumber, temp);
        }
        return allDims;
    }
}
