/*
 * Runs a scheduled currency conversion for one consolidation org or for a subtree of orgs, reading
 * a serialized ExecuteContext from the task parameters and publishing a success flag, the
 * collected error text and the org's number and name as custom feedback data. For a single-org
 * scope it either runs the IRpt and RAdj business rules or calls the standard conversion service
 * and then converts extended-dimension data models. For a multi-org scope it converts each
 * permitted, effective org whose default currency differs from the target, then runs two
 * extended-model passes: non-leaf orgs against models whose group does not participate in merge,
 * and leaf orgs against those whose group does. The one ExecuteContext is reused and mutated per
 * org through setOrg and setNowPaths, so every conversion call and parameter builder depends on
 * those setters having run just before it.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportConvertTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportConvertTask.class);


    /**
     * Adds no behaviour of its own; it returns the base task's handler.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    /**
     * Requires an "executeContext" entry holding the serialized context; failures are collected
     * into the result rather than thrown, so a result is published even when conversions fail.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 缓存的执行环境对象
        String executeContextStr = (String) params.get("executeContext");
        // The flag may be absent; it is only tested with Boolean.TRUE.equals, so a missing or null
        // value selects standard conversion.
        Boolean isOnlyExecRules = (Boolean) params.get("onlyExecRules");
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);
        log.info("RealTimeCVTParam:" + ctx.toString());
        String cvtScope = ctx.getCvtScope();
        long modelId = (long) ctx.getModel().id;
        long orgId = (long) ctx.getOrg().id;
        long sceneId = (long) ctx.getScenario().id;
        String yearNumber = ctx.getFy().number;
        long periodId = (long) ctx.getPeriod().id;
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        // The now-paths must hold at least two entries: index 0 is the source currency and index 1
        // the target, whose p2 is the currency number compared against each org's default currency
        // below.
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        StringBuilder error = new StringBuilder();
        // Starts true and is only ever cleared, so one failing org marks the whole run as failed
        // while later orgs are still processed.
        boolean success = Boolean.TRUE;
        boolean singleOrgConvert = ConvertServiceHelper.isSingleOrgConvert(cvtScope);
        if (singleOrgConvert) {
            // 单组织执行标准折算 or 单报表规则
            try {
                // Cancellation is checked once before any single-org work starts.
                if (isStop()) {
                    stop();
                }
                if (Boolean.TRUE.equals(isOnlyExecRules)) {
                    String desc = String.format(ResManager.loadKDString("组织 %s 开始执行规则", "ReportConvertTask_1", "fi-bcm-formplugin"), orgNode.getNumber());
                    feedbackProgress(0, desc, null);
                    BizRuleExecuteService service = new BizRuleExecuteService(ctx);
                    // The rules receive the target currency number taken from the second now-path
                    // entry.
                    service.executeRule(Arrays.asList("IRpt", "RAdj"), ctx.getNowPaths().get(1).p2);
                } else {
                    String desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算", "ReportConvertTask_2", "fi-bcm-formplugin"), orgNode.getNumber());
                    feedbackProgress(0, desc, null);
                    // The service receives the same context string that was logged above; an empty
                    // or null reply is treated as success.
                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                    if (StringUtils.isEmpty(errorMsg)) {
                        desc = String.format(ResManager.loadKDString("组织 %s 正在执行拓展维数据模型折算", "ReportConvertTask_3", "fi-bcm-formplugin"), orgNode.getNumber());
                        feedbackProgress(50, desc, null);
                        // Extended-model conversion is skipped when checkFromReportAndNoExchange
                        // reports true for this context.
                        boolean isExitRate = !ConvertUtil.checkFromReportAndNoExchange(ctx);
                        if (isExitRate) {
                            List<ConvertExtParam> extParams = buildExtConvertParam(ctx);
                            ExtConvertServiceHelper.convertByPathOfExtendModel(extParams);
                        }
                    } else {
                        // When the standard conversion returns a message, the extended models are
                        // not converted for this org.
                        error.append(errorMsg).append("\n");
                        success = Boolean.FALSE;
                    }
                }
            } catch (Exception e) {
                // Any exception in the single-org branch, including from rule execution, is logged
                // and its message recorded instead of propagating.
                log.error(e);
                error.append(e.getMessage()).append("\n");
                success = Boolean.FALSE;
            }
        } else {
            // 多组织折算
            List<IDNumberTreeNode> allCvtOrg = new ArrayList<>(16);
            // The direct-sub scope takes only immediate children; any other multi-org scope takes
            // all descendants. The selected org is appended last, so in the conversion loop it
            // follows its subordinates.
            if (ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtScope)) {
                allCvtOrg.addAll(orgNode.getChildren());
            } else {
                allCvtOrg.addAll(orgNode.getAllChildren());
            }
            allCvtOrg.add(orgNode);
            List<Long> allOrgIds = allCvtOrg.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
            // 组织有写权限且在当前合并期间有效
            DynamicObjectCollection orgList = OrgServiceHelper.getOrgListByPremOnWrite(modelId, allOrgIds);
            if (!orgList.isEmpty()) {
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
                // effectOrgIds is built from orgList only after this filtering call; allCvtOrg
                // still holds every node and each loop below checks membership in that id set.
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgList);
                Set<Long> effectOrgIds = orgList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                // count covers all collected nodes, including ones that will be skipped, so
                // progress advances by list position.
                int count = allCvtOrg.size();
                for (int i = 0; i < count; i++) {
                    // 在每次折算前都要检查，一旦中断，无需执行后续的
                    if (isStop()) {
                        stop();
                    }
                    IDNumberTreeNode currentOrgNode = allCvtOrg.get(i);
                    try {
                        // Integer division happens before scaling: with i = 3 and count = 7, 300 /
                        // 7 = 42, times 0.9 gives 37.8, cast to 37. Values stay below 90, leaving
                        // 90 and 95 for the extended-model passes.
                        int progress = (int) (100 * i / count * 0.9);
                        // Orgs outside the effective set are skipped without any progress message
                        // or error.
                        if (effectOrgIds.contains(currentOrgNode.getId())) {
                            if (!targetCurrency.equals(currentOrgNode.getCurrency())) {
                                String desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算", "ReportConvertTask_2", "fi-bcm-formplugin"), currentOrgNode.getNumber());
                                feedbackProgress(progress, desc, null);
                                SimpleItem cvtOrg = SimpleItem.newOne(currentOrgNode.getId(), currentOrgNode.getNumber());
                                // Overwrites the shared context's org; after the loop it still
                                // points at the last converted org, which is why the later passes
                                // set it again for each node.
                                ctx.setOrg(cvtOrg);
                                // The org's default currency is resolved in the model by number;
                                // the not-found sentinel is compared by reference, and an
                                // unresolved currency skips the org with no error recorded.
                                IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), currentOrgNode.getCurrency());
                                if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    // A fresh two-element path of org currency then target
                                    // currency replaces the context's paths, keeping the target at
                                    // index 1 where the builders read it.
                                    cvtPaths = new ArrayList<>(2);
                                    cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                    cvtPaths.add(targetCurrencyPair);
                                    ctx.setNowPaths(cvtPaths);
                                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                                    if (StringUtils.isNotEmpty(errorMsg)) {
                                        error.append(errorMsg).append("\n");
                                        success = Boolean.FALSE;
                                    }
                                }
                            } else {
                                String desc = String.format(ResManager.loadKDString("组织 %s 默认币与目标币一致跳过折算", "ReportConvertTask_4", "fi-bcm-formplugin"), currentOrgNode.getNumber());
                                feedbackProgress(progress, desc, null);
                            }
                        }
                    } catch (Exception e) {
                        // One org's failure is logged and recorded, then the loop moves on to the
                        // next org.
                        log.error(String.format(ResManager.loadKDString("组织%s执行标准折算失败:", "ReportConvertTask_5", "fi-bcm-formplugin"), currentOrgNode.getNumber()));
                        log.error(e);
                        error.append(e.getMessage()).append("\n");
                        success = Boolean.FALSE;
                    }
                }
                feedbackProgress(90, ResManager.loadKDString("正在进行合并组织不参与合并拓展维数据模型折算", "ReportConvertTask_6", "fi-bcm-formplugin"), null);
                // Loads extended models whose group has isparticipmerge false; they are applied
                // only to non-leaf orgs in the pass below.
                DynamicObject[] notMergeExtModelData = findExtModelByIsMerge(modelId, false);
                for (IDNumberTreeNode notLeafOrgNode : allCvtOrg) {
                    // Unlike the conversion loop, these passes do not check for cancellation
                    // between orgs.
                    if (effectOrgIds.contains(notLeafOrgNode.getId()) && !notLeafOrgNode.isLeaf()) {
                        // Orgs already in the target currency are skipped here; the builder would
                        // also return an empty list for them.
                        if (!targetCurrency.equals(notLeafOrgNode.getCurrency())) {
                            SimpleItem cvtOrg = SimpleItem.newOne(notLeafOrgNode.getId(), notLeafOrgNode.getNumber());
                            ctx.setOrg(cvtOrg);
                            IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), notLeafOrgNode.getCurrency());
                            if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                // The paths are rebuilt because the builder reads the target from
                                // index 1 and the entity from the context's org, both of which
                                // were last set for a different org.
                                cvtPaths = new ArrayList<>(2);
                                cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                cvtPaths.add(targetCurrencyPair);
                                ctx.setNowPaths(cvtPaths);
                                try {
                                    List<ConvertExtParam> convertExtParams = buildExtConvertParamByMergeStatus(notLeafOrgNode, ctx, notMergeExtModelData);
                                    ExtConvertServiceHelper.convertByPathOfExtendModel(convertExtParams);
                                } catch (Exception e) {
                                    // Positional placeholders put the org number first and the
                                    // exception message second.
                                    String logErrorMsg = String.format(ResManager.loadKDString("合并组织 %1$s 执行拓展维失败: %2$s", "ReportConvertTask_7", "fi-bcm-formplugin"), notLeafOrgNode.getNumber(), e.getMessage());
                                    log.error(logErrorMsg);
                                    log.error(e);
                                    error.append(logErrorMsg).append("\n");
                                    success = Boolean.FALSE;
                                }
                            }
                        }
                    }
                }

                feedbackProgress(95, ResManager.loadKDString("正在进行明细组织参与合并拓展维数据模型折算", "ReportConvertTask_6", "fi-bcm-formplugin"), null);
                // Loads extended models whose group has isparticipmerge true; they are applied
                // only to leaf orgs in the pass below.
                DynamicObject[] partMergeExtModelData = findExtModelByIsMerge(modelId, true);
                for (IDNumberTreeNode leafOrgNode : allCvtOrg) {
                    // Only leaf orgs are handled here, so across the two passes each effective org
                    // is handled at most once.
                    if (effectOrgIds.contains(leafOrgNode.getId()) && leafOrgNode.isLeaf()) {
                        if (!targetCurrency.equals(leafOrgNode.getCurrency())) {
                            SimpleItem cvtOrg = SimpleItem.newOne(leafOrgNode.getId(), leafOrgNode.getNumber());
                            ctx.setOrg(cvtOrg);
                            IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), leafOrgNode.getCurrency());
                            if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                cvtPaths = new ArrayList<>(2);
                                cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                cvtPaths.add(targetCurrencyPair);
                                ctx.setNowPaths(cvtPaths);
                                try {
                                    List<ConvertExtParam> convertExtParams = buildExtConvertParamByMergeStatus(leafOrgNode, ctx, partMergeExtModelData);
                                    ExtConvertServiceHelper.convertByPathOfExtendModel(convertExtParams);
                                } catch (Exception e) {
                                    String logErrorMsg = String.format(ResManager.loadKDString("明细组织 %1$s 执行拓展维失败: %2$s", "ReportConvertTask_8", "fi-bcm-formplugin"), leafOrgNode.getNumber(), e.getMessage());
                                    log.error(logErrorMsg);
                                    log.error(e);
                                    error.append(logErrorMsg).append("\n");
                                    success = Boolean.FALSE;
                                }
                            }
                        }
                    }
                }
            } else {
                // With no permitted org in scope, nothing is converted and the run fails with a
                // single explanatory message.
                success = Boolean.FALSE;
                error.append(ResManager.loadKDString("当前执行范围无读写权限的组织，执行失败。", "ReportConvertTask_9", "fi-bcm-formplugin")).append("\n");
            }
        }
        // msg is an empty string when nothing failed; each recorded error ends with a newline.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("success", success);
        result.put("msg", error.toString());
        String orgNumber = "";
        String orgName = "";
        // A node id of -1 leaves the org number and name empty in the published result.
        if (orgNode.getId() != -1) {
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        feedbackCustomdata(result);
    }


    /**
     * 构建执行拓展维折算的对象
     */
    private List<ConvertExtParam> buildExtConvertParam(final ExecuteContext ctx) {
        // Resolves the org node from the context's current model and org, so the context must
        // already point at the org being converted.
        Long modelId = (Long) ctx.getModel().getId();
        Long orgId = (Long) ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        List<ConvertExtParam> params = new ArrayList(16);
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        // Returns an empty list for the org numbered "Entity" or when the org's currency already
        // equals the target; the org's currency must be non-null for the equals call.
        if ("Entity".equals(orgNode.getNumber()) || orgNode.getCurrency().equals(targetCurrency)) {
            return params;
        }
        // Each dimension number maps to a one-element member array; the currency dimension carries
        // the source currency, and process and audit trail are fixed to ERpt and ATTotal.
        Map<String, String[]> map = new HashMap<>(8);
        map.put(DimTypesEnum.ENTITY.getNumber(), new String[]{ctx.getOrg().getNumber()});
        map.put(DimTypesEnum.YEAR.getNumber(), new String[]{ctx.getFy().getNumber()});
        map.put(DimTypesEnum.PERIOD.getNumber(), new String[]{ctx.getPeriod().getNumber()});
        map.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{ctx.getScenario().getNumber()});
        map.put(DimTypesEnum.CURRENCY.getNumber(), new String[]{orgNode.getCurrency()});
        // 构建拓展维默认维度值
        map.put(DimTypesEnum.PROCESS.getNumber(), new String[]{"ERpt"});
        map.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"ATTotal"});
        // 找出所有开启拓展维，并且支持折算的数据模型
        QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1').and("extendsgroup.grouptype", "!=", "3");
        DynamicObject[] allEnableDataModel = BusinessDataServiceHelper.load("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
        // A null load result yields an empty parameter list.
        if (allEnableDataModel != null) {
            for (DynamicObject extModel : allEnableDataModel) {
                // One parameter per extended model, all sharing the same dimension map instance,
                // converting from the org currency to the target.
                ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(
                        Pair.onePair(orgNode.getCurrency(), targetCurrency),
                        map,
                        extModel.getString("extendsgroup.number"),
                        extModel.getString("number"),
                        SimpleItem.toPair(ctx.getModel()),
                        SimpleItem.toPair(ctx.getOrg()),
                        SimpleItem.toPair(ctx.getFy()),
                        SimpleItem.toPair(ctx.getPeriod()),
                        SimpleItem.toPair(ctx.getScenario()));
                params.add(param);
            }
        }

        return params;
    }

    /**
     * Same construction as buildExtConvertParam, but the models are supplied by the caller. The
     * entity member comes from the context's org while the source currency comes from orgNode, so
     * callers set the context org to orgNode first.
     */
    private List<ConvertExtParam> buildExtConvertParamByMergeStatus(IDNumberTreeNode orgNode, final ExecuteContext ctx, DynamicObject[] extDataModelArray) {
        List<ConvertExtParam> params = new ArrayList(16);
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        if ("Entity".equals(orgNode.getNumber()) || orgNode.getCurrency().equals(targetCurrency)) {
            return params;
        }
        Map<String, String[]> map = new HashMap<>(8);
        map.put(DimTypesEnum.ENTITY.getNumber(), new String[]{ctx.getOrg().getNumber()});
        map.put(DimTypesEnum.YEAR.getNumber(), new String[]{ctx.getFy().getNumber()});
        map.put(DimTypesEnum.PERIOD.getNumber(), new String[]{ctx.getPeriod().getNumber()});
        map.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{ctx.getScenario().getNumber()});
        map.put(DimTypesEnum.CURRENCY.getNumber(), new String[]{orgNode.getCurrency()});
        // 构建拓展维默认维度值
        map.put(DimTypesEnum.PROCESS.getNumber(), new String[]{"ERpt"});
        map.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"ATTotal"});
        // A null model array yields an empty list, which the caller still passes on to the
        // conversion helper.
        if (extDataModelArray != null) {
            for (DynamicObject extModel : extDataModelArray) {
                ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(
                        Pair.onePair(orgNode.getCurrency(), targetCurrency),
                        map,
                        extModel.getString("extendsgroup.number"),
                        extModel.getString("number"),
                        SimpleItem.toPair(ctx.getModel()),
                        SimpleItem.toPair(ctx.getOrg()),
                        SimpleItem.toPair(ctx.getFy()),
                        SimpleItem.toPair(ctx.getPeriod()),
                        SimpleItem.toPair(ctx.getScenario()));
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Applies the same filter as the single-org builder plus a match on the group's
     * merge-participation flag; the selected fields are the ones the builders read.
     */
    private DynamicObject[] findExtModelByIsMerge(long modelId, boolean isPartMerge) {
        // 找出所有开启拓展维，并且支持折算的数据模型
        QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1')
                .and("extendsgroup.isparticipmerge", "=", isPartMerge)
                .and("extendsgroup.grouptype", "!=", "3");
        return BusinessDataServiceHelper.load("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
    }
}
