/*
 * Serves consolidation investment data. It reads investment change entries, shareholding relations
 * and dynamic stock ratios. It finds which child organizations of a merge node count for a
 * scenario, year and period, using the merge-structure settings. It copies merge-node,
 * merge-structure, investment and dynamic-type rows from a source period into a target period:
 * periodCopy hands each chosen module to copyMergeStruct or copyMergerModule, which delete the
 * target rows and then save clones. Merge-structure and change-type settings go through get(),
 * which keeps a thread cache over an application cache of Base64-serialized values, under keys
 * from packMergeCacheKey. The clear methods must use the same sign strings as the matching
 * getters.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

public class InvestServiceHelper {

    /**
     * Field list for bcm_invchangeentry queries: the holder, date, type, amount and account, then
     * five groups of conversion currency, rate and converted amount.
     */
    public static final String INVCHANGEENTRY =
            "shareholder,holderec,changedate,changetype,changeamount,account,remark,cvt1currenyid,rate1id,change1amount,cvt2currenyid,rate2id,change2amount,cvt3currenyid,rate3id,change3amount,cvt4currenyid,rate4id,change4amount,cvt5currenyid,rate5id,change5amount";

    /**
     * Field list shared by both queryInvShareRela overloads; it holds the per-relation values
     * without id, model or audit fields.
     */
    public static final String INVSHARERELA =
            "shareholder,changetype,invchangetype,sharescale,investdate,isout,investamount,holderec,remark,changescale,iscontrol";

    /**
     * Wider field list for the model-wide relation query; it adds id, investee, currency, model,
     * share case and the creator/modifier audit fields.
     */
    public static final String INVSHARERELAFIELD =
            "id,shareholder,investeecompany,changescale,sharescale,investdate,isout,investamount,holderec,invcompanycurrency,remark,creatorid,createtime,modifierid,modifytime,model,sharecase,changetype,iscontrol,invchangetype";

    /**
     * Module order for periodCopy, which walks this array front to back; the merge-structure entry
     * is sent to copyMergeStruct, and the other three go through copyMergerModule.
     */
    private static final String[] copyModuleName = {InvCopyModuleEnum.MERGE_NODE.type(),
            InvCopyModuleEnum.MERGE_STRUCT.type(),
            InvCopyModuleEnum.INVEST_REF.type(),
            InvCopyModuleEnum.DYNAMICTYPE_REF.type()};

    /**
     * Takes the first id of the sorted effective list for the given number, or 0L when the lookup
     * yields no organization.
     */
    public static Long queryEffectiveOrg(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        List<Long> effOrgList = queryEffectiveOrgList(modelId, scene, fyId, period, pId, number);
        return CollectionUtil.isEmpty(effOrgList) ? 0L : effOrgList.get(0);
    }

    /**
     * Reads the cached map by the number argument; a number that is not a key gives null, as
     * Map.get does.
     */
    public static List<Long> queryEffectiveOrgList(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        return queryEffectiveOrgMapCache(modelId, scene, fyId, period, pId).get(number);
    }

    /**
     * Computed once per thread for the key made of "queryEffectiveOrg", scene, year, period and
     * parent id. The steps are: all descendants of the parent, then those effective under the
     * merge structure, then drop those switched off in the structure settings, then the
     * non-effective-children pass, then a sort by change type.
     */
    public static Map<String, List<Long>> queryEffectiveOrgMapCache(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        return BcmThreadCache.get("queryEffectiveOrg", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, pId);
            // setAutoDelChild(false) and setOpenSortedDictionary(true) go in before filtering, so
            // orgParam.getSortedDictionary() holds a dictionary when sortOrgByChangeType reads it
            // at the end.
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scene, fyId, period).setAutoDelChild(false).setOpenSortedDictionary(true);

            Table<String, String, Boolean> mergeStructTable = getMergeStructInfoSetting(modelId, scene, fyId, period);

            Set<Long> children = parentNode.getAllChildrenIds();
            // removeIf below works on the key-set view, so removed ids leave the returned map as
            // well.
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();
            // 去掉合并结构中设置为不参与合并的组织
            effectiveOrgIds.removeIf(orgId -> {
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                // Row key is the child's parent number in the entity tree and column key is its
                // own number, as getMergeStructInfoSetting stores them. A missing entry (null)
                // keeps the organization; only an explicit false removes it.
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                return null != isMergeStruct && !isMergeStruct;
            });

            // An empty table is passed each time, so nothing from earlier calls carries into this
            // pass.
            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);
            return EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getSortedDictionary());
        });
    }

    /**
     * Every change entry of one investee company, with no account filter and no ordering.
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invchangeentry",INVCHANGEENTRY,qfBuilder.toArray());
    }

    /**
     * Same entries limited to one account, sorted by changedate so they come back in time order.
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add(new QFilter("account", "=", accountId));
        return QueryServiceHelper.query("bcm_invchangeentry",INVCHANGEENTRY,qfBuilder.toArray(),"changedate");
    }

    /**
     * Share relations of one investee within a single share case.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add("sharecase", "=", shareCaseId);
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
    }

    /**
     * Share relations of one investee across every share case.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invsharerela",INVSHARERELA,qfBuilder.toArray());
    }

    /**
     * The model and share-case restriction comes from InvShareRelaService's isolation filter; rows
     * come back sorted by investdate.
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELAFIELD, qfBuilder.toArray(), "investdate");
    }

    /**
     * Only the holder currency and investee currency of every relation in the model, for callers
     * that collect currencies.
     */
    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        return QueryServiceHelper.query("bcm_invsharerela","holderec,invcompanycurrency",qfBuilder.toArray());

    }

    /**
     * Accounts set up for investment changes in the model, read through the account reference as
     * id, number and name.
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invchangeacct", "account.id,account.number,account.name",new QFilter[]{
            new QFilter("model","=",modelId)});

        return doc;
    }

    /**
     * Returns the account member name, or "accountName|changeTypeName" when the model has a
     * change-type dimension. Only parameters of the first parsed function count. A parameter "A.X"
     * sets the account number to X and "CT.Y" sets the change type to Y; if either appears more
     * than once, the last one wins.
     */
    public static String translateInvformla(String formula,long modelid) throws Exception {
        kd.fi.bcm.business.formula.express.ExpressParser parser = new kd.fi.bcm.business.formula.express.ExpressParser();
        EncoderService encoder = new kd.fi.bcm.spread.formula.EncoderService();
        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);

        //获取公式里面的科目和变动类型
        String aNumber ="";
        String atNumber="";
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            // indexOf must be above 0, so a parameter with no dot or a leading dot gives no
            // dimension prefix and is ignored.
            int index = paramItem.toString().indexOf('.');
            if(index>0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equals("A")) {
                    aNumber = paramItem.toString().substring(index + 1);
                } else if (dimNumber.equals("CT")) {
                    atNumber = paramItem.toString().substring(index + 1);
                }
            }
        }
        DynamicObject aMember = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelid, aNumber);
        String result = aMember.getString("name");
        // The change-type name is looked up only when the dimension exists; otherwise atNumber is
        // never read.
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            //判断模型是否包含变动类型维度
            DynamicObject at = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelid, atNumber);
            result = result + "|" +at.getString("name");
        }
        return result;
    }

    /**
     * Appends the parameter "shortnumber.dimmem" to each parsed function except Inv, Esp and Bn.
     * For example, shortnumber "CT" and dimmem "Z" add "CT.Z". An empty formula comes back
     * unchanged.
     */
    public static String addDimToFormula(String formula,String shortnumber,String dimmem) {
        if(StringUtils.isEmpty(formula)) {
            return formula;
        }
        ExpressParser parser = new kd.fi.bcm.business.formula.express.ExpressParser();
        EncoderService coder = new kd.fi.bcm.spread.formula.EncoderService();
        // A parse failure is swallowed, leaving this initial pair of nulls in place.
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
        }
        //给每个公式追加维度成员参数
        List<String> formulas = new ArrayList<>(pair.p2.size());
        for (IFormula f : pair.p2) {
            ParamItem pi = new ParamItem(shortnumber + "." + dimmem);
            // Inv, Esp and Bn keep their parameter lists as they are; they are still added to the
            // output so the function count stays the same.
            if (!f.getName().equals(FormulaEnum.Inv.name())
                    && !f.getName().equals(FormulaEnum.Esp.name())
                    && !f.getName().equals(FormulaEnum.Bn.name())) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }
        // The expression is rebuilt from pair.p1 and the rewritten function texts, in the order
        // they were parsed.
        formula = ChkCheckServiceHelper.fixFormulaIntoLetter(formulas, pair.p1);
        return formula;
    }

    /**
     * 合并节点信息更新
     * @param moduleList
     * @param numbers
     * @param mode
     * @param scenario
     * @param year
     * @param period
     * @return
     */
    public static Object[] mergeNodeUpdate(List<DynamicObject> moduleList, Map<String, Long> numbers, Long mode, Long scenario, Long year, Long period) {
        // Builds an org id to mergedatasource map from the rows and saves it through
        // MergeControlHelper. Organizations whose merge flow is archived or submitted are left
        // out. The returned array is whatever saveMergeDataSet returns.
        Map<Long, String> data = new HashMap<>(16);
        // The status check covers every id in numbers, not only the ids present in moduleList.
        Map<Long, McStatus> submitNode = filterSubmitNode(mode, scenario, year, period, numbers.values().stream().collect(Collectors.toSet()));
        //更新合并节点
        moduleList.stream().forEach(e -> {
            String orgNum = e.getString("org.number");
            Long orgId = e.getLong("org.id");
            // Rows built without org.id are resolved through the numbers map by org.number.
            if (orgId == null) {
                orgId = numbers.get(orgNum);
            }
            if (!submitNode.containsKey(orgId)) {
                data.put(orgId, e.getString("mergedatasource"));
            }
        });
        return MergeControlHelper.saveMergeDataSet(mode, scenario, year, period, data);
    }

    /**
     * 过滤已归档或者已提交的合并节点
     * @param model
     * @param scenario
     * @param year
     * @param period
     * @param orgIds
     * @return
     */
    public static Map<Long, McStatus> filterSubmitNode(Long model, Long scenario, Long year, Long period, Set<Long> orgIds) {
        // Gets merge-control status in one batch and keeps only the entries that are archived or
        // submitted. The result is empty when none match.
        Map<Long, McStatus> batchMcStatus = McStatus.batchGetMcStatus(model, orgIds, scenario, year, period);
        Map<Long, McStatus> collect = batchMcStatus.entrySet().stream() // 过滤已归档或者已提交
                .filter(status -> status.getValue().getArchive().isArchive() || status.getValue().getFlow().isSubmit())
                .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
        return collect;
    }

    /**
     * 期间复制
     * @param returnData
     * @param selectedNode
     * @param mode
     * @param scenario
     * @param year
     * @param period
     * @return 返回值：是否存在失败信息[存在true 不存在false]、头部错误信息、详细错误信息
     */
    public static Tuple<Boolean, String, String> periodCopy(Map returnData, DynamicObject selectedNode, Long mode, Long scenario, Long year, Long period) {
        // Runs each module whose flag in returnData is Boolean.TRUE, in copyModuleName order. A
        // non-blank header from a module marks failure. Headers and details are each joined with a
        // trailing newline, and the first tuple element is true if any module failed.
        StringBuilder header = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        // AtomicBoolean lets the forEach lambda set the flag, since captured locals must be
        // effectively final.
        AtomicBoolean resultStatus = new AtomicBoolean(false);

        Arrays.stream(copyModuleName).forEach(module -> {
            // Flags are looked up by module type string; a missing or null flag skips the module.
            Boolean moduleFlag = (Boolean) returnData.get(module);
            if (Boolean.TRUE.equals(moduleFlag)) {
                Pair<String, String> result = null;
                // The merge-structure copy returns no messages, so it never sets the failure flag.
                if (InvCopyModuleEnum.MERGE_STRUCT.type().equals(module)) {
                    // 合并结构单独处理
                    copyMergeStruct(returnData, selectedNode, mode, scenario, year, period);
                } else {
                    result = copyMergerModule(returnData, selectedNode, module, mode, scenario, year, period);
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(result.p1)) {
                        resultStatus.getAndSet(true);
                        header.append(result.p1).append("\n");
                        detail.append(result.p2).append("\n");
                    }
                }
            }
        });
        return new Tuple<Boolean, String, String>(resultStatus.get(), header.toString(), detail.toString());
    }

    /**
     * 期间复制类型为合并结构，单独处理。
     * @param returnData
     * @param selectedNode
     * @param modelId
     * @param tarScenario
     * @param tarYear
     * @param tarPeriod
     */
    private static void copyMergeStruct(Map returnData , DynamicObject selectedNode, Long modelId, Long tarScenario, Long tarYear, Long tarPeriod) {
        // The source scenario, year and period ids and the copy way come from returnData under
        // fixed keys; the target ones come from the arguments.
        Long fromSceneId = (Long) returnData.get("sceneId");
        Long fromYearId = (Long) returnData.get("yearId");
        Long fromPeriodId = (Long) returnData.get("periodId");
        String copyWay = (String) returnData.get("copyway");

        // allMergeOrg holds the parent numbers whose target rows get deleted; allChildren holds
        // the organization ids whose rows are rebuilt.
        Set<String> allMergeOrg = new HashSet<>(16);
        Set<Long> allChildren = new HashSet<>(16);
        // 找到对应的组织
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId,  selectedNode.getLong("id"));
        // ENTITY_AND_SUB ignores the selected node and starts from the root "Entity" member.
        // NODE_AND_SUB starts from the selected node. Both take the node plus numbers from
        // getAllChildren(1) as parents, and every descendant id as a child. Any other way takes
        // only the node and its direct children.
        if (InvCopyWayEnum.ENTITY_AND_SUB.type().equals(copyWay)) {
            mergeNode =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "Entity");
            allMergeOrg.add(mergeNode.getNumber());
            allMergeOrg.addAll(mergeNode.getAllChildren(1).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
            allChildren.addAll(mergeNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        } else if (InvCopyWayEnum.NODE_AND_SUB.type().equals(copyWay)) {
            allMergeOrg.add(mergeNode.getNumber());
            allMergeOrg.addAll(mergeNode.getAllChildren(1).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
            allChildren.addAll(mergeNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        } else {
            allMergeOrg.add(mergeNode.getNumber());
            allChildren.addAll(mergeNode.getChildrenIds());
        }

        // 找到目标财年，期间、情景下，合并节点中子节点拥有权限且开启的
        InvRelationSearchService.dealNoPermOrg(allChildren, modelId);
        InvRelationSearchService.dealPeriodOpen(modelId, allChildren, tarScenario, tarYear, tarPeriod);

        // Source rows are keyed by (parent number, org number) and limited to the parent numbers
        // gathered above.
        Table<String, String, DynamicObject> srcMergeStrSetting = queryMergeStructInfoSetting(modelId, fromSceneId, fromYearId, fromPeriodId, allMergeOrg);
        // Organizations effective in the source period decide whether a child with no source row
        // gets a default row or is dropped.
        Set<Long> srcEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, fromSceneId, fromYearId, fromPeriodId, false, false), new ArrayList<>(allChildren)).keySet();

        List<DynamicObject> resultDyList = new ArrayList<>(allChildren.size());
        // Each child gets a target row whose parent number comes from the entity tree. For
        // example, child C under P with no source row but effective in the source period gets (P,
        // C, ismerge=true). With a source row it copies ismerge, mergemethod and userdefined1 to
        // 3.
        for (Long child : allChildren) {
            IDNumberTreeNode childNode = MemberReader.findEntityMemberById(modelId, child);
            DynamicObject newMergeStructDy = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo");
            newMergeStructDy.set("model", modelId);
            newMergeStructDy.set("scenario", tarScenario);
            newMergeStructDy.set("year", tarYear);
            newMergeStructDy.set("period", tarPeriod);
            newMergeStructDy.set("orgpnumber", childNode.getParent().getNumber());
            newMergeStructDy.set("orgnumber", childNode.getNumber());

            DynamicObject oldMergeStructDy = srcMergeStrSetting.get(childNode.getParent().getNumber(), childNode.getNumber());
            // 在源数据中没有查到对应的合并结构数据，如果原情景在该时间点是有效的，就是新增的组织。否则是脏数据。
            if (oldMergeStructDy == null) {
                if (!srcEffectiveOrg.contains(child)) {
                    continue;
                }
                newMergeStructDy.set("ismerge", true);
            } else {
                newMergeStructDy.set("ismerge", oldMergeStructDy.get("ismerge"));
                newMergeStructDy.set("mergemethod", oldMergeStructDy.get("mergemethod"));
                newMergeStructDy.set("userdefined1", oldMergeStructDy.get("userdefined1"));
                newMergeStructDy.set("userdefined2", oldMergeStructDy.get("userdefined2"));
                newMergeStructDy.set("userdefined3", oldMergeStructDy.get("userdefined3"));
            }
            resultDyList.add(newMergeStructDy);
        }

        // The delete and the save run in one new transaction. Target rows for every parent in
        // allMergeOrg are removed first, so re-running the copy does not leave two rows for the
        // same pair. The delete runs even when nothing is saved, which leaves those parents empty.
        PlatUtil.executeWithTXNew(tx -> {
            QFBuilder baseQf = new QFBuilder("model", "=", modelId);
            baseQf.add("scenario", "=", tarScenario);
            baseQf.add("year", "=", tarYear);
            baseQf.add("period", "=", tarPeriod);
            baseQf.add("orgpnumber", "in", allMergeOrg);
            DeleteServiceHelper.delete("bcm_mergestructinfo", baseQf.toArray());

            if (resultDyList.size() > 0) {
                SaveServiceHelper.save(resultDyList.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * 期间复制
     * @param returnData
     * @param selectedNode
     * @param mode
     * @param scenario
     * @param year
     * @param period
     * @return 返回值：头部错误信息、详细错误信息
     */
    private static Pair<String, String> copyMergerModule(Map returnData, DynamicObject selectedNode, String module, Long mode, Long scenario, Long year, Long period) {
        // The source scenario, year and period come from returnData; the target ones are the
        // arguments. numbers maps each organization number taking part to the id used for it.
        String copyway = (String) returnData.get("copyway");
        Long fromYearId = (Long) returnData.get("yearId");
        Long fromPeriodId = (Long) returnData.get("periodId");
        Long fromSceneId = (Long) returnData.get("sceneId");
        QFBuilder baseqf = new QFBuilder("model", "=", mode);
        baseqf.add("scenario", "=", fromSceneId);
        baseqf.add("year", "=", fromYearId);
        baseqf.add("period", "=", fromPeriodId);
        QFBuilder moduleQf = new QFBuilder();
        QFBuilder moduleDelQf = new QFBuilder();
        List<DynamicObject> moduleList = new ArrayList<>(10);
        // One timestamp and the current user id are shared by every cloned row.
        Date now = new Date();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, Long> numbers = new HashMap<>(16);
        Map<String, String> longnumbers = new HashMap<>(16);
        if (InvCopyWayEnum.NODE_ONLY.type().equals(copyway)) {
            // 单个节点
            numbers.put(selectedNode.getString("number"), selectedNode.getLong("id"));
        } else {
            // 查询合并节点下所有非叶子节点
            QFBuilder unitOrgQf = new QFBuilder("model", "=", mode);
            unitOrgQf.add("isleaf", "=", false);
            // Copy way "2" keeps members whose long number starts with the selected node's long
            // number plus "!", meaning its descendants. Other values keep everything under
            // "Entity!". Leaf members are excluded in both cases.
            if ("2".equals(copyway)) {
                unitOrgQf.add("longnumber", "like", selectedNode.getString("longnumber") + "!%");
            } else {
                unitOrgQf.add("longnumber", "like", "Entity!%");
            }
            Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,longnumber", unitOrgQf.toArray()).values();
            // The selected node is always added, leaf or not; if its number also appears among
            // unitOrgs, the loop below can replace its id.
            numbers.put(selectedNode.getString("number"), selectedNode.getLong("id"));
            unitOrgs.forEach(org -> {
                String number = org.getString("number");
                String longnumber = org.getString("longnumber");
                String oldLongnumber = longnumbers.get(number);
                // The same number can appear at several tree positions; the id with the shortest
                // long number wins. For example, "Entity!A!X" is kept over "Entity!B!C!X".
                if (kd.fi.bcm.fel.common.StringUtils.isBlank(oldLongnumber) || longnumber.length() < oldLongnumber.length()) {
                    // 同一编码取长编码最短的节点
                    numbers.put(number, org.getLong("id"));
                    longnumbers.put(number, longnumber);
                }
            });
        }
        //数据权限判断，仅保留有权限的组织
        Set<Long> writePermOrg = new HashSet<>(numbers.values());
        InvRelationSearchService.dealNoPermOrg(writePermOrg, mode);
        //打开判断，仅保留已开启的组织
        InvRelationSearchService.dealPeriodOpen(mode, writePermOrg, scenario, year, period);
        // A final copy is needed for the lambda. removeIf on values() drops whole entries, so the
        // number keys used for the filters shrink too.
        Set<Long> finalWritePermOrg = writePermOrg;
        numbers.values().removeIf(id -> !finalWritePermOrg.contains(id));

        // 构建对应模块的查询过滤条件
        setInvModuleQFilter(moduleQf, moduleDelQf, module, numbers, mode);
        // 查询源财年数据
        Collection<DynamicObject> moduleData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleQf.and(baseqf).toArray()).values();
        // Each source row is cloned and pointed at the target scenario, year and period. The
        // dynamic-type entity keeps its modifier in modifierid and the others in modifier.
        moduleData.forEach(s -> {
            DynamicObject target = (DynamicObject) OrmUtils.clone(s, false, true);
            target.set("scenario_id", scenario);
            target.set("year_id", year);
            target.set("period_id", period);
            if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                target.set("modifierid", userId);
            } else {
                target.set("modifier", userId);
            }
            target.set("modifytime", now);
            moduleList.add(target);
        });
        // Filter on the target period, combined with moduleDelQf for deleting or reading current
        // rows.
        QFBuilder qfDelete = new QFBuilder("model", "=", mode);
        qfDelete.add("scenario", "=", scenario);
        qfDelete.add("year", "=", year);
        qfDelete.add("period", "=", period);
        // For merge nodes, target rows whose org.number is not among the copied rows are kept and
        // set to mergedatasource "1". The rows are then saved through mergeNodeUpdate, which skips
        // archived or submitted organizations, without a separate delete.
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            // 合并节点：目标期间存在而源期间不存在的组织，合并数据源置为1
            Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray()).values();
            List<DynamicObject> diffList = currData.stream()
                    .filter(c -> !moduleList.stream().map(m -> m.get("org.number")).collect(Collectors.toList())
                            .contains(c.get("org.number")))
                    .collect(Collectors.toList());
            diffList.stream().forEach(diff -> diff.set("mergedatasource", "1"));
            moduleList.addAll(diffList);

            mergeNodeUpdate(moduleList, numbers, mode, scenario, year, period);
            // Status is checked again for every organization in numbers. Each archived or
            // submitted one counts as one failure. For example, 3 organizations with 1 submitted
            // give a header with count 1 and one detail line.
            Map<Long, McStatus> submitNodes = filterSubmitNode(mode, scenario, year, period, numbers.values().stream().collect(Collectors.toSet()));
            if (!submitNodes.isEmpty()){
                StringBuilder header = new StringBuilder();
                StringBuilder detail = new StringBuilder();
                String headermsg = String.format(
                        ResManager.loadKDString("复制合并节点信息失败%s个。", "InvestServiceHelper_2",
                                "fi-bcm-business"), submitNodes.size());
                header.append(headermsg);
                submitNodes.entrySet().stream().forEach(nodes -> {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(mode, nodes.getKey());
                    String orgNumber = orgNode.getNumber();
                    String detailmsg = String.format(
                            ResManager.loadKDString(
                                    "[%1$s]合并节点组织流程数据已在智能合并中%2$s,合并节点信息无法更新。", "InvestServiceHelper_3",
                                    "fi-bcm-business"), orgNumber, convertMergerStatusDesc(nodes.getValue()));
                    detail.append(detailmsg).append("\n");
                });
                return new Pair<>(header.toString(), detail.toString());
            }
        } else if (!moduleList.isEmpty()) {
            DeleteServiceHelper.delete(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray());
            SaveServiceHelper.save(moduleList.toArray(new DynamicObject[0]));
        }
        // A pair of nulls means success; periodCopy tests p1 with isNotBlank.
        return new Pair<>(null, null);
    }

    /**
     * 获取合并流程状态的描述
     * @param status
     * @return
     */
     private static String convertMergerStatusDesc(McStatus status) {
        // Archived takes precedence over submitted. The empty string is returned for a status that
        // is neither, which filterSubmitNode never yields.
        if (status.getArchive().isArchive()) {
            return ResManager.loadKDString("已归档", "InvestServiceHelper_1", "fi-bcm-business");
        }
        if (status.getFlow().isSubmit()) {
            return ResManager.loadKDString("已提交", "InvestServiceHelper_0", "fi-bcm-business");
        }
        return "";
    }

    /**
     * 根据模块填充对应的过滤条件
     * @param moduleQf 需要复制过去的数据
     * @param moduleDelQf 需要删除的数据
     * @param module 模块名
     * @param numbers 组织
     * @param mode 模型
     */
    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf, String module, Map<String, Long> numbers, Long mode) {
        // The copy filter uses storage ids only, meaning members whose storage type is not SHARE.
        // The delete filter uses those plus the ids in numbers, so target rows held under the
        // chosen ids go too. Merge structure filters both sides by parent number. A module type
        // matching no branch leaves both builders unchanged.
        Set<Long> storageIds = selectStorageIds(numbers.keySet(), mode);
        HashSet<Long> allIds = Sets.newHashSet(numbers.values());
        allIds.addAll(storageIds);
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            // 取数对象
            moduleQf.add("org", "in", storageIds);
            moduleDelQf.add("org", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())) {
            // 合并父节点
            moduleQf.add("orgpnumber", "in", numbers.keySet());
            moduleDelQf.add("orgpnumber", "in", numbers.keySet());
        } else if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
            // 单位
            moduleQf.add("orgunit", "in", storageIds);
            moduleDelQf.add("orgunit", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
            // 合并单位
            moduleQf.add("merge", "in", storageIds);
            moduleDelQf.add("merge", "in", allIds);
            // Dynamic types copy only GROUP_CHANGE_TYPE level rows but delete both
            // GROUP_CHANGE_TYPE and detail levels in the target.
            moduleQf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            moduleDelQf.add("level", "in", Arrays.asList(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(),
                    InvDynamicStockRatioConstant.LevelEnum.detail.getCode()));
        }
    }

    /**
     * Resolves organization numbers to member ids, leaving out members whose storage type is
     * SHARE, so a number with shared copies maps to its non-shared member.
     */
    public static Set<Long> selectStorageIds(Set<String> numbers, Long mode) {
        Set<Long> ids = new HashSet<>(numbers.size());
        QFBuilder qf = new QFBuilder("model", "=", mode);
        qf.add("number", "in", numbers);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray());
        storageIds.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * Cached per thread under a key built from model, scene, year and period. The table stores
     * whole rows keyed by (orgpnumber, orgnumber). A null pNumberSet queries every parent. If two
     * rows share a pair, the later one overwrites the earlier through Table.put.
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId, Collection<String> pNumberSet) {
        String packKey = packMergeCacheKey("queryMergeStructInfoSetting", modelId, sceneId, fyId, periodId);

        return ThreadCache.get(packKey, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            if (pNumberSet != null) {
                qfBuilder.add("orgpnumber", "in", pNumberSet);
            }
            DynamicObjectCollection mergeStructDys = QueryServiceHelper.query("bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge,mergemethod,userdefined1,userdefined2,userdefined3", qfBuilder.
                            toArray());
            Table<String, String, DynamicObject> tmpSetting = HashBasedTable.create();
            for (DynamicObject mergeStruct : mergeStructDys) {
                tmpSetting.put(mergeStruct.getString("orgpnumber"), mergeStruct.getString("orgnumber"), mergeStruct);
            }
            return tmpSetting;
        });
    }

    /**
     * 获取合并结构有效配置
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @return
     */
    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId) {
        // Goes through get(), so the table is cached per thread and in the application cache. It
        // maps (parent number, org number) to ismerge. packKey also names the DataSet query, and
        // try-with-resources closes the DataSet after reading.
        String packKey = packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId);
        return get(packKey, () -> {
            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            DataSet ds = QueryServiceHelper.queryDataSet(packKey, "bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null);
            try (DataSet t = ds) {
                t.forEachRemaining(p -> tmpSetting.put(p.getString("orgpnumber"), p.getString("orgnumber"), p.getBoolean("ismerge")));
            }
            return tmpSetting;
        });
    }

    /**
     * Removes only the application-cache entry; a table already held in the current thread's cache
     * stays until that cache ends.
     */
    public static void clearMergeStructInfoSettingCache(Long modelId, Long sceneId, Long fyId, Long periodId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId));
    }


    /**
     * Maps each change-type number to a change value. A type whose relatedChangeType is a known
     * number takes that type's value; otherwise it keeps its own. For example, type X related to Y
     * returns Y's change.
     */
    public static Map<String, String> getInvChangetypeSetting(Long modelId) {
        Map<String, ChangeTypeModel> invChatyModels = getInvChangetypeModel(modelId);
        return getInvChangetypeModel(modelId).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        p -> invChatyModels.getOrDefault(p.getValue().relatedChangeType(), p.getValue()).change()));
    }
    /**
     * 获取投资变动类型的设置
     * @param modelId
     * @return
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        // The model-only key covers every scenario and period. Types are sorted by dseq, with dseq
        // 0 counted as the seq of the initNewlyAdded type; ties put default types first. They are
        // then renumbered 1..n and stored in that order in a LinkedHashMap.
        String packKey = packMergeCacheKey("InvCngtypeSet", modelId, null, null, null);
        return get(packKey, () -> {
            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangetypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            Comparator<ChangeTypeModel> dseqComparator = Comparator.<ChangeTypeModel>comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            Comparator<ChangeTypeModel> defaultComparator = Comparator.<ChangeTypeModel>comparingInt(p -> p.isdefault() ? 0 : 1);
            // AtomicInteger gives the running sequence inside forEach; for example, sorted seqs 2,
            // 2, 5 become 1, 2, 3.
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangetypeDyMap.values().stream().map(ChangeTypeModel::new)
                    .sorted(dseqComparator.thenComparing(defaultComparator))
                    .collect(Collectors.toList())
                    .forEach(p -> {
                        p.setSeq(seqAto.incrementAndGet());
                        invChangetypeSettingMap.put(p.number(), p);
                    });
            return invChangetypeSettingMap;
        });
    }

    /**
     * Loads enabled change types of the shared model 0 and of the given model. Sorting by "model
     * desc" puts a positive modelId's rows before model 0's. computeIfAbsent keeps the first row
     * for each number, so a model's own type replaces a shared one with the same number.
     */
    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        QFilter filter = new QFilter("enable", "=", "1")
                .and("model", "in", new Long[] {0L, modelId});
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                "relatedchangetype.number,id,name,number,isdefault,change,dseq",
                filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), a -> invChangeType);
        }
        return invChangetypeSettingMap;
    }

    /**
     * Uses the same sign as getInvChangetypeModel; only the application-cache entry is removed.
     */
    public static void clearInvChangetypeSettingCache(Long modelId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("InvCngtypeSet", modelId, null, null, null));
    }

    /**
     * 判断pId下的id组织是否是有效的
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param pId 父组织ID
     * @param id 当前组织ID
     * @return
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long sceneId, Long fyId, Long periodId, long pId, long id) {
        // Walks the organization's long-number path upward from the organization until it reaches
        // the parent's number, checking each (upper segment, segment) pair. It stops at the first
        // explicit false. Null or true at every step gives true. For example, path Entity!G!A!B
        // with parent G checks (A,B) then (G,A). If the parent is not on the path, the walk goes
        // up to the root.
        Table<String, String, Boolean> mergeStructInfo = InvestServiceHelper.getMergeStructInfoSetting(modelId, sceneId, fyId, periodId);

        Boolean isEffective = null;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, id);
        IDNumberTreeNode pNode = MemberReader.findEntityMemberById(modelId, pId);
        String[] orgPath = orgNode.getLongNumber().split("\\!");
        for (int i = orgPath.length - 1; i > 0; i--) {
            if (pNode.getNumber().equals(orgPath[i])) {
                break;
            }
            isEffective = mergeStructInfo.get(orgPath[i - 1], orgPath[i]);
            if (isEffective != null && !isEffective) {
                break;
            }
        }

        return isEffective == null || isEffective;
    }

    /**
     * 根据 情景年份期间和主体获取有效的投资关系
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId
     * @return
     */
    public static DynamicObjectCollection queryEffDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        // Status "0" and level 2 rows for the scene, year, period and optional merge entity.
        QFBuilder qb = new QFBuilder("status", "=", "0");
        qb.add("level","=",2);
        return  queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * 根据 情景年份期间和主体获取状态为1的投资关系
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId
     * @return
     */
    public static DynamicObjectCollection queryDynamicShareRelaDeleteList(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        // Same as queryEffDynamicShareRela but with status "1".
        QFBuilder qb = new QFBuilder("status", "=", "1");
        qb.add("level","=",2);
        return  queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }



    /**
     * A null mergeId adds no merge filter, and a null otherQFilter adds nothing. Rows come back
     * ordered by level, then seqnum.
     */
    public static DynamicObjectCollection queryDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId, QFBuilder otherQFilter) {
        QFBuilder qb = new QFBuilder("scenario","=",sceneId);
        qb.add("scenario","=",sceneId);
        qb.add("year","=",fyId);
        qb.add("period","=",periodId);
        if (mergeId != null)
            qb.add("merge","=",mergeId);
        if (otherQFilter != null)
            qb.add(otherQFilter.toList());
        return QueryServiceHelper.query("bcm_dynamicstockratio",
                "shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,"
                        +"confirmsharescale,investdate,investammount,sharecase,modifytime,modifierid",qb.toArray(),"level,seqnum");
    }

    /**
     * Checks the thread cache, then the application cache, which holds Base64-serialized values.
     * On a miss it loads the value and stores it unless it is null. If deserializing fails, the
     * entry is removed and the value is reloaded without being stored again. Values must be
     * serializable.
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {
        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            } else {
                try {
                    return (T) SerializationUtils.deSerializeFromBase64(cacheStr);
                } catch (Throwable t) {
                    AppCacheServiceHelper.remove(packKey);
                    return loader.load();
                }
            }
        });
    }

    /**
     * Builds "V1.0_sign_model" and appends scene, year and period only when not null. For example,
     * ("InvCngtypeSet", 7, null, null, null) gives "V1.0_InvCngtypeSet_7".
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add("V1.0");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId !=  null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }

    /**
     * 查询动态投资关系
     * @param modelId 体系pk
     * @param reportType 报告类型
     * @param mergeId 主体pk
     * @param sceneId 情景pk
     * @param yearId 年度pk
     * @param periodId 期间pk
     * @return
     */
    public static DynamicObjectCollection queryDynamicShareRelation(long modelId, ReportTypeEnum reportType, Long mergeId, long sceneId, long yearId, long periodId) {
        // Returns status "0" rows of levels 2 and 3 for one merge entity. A shared merge member is
        // replaced by the member it was copied from. The period range depends on the report type:
        // ALL covers every enabled period up to the latest one across years, YEAR the current year
        // up to its latest period, and MONTH the enabled leaf periods under periodId. Any other
        // type adds no year or period filter.
        QFBuilder qb = new QFBuilder("model","=",modelId);
        qb.add("scenario","=",sceneId);
        qb.add("status","=","0");
        qb.add("level","in",Sets.newHashSet(2,3));
        // 根据合并主体拿到对应的原主体
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        if (mergeNode.isShare()) {
            mergeId = mergeNode.getCopyfromId();
        }
        qb.add("merge","=", mergeId);
        // Enabled periods are the scene's applicable periods, compared by number throughout.
        Set<IDNumberTreeNode> periods = getEffectivePeriod(modelId, sceneId);
        Set<String> enablePeriods = periods.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        String yearNum=MemberReader.findFyMemberById(modelId, yearId).getNumber();
        if (ReportTypeEnum.ALL == reportType) {
            // 全部
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            // 找到年度中有效的最大期间
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business"));
            }
            // 查询最大期间及之前各财年的有效期间id
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, false);
            // OR of one (year, period set) clause per year, so each year keeps only its own
            // periods.
            QFilter qf = null;
            for (Map.Entry<Long, Set<Long>> kv : queryYearPeriodIds.entrySet()) {
                QFilter temp = new QFilter("year", "=", kv.getKey()).and("period", "in", kv.getValue());
                if (qf == null) {
                    qf = temp;
                } else {
                    qf = qf.or(temp);
                }
            }
            qb.add(qf);
        } else if (ReportTypeEnum.YEAR == reportType) {
            // 当年：查询当前财年内最大期间及之前的有效期间
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            // 找到年度中有效的最大期间
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business"));
            }
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, true);
            // The map is keyed by the id of the year node found from yearNum, which comes from
            // yearId, so this lookup matches.
            QFilter currentQfilter = new QFilter("year", "=", yearId).and("period", "in", queryYearPeriodIds.get(yearId));
            qb.add(currentQfilter);
        } else if (ReportTypeEnum.MONTH == reportType) {
            // 当期
            qb.add(new QFilter("year", "=", yearId));
            qb.add(new QFilter("period", "in", getEffectLeafPeriod(modelId, enablePeriods, periodId).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet())));
        }
        return QueryServiceHelper.query(
                "bcm_dynamicstockratio",
                "id,seqnum,level,scenario,year,year.number,year.name,period,period.number,period.name,period.expmonth,period.expday,shareholder.id,shareholder.number as shareholdernumber,shareholder.name as shareholdername,investeecompany.id,investeecompany.number as investeecompanynumber,investeecompany.name as investeecompanyname,invchangetype.id,invchangetype.name as invchangetypename,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale,investdate,modifytime,modifierid.name as modifier",
                qb.toArray());
    }


    /**
     * Steps back from the first latest period with getLastPeriodIncludeYear, read here as [year
     * number, period number]. Current-year mode stops once the year changes; the other mode goes
     * on until either part is null. Only enabled periods are kept, and all latest periods are then
     * added to the current year. For example, latest P3 gives P2, P1, P3 in current-year mode.
     */
    private static Map<Long, Set<Long>> getQueryYearPeriodIds(long modelId, String yearNum, Set<String> enablePeriods, List<IDNumberTreeNode> maxPeriodNodes, boolean isGetCurrentYearPeriod) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        IDNumberTreeNode periodNode = maxPeriodNodes.get(0);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);

        if (isGetCurrentYearPeriod) {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (yearNum.equals(lastPeriodIncludeYear[0])) {
                IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(node.getNumber())) {
                    result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).add(node.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, lastPeriodIncludeYear[1], true);
            }
        } else {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (lastPeriodIncludeYear[0] != null && lastPeriodIncludeYear[1] != null) {
                IDNumberTreeNode perNode = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(perNode.getNumber())) {
                    IDNumberTreeNode tempYearNode = MemberReader.findFyMemberByNum(modelNum, lastPeriodIncludeYear[0]);
                    result.computeIfAbsent(tempYearNode.getId(), k -> new HashSet<>(16)).add(perNode.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, lastPeriodIncludeYear[0], lastPeriodIncludeYear[1], true);
            }
        }
        result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).addAll(maxPeriodNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        return result;
    }

    /**
     * 找到期间节点中截止日期最大的节点
     * @param yearNum 年度num
     * @param periodNodes 情景的期间节点
     * @return 截止日期最大的所有节点
     */
    private static List<IDNumberTreeNode> getMaxPeriod(String yearNum, Set<IDNumberTreeNode> periodNodes) {
        // Throws when no periods are given. The year is yearNum without its first two characters
        // when it starts with the year short number, or else the current year. It keeps every node
        // tied on the latest end date built from expmonth and expday. For example, two nodes
        // sharing the latest end both return.
        if (CollectionUtils.isEmpty(periodNodes)) {
            throw new KDBizException(ResManager.loadKDString("没有找到有效的期间，请重新选择。", "InvestServiceHelper_9", "fi-bcm-business"));
        }
        String yearStr = "";
        if (yearNum.startsWith(DimTypesEnum.YEAR.getShortNumber())) {
            yearStr = yearNum.substring(2);
        } else {
            yearStr = DateUtils.getCurrentData().get(1) + "";
        }
        int year = Integer.parseInt(yearStr);
        Iterator<IDNumberTreeNode> it = periodNodes.iterator();
        List<IDNumberTreeNode> maxNodeList = new ArrayList<>(16);
        IDNumberTreeNode maxNode = it.next();
        maxNodeList.add(maxNode);
        // expmonth is lowered by one before building the date, and the same is done for every
        // node, so comparisons stay consistent.
        Date maxDate = PeriodUtils.getDate(year, Integer.parseInt(maxNode.getProperty("expmonth").toString()) - 1, Integer.parseInt(maxNode.getProperty("expday").toString()));
        while (it.hasNext()) {
            IDNumberTreeNode tempNode = it.next();
            Date tempDate = PeriodUtils.getDate(year, Integer.parseInt(tempNode.getProperty("expmonth").toString()) - 1, Integer.parseInt(tempNode.getProperty("expday").toString()));
            int compareValue = maxDate.compareTo(tempDate);
            if (compareValue == 0) {
                maxNodeList.add(tempNode);
            } else if (compareValue < 0) {
                maxDate = tempDate;
                maxNodeList.clear();
                maxNodeList.add(tempNode);
            }
        }
        return maxNodeList;
    }

    /**
     * 计算出当前期间下属于适用期间的所有叶子期间。
     * @param modelId
     * @param enablePeriods
     * @param periodId
     * @return
     */
    private static Set<IDNumberTreeNode> getEffectLeafPeriod(long modelId, Set<String> enablePeriods, long periodId) {
        // Collects the enabled leaf periods under periodId. A leaf periodId returns itself if
        // enabled, otherwise an empty set.
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode node = MemberReader.findPeriodMemberById(modelId, periodId);
        getLeafNode(result, enablePeriods, node);
        return result;
    }

    private static void getLeafNode(Set<IDNumberTreeNode> result, Set<String> enablePeriods, IDNumberTreeNode node) {
        // Depth-first recursion; non-leaf nodes are never added, only the leaves beneath them are.
        if (node.isLeaf()) {
            if (enablePeriods.contains(node.getNumber())) {
                result.add(node);
            }
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getLeafNode(result, enablePeriods, child);
            }
        }
    }

    /**
     * 根据体系和情景，获取情景的适用期间
     * @param modelId
     * @param sceneId
     * @return
     */
    private static Set<IDNumberTreeNode> getEffectivePeriod(long modelId, long sceneId) {
        // Throws when the scene has no period collection for the model; otherwise each fbasedataid
        // id is turned into a period tree node.
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, sceneId);
        if (coll == null) {
            throw new KDBizException(ResManager.loadKDString("体系与情景对不上，请重新选择。", "InvestServiceHelper_5", "fi-bcm-business"));
        }
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        //获取期间对应的节点
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        for (Long periodId : periodIds) {
            result.add(MemberReader.findPeriodMemberById(modelId, periodId));
        }
        return result;
    }

    /**
     * 查询投资底稿生成的调整分录ID
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param orgNumSet
     * @param tempPkSet 模板ID
     * @return
     */
    public static List<Long> queryInvSheetPaperResult(Long model, Long scene, Long year, Long period, Set<String> orgNumSet, Set<Long> tempPkSet) {
        // Collects ids of adjustments for the listed processes and entity numbers whose source is
        // either the investment sheet or an investment-sheet entry. A non-null tempPkSet also
        // limits them to those templates through adjust.extend. The id sets of every group from
        // collectAdjust are flattened into one list.
        List<Long> result = new ArrayList<>(16);
        QFilter qb = new QFilter("adjust.process", "in", Arrays.asList("ADJ", "CADJ", "EJE", "EICA",
                "EIT", "EOE", "ECF", "EOther", "CCADJ")).and("adjust.entity.number", "in", orgNumSet)
                .and(new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "")
                        .or("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + ""));
        if (tempPkSet != null) {
            qb.and("adjust.extend", "in", tempPkSet);
        }
        AdjustmentServiceHelper.collectAdjust(model, scene, year, period, null, qb).values().forEach(idSet ->
                idSet.forEach(id -> result.add((Long) id))
        );
        return result;
    }

    /**
     * 执行规则
     *
     * @param param        参数
     * @param records      校验结果集
     * @param excuteParams 配置
     */
    public static Object[] excRule(BizRuleExecParam param, DynamicObject[] records, List<BizRuleExecParam> excuteParams) {
        // Runs the scripts, which return an error text per rule id. For each record it joins the
        // LOG-level debug infos that the thread cache holds under the rule id, with commas. A
        // non-empty error gives FAILED with error, line separator and infos; otherwise SUCCESS
        // with the infos alone. All records are saved together and the save result is returned.
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, ApplicationTypeEnum.CM);
        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            String reason = result.get(bizRuleId);
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // Start and end times are those the run left in the thread cache under
            // "<ruleId>startTime" and "<ruleId>endTime"; a missing start leaves the field
            // unchanged.
            if (ThreadCache.get(bizRuleId + "startTime") != null) {
                record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
            }
            if (ThreadCache.get(bizRuleId + "endTime") != null) {
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            } else {
                // 未记录结束时间时取当前时间
                record.set("endtime", System.currentTimeMillis());
            }
        }
        return SaveServiceHelper.save(records);
    }
}
