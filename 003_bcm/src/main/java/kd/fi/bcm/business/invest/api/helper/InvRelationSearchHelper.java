/*
 * Provides two static API entry points: one copies ownership relation settings from one scenario,
 * year and period to another, and one recalculates share ratio relations for an entity. Both
 * methods follow the same path. First, InvMsCheckHelper.checkDto runs the permission check and a
 * callback that adds error messages keyed by field name, and any non-null result it returns is
 * sent back unchanged. Then service helpers do the work and an operation log is saved. Any
 * exception is caught and turned into a BUSINESS_EXCEPTION failure that carries the exception
 * message.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvCopyRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.api.validator.InvMsCheckHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Stateless holder of static methods. The only field is the shared logger.
 */
public class InvRelationSearchHelper {

    /**
     * Records exceptions caught by both entry points before they are turned into failure results.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationSearchHelper.class);

    /**
     * Returns InvMsResult.success() only after the copy and its log are both saved. Validation
     * failures and exceptions come back as the result of checkDto or as a failure.
     */
    public static InvMsResult copyFromAnotherPeriod(InvCopyRatioRelationDTO dto) {
        try {
            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();
            Long yearId = dto.getYearId();
            Long tarSceneId = dto.getTarScenarioId();
            Long targetPeriodId = dto.getTargetPeriodId();
            Long tarYearId = dto.getTarYearId();

            String menuName = ResManager.loadKDString("无【合并所有权设置】-【从其他期间复制】体系功能权限。",
                    "InvRelationSearchHelper_1", "fi-bcm-business");
            // The callback only adds messages to the map. If any id it needs is null it returns
            // without checking, so required-field errors are left to checkDto.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "4730fc9f000020ae", menuName,
                    map -> {
                        if (Objects.isNull(map) || Objects.isNull(modelId) || Objects.isNull(scenarioId) || Objects.isNull(periodId)
                                || Objects.isNull(tarSceneId) || Objects.isNull(targetPeriodId)) {
                            return;
                        }

                        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                        String sceneNumber = sceneMember.getNumber();
                        // Loads the periods that apply to the source scenario by its number. An
                        // unknown scenario number gives an empty list, so the period check below
                        // then fails instead of throwing.
                        List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                                .getOrDefault(sceneNumber, Collections.emptyList());
                        if (!periodIds.contains(periodId)) {
                            String msg = String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。",
                                    "InvRelationSearchHelper_2", "fi-bcm-business"), periodId, scenarioId);
                            // compute keeps any message already stored for the field and appends
                            // the new one after a space, so several problems on one field are all
                            // reported.
                            map.compute("periodId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                        }

                        // When source and target scenarios are the same, the source period list is
                        // reused and no second lookup is made.
                        List<Long> targetPeriodIds = periodIds;
                        if (!tarSceneId.equals(scenarioId)) {
                            IDNumberTreeNode targetSceneMember = MemberReader.findScenaMemberById(modelId, tarSceneId);
                            String targetSceneNumber = targetSceneMember.getNumber();
                            targetPeriodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(targetSceneNumber))
                                    .getOrDefault(targetSceneNumber, Collections.emptyList());
                        }
                        if (!targetPeriodIds.contains(targetPeriodId)) {
                            String msg = String.format(ResManager.loadKDString("目标期间%1$s不存在于“目标情景%2$s”的适用期间。",
                                    "InvRelationSearchHelper_3", "fi-bcm-business"), targetPeriodId, tarSceneId);
                            map.compute("targetPeriodId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                        }

                        // Years are optional for the period checks, but the
                        // identical-source-and-target check needs both, so it is skipped if either
                        // year is null.
                        if (Objects.isNull(yearId) || Objects.isNull(tarYearId)) {
                            return;
                        }
                        // Example: scenario 5, year 10 and period 3 for both source and target is
                        // rejected. The message is attached to all three target fields.
                        if (scenarioId.equals(tarSceneId) && yearId.equals(tarYearId) && periodId.equals(targetPeriodId)) {
                            String msg = ResManager.loadKDString("目标情景、财年、期间不能和源情景、财年、期间完全相同。",
                                    "InvRelationSearchHelper_15", "fi-bcm-business");
                            map.compute("tarScenarioId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                            map.compute("tarYearId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                            map.compute("targetPeriodId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                        }
                    });
            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            Long orgId = dto.getOrgId();
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);
            // The base tree node is used so that the cached entity record and the log both refer
            // to the base member, not the member reached through orgId.
            IDNumberTreeNode baseTreeNode = entityMember.getBaseTreeNode();
            // periodCopy reads the source coordinates and copy options from this map. The same map
            // is then passed to the log, so it records exactly what was requested.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("yearId", yearId);
            returnData.put("periodId", periodId);
            returnData.put("sceneId", scenarioId);
            returnData.put("copyway", String.valueOf(dto.getCopyWay()));
            returnData.put("mergenode", dto.isCopyMergeNode());
            returnData.put("mergestruct", dto.isCopyMergeStruct());
            returnData.put("investref", dto.isCopyStaticStock());
            returnData.put("dynamictype", dto.isCopyDynamicStock());
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(baseTreeNode.getId(), "bcm_entitymembertree");
            // Target coordinates go in as arguments, while source coordinates travel in
            // returnData.
            InvestServiceHelper.periodCopy(returnData, orgDy, modelId, tarSceneId, tarYearId, targetPeriodId);

            // The log is written against the target scenario, year and period, where the copied
            // data lands.
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, tarSceneId, tarYearId, targetPeriodId, entityMember.getBaseTreeNode().getId());
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logCopy(returnData);
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_COPY);
        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }
        return InvMsResult.success();
    }

