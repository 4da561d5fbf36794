/*
 * Turns the mapped integration result into OLAP cells, saves them and then runs business rules for
 * the version templates. doOutput reads the model's dimension numbers first. preHandle then scans
 * every row to record which dimension positions need default members and, for intercompany
 * targets, the parent of each mapped member; both are passed on through the context's custom
 * params. generateOlapData builds member arrays for each row from the fixed org, currency, period
 * and year, the target mappings, the source members traced back through the mapping and the
 * value-item overrides. Empty positions are expanded over their default members, and amounts are
 * summed per '&'-joined key. With data trace on, the trace sources follow each key into the saved
 * cell data.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class OlapOutput extends AbstractOutput {

    /**
     * Context keys that carry the dimension list, the default positions and related data between
     * steps. doOutput sets them to null after saving, and getAllDims queries again whenever
     * all_dims is null.
     */
    private static final String all_dims = "all_dims";
    private static final String default_number = "default_number";
    private static final String back_number = "back_number";
    private static final String all_dims_idnumber = "all_dims_idnumber";

    private static final String single_Dim_Mapping = "singleDimMapping";
    /**
     * Context key for the map from intercompany member number to parent number, which preHandle
     * fills and backHandleData reads.
     */
    private final static String InterCompany = "InterCompany";
    // 接口数据处理的Log
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapOutput.class);
    /**
     * Trace sources per '&'-joined cell key. defaultHandleData fills it, and doOutput reads it
     * while building cells.
     */
    private Map<String, List<DataTraceFrom>> dataTraceMap = new HashMap<>(16);

    public OlapOutput(IIntegrateContext ctx) {
        super(ctx);
    }

    // 对最终结果做输出处理落库
    @Override
    protected void doOutput() {
        // A null result skips the whole save, so the context params below are not reset.
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        try {
            log.info(String.format("DebugInfo - saveResult:\n%s", JSONUtils.toString(resultSet)));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] { measure });
        String[] allDims = getAllDims();
        // Gives each dimension number its index in allDims, which is also its position in every
        // member array and '&' key; with allDims [Entity, Account, Currency], Account maps to 1.
        Map<String, Integer> dimLocation = new HashMap<>(allDims.length);
        for (int i = 0; i < allDims.length; i++) {
            dimLocation.put(allDims[i], i);
        }
        Map<Object, DimMappedRelation.DimAndDefValRela> targetDefaultValsMap = _ctx.getTargetDefaultValsMap();
        // Re-keys the target defaults by dimension number so defaultHandleData can look them up by
        // the names stored in default_number. Collectors.toMap throws IllegalStateException if two
        // entries share a number.
        Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap = targetDefaultValsMap.values().stream()
                .collect(Collectors.toMap(v -> v.getDimItem().getNumber(), v -> v));
        if (resultSet != null) {
            // preHandle must run first because it stores the default_number and InterCompany
            // params that the later steps read.
            preHandle(resultSet, allDims);
            Map<String, Object> olapSaveData = generateOlapData(allDims, tarNumbDefaultValueMap, resultSet, dimLocation);
            info.setDimensions(allDims);
            CellSet cellSets = new CellSet(allDims, new String[]{measure});
            Recorder<Boolean> existData = new Recorder<>(false);
            olapSaveData.forEach((k, v) -> {
                // The split members line up with allDims because generateOlapData joined them in
                // that order.
                String[] members = k.split("&");
                Map<String, String> dimNumberNumMap = new HashMap<>(16);
                for (int idx = 0; idx < allDims.length; idx++) {
                    dimNumberNumMap.put(allDims[idx], members[idx]);
                }
                cellSets.set(members, measure, v);
                // Recorder lets the lambda mark that at least one cell was set, which a local
                // variable cannot do.
                existData.setRecord(true);

                if (isOpenTrace) {
                    List<DataTraceFrom> dataTraceFroms = dataTraceMap.get(k);
                    if (dataTraceFroms != null) {
                        dataTraceFroms.forEach(d -> {
                            dtfs.saveCellDataTemp(dimNumberNumMap, d, 2);
                        });
                    }
                }
            });

            int insertOlapCount = 0;
            // Saving, business rules and permanent trace storage happen only when at least one
            // cell was built. The params below are cleared either way.
            if (existData.getRecord()) {
                insertOlapCount = cellSets.getCount();
                OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true);
                executeBizRule();
                if (isOpenTrace) {
                    dtfs.saveCellDataPremanent();
                }
            }
            _ctx.putCustomParam(all_dims, null);
            _ctx.putCustomParam(default_number, null);
            _ctx.putCustomParam(back_number, null);
            _ctx.putCustomParam(all_dims_idnumber, null);
            _ctx.putCustomParam(single_Dim_Mapping, null);

            try {
                log.info(String.format("DebugInfo - cellSets:\n%s", cellSets.toString()));
                // InsertOlapCount stays 0 when no cell was saved.
                _ctx.putCustomParam("InsertOlapCount", insertOlapCount);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.systemError, e);
            }
        }
    }

    // 对所有版本模板执行业务规则
	protected void executeBizRule() {
    	// Runs only when the context holds version template ids. Rules for those templates are run
    	// with common entity, year, period, currency, scene and process params, each given as an
    	// id and number pair.
    	Set<Long> templateIds = _ctx.getAllVersionTemplateIds();
    	if(templateIds != null && templateIds.size() > 0) {
    		// The 'scene' custom param must be present as an id and number pair whenever templates
    		// exist, since both parts are read below.
    		Pair<Long, String> scence = (Pair<Long, String>) _ctx.getCustomParam("scene");
    		BizRuleExecParam p = new BizRuleExecParam(_ctx.getModel().p2);
    		p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, _ctx.getOrg().p1, _ctx.getOrg().p2);
    		p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM,_ctx.getFy().p1,_ctx.getFy().p2);
    		p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriod().p1, _ctx.getPeriod().p2);
    		p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, _ctx.getCurrency().p1,_ctx.getCurrency().p2);
    		p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1,scence.p2);
    		// Process is fixed to the IRpt member, whose id is resolved through MemberReader for
    		// this model.
    		p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(_ctx.getModel().p2, PresetConstant.PROCESS_DIM, "IRpt").getId(), "IRpt");
    		BizRuleExecStarter.execBizRule(BizRuleExecStarter.getRuleByTmp(new ArrayList<>(templateIds)), p, true, false);
    	}
	}
    
    /**
     * For each row, commonHandleData fills a base array, and backHandleData derives member lists
     * with summed amounts. handleMyCompany then sets the MyCompany position, and defaultHandleData
     * fills the gaps and files the amounts by key. Amounts reaching one key from different rows or
     * expansions are summed at the end, so 100 and 50 give 150.
     */
    private Map<String, Object> generateOlapData(String[] allDims, Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, Map<MappedRow, ValueList> resultSet,
                                                 Map<String, Integer> dimLocation) {
        ArrayListMultimap<String, BigDecimal> finalResult = ArrayListMultimap.create();

        resultSet.forEach((k, v) -> {
            String[] result = new String[allDims.length];
            commonHandleData(allDims, k, result);

            // Per-row trace store, keyed by the same member lists as tempMap.
            Map<List<String>, List<DataTraceFrom>> dataTraceTemp = new HashMap<>();
            Map<List<String>, Object> tempMap = backHandleData(k, v, result, dimLocation, dataTraceTemp);

            handleMyCompany(k, tempMap, dimLocation);

            defaultHandleData(tarNumbDefaultValueMap, finalResult, tempMap, dataTraceTemp);

        });

        Map<String, Object> _finalResult = new HashMap<>(16);
        finalResult.asMap().forEach((k, v) -> {
            _finalResult.put(k, v.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        });
        return _finalResult;
    }

    /**
     * When the row maps the MyCompany target to the member MyCompany, every member list in tempMap
     * gets the current org number at the MyCompany position. The lists are changed in place, and
     * that change is the effect callers rely on.
     */
    private Map<String[], Object> handleMyCompany(MappedRow k, Map<List<String>, Object> tempMap, Map<String, Integer> dimLocation) {
        MappedTargetItem mappedTargetItem = k.getTargMapped().get("MyCompany");
        Map<String[], Object> result = new HashMap<>(tempMap.size());
        if (mappedTargetItem != null && "MyCompany".equals(mappedTargetItem.getNumber())) {
            tempMap.forEach((tk, tv) -> {
                // 将MyCompany维度的值设为当前组织
                tk.set(dimLocation.get("MyCompany"), _ctx.getOrg().p2);
            });
        }
        return result;
    }

    /**
     * For each member list, every default_number position still null is filled with that
     * dimension's default members. Several defaults multiply the lists: 2 defaults on one
     * dimension and 3 on another give 6 keys, each carrying the full amount. Throws KDBizException
     * when a needed dimension has no default entry.
     */
    private void defaultHandleData(Map<String, DimMappedRelation.DimAndDefValRela> tarNumbDefaultValueMap, ArrayListMultimap<String, BigDecimal> finalResult
            , Map<List<String>, Object> tempMap, Map<List<String>, List<DataTraceFrom>> dataTraceTemp) {
        tempMap.forEach((tk, tv) -> {
            // 此时tk都是代表维度的值，不是指维度了，因为回溯过了；
            Map<Integer, String> defaultNumber = _ctx.getCustomParam(default_number);
            List<List<String>> lResult = new ArrayList<>(10);
            lResult.add(tk);
            defaultNumber.forEach((dk, dv) -> {
                // A member already set by mapping, trace-back or the value item wins over the
                // default.
                if (tk.get(dk) != null) {
                    return;
                }
                DimMappedRelation.DimAndDefValRela dimAndDefValRela = tarNumbDefaultValueMap.get(dv);
                if (dimAndDefValRela == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度不存在缺省值： %s", "OlapOutput_0", "fi-bcm-business", new Object[0]), dv));
                }
                // 这里不嵌套遍历的时候，后面的维度顺位就得不到前面维度的默认值；
                List<List<String>> temp = new ArrayList<>(10);
                List<MappedDefaultVal> defVals = dimAndDefValRela.getDefVals();
                // A single default is written in place into every list produced so far.
                if (defVals.size() == 1) {
                    for (List<String> tr : lResult) {
                        tr.set(dk, defVals.get(0).getNumber());
                    }
                } else {
                    // 每个缺省值与之前产生的所有结果组合
                    for (MappedDefaultVal defVal : defVals) {
                        for (List<String> tr : lResult) {
                            // Each combination needs its own list; Arrays.asList over a fresh
                            // array is fixed-size but still allows set.
                            List<String> copyOf = Arrays.asList(tr.toArray(new String[0]));
                            copyOf.set(dk, defVal.getNumber());
                            temp.add(copyOf);
                        }
                    }
                    // Replacing the working lists with the cross product lets later default
                    // dimensions expand all of them; [A] with defaults x and y becomes [A x] and
                    // [A y], and two more defaults give four lists.
                    lResult.clear();
                    lResult.addAll(temp);
                }
            });

            // Trace sources are looked up once per member list and attached to every key it
            // expands into.
            List<DataTraceFrom> list = isOpenTrace ? getDataTraceListFromTemp(dataTraceTemp, tk) : null;

            lResult.forEach(lv -> {
                String key = String.join("&", lv);
                // The multimap keeps every amount per key, and generateOlapData sums them.
                finalResult.put(key, (BigDecimal) tv);
                if (isOpenTrace && list != null) {
                    dataTraceMap.computeIfAbsent(key, l -> new ArrayList<>());
                    List<DataTraceFrom>dataTraces = dataTraceMap.get(key);
                    dataTraces.addAll(list);
                }
            });
        });

    }

    /**
     * Scans the entries comparing keys with equals and returns the trace list for that member
     * list, or null when none was recorded.
     */
    private List<DataTraceFrom> getDataTraceListFromTemp(Map<List<String>, List<DataTraceFrom>> dataTraceTemp, List<String> tk) {
        for (Map.Entry<List<String>, List<DataTraceFrom>> entry : dataTraceTemp.entrySet()) {
            if (entry.getKey().equals(tk)){
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Builds one member list per value item from the base array. Followed source dimensions get
     * the mapped target member, target dimensions the item carries override their position, and
     * with multiCurrency the item's Currency wins. Items whose lists end up equal have their
     * amounts added, so 30 and 20 on the same list give 50. An item is dropped when a source
     * member has no mapped target or fails the intercompany parent check.
     */
    private Map<List<String>, Object> backHandleData(MappedRow k, ValueList v, String[] result, Map<String, Integer> dimLocation, Map<List<String>, List<DataTraceFrom>> dataTraceTemp) {
        Map<List<String>, Object> tempMap = new HashMap<>(16);

        v.getValueList().forEach(vItem -> {
            // Each value item works on its own copy of the result array, so members set for one
            // item do not carry over to the next; it is copied into newList before it is stored.
            List<String> copyOf = Arrays.asList(result.clone());
            // 源维度的值回溯完成后,就可以直接开始通过key取出结果集中取默认成员
            boolean[] flag = {true};
            // flag is a one-element array so the lambda can clear it. Once it is false, the
            // remaining source dimensions are skipped and the item is not stored.
            k.srcMappediterator().forEachRemaining(srcDimEntry -> {
                MappedSourceItem srcDimItemp = srcDimEntry.getValue();
                if (flag[0] && srcDimItemp.isFollowValue()) {
                    // 获取到对应的目标维度,再通过源维度的成员取得映射后的目标成员
                    DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(srcDimItemp.getMappedDim());
                    String dimNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();

                    String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(),
                            vItem.getMembByMappedDimItem(srcDimItemp.getMappedDim()));

                    // A source member without a target member drops the whole value item.
                    if (backNumber == null) {
                        flag[0] = false;
                        return;
                    }

                    MappedTargetItem mappedTargetItem = k.getTargMapped().get(dimNumber);
                    if (mappedTargetItem != null) {
                        // For ICEntity or ICOEntity targets, the item is kept only when the mapped
                        // member's parent, taken from the map preHandle stored, equals the target
                        // member number.
                        if ("ICEntity".equals(mappedTargetItem.getNumber()) || "ICOEntity".equals(mappedTargetItem.getNumber())) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> numberParentMapping = (Map<String, String>) _ctx.getCustomParam(InterCompany);
                            if (numberParentMapping != null) {
                                flag[0] = numberParentMapping.get(backNumber).equals(mappedTargetItem.getNumber());
                            }
                        }
                    }
                    // The target dimension must be among allDims, otherwise unboxing the missing
                    // index fails.
                    copyOf.set(dimLocation.get(dimNumber), backNumber);
                }
            });

            // 值项中带有目标维度的值时，以值项中的为准;
            k.targMappediterator().forEachRemaining(e -> {
                MappedTargetItem tarDimItemp = e.getValue();
                String dimNumber = tarDimItemp.getMappedDim().getNumber();
                if (vItem.getProperty(dimNumber) != null) {
                    copyOf.set(dimLocation.get(dimNumber), vItem.getProperty(dimNumber));
                }
            });

            // 多币种时以值项中的币种为准
            if (multiCurrency) {
                if (vItem.getProperty("Currency") != null) {
                    copyOf.set(dimLocation.get("Currency"), vItem.getProperty("Currency"));
                }
            }

            // Copies into a growable ArrayList that later steps change in place. Collections.copy
            // needs a destination that is already sized, hence the null padding.
            List<String> newList = new ArrayList<>(10);
            CollectionUtils.addAll(newList, new Object[copyOf.size()]);
            Collections.copy(newList, copyOf);
            if (flag[0]) {
                // 最终的合并结果;
                if (tempMap.get(newList) != null) {
                    // The same member list seen for an earlier item gets its amount added.
                    tempMap.put(newList, ((BigDecimal) tempMap.get(newList)).add((BigDecimal) vItem.getValue()));
                } else {
                    tempMap.put(newList, vItem.getValue());
                }

                if (isOpenTrace) {
                    // 这里可能多维度映射到了一个目标维度的情况，这种情况把追溯目标作为key 放入dataTraceMap的时候，其value要缓存所有该多维度的追溯内容。又因为，
                    // 映射到一个维度之后，这种情况无法计算出准确的追溯原金额，因此追溯原金额就直接舍弃了，不需要了；
                    if (vItem.getDataTraceFrom() != null) {
                        // Several sources may map to one target list, and all their trace sources
                        // are kept under it.
                        dataTraceTemp.computeIfAbsent(newList, l -> new ArrayList<>());
                        List<DataTraceFrom> dataTraceFromList = dataTraceTemp.get(newList);
                        dataTraceFromList.add(vItem.getDataTraceFrom());
                    }
                }

            }
        });
        return tempMap;
    }

    /**
     * Entity, Currency, Period and Year come from the context's org, currency, period and
     * fiscal-year numbers, and the other dimensions come from the row's fixed target mapping.
     * Dimensions with neither stay null for backHandleData or the defaults to fill.
     */
    private void commonHandleData(String[] allDims, MappedRow k, String[] result) {
        Map<String, MappedTargetItem> targMapped = k.getTargMapped();
        for (int i = 0; i < allDims.length; i++) {
            String dim = allDims[i];
            if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                result[i] = _ctx.getOrg().p2;
                continue;
            }
            if (SysDimensionEnum.Currency.getNumber().equals(dim)) {
                result[i] = _ctx.getCurrency().p2;
                continue;
            }
            if (SysDimensionEnum.Period.getNumber().equals(dim)) {
                result[i] = _ctx.getPeriod().p2;
                continue;
            }
            if (SysDimensionEnum.Year.getNumber().equals(dim)) {
                result[i] = _ctx.getFy().p2;
                continue;
            }
            MappedTargetItem mappedTargetItem = targMapped.get(dim);
            if (mappedTargetItem != null) {
                result[i] = mappedTargetItem.getNumber();
            }
        }
    }

    /**
     * Collects the followed source dimensions and, for rows whose InternalCompany target is
     * ICEntity or ICOEntity, the mapped member of each source member. It then fixes the default
     * positions and queries the intercompany parents, storing the results in the context.
     */
    private void preHandle(Map<MappedRow, ValueList> resultSet, String[] allDims) {

        // Keys are the followed mapped dimensions, and the position check below tests their
        // numbers.
        ArrayListMultimap<MappedDimItem, String> targetDim = ArrayListMultimap.create();
        Map<Integer, String> defaultNumber = new HashMap<>(16);
        // 内部公司维度：目标成员(ICEntity/ICOEntity)、源成员与映射后的目标成员
        Table<String, String, String> interCompany = HashBasedTable.create();


        resultSet.forEach((k, v) -> {
            Map<String, MappedTargetItem> targMapped = k.getTargMapped();
            v.getValueList().forEach(vl -> {
                k.srcMappediterator().forEachRemaining(ks -> {
                    MappedDimItem mappedDimTemp = ks.getValue().getMappedDim();
                    String membByMappedDimItem = vl.getMembByMappedDimItem(mappedDimTemp);
                    if (ks.getValue().isFollowValue()) {
                        targetDim.put(mappedDimTemp, membByMappedDimItem);
                        DimMappedRelation.SingleDimRelationPair singleDimRelationPair = k.getDimRelationBySrcDim(mappedDimTemp);

                        DimMappedRelation.DimAndDefValRela targetDimItem = singleDimRelationPair.getTargetDimItem();
                        String dimNumber = targetDimItem.getDimItem().getNumber();
                        if ("InternalCompany".equals(dimNumber)) {
                            MappedTargetItem mappedTargetItem = targMapped.get(dimNumber);
                            String targetNumber = mappedTargetItem == null ? null : mappedTargetItem.getNumber();
                            if ("ICEntity".equals(targetNumber) || "ICOEntity".equals(targetNumber)) {
                                String backNumber = getTargMembNumbBySourceItem(singleDimRelationPair.getDimMappedId(), membByMappedDimItem);
                                if (backNumber != null) {
                                    // Table row is the target member, column the source member,
                                    // and the value the mapped member.
                                    interCompany.put(targetNumber, membByMappedDimItem, backNumber);
                                }
                            }
                        }
                    }

                });
                // Default positions come from the first value item seen; a later row that maps
                // its own member at such a position keeps it (see defaultHandleData).
                if (defaultNumber.size() <= 0) {
                    // A position needs a default when it is not a system dimension, not a fixed
                    // target of the row and not matched, ignoring case, by a followed source
                    // dimension. With allDims [Entity, Account, Custom1] and only Account
                    // followed, position 2 is recorded as Custom1.
                    for (int i = 0; i < allDims.length; i++) {
                        String dim = allDims[i];

                        boolean isContains = SysDimensionEnum.Entity.getNumber().equals(dim)
                                || SysDimensionEnum.Currency.getNumber().equals(dim)
                                || SysDimensionEnum.Period.getNumber().equals(dim)
                                || SysDimensionEnum.Year.getNumber().equals(dim)
                                || targMapped.get(dim) != null
                                || targetDim.keySet().stream().anyMatch(targDim -> dim.equalsIgnoreCase(targDim.getNumber()));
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

        // The parent lookup runs only when some intercompany mapping was found.
        Collection<String> companys = interCompany.values();
        if (companys != null && companys.size() > 0) {
            DataSet queryDataSet =
                    QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.output.OlapOutput.preHandle(Map<MappedRow, ValueList>, String[])", SysDimensionEnum.InternalCompany.getMemberTreefrom(),
                            "id, number, parent.number", QFilter.of("model = ?", new Object[]{_ctx.getModel().p1}).and(new QFilter("number",
                                    "in", companys)).toArray(), null);
            Map<String, String> numberParentMapping = new HashMap<>(16);
            queryDataSet.forEach(row -> {
                // Maps each mapped member number to its parent's number for the check in
                // backHandleData.
                numberParentMapping.put(row.getString("number"), row.getString("parent.number"));
            });
            _ctx.putCustomParam(InterCompany, numberParentMapping);
        }

        // Stored even when empty; defaultHandleData then adds no defaults.
        _ctx.putCustomParam(default_number, defaultNumber);
    }

    private String[] getAllDims() {
        // Queries the model's dimensions once and caches the number array and the number-to-id
        // map. The array order follows the HashMap key set, and the cached array keeps positions
        // the same for the whole output.
        String[] allDims = _ctx.getCustomParam(all_dims);
        if (allDims == null) {
            QFilter modelFilter = new QFilter("model", "=", _ctx.getModel().p1);
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", "id, number, name, fieldmapped", modelFilter.toArray());
            Map<String, Long> temp = userDefines.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
            allDims = temp.keySet().toArray(new String[0]);
            _ctx.putCustomParam(all_dims, allDims);
            _ctx.putCustomParam(all_dims_idnumber, temp);
        }
        return allDims;
    }


    /**
     * Group results need no handling here; all the work happens in doOutput.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        // do nothing
    }
}
