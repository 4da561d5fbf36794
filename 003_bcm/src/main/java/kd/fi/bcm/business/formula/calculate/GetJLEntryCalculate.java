/*
 * Recomputes adjustment data for a batch of GetJLEntry formulas and fills the queried amounts back
 * into them. execCalculate rejects formulas that do not have exactly four parameters and groups
 * the rest by their compute-type text. For each group, every formula's dimension parameter is
 * resolved into three things held in instance fields: shared per-dimension scopes, per-formula
 * entity aggregation paths and virtual intercompany aggregation factors. One sandboxed pass per
 * group then clears the scoped cells, recomputes adjustments for the chosen statuses and queries
 * the money measure, after which each formula is filled from the result and log rows are saved.
 * The calculation reads the model, scenario, year and period that initFormula stores in ctx, and
 * the scopes, paths and effective-org set are reset after every group.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.model.MergeStructConfig;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapSandBoxContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * GetJLEntry公式计算：按公式的维度参数重算调整数据，并将查询结果回填到公式。
 * 参数依次为：合并节点、合并范围、维度成员组（逗号分隔）、计算类型。
 * */
public class GetJLEntryCalculate extends AbstractCalculate<GetJLEntryFormula>{


    /**
     * Positions of the four formula parameters in getParamList(); execCalculate rejects any
     * formula whose parameter count differs from this map's size.
     */
    public static final Map<String,Integer> indexMap=Collections.unmodifiableMap(new HashMap<String,Integer>(){
        {
            put("merge",0);
            put("mergescope",1);
            put("dimensionMem",2);
            put("computeType",3);
        }
    });