    /**
     * Validates the request, builds the set of entities to recalculate, checks and runs the
     * calculation, then logs it. It returns success only if every step completes.
     */
    public static InvMsResult recalculateRatioRelation(InvRecalculateRatioRelationDTO dto) {
        try {
            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();

            String menuName = ResManager.loadKDString("无【合并所有权设置】-【股权重算】体系功能权限。",
                    "InvRelationSearchHelper_4", "fi-bcm-business");
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "1GL+56M159N1", menuName,
                    map -> {
                        if (Objects.isNull(map) || Objects.isNull(modelId) || Objects.isNull(scenarioId) || Objects.isNull(periodId)) {
                            return;
                        }

                        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                        String sceneNumber = sceneMember.getNumber();
                        List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                                .getOrDefault(sceneNumber, Collections.emptyList());
                        if (!periodIds.contains(periodId)) {
                            String msg = String.format(ResManager.loadKDString("期间%1$s不存在于“情景%2$s”的适用期间。",
                                    "InvRelationSearchHelper_5", "fi-bcm-business"), periodId, scenarioId);
                            map.compute("periodId", (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                        }
                    });
            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            Long orgId = dto.getOrgId();
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);
            Set<Long> orgSet;
            // dto参数生效实体包含下级、此实体
            if (dto.getCalcRange() == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                orgSet = entityMember.getAllChildren().stream()
                        .filter(node -> !node.isLeaf())
                        .map(IDNumberTreeNode::getId)
                        .collect(Collectors.toSet());
                orgSet.add(orgId);
            } else {
                // Any other calcRange value limits the calculation to orgId alone.
                orgSet = Sets.newHashSet(orgId);
            }
            // The same mutable set is passed to these two helpers before it is handed to the
            // calculation service, so this order must stay ahead of the service construction.
            InvRelationSearchService.dealNoPermOrg(orgSet, modelId);

            InvRelationSearchService.getEffectiveEntity(orgSet, modelId, scenarioId, dto.getYearId(), periodId);
            // The config is keyed on orgId, while orgSet carries the full range of entities to
            // calculate.
            InvRelationSearchConfig config = new InvRelationSearchConfig(modelId, scenarioId, dto.getYearId(), periodId, orgId);

            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, dto.isCalcStaticStock(),
                    dto.isCalcDynamicStock(), dto.getCalcType(), dto.getCalcRange(), orgSet);
            // doCheck returns readable problems. If there are any, they are joined one per line
            // into a KDBizException, which the catch below returns as a failure before anything is
            // calculated.
            List<String> checkRs = reCalService.doCheck();
            if (!checkRs.isEmpty()) {
                throw new KDBizException(String.join("\n", checkRs));
            }
            reCalService.doCalculate();

            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, dto.getYearId(), periodId,
                    MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId());
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logReCalculate(dto.isCalcStaticStock(), dto.isCalcDynamicStock(),
                    dto.getCalcType(), dto.getCalcRange(), reCalService.isSupportRuleExc());
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_CALCULATE);
        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }
        return InvMsResult.success();
    }

}
