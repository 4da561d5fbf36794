/*
 * Builds the investment structure table for one merge organization and period, using the share
 * relations effective on the period's last day. prepareData loads the merge organization and its
 * descendants, their control organizations, and the relations for the share case.
 * buildInvStructureResult keeps one control relation per investee, groups those relations by
 * shareholder into trees and reports circular control as tips. It then walks the trees from the
 * roots and creates one row per controlled investee. saveData deletes the old rows in scope and
 * saves the new ones in a new transaction; the shared sets and maps require this order.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.InvestStructureTree;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 投资结构表生成服务
 */
public class InvStructureTableService {
    /**
     * 最大股东级次
     */
    private static final int MAX_SHAREHOLDER_LEVEL = 5;
    /**
     * 最大公司级次
     */
    private static final int MAX_COMPANY_LEVEL = 10;
    /**
     * 投资结构持有关系上下文
     */
    private final InvStructureContext ctx;
    /**
     * 计算范围
     */
    private final String calcRange;

    /**
     * 控股组织，key为组织编码，value为控股组织编码
     */
    private final Map<String, String> ctrlOrgMap = new HashMap<>();

    /**
     * 组织对应key为组织编码，value为组织id
     */
    private final Map<String, Long> orgNum2IdMap = new HashMap<>();

    /**
     * 当前期间投资关系
     */
    private final HashMap<String, DynamicObject> currPerRelaMap = new HashMap<>(16);

    /**
     * key为被投公司编码，value为非控制关系投资关系集
     */
    private final HashMultimap<String, DynamicObject> num2NoControlDys = HashMultimap.create();


    /**
     * 按股东编码组织的控制关系节点，用于生成投资结构表
     */
    private final Map<String, List<InvestStructureTree>> invStrRelaTreeMap = new HashMap<>(100);

    /**
     * 执行结果
     */
    private final BusinessResult resultMsg = new BusinessResult();

    /**
     * 投资结构表待保存结果
     */
    private final List<DynamicObject> result = new ArrayList<>();

    /**
     * 循环控股记录集，避免重复检查
     */
    private final Set<String> circularCtrlUtil = new HashSet<>(16);

    /**
     * 已遍历或重复出现的组织集
     */
    private final Set<String> removingUtil = new HashSet<>(16);

    /**
     * 投资结构生成构造函数
     *
     * @param context   {@link InvStructureContext}
     * @param calcRange 计算范围，"3"为含下属
     */
    public InvStructureTableService(InvStructureContext context, String calcRange) {
        // calcRange "3" builds from every root and replaces all rows in scope. Any other value,
        // including null, builds only below the merge node's control organization.
        this.ctx = context;
        this.calcRange = calcRange;
    }

    /**
     * 生成投资结构表
     *
     * @return 执行结果
     */
    public BusinessResult generate() {
        prepareData();
        // If the merge node's control organization is missing or out of scope, nothing is deleted
        // or saved and the returned result carries the error.
        if (!buildInvStructureResult()) {
            return resultMsg;
        }
        PlatUtil.executeWithTXNew(tx -> saveData());
        return resultMsg;
    }