    /**
     * Dimensions that must be given one leaf member without a range; analysisDiemensionParam fails
     * the formula otherwise and adds the member to the scope with range VALUE_10.
     */
    private static final Set<String> onlySingleSelectDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add("Process");
            add("Currency");
            add("Scenario");
            add("ChangeType");
            add("Year");
            add("Period");
        }
    });


    /**
     * Context handed to recomputeAuditData; its model pair holds the model id in p1 and the model
     * number in p2, and initFormula stores scenario, year and period ids that the rest of the
     * class reads back.
     */
    private final AdjustCheckContext ctx=new AdjustCheckContext();

    /**
     * Entity ids that pass the merge-structure filter for the current group; set by
     * collectEffectiveOrgScope, read in resolveOrgAggScope, and nulled when the group ends, so it
     * must be filled before any formula is analysed.
     */
    private Set<Long> effectiveOrgSet;

    /**
     * Scopes keyed by dimension number, accumulated over all formulas of one compute-type group so
     * that a single recompute and query covers them all; cleared after the group is queried.
     */
    private final Map<String, DimensionScope> dimenScopeMap = new HashMap<>(16);

    /**
     * Returns the text of the parameter at the index indexMap gives for fieldKey; callers depend
     * on the four-parameter check in execCalculate, since a shorter list would fail on get.
     */
    private String getParamItem(GetJLEntryFormula f, String fieldKey)
    {
        return f.getParamList().get(indexMap.get(fieldKey)).toString();
    }

    /**
     * The ids are stored as looked up by number in the cube, and getLog and the merge-structure
     * checks turn them back into Long with Long.valueOf.
     */
    @Override
    protected void initFormula() {
        //初始化调整校验上下文：体系、场景、年、期间
        ctx.setModel(Pair.onePair(MemberReader.findModelIdByNum(_ctx.getCubeNumber()), _ctx.getCubeNumber()));
        ctx.setNoCheckDimCombineSet(true);
        ctx.setScene(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Scenario", _ctx.getScenario()).getId());
        ctx.setYear(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Year", _ctx.getYear()).getId());
        ctx.setPeriod(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Period", _ctx.getPeriod()).getId());
    }

    @Override
    protected void execCalculate(List<GetJLEntryFormula> formulas) {
        // Marks this thread as running the calculation so isFromGetJLEntryCalculate answers true
        // for code reached from here; the same key is removed after all groups are done.
        ThreadCache.put(GetJLEntryCalculate.class.getClass().getName(),"");
        // Formulas with a wrong parameter count get an exception and join no group, so they are
        // neither queried nor logged by this class.
        formulas.stream().filter(f->{
            if(f.getParamList().size() != indexMap.size())
            {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("\u975e\u6cd5\u516c\u5f0f[%s]","GetJLEntryCalculate_1","fi-bcm-business",new Object[0]),f)));
                return false;
            }
            // Grouping uses the raw parameter text, so "1" and " 1" form two groups and two
            // sandbox passes even though resolvegComputeType trims both to the same statuses.
            return true;
        }).collect(Collectors.groupingBy(f->getParamItem(f,"computeType"))).forEach(this::execCalculateByComputeType);
        ThreadCache.remove(GetJLEntryCalculate.class.getClass().getName());
    }

    /**
     * 按计算类型聚合执行
     */
    private void execCalculateByComputeType(String computeType,List<GetJLEntryFormula> formulaList)
    {
        if (CollectionUtils.isEmpty(formulaList)) {
            return;
        }
        // Must run before the analysis loop because resolveOrgAggScope tests each node against
        // effectiveOrgSet.
        collectEffectiveOrgScope(formulaList);
        Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap = new HashMap<>(16);
        for (GetJLEntryFormula f : formulaList) {
            // The map is per formula; clearing it before each one keeps one formula's dimension
            // members, including those of a formula that failed, from becoming another's defaults.
            dimParamMap.clear();
            collectDiemensionParam(f,dimParamMap);
            if(f.hasException())
            {
                continue;
            }
            // Analysis runs only for formulas that parsed cleanly and adds to the shared
            // dimenScopeMap, formulaOrgAggScope and aggFactorMap.
            analysisDiemensionParam(f,dimParamMap);
        }
        //按收集的维度范围重算并查询数据，回填公式结果
        if(dimenScopeMap.size()>0) {
            // When no formula contributed a scope this block is skipped, so nothing is recomputed
            // and no log rows are saved, not even for failed formulas.
            MDResultSet rs = queryRecomputeEntryData(dimenScopeMap, computeType);
            List<DynamicObject> logDyList = new ArrayList<>(formulaList.size());
            // A null or empty result leaves every formula unfilled; only the failed formulas are
            // then logged.
            if (rs != null && !rs.isEmpty()) {
                Map<String, Object> result = rs.asMap();
                formulaList.forEach(f->{
                    if(!f.hasException()) {
                        // Each formula picks its values out of the shared result through its own
                        // virtual entity paths, found by its UUID.
                        f.fillBack(result,getOrgAggPath(f.getUUID()).getVirtualOrgPathSet());
                        logDyList.add(getLog(f.toString(),f.getAggScopeStr()));
                    }
                });
            }

            //收集添加自定义异常信息
            formulaList.stream().filter(Formula::hasException).forEach(f -> {
                logDyList.add(getLog(f.toString(), AdjustmentServiceHelper.toString_Adj(f.getException())));
            });
            if (logDyList.size() > 0) {
                SaveServiceHelper.save(logDyList.toArray(new DynamicObject[]{}));
            }
            // Clearing the shared scopes here and the paths below keeps one group's members out of
            // the next group's recompute and query.
            dimenScopeMap.clear();
        }
        formulaOrgAggScope.clear();
        effectiveOrgSet = null;
    }

    //收集有效主体范围（过滤掉无效的主体范围）
    private void collectEffectiveOrgScope(List<GetJLEntryFormula> formulaList){
        // A throwaway Entity scope holds every formula's merge node with range VALUE_50, so one
        // merge-structure filter call gives the effective ids for the whole group.
        DimensionScope mergeScope=new DimensionScope(ctx.getModel().p1.toString(),  ctx.getSctx().getDimensionByNumber("Entity"));
        formulaList.forEach(f->{
            IDNumberTreeNode mergeNode=MemberReader.findEntityMemberByNum(ctx.getModel().p2, getParamItem(f,"merge"));
            mergeScope.addDimeMemRange(mergeNode.getId(),RangeEnum.VALUE_50.getValue());
        });
        FilterOrgStructParam param=new FilterOrgStructParam(ctx.getModel().p1,ctx.getScene(),_ctx.getYear(),ctx.getPeriod());
        param.setAutoDelChild(false);
        effectiveOrgSet = EntityVersioningUtil.
                filterEffectiveOrgByMergeStruct(param, new ArrayList<>(mergeScope.getResolveScopeIds())).keySet();
    }

    //收集维度范围参数
    private void collectDiemensionParam(GetJLEntryFormula f,Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap)
    {
        // The parameter is a comma-separated list; each item splits into two parts (dimension
        // short number, member) or four parts (target dimension, dimension the member is looked up
        // in, member, range number).
        String dimItemParam = getParamItem(f,"dimensionMem");
        String[] paramArr = dimItemParam.split(",");
        Dimension realDim = null, scopeDim=null;
        String memNum = null;
        RangeEnum dimScopeEnum=null;
        for (String dimParam : paramArr) {
            dimScopeEnum=null;
            String[] splitArr = GetJLEntryFormula.splitDimAndMemb(handelParam(dimParam));
            switch (splitArr.length) {
                case 2:
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim=realDim;
                    memNum = splitArr[1];
                    break;
                case 4:
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim = ctx.getSctx().getDimensionByShortNum(splitArr[1]);
                    memNum = splitArr[2];
                    // An unknown range number fails the formula; a known one is kept with the
                    // member and later decides how the member expands.
                    dimScopeEnum =RangeEnum.getRangeByNumber(splitArr[3]);
                    if(dimScopeEnum==null)
                    {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("\u975e\u6cd5\u53c2\u6570[%s]","GetJLEntryCalculate_2","fi-bcm-business",new Object[0]),splitArr[3])));
                    }
                    break;
                default:
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("\u975e\u6cd5\u53c2\u6570[%s]","GetJLEntryCalculate_2","fi-bcm-business",new Object[0]),dimParam)));
                    break;
            }
            // Parsing stops at the first bad item; entries already put stay in the map, but the
            // caller skips analysis for a failed formula.
            if (f.hasException()) {
                break;
            }
            if (realDim == null || scopeDim==null) {
                f.setException( new InvalidParamException("Dimension not found"));
                break;
            }
            // The member is looked up in the scope dimension, which in the four-part form may
            // differ from the dimension it is filed under.
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2, scopeDim.getNumber(), memNum);
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                f.setException( new InvalidParamException("Member " + memNum + " not found"));
                break;
            }
            // Keyed by the target dimension's short number, so a later item for the same dimension
            // replaces an earlier one.
            dimParamMap.put(realDim.getShortnum(), Tuple.create(scopeDim,  memNode,dimScopeEnum));
        }
    }

    private void analysisDiemensionParam(GetJLEntryFormula f,Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap)
    {
        StringJoiner stringJoiner=new StringJoiner(",");
        String memNum = null;
        // Every dimension the formula did not name gets its default first, so the Currency and
        // Entity branches below can read the Entity and Process entries whatever order the
        // dimensions come in. When getDefaultParamItem returns null, computeIfAbsent stores
        // nothing and the next loop reports that dimension as not found.
        ctx.getSctx().getDimensions().forEach(u -> {
            Tuple<Dimension, IDNumberTreeNode, RangeEnum> dimParmItem = dimParamMap.computeIfAbsent(u.getShortnum(), a ->getDefaultParamItem(u.getShortnum()));
        });
        for (Dimension u : ctx.getSctx().getDimensions()) {
            Tuple<Dimension, IDNumberTreeNode,RangeEnum> dimParmItem = dimParamMap.get(u.getShortnum());
            if(dimParmItem==null)
            {
                f.setException( new InvalidParamException("Dimension \""+u.getNumber()+"\" not found"));
                return;
            }
            Dimension scopeDim=dimParmItem.p1;
            IDNumberTreeNode memNode=dimParmItem.p2;
            RangeEnum rangeEnum= dimParmItem.p3;

            memNum=memNode.getNumber();

            // The scope is created before the checks below, so it exists for this dimension even
            // when the formula then fails on it.
            DimensionScope dimensionScope= dimenScopeMap.computeIfAbsent(u.getNumber(), a->new DimensionScope(ctx.getModel().p1.toString(),u)) ;
            if (onlySingleSelectDimSet.contains(u.getNumber())) {
                if(rangeEnum!=null || !memNode.isLeaf())
                {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("%s\u7ef4\u5ea6\u5fc5\u987b\u4e3a\u660e\u7ec6\u8282\u70b9\u3002","GetJLEntryCalculate_4","fi-bcm-business",new Object[0]),u.getNumber())));
                    break;
                }
                if("Currency".equals(u.getNumber()))
                {
                    // The Entity entry supplies the currency for EC, and for DC whenever the
                    // merge-node rule below does not apply.
                    Tuple<Dimension, IDNumberTreeNode,RangeEnum> orgParmItem = dimParamMap.get(DimTypesEnum.ENTITY.getShortNumber());
                    //DC：合并类过程取合并节点的币别，否则取组织的币别；EC：取组织的币别
                    if("DC".equals(memNode.getNumber()))
                    {
                        Tuple<Dimension, IDNumberTreeNode,RangeEnum> proParmItem = dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                        IDNumberTreeNode mergeNode=MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(),getParamItem(f,"merge"));
                        // Example: member DC with a Process member listed in
                        // ParamConstant.pcProList and a known merge node takes the merge node's
                        // currency; with any other process it takes the currency of the Entity
                        // entry's member.
                        if(ParamConstant.pcProList.contains(proParmItem.p2.getNumber()) && mergeNode!= IDNumberTreeNode.NotFoundTreeNode)
                        {
                            memNum= MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(),getParamItem(f,"merge")).getCurrency();
                        }else {
                            if(orgParmItem!=null) {
                                memNum = orgParmItem.p2.getCurrency();
                            }
                        }
                    }else if("EC".equals(memNode.getNumber())){
                        memNum=orgParmItem.p2.getCurrency();
                    }
                    // The resolved currency replaces the entry under the dimension number, and
                    // memNum now holds that currency number, which both the scope and the
                    // rewritten parameter use.
                    dimParamMap.put(u.getNumber(),Tuple.create(scopeDim,MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(),memNum),rangeEnum));
                }else if("Process".equals(u.getNumber())){
                    // ERAdj and RAdj are both resolved to the RAdj member; other Process members
                    // stay as given.
                    if("ERAdj".equals(memNode.getNumber()) || "RAdj".equals(memNode.getNumber())) {
                        memNum = "RAdj";
                        dimParamMap.put(u.getNumber(), Tuple.create(scopeDim, MemberReader.findProcessMemberByNum(_ctx.getCubeNumber(), memNum), rangeEnum));
                    }
                }
                // Added by memNum, which for Currency and Process may differ from the member
                // written in the formula.
                dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), memNum).getId(), RangeEnum.VALUE_10.getValue());
            }
            else if ("Entity".equals(u.getNumber())) {
                // The Entity member is expanded to its detail members by its range, or by VALUE_10
                // when none is given.
                Set<String> detailMemSet=QueryMemberDetailsHelper.queryMemberNumbersByRange(scopeDim.getEntity(), memNode.getId(), memNode.getNumber(),
                        rangeEnum==null?RangeEnum.VALUE_10.getValue():rangeEnum.getValue(),  ctx.getModel().p1.toString(), DetailTypeEnum.OTHERS);
                Tuple<Dimension, IDNumberTreeNode,RangeEnum> proParmItem = dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                // For a Process member that OrgRelaProcessMembPool counts as related, detail
                // entities are traced up to the merge node under the mergescope parameter;
                // otherwise each detail entity is recorded with no merge node.
                if(OrgRelaProcessMembPool.isRelaProcess(proParmItem.p2.getNumber())) {
                    IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(ctx.getModel().p2, getParamItem(f, "merge"));
                    if (IDNumberTreeNode.NotFoundTreeNode == mergeNode) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("\u65e0\u6548\u5408\u5e76\u8282\u70b9[%s]","GetJLEntryCalculate_3","fi-bcm-business",new Object[0]),getParamItem(f, "merge"))));
                        break;
                    }
                    formulaOrgAggScope.put(f.getUUID(), resolveOrgAggScope(mergeNode, dimensionScope, detailMemSet, getParamItem(f, "mergescope")));
                }else{
                    formulaOrgAggScope.put(f.getUUID(), resolveOrgAggScope(null, dimensionScope, detailMemSet,null));
                }
            }
            else {
                if(rangeEnum==null)
                {
                    // A member named without a range goes into the scope with range VALUE_50.
                    dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), memNum).getId(),RangeEnum.VALUE_50.getValue() );
                }else {
                    //目前只有内部交易维度用到了范围公式
                    if("InternalCompany".equals(u.getNumber()))
                    {
                        Set<String> detailMemSet = QueryMemberDetailsHelper.queryMemberNumbersByRange(scopeDim.getEntity(), memNode.getId(), memNode.getNumber(),
                                rangeEnum.getValue(), ctx.getModel().p1.toString(), DetailTypeEnum.OTHERS);
                        // Name of the virtual member standing for the whole range; for example
                        // scope short number "X", member "M" and range value 20 give "X_M_20".
                        memNum = String.format("%s_%s_%s", scopeDim.getShortnum(),memNode.getNumber(),rangeEnum.getValue());
                        for (String detailMem : detailMemSet) {
                            IDNumberTreeNode detailNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), u.getNumber(), detailMem);
                            dimensionScope.addDimeMemRange(detailNode.getId(), RangeEnum.VALUE_10.getValue());
                            // Each detail member is stored with the integer sign of its
                            // aggregation operator and the virtual name; createSQLBuilder later
                            // creates that virtual member in OLAP and attaches these factors to
                            // it.
                            aggFactorMap.computeIfAbsent(u.getNumber(),a->Lists.newArrayList()).add(Tuple.create(detailNode.getNumber(),
                                    Integer.parseInt(AggOprtEnum.getAggOprtEnumByname(detailNode.getAggOprt()).getSign()), memNum));
                        }
                        // A node with id -1 carrying the virtual name replaces the entry, so the
                        // rewritten parameter refers to the virtual member rather than the range.
                        dimParamMap.put(u.getNumber(), Tuple.create(scopeDim, new IDNumberTreeNode(-1L, memNum, "", -1, -1, null, null, false, null, -1L, ""), rangeEnum));
                    }else {
                        f.setException(new InvalidParamException(ResManager.loadKDString("\u5176\u4ed6\u7ef4\u5ea6\u4e0d\u652f\u6301\u8be5\u79cd\u5199\u6cd5","GetJLEntryCalculate_5","fi-bcm-business",new Object[0])));
                        break;
                    }
                }
            }
            // Each handled dimension adds "shortnum.member"; after a break the partial list is
            // still written back below.
            stringJoiner.add(u.getShortnum()+'.'+memNum);
        }
        // The dimension parameter is replaced by the resolved list, defaults and substitutions
        // included.
        f.getParamList().set(indexMap.get("dimensionMem"),new ParamItem(stringJoiner.toString()));
    }

    /**
     * Non-system dimensions default to short number plus "None" (short number "X" gives "XNone"),
     * while system dimensions take the run context's entity, year, period, scenario, currency or
     * process. Returns null when the dimension is unknown or its default member is not found.
     */
    private Tuple<Dimension, IDNumberTreeNode,RangeEnum> getDefaultParamItem(String shortNum)
    {
        Dimension u=ctx.getSctx().getDimensionByShortNum(shortNum);
        if(u!=null) {
            String dimMemNum = null;
            if (!u.isIssys()) {
                dimMemNum = u.getShortnum() + "None";
            } else {
                if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.ENTITY.getShortNumber())) {
                    dimMemNum = (String) _ctx.getProperty("org");
                } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.YEAR.getShortNumber())) {
                    dimMemNum = _ctx.getYear();
                } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PERIOD.getShortNumber())) {
                    dimMemNum = _ctx.getPeriod();
                } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.SCENARIO.getShortNumber())) {
                    dimMemNum = _ctx.getScenario();
                } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.CURRENCY.getShortNumber())) {
                    dimMemNum = _ctx.getCurrency();
                } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PROCESS.getShortNumber())) {
                    dimMemNum = (String) _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber());
                }
            }
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2, u.getNumber(), dimMemNum);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                // Defaults carry no range, so they are handled like a member named without a
                // range.
                return Tuple.create(u,memNode,(RangeEnum) null);
            }
        }
        return null;
    }



    /**各公式ID单位合并穿透聚合范围**/
    private final Map<String,AggFactorPath> formulaOrgAggScope=new HashMap(16);

    /**解析单个明细主体聚合路径时复用的临时路径**/
    private AggFactorPath orgAggPathTemp =new AggFactorPath();

    /**合并单位整体捕获规则**/
    private AggFactorPath resolveOrgAggScope(IDNumberTreeNode mergeNode,DimensionScope dimensionScope, Set<String> detailMemSet, String mergeScope)
    {
        // Every detail entity goes into the Entity scope with VALUE_10, whether or not it ends up
        // in a path.
        AggFactorPath orgAggPath=new AggFactorPath();
        detailMemSet.forEach(detailOrg -> {
            dimensionScope.addDimeMemRange(BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", detailOrg).getId(), RangeEnum.VALUE_10.getValue());
            if (mergeNode == null) {
                // With no merge node, each detail entity is recorded alone without tracing any
                // parents.
                orgAggPath.addOrgAggPath(null, detailOrg);
            } else {
                // The predicate returns false every time and does its work as a side effect on
                // each entity node with this number that it is given.
                MemberReader.findEntityMemberByPredicate(ctx.getModel().p2, detailOrg, (detailNode) -> {
                    // Only nodes below the merge node are traced: their long number must start
                    // with the merge node's long number followed by "!".
                    if (detailNode.getLongNumber().startsWith(mergeNode.getLongNumber().concat("!"))) {
                        orgAggPathTemp.clear();
                        //明细主体往上单位递归
                        do {
                            //下级单位模式下，非是下级单位，直接不看他的父级单位
                            if (!RangeEnum.VALUE_10.getNumber().equals(mergeScope) || detailNode.getParent().getNumber().equals(mergeNode.getNumber())) {
                                //如果当前节点为无效组织，该条数据直接不需要，清空集合。
                                if(!effectiveOrgSet.contains(detailNode.getId()))
                                {
                                    orgAggPathTemp.clear();
                                }
                                //当前节点存在父节点未参与合并的情况，路径直接不需要了
                                if (!MergeStructConfig.get().isPartakeMerge(ctx.getModel().p1, Long.valueOf(ctx.getScene()),
                                        Long.valueOf(ctx.getYear()), Long.valueOf(ctx.getPeriod()),
                                        detailNode.getParent().getNumber(), detailNode.getNumber())) {
                                    orgAggPathTemp.clear();
                                }
                                // The node is added after the checks, so when B is not effective
                                // the part holding D is dropped and the path restarts at B.
                                orgAggPathTemp.addOrgAggPath(detailNode, detailOrg);
                            }
                        }while(! (detailNode = detailNode.getParent()).getNumber().equals(mergeNode.getNumber()));
                        orgAggPath.mergeOrgAggPath(orgAggPathTemp);
                    }
                    return false;
                });
            }
        });
        return orgAggPath;
    }

    private AggFactorPath getOrgAggPath(String formulaId)
    {
        // Formulas with no recorded path, such as ones that failed before the Entity dimension,
        // get the shared empty path.
        return formulaOrgAggScope.getOrDefault(formulaId, AggFactorPath.emptyOrgAggPath);
    }



    /**在沙盒环境中按维度范围重算调整数据并查询结果**/

    private MDResultSet queryRecomputeEntryData(Map<String, DimensionScope> dimenScope,String computeType) {
        String[] tarStatus=resolvegComputeType(computeType);
        // Real entity paths of all formulas; with none there is nothing to clear or recompute, so
        // the group gets no result.
        Set<String> allRealOrgPath = getAllRealOrgPath();
        if(CollectionUtils.isEmpty(allRealOrgPath))
        {
            return null;
        }
        //转换维度范围为成员集合
        Map<String, Collection<String>> dimenScopeMap = new HashMap<>(16);
        for (Map.Entry<String, DimensionScope> p : dimenScope.entrySet()) {
            // One empty scope aborts the whole group, because the clear and recompute need a
            // member list for every dimension.
            if(p.getValue().isEmpty())
            {
                return null;
            }
            // Resolved member lists drive clearing and recompute, while createSQLBuilder filters
            // with the unresolved scopes from the original map.
            dimenScopeMap.put(p.getKey(), p.getValue().getResolveScopes());
        }
        //组织全路径
        dimenScopeMap.put("olaporg", allRealOrgPath);

        // Clearing and recompute run inside the sandbox, which is closed in the finally block
        // below on every path.
        OlapSandBoxContext.get().openSandBoxEnv(ctx.getModel().p2);
        // clearRelatedData takes the Scenario entry out of this map, so recomputeAuditData
        // receives it without that key while ctx still holds the scenario id.
        try {
            //清除相关数据
            clearRelatedData(dimenScopeMap);
            //重新计算，获取底稿数值
            AdjustCheckServiceHelper.recomputeAuditData(ctx, dimenScopeMap, tarStatus);

            // A null builder means no virtual entity path was left after the existence check, and
            // the group gets no result.
            SQLBuilder sqb = createSQLBuilder(dimenScope);
            if(sqb==null)
            {
                return null;
            }
            MDResultSet rs = OlapServiceHelper.queryData(sqb);

            return rs;
        } finally {
            OlapSandBoxContext.get().closeSandBoxEnv(ctx.getModel().p2);
        }
    }

    /**
     * Examples: "0" gives SAVE, BACK, TEMPSAVE and COMMIT; " 1" is trimmed to "1" and gives AUDIT
     * plus those four; any other text gives AUDIT only.
     */
    private String[] resolvegComputeType(String computeType)
    {
        computeType=computeType.trim();
        switch (computeType)
        {
            case "0":
                return new String[]{RptAdjustStatusEnum.SAVE.status(),RptAdjustStatusEnum.BACK.status(),RptAdjustStatusEnum.TEMPSAVE.status(),RptAdjustStatusEnum.COMMIT.status()};
            case "1":
                return new String[]{RptAdjustStatusEnum.AUDIT.status(),RptAdjustStatusEnum.SAVE.status(),RptAdjustStatusEnum.BACK.status(),RptAdjustStatusEnum.TEMPSAVE.status(),RptAdjustStatusEnum.COMMIT.status()};
            default:
                return new String[]{RptAdjustStatusEnum.AUDIT.status()};
        }
    }

    private void clearRelatedData(Map<String, Collection<String>> dimScope)
    {
        // The map must hold a Scenario entry, because sceneScope is iterated below without a null
        // check.
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        Collection<String> sceneScope = dimScope.remove("Scenario");
        dimScope.forEach((dimnum, memNums) -> {
            //组织维度以olaporg全路径作为范围
            if(!"Entity".equals(dimnum)) {
                if ("olaporg".equals(dimnum)) {
                    run.addDimensionScope("Entity", memNums.toArray(new String[]{}));
                }else {
                    run.addDimensionScope(dimnum, memNums.toArray(new String[]{}));
                }
            }
        });
        // One expression per scenario member assigns null across the scope and is run at once, so
        // the recompute starts from cleared cells.
        sceneScope.forEach(p->{
            run.appendV(PairList.newWithParam("Scenario", p));
            run.appendEqualSign();
            run.appendStr(null);
            run.endRunExpress();
            run.runScript();
        });
    }

    private DynamicObject getLog(String formula,String log)
    {
        // The context properties templateId and originOrg must hold Long values, and the period,
        // scenario and year ids from ctx are parsed back to Long.
        return DataCollectServiceHelper.getLog(formula, (Long) _ctx.getProperty("templateId"), (Long)_ctx.getProperty("originOrg"), 0, ctx.getModel().p1,
                Long.valueOf(ctx.getPeriod()), Long.valueOf(ctx.getScene()), Long.valueOf(ctx.getYear()),log, null);
    }





    private SQLBuilder createSQLBuilder(Map<String, DimensionScope> dimenScopeMap) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        DimensionScope ds=null;
        String [] dimScope=null;
        // Each dimension key is both selected and filtered; a key without a scope throws, except
        // Entity, which logs and returns null.
        for (String dimKey : ctx.getDimKeys()) {
            sql.addSelectField(dimKey);
            dimScope=null;
            if("Entity".equals(dimKey))
            {
                // Entity is filtered by the virtual aggregation paths, not by the real paths used
                // for clearing.
                dimScope=getAllVirtualOrgPath().toArray(new String[0]);
                if(dimScope.length==0)
                {
                    log.error(String.format("DimensionScope %s isEmpty,detail msg %s,%s", dimKey, dimScope, formulaOrgAggScope));
                    return null;
                }
            }else {
                ds = dimenScopeMap.get(dimKey);
                if (ds != null) {
                    Set<String> dimSet = ds.getNoResolveScopes();
                    //内部往来相应的公式因子添加到olap--此代码块只与InternalCompany维度有关
                    List<Tuple<String, Integer, String>> aggFactorList = aggFactorMap.get(dimKey);
                    // Virtual members are created as DynamicCalc with their aggregation factors
                    // before the query, and their names join the filter so that the aggregated
                    // values are returned under them.
                    if(!CollectionUtil.isEmpty(aggFactorList)) {
                        Set<String> vaialSet = aggFactorList.stream().map(aggFactor -> aggFactor.p3).collect(Collectors.toSet());
                        OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, dimKey, vaialSet.toArray(new String[]{}));
                        OlapServiceHelper.batchAlterMemberStorageType(ctx.getModel().p2, dimKey, vaialSet.stream().collect(Collectors.toMap(p -> p, p -> MemberStorageTypes.DynamicCalc)));
                        OlapServiceHelper.batchCreateAggFactors(ctx.getModel().p2, dimKey, aggFactorList);
                        dimSet.addAll(vaialSet);
                    }
                    dimScope = dimSet.toArray(new String[]{});
                }
            }
            if(dimScope == null || dimScope.length == 0)
            {
                throw new KDBizException(String.format("DimensionScope %s isEmpty,detail msg %s,%s", dimKey, dimScope, ds));
            }
            sql.addFilter(dimKey, dimScope);
        }
        //查询包含动态计算数据
        sql.setExcludeDynaData(false);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        return sql;
    }

    private Set<String> getAllVirtualOrgPath() {
        // Union of every formula's virtual paths.
        Set<String> olapAggPathScope = new HashSet<>(50);
        formulaOrgAggScope.values().forEach(orgAggPath -> {
            olapAggPathScope.addAll(orgAggPath.getVirtualOrgPathSet());
        });
        //按olap成员存在性校验结果过滤虚拟全路径
        olapAggPathScope.removeAll(OlapServiceHelper.batCheckMemberIsExistOlap("Entity", olapAggPathScope.toArray(new String[]{}), ctx.getModel().p2));
        return olapAggPathScope;
    }

    private Set<String> getAllRealOrgPath() {
        // Union of every formula's real paths, used for clearing and recompute.
        Set<String> olapAggPathScope = new HashSet<>(50);
        formulaOrgAggScope.values().forEach(orgAggPath -> {
            olapAggPathScope.addAll(orgAggPath.getRealOrgPathOrg());
        });
        return olapAggPathScope;
    }

    /**添加内部往来相应的公式因子--<内部往来企业，公式因子,虚拟内部往来交易>**/
    private final Map<String, List<Tuple<String,Integer,String>>> aggFactorMap=new HashMap<>(16);

    /**
     * Example: the input ' "Ab" ' becomes Ab; null becomes the empty string, which then fails
     * parsing.
     */
    protected String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * True only while execCalculate runs on the current thread, between its put and remove of the
     * same cache key.
     */
    public static boolean isFromGetJLEntryCalculate()
    {
        return ThreadCache.exists(GetJLEntryCalculate.class.getClass().getName());
    }
}
