/*
 * Recalculates shareholding ratios for a model, scenario, year, period and merge organization
 * taken from the search settings. The constructor maps each chosen organization to its base tree
 * node id and reads the precision and the rule switch from the model's relation set. doCheck lists
 * input errors, while doCalculate runs the static and dynamic recalculations as two pool tasks and
 * throws if either fails. When rules are switched on, it then runs the business rules once per
 * organization in a second batch. Results travel as ResultBox objects, and the first message of
 * each becomes the returned text.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationExcRuleService;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRuleContext;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections.CollectionUtils;

public class InvCalculateShareRelaService {
    private static Log log = LogFactory.getLog(InvCalculateShareRelaService.class);
    /**
     * Read from the relation set; when true, doCalculate also runs the business rules for each
     * organization.
     */
    private final boolean supportRuleExc;
    /**
     * Decimal places for the static calculation, kept as text; a blank or missing setting gives
     * "2". It is parsed with Integer.parseInt when used, so a non-numeric value fails inside the
     * static task and comes back as that task's error.
     */
    private final String accuracy;
    private final InvRelationSearchConfig f7;
    private final boolean isCalcStaticStock;
    private final boolean isCalcDynamicStock;
    /**
     * Passed to both the static and the dynamic service.
     */
    private final int calcType;
    /**
     * Used only by the static calculation.
     */
    private final int calcRange;
    /**
     * Holds base node ids, so two given ids with the same base node collapse into one entry.
     */
    private final Set<Long> orgSet;

    public InvCalculateShareRelaService(InvRelationSearchConfig f7, boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgSet) {
        this.f7 = f7;
        this.isCalcStaticStock = isCalcStaticStock;
        this.isCalcDynamicStock = isCalcDynamicStock;
        this.calcType = calcType;
        this.calcRange = calcRange;
        // 统一转换为基础组织节点的id
        this.orgSet = orgSet.stream().map((orgId) -> {
            return MemberReader.findEntityMemberById(f7.getModelId(), orgId);
        }).map(IDNumberTreeNode::getBaseTreeNode).map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        // A missing relation set gives precision "2" and no rule run.
        DynamicObject config = InvRelationSetHelper.queryRelationSet(f7.getModelId());
        String accuracyValue = Objects.nonNull(config) ? config.getString("accuracy") : null;
        this.accuracy = StringUtils.isNotBlank(accuracyValue) ? accuracyValue.trim() : "2";
        this.supportRuleExc = Objects.nonNull(config) && config.getBoolean("supportruleexc");
    }

    public boolean isSupportRuleExc() {
        return this.supportRuleExc;
    }

    /**
     * Gathers the messages of all three checks instead of stopping at the first; an empty list
     * means the input can be calculated.
     */
    public List<String> doCheck() {
        List<String> checkRsList = new ArrayList<>();
        checkRsList.addAll(this.checkF7());
        checkRsList.addAll(this.checkMergeOrg());
        checkRsList.addAll(this.checkOrgSet());
        return checkRsList;
    }

    public List<String> doCalculate() {
        // Missing ids or no organizations give an empty list with no calculation; a merge org
        // missing from the tree also ends in an empty list below.
        if (this.checkF7().isEmpty() && !this.orgSet.isEmpty()) {
            long mergeOrgId = this.f7.getMergeOrgId();
            // The merge org is looked up by model number here, while the other lookups use the
            // model id.
            String modelNumber = MemberReader.findModelNumberById(this.f7.getModelId());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, mergeOrgId);
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                return Collections.emptyList();
            } else {
                // Both tasks always go to the pool; the flags only decide inside each task whether
                // it works or returns a skip message.
                List<Callable<ResultBox>> calcTask = new ArrayList<>(2);
                calcTask.add(() -> {
                    return this.doCalcStaticStock(orgNode);
                });
                calcTask.add(this::doCalcDynamicStock);
                List<ResultBox> calcMsg = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(calcTask.toArray(new Callable[0]));
                // Only the first error of each failed box is kept; e.g. one failed task gives its
                // single message, and two failures give both texts joined by a newline.
                List<String> error = calcMsg.stream().filter(ResultBox::isError).map(ResultBox::getErrorList).filter(CollectionUtils::isNotEmpty).map((list) -> {
                    return list.get(0);
                }).map(MessageInfo::getMessage).collect(Collectors.toList());
                if (!error.isEmpty()) {
                    // A failure in either task aborts the whole call, so rules never run after a
                    // failed recalculation.
                    throw new KDBizException(String.join("\n", error));
                } else {
                    // Takes the first success message of each box, such as one for a static
                    // success and one for a skipped dynamic run.
                    List<String> rs = calcMsg.stream().map(ResultBox::getMessageList).filter(CollectionUtils::isNotEmpty).map((list) -> {
                        return list.get(0);
                    }).map(MessageInfo::getMessage).collect(Collectors.toList());
                    if (this.supportRuleExc) {
                        // Builds one rule task per organization, using the member number found
                        // from the base node id.
                        List<Callable<ResultBox>> tasks = this.orgSet.stream().map((orgId) -> {
                            return MemberReader.findEntityMemberById(this.f7.getModelId(), orgId);
                        }).map(IDNumberTreeNode::getNumber).map((number) -> {
                            return (Callable<ResultBox>) () -> {
                                return this.excRule(number);
                            };
                        }).collect(Collectors.toList());
                        List<ResultBox> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
                        List<String> msg = resultList.stream().map(ResultBox::getMessageList).filter(CollectionUtils::isNotEmpty).map((result) -> {
                            return result.get(0);
                        }).filter(Objects::nonNull).map(MessageInfo::getMessage).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                        // If no organization returns a failure message, one success line is added;
                        // otherwise only the failure lines are added.
                        if (msg.isEmpty()) {
                            rs.add(ResManager.loadKDString("执行规则成功！", "InvLimSheetPlugin_32", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            rs.addAll(msg);
                        }
                    }

                    return rs;
                }
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds the dynamic parameters from the members' numbers and the share case found for the
     * model and scenario, then runs the dynamic service. Any exception becomes the box's error
     * instead of escaping the pool.
     */
    private ResultBox doCalcDynamicStock() {
        ResultBox resultBox = ResultBox.of();

        try {
            if (!this.isCalcDynamicStock) {
                resultBox.addSuccess(ResManager.loadKDString("不执行动态股比重算。", "CalculateShareRelaService_1", "fi-bcm-business", new Object[0]));
            } else {
                InvStructureContext ctx = new InvStructureContext(this.f7.getModelId(), this.f7.getScenarioId(), this.f7.getFyId(), this.f7.getPeriodId());
                InvDynamicStockParam calParam = new InvDynamicStockParam();
                calParam.setMergeId(this.f7.getMergeOrgId());
                calParam.setCalType(this.calcType);
                calParam.setOrgUnitNumLists(this.orgSet.stream().map((org) -> {
                    return MemberReader.findEntityMemberById(this.f7.getModelId(), org).getNumber();
                }).collect(Collectors.toSet()));
                calParam.setShareCaseId(InvShareCaseSetHelper.findShareCase(ctx.getModelId(), ctx.getScenarioId()));
                (new InvDynamicStockService(ctx, calParam)).calcShareHolding();
                resultBox.addSuccess(ResManager.loadKDString("动态股比重算成功。", "CalculateShareRelaService_0", "fi-bcm-business", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e);
            // An exception without a message is reported as its text plus the first stack frame.
            resultBox.addError(e.getMessage() == null ? e.fillInStackTrace() + "\n" + e.getStackTrace()[0].toString() : e.getMessage());
        }

        return resultBox;
    }

    /**
     * Runs the static calculation from the merge node's number, with the org ids as strings, then
     * caches the holder walk paths.
     */
    private ResultBox doCalcStaticStock(IDNumberTreeNode orgNode) {
        ResultBox resultBox = ResultBox.of();

        try {
            if (!this.isCalcStaticStock) {
                resultBox.addSuccess(ResManager.loadKDString("不执行静态股比重算。", "CalculateShareRelaService_3", "fi-bcm-business", new Object[0]));
            } else {
                ShareHoldingCalcService service = (new ShareHoldingCalcService(this.f7.getModelId(), this.f7.getScenarioId(), this.f7.getFyId(), this.f7.getPeriodId(), orgNode.getNumber())).setCalcType(this.calcType).setCalcRange(this.calcRange).setOrgUnitIdLists(this.orgSet.stream().map(Object::toString).collect(Collectors.toList())).setAccuracy(Integer.parseInt(this.accuracy));
                service.calcShareHolding(null);
                // The cache key joins invCalcStaticWalkPaths with the model, scenario, year and
                // period numbers by underscores, e.g. invCalcStaticWalkPaths_M1_S1_Y1_P1; the
                // merge org is not part of it, so a later run for the same period overwrites the
                // entry.
                StringJoiner key = new StringJoiner("_");
                key.add("invCalcStaticWalkPaths");
                key.add(this.f7.getModelNum());
                key.add(this.f7.getScenariodNum());
                key.add(this.f7.getFyNum());
                key.add(this.f7.getPeriodNum());
                Table<String, String, Object> holderWalkPaths = service.getHolderWalkPaths();
                CacheGenFactory.getCommonCache().put(key.toString(), holderWalkPaths);
                resultBox.addSuccess(ResManager.loadKDString("静态股比重算成功。", "CalculateShareRelaService_2", "fi-bcm-business", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e);
            resultBox.addError(e.getMessage() == null ? e.fillInStackTrace() + "\n" + e.getStackTrace()[0].toString() : e.getMessage());
        }

        return resultBox;
    }

    /**
     * Runs the business rules of one organization under the same period and flags. The box carries
     * either a message listing the failed rule numbers or, when none failed, the raw records as
     * data; no records gives an empty box.
     */
    private ResultBox excRule(String parentNumber) {
        InvRelationRuleContext ctx = new InvRelationRuleContext(this.f7.getModelId(), this.f7.getScenarioId(), this.f7.getFyId(), this.f7.getPeriodId());
        ctx.setCalcdynamicStock(this.isCalcDynamicStock);
        ctx.setCalcStaticstock(this.isCalcStaticStock);
        ctx.setOrgUnitNumber(parentNumber);
        InvRelationExcRuleService ruleService = new InvRelationExcRuleService(ctx);
        Object[] results = ruleService.excBizRule();
        ResultBox resultBox = ResultBox.of();
        StringJoiner msg = new StringJoiner(",");
        if (results.length > 0) {
            // A record counts as failed when its execstatus equals the FAILED index.
            List<Long> failedIds = Arrays.stream(results).filter((record) -> {
                return BRExecStatusEnum.FAILED.getIndex().equals(((DynamicObject)record).get("execstatus"));
            }).map((record) -> {
                return ((DynamicObject)record).getLong("bizrule");
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(failedIds)) {
                // Failed rule ids are turned into rule numbers for the message, e.g. failures of
                // rules numbered R1 and R2 give "R1,R2".
                DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizruleentity", "id,number", new QFilter[]{new QFilter("id", "in", failedIds)});
                bizrules.stream().forEach((rule) -> {
                    msg.add(rule.getString("number"));
                });
                String msgStr = msg.toString();
                msgStr = String.format(ResManager.loadKDString("合并节点【%1$s】规则【%2$s】执行失败，请前往业务规则列表查看【执行情况】", "InvRelationSearchPlugin_111", "fi-bcm-formplugin", new Object[0]), parentNumber, msgStr);
                resultBox.add(msgStr);
            } else {
                resultBox.setData(results);
            }
        }

        return resultBox;
    }

    /**
     * An empty result means at least one organization is left after mapping.
     */
    private List<String> checkOrgSet() {
        return Objects.nonNull(this.orgSet) && !this.orgSet.isEmpty() ? Collections.emptyList() : Lists.newArrayList(new String[]{ResManager.loadKDString("无可用组织，请检查权限或者有效性。", "IntelligentSchedulePlan_13", "fi-bcm-business", new Object[0])});
    }

    private List<String> checkMergeOrg() {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(this.f7.getModelId(), this.f7.getMergeOrgId());
        // Looks up the member by model id, while doCalculate's lookup uses the model number.
        return IDNumberTreeNode.NotFoundTreeNode != node ? Collections.emptyList() : Lists.newArrayList(new String[]{ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0])});
    }

    private List<String> checkF7() {
        // All five ids must be non-zero; any zero gives the single message.
        return this.f7.getModelId() != 0L && this.f7.getScenarioId() != 0L && this.f7.getFyId() != 0L && this.f7.getPeriodId() != 0L && this.f7.getMergeOrgId() != 0L ? Collections.emptyList() : Lists.newArrayList(new String[]{ResManager.loadKDString("体系，情景，财年，期间不能为空。", "InvRelationSearchPlugin_11", "fi-bcm-business", new Object[0])});
    }
}