    private void prepareData() {
        QFBuilder orgqf = new QFBuilder("model", "=", ctx.getModelId());
        orgqf.and("cslscheme", "=", ctx.getCslschemeId());
        // This matches the merge organization by id, or any member whose long number starts with
        // the merge organization's long number followed by "!", which selects its descendants.
        orgqf.and(new QFilter("id", "=", ctx.getMergeOrgId()).or("longnumber", "like", ctx.queryMergeOrg().getLongNumber() + "!%"));
        List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,ctrlorg.number", orgqf.toArray()).values());
        FilterOrgStructParam orgParam = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, coll);
        // orgNum2IdMap is filled from the list after the merge-structure filter. It is the scope
        // check used by every later step.
        coll.forEach(org -> {
            orgNum2IdMap.put(org.getString("number"), org.getLong("id"));
            if (StringUtil.isNotEmpty(org.getString("ctrlorg.number"))) {
                ctrlOrgMap.put(org.getString("number"), org.getString("ctrlorg.number"));
            }
        });
        long modelId = ctx.getModelId();
        Date periodLastDate = PeriodUtils.getPeriodLastDate(ctx.getFyId(), ctx.getPeriodId());
        // Relations are read as of the period's last date for the context's share case.
        Map<String, DynamicObject> allRela = InvShareRelaService.getAllRelaByDate(modelId, periodLastDate, ctx.getShareCaseId());
        currPerRelaMap.putAll(allRela);
    }

    /**
     * <ul>
     *     <li>筛选控制关系，按股东组织成股权树</li>
     *     <li>检测循环控股关系</li>
     *     <li>从根组织向下生成投资结构表</li>
     * </ul>
     */
    private boolean buildInvStructureResult() {
        Set<String> investOrgNumSet = new HashSet<>(currPerRelaMap.size());
        Map<String, DynamicObject> controlRelation = new HashMap<>(16);
        currPerRelaMap.values().forEach(rela -> pickCtrl(controlRelation, rela));
        // controlRelation holds one relation per investee. So each organization appears under at
        // most one shareholder in invStrRelaTreeMap.
        controlRelation.forEach((investeecompany, rela) -> {
            investOrgNumSet.add(investeecompany);
            String shareholder = rela.getString("shareholder.number");
            invStrRelaTreeMap.computeIfAbsent(shareholder, v -> new ArrayList<>(10)).add(new InvestStructureTree(rela));
        });
        // Example: relations A→B and B→C give shareholders {A, B} and investees {B, C}, so the
        // only root is A.
        Set<String> rootOrgSet = new HashSet<>(invStrRelaTreeMap.keySet());
        /*根节点：未被其他公司控制的股东*/
        rootOrgSet.removeAll(investOrgNumSet);
        circularCtrl();
        if (!"3".equals(this.calcRange)) {
            String ctrlOrg = ctrlOrgMap.get(ctx.queryMergeOrg().getNumber());
            if (ctrlOrg == null) {
                resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.SUCCESS, ResManager.loadKDString("当前合并节点控股组织不能为空", "InvStructureTableService_2", "fi-bcm-business"));
                return false;
            }
            if (!orgNum2IdMap.containsKey(ctrlOrg)) {
                resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.SUCCESS, ResManager.loadKDString("当前合并节点控股组织无效", "InvStructureTableService_5", "fi-bcm-business"));
                return false;
            }
            // For the self-only range, the walk starts only from the merge node's control
            // organization, whatever roots were found above.
            rootOrgSet = Collections.singleton(ctrlOrg);
        }
        // Roots start at level 1 and their investees at level 2. With the cap of 10, at most nine
        // investee levels below a root are visited.
        rootOrgSet.forEach(rootOrg -> buildInvDynamicObject(new InvestStructureTree(null, rootOrg), 1));
        // Emptied here because saveData reuses the set to flag organizations reached twice.
        removingUtil.clear();
        return true;
    }

    /**
     * 筛选出有效的控制关系{@link DynamicObject}
     *
     * @param controlRelation 历史存在的关系
     * @param rela            当前待取{@link DynamicObject}
     */
    private void pickCtrl(Map<String, DynamicObject> controlRelation, DynamicObject rela) {
        String shareholder = rela.getString("shareholder.number");
        String investeecompany = rela.getString("investeecompany.number");
        // 根据投资关系中控制标识筛选出控制关系
        // 若持股公司不是本次合并范围内的组织则该控制关系无效
        // 同一被投资公司存在多个控制关系时，保留投资日期较晚的，其余作为非控制关系
        if (rela.getBoolean("iscontrol") && orgNum2IdMap.containsKey(shareholder)) {
            // Example: control relations X (March) and Y (January) name the same investee. In
            // either order, X stays in controlRelation and Y goes to num2NoControlDys. With equal
            // dates the relation processed later wins, and the order of currPerRelaMap's values is
            // not fixed.
            DynamicObject oldControl = controlRelation.put(investeecompany, rela);
            if (Objects.nonNull(oldControl)) {
                if (oldControl.getDate("investdate").after(rela.getDate("investdate"))) {
                    oldControl = controlRelation.put(investeecompany, oldControl);
                }
                num2NoControlDys.put(investeecompany, oldControl);
            }
        } else {
            // Non-control relations, and control relations whose shareholder is out of scope,
            // become other-holder entries of the investee.
            num2NoControlDys.put(investeecompany, rela);
        }
    }

    /**
     * 检测控股组织之间的循环控股关系，仅作提示
     */
    private void circularCtrl() {
        // Only shareholders that are also some organization's control organization are used as
        // cycle starts.
        Collection<String> ctrlOrgs = ctrlOrgMap.values();
        Set<String> ctrlRela = new HashSet<>(invStrRelaTreeMap.keySet());
        ctrlRela.retainAll(ctrlOrgs);
        ctrlRela.forEach(ctlOrg -> {
            // Organizations visited from an earlier start are skipped, so a cycle A→B→A is
            // reported once, not once per member.
            if (circularCtrlUtil.contains(ctlOrg)) {
                return;
            }
            // When several members share this control organization, the tip names whichever
            // matching entry the hash map yields first.
            String s1 = ctrlOrgMap
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue().equals(ctlOrg))
                    .findFirst()
                    .map(Map.Entry::getKey)
                    .orElse("");
            StringJoiner msg = new StringJoiner(" -> ");
            // The supplier builds the path lazily. Each recursion wraps the previous supplier and
            // appends its own investee, so text is added only when a cycle closes.
            buildMsg(ctlOrg, ctlOrg, msg, () -> msg.add(ctlOrg));
            if (msg.length() > 0) {
                String tip = String.format(ResManager.loadKDString("合并节点[%1$s]控股关系[%2$s]形成循环控股，请修正！", "InvStructureTableService_4", "fi-bcm-business"), s1, msg);
                resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.TIP, tip);
            }
        });
        circularCtrlUtil.clear();
    }

    /**
     * Example: A controls B and B controls A. buildMsg(A, A) visits B, then buildMsg(A, B) reaches
     * A. The supplier adds A and B, then A is appended, giving "A -> B -> A". The recursive return
     * value is ignored, so several cycles through the start append to one message.
     */
    private boolean buildMsg(String rootCtlOrg, String ctlOrg, StringJoiner msg, Supplier<StringJoiner> action) {
        for (InvestStructureTree tree : invStrRelaTreeMap.getOrDefault(ctlOrg, Collections.emptyList())) {
            String invest = tree.getInvest();
            circularCtrlUtil.add(ctlOrg);
            // A relation in which an organization holds itself is not treated as a cycle.
            if (invest.equals(ctlOrg)) {
                continue;
            }
            /*回到起始控股组织即形成循环，拼接整条控股路径*/
            if (invest.equals(rootCtlOrg) && !rootCtlOrg.equals(ctlOrg)) {
                action.get();
                msg.add(invest);
                return true;
            } else {
                buildMsg(rootCtlOrg, invest, msg, () -> {
                    action.get();
                    return msg.add(invest);
                });
            }
        }
        return false;
    }

    /**
     * 根据股权树递归生成对应的投资结构
     * <ul>
     *     <li>已处理过的组织不再处理</li>
     *     <li>层级超过最大公司级次时停止</li>
     * </ul>
     *
     * @param relaNode 持股关系
     * @param level    当前公司级次
     */
    private void buildInvDynamicObject(InvestStructureTree relaNode, int level) {
        // The investee is marked before any check, so each organization is handled at most once.
        // This also ends recursion around a cycle.
        if (!removingUtil.add(relaNode.getInvest())) {
            return;
        }
        // 公司级次不能超过最大值
        if (level > getMaxCompanyLevel()) {
            return;
        }
        // 被投资公司在组织成员中不存在，直接跳过
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), relaNode.getInvest());
        // An unknown member is skipped together with its whole subtree.
        if (IDNumberTreeNode.NotFoundTreeNode.equals(orgTree)) {
            return;
        }
        // Investees outside orgNum2IdMap get no row but are still descended into, so their
        // in-scope investees can still produce rows.
        if (relaNode.getInvest() != null && relaNode.getHolder() != null && orgNum2IdMap.containsKey(relaNode.getInvest())) {
            setInvTableDy(relaNode);
        }
        invStrRelaTreeMap.getOrDefault(relaNode.getInvest(), new ArrayList<>(0)).forEach(rela -> buildInvDynamicObject(rela, level + 1));
    }

    /**
     * 构建持股关系
     *
     * @param relaNode 持股关系数据
     */
    private void setInvTableDy(InvestStructureTree relaNode) {
        // The row is queued before its fields are set, and nothing is persisted until saveData.
        DynamicObject invTableDy = BusinessDataServiceHelper.newDynamicObject("bcm_invstructuretable");
        result.add(invTableDy);
        invTableDy.set("model", ctx.getModelId());
        invTableDy.set("cslscheme", ctx.getCslschemeId());
        invTableDy.set("scenario", ctx.getScenarioId());
        invTableDy.set("year", ctx.getFyId());
        invTableDy.set("period", ctx.getPeriodId());
        invTableDy.set("sharecase", ctx.getShareCaseId());
        invTableDy.set("entity", orgNum2IdMap.get(relaNode.getInvest()));
        // The parent is resolved through the member cache, not orgNum2IdMap.
        invTableDy.set("pentity", MemberReader.findEntityMemberByNum(ctx.getModelNum(), relaNode.getHolder()).getId());
        invTableDy.set("directscale", relaNode.getValue("sharescale"));
        Set<DynamicObject> noControlDys = num2NoControlDys.get(relaNode.getInvest());
        if (noControlDys.size() > 0) {
            DynamicObjectCollection otherholders = invTableDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject relaDy : noControlDys) {
                IDNumberTreeNode shareholder = ctx.queryOrg(relaDy.getString("shareholder.number"));
                // Other holders that the context cannot find are left out of the entry.
                if (!IDNumberTreeNode.NotFoundTreeNode.equals(shareholder)) {
                    DynamicObject otherholder = otherholders.addNew();
                    otherholder.set("shareholder", shareholder.getId());
                    otherholder.set("indirectscale", relaDy.getBigDecimal("sharescale"));
                }
            }
        }
    }

    /**
     * Runs inside the new transaction opened by generate, so the deletes and the save commit
     * together.
     */
    private void saveData() {
        String ctrlOrg = ctrlOrgMap.get(ctx.queryMergeOrg().getNumber());
        // Removing the control organization keeps its own row out of the delete filter. The build
        // no longer needs the map for scope checks.
        orgNum2IdMap.remove(ctrlOrg);
        QFBuilder qfBuilder = new QFBuilder("cslscheme", "=", ctx.getCslschemeId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("entity.number", "in", orgNum2IdMap.keySet());
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("sharecase", "=", ctx.getShareCaseId());
        if ("3".equals(this.calcRange)) {
            // Full range: every existing row for these entities in this scheme, scenario, period,
            // model and share case is deleted and replaced.
            invStrRelaTreeMap.clear();
            DeleteServiceHelper.delete("bcm_invstructuretable", qfBuilder.toArray());
        } else {
            circularCtrlUtil.clear();
            removingUtil.clear();
            // Self-only range: old rows are grouped by parent number, so only rows under
            // organizations reached through the current control tree from the control organization
            // are deleted.
            Map<String, List<DynamicObject>> oldDataMap = QueryServiceHelper.query("bcm_invstructuretable", "id,pentity.number", qfBuilder.toArray()).parallelStream().collect(Collectors.groupingBy(p -> p.getString("pentity.number")));
            Set<Long> toDeeteIds = new HashSet<>(100);
            findToDeeteIds(ctrlOrg, toDeeteIds, oldDataMap);
            QFBuilder relaIdQf = new QFBuilder("id", "in", toDeeteIds);
            DeleteServiceHelper.delete("bcm_invstructuretable", relaIdQf.toArray());
            /*出现循环控股时不保存新结果，直接返回*/
            if (!removingUtil.isEmpty()) {
                return;
            }
        }
        // An empty result still commits the deletes and reports an empty-report message.
        if (result.isEmpty()) {
            resultMsg.removeLowLevelMsgAppend(BusinessResult.NotificationEnum.SUCCESS, ResManager.loadKDString("生成报告为空。", "InvStructureTableService_3", "fi-bcm-business"));
        } else {
            SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 从指定控股组织开始，递归找出股权结构关联的所有层级的已有投资结构ID
     *
     * @param ctrlOrg    起始控股组织
     * @param toDeeteIds 待删除的投资结构 ID
     * @param oldDataMap 历史投资结构数据，按上级组织编码分组
     */
    private void findToDeeteIds(String ctrlOrg, Set<Long> toDeeteIds, Map<String, List<DynamicObject>> oldDataMap) {
        // Each investee has a single controlling shareholder in the tree, so reaching an
        // organization twice can only come from circular control.
        if (!circularCtrlUtil.add(ctrlOrg)) {
            /* 将重复发生的股权节点集合记下，不参与删除数据计算 */
            removingUtil.add(ctrlOrg);
            return;
        }
        // Example: walking A→B collects old rows whose parent number is A or B. An old row under a
        // parent not reached in the tree is kept.
        oldDataMap.getOrDefault(ctrlOrg, new ArrayList<>(0)).forEach(
                p -> toDeeteIds.add(p.getLong("id"))
        );
        invStrRelaTreeMap.getOrDefault(ctrlOrg, new ArrayList<>(0)).forEach(p -> findToDeeteIds(p.getInvest(), toDeeteIds, oldDataMap));
    }

    public static int getMaxCompanyLevel() {
        return MAX_COMPANY_LEVEL;
    }

    public static int getMaxShareholderLevel() {
        return MAX_SHAREHOLDER_LEVEL;
    }
}
