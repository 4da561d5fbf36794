/*
 * Stops audit-related operations on adjustments whose organizations have a closed period or whose
 * intelligent-consolidation flow is already submitted. beforeValidate runs once over all
 * adjustments and collects, from default-currency rows, the organization ids for each adjustment
 * and the number of each organization. It then batch-loads the period status, but only when model
 * parameter CM012 is on, and loads the MC status for all of those organizations. validateSingle
 * reads that shared state for each adjustment. It runs the period check first and the flow check
 * second, and stops at the first failure. afterValidate resets the state, so beforeValidate must
 * run again before the next validateSingle pass.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * @description:单据与智能合并验证
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator{

    public static final List<String> submitProcessList = Arrays.asList("ADJ",
            "ARPT",
            "CADJ",
            "PRPT",
            "EJE",
            "CC",
            "CCADJ",
            "CCTotal"
    );

    /**
     * 记录单据ID与主体组织ID映射
     */
    private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();

    /**
     * 记录组织ID和组织编码的映射关系
     */
    private final Map<Long, String> orgMap = new HashMap<>(100);

    /**
     * 期间状态打开的组织
     */
    private Set<String> periodStatusOpenOrgNum;

    /**
     * 保存组织MC状态的MAP
     */
    private Map<Long, McStatus> org2MC;



    @Override
    protected void beforeValidate(){
        AdjustCheckDataSysToMDDValidator that = this;
        iterator((adjust,adjustDataList)-> {
            // For a relation process the organization comes from the merge field, with the detail
            // entity as the fallback. Other processes use the entity field directly.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
            adjustDataList.forEach(adjustData->{
                if (adjustData.getBoolean("isdefaultcurrency")) {
	                Long orgId = 0L;
	                if (hasMerge) {
	                    orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
	                    //若合并组织为空，则取明细组织
						if (orgId == null || orgId == 0) {
							orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
						}
	                } else {
	                	orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
	                }
	                IDNumberTreeNode node = BcmThreadCache.findNodeById(that.getCtx().getModelNum(),"Entity",orgId);
	                // Organizations missing from the Entity tree go into neither map. They take no
	                // part in the period or flow checks.
	                if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
	                    // HashMultimap keeps each organization once per adjustment, however many
	                    // rows carry it.
	                    adjustId2OrgId.put(adjust.getLong("id"), orgId);
	                    orgMap.put(orgId, node.getNumber());
	                }
                }
            });
        });
        //查询组织期间状态
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            // When CM012 is off this field stays null, and checkPeriodStatus then lets every
            // adjustment through.
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(),
                    new HashSet<>(orgMap.values()),
                    getScene(),
                    getYear(),
                    getPeriod(),
                    "entrystatus");
        }
        // Keyed by organization id. An organization with no status in the map is skipped by
        // checkFlowStatus.
        org2MC = McStatus.batchGetMcStatus(getModelId(), orgMap.keySet(),  getScene(), getYear(), getPeriod());

    }


    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        //退审时仅检测已审核的单据
        if (AdjustOperTypeEnum.BACKOPERATION == getCtx().getOperTypeEnum() && !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            return;
        }
        //仅检测分录默认币数据
        //检测组织期间是否打开
        if(!checkPeriodStatus(adjust)){
            // Returning here means an adjustment receives at most one of the period and flow
            // messages.
            return;
        }
        //智能合并流程状态
        if(!checkFlowStatus(adjust)){
            return;
        }
    }

    /**
     * 检测期间状态
     * @param adjust
     * @return
     */
    private boolean checkPeriodStatus(DynamicObject adjust) {

        if(periodStatusOpenOrgNum != null) {
            // Guava's HashMultimap.get returns an empty set for an unknown id. An adjustment with
            // no resolved organizations therefore passes both checks.
            Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
            // Collects the numbers of organizations whose period is not open. For example, orgs A
            // and B where only A is open yields {B} and the adjustment fails.
            Set<String> periodStatusColsed = orgIdSet.stream()
                    .filter(orgId-> !periodStatusOpenOrgNum.contains(orgMap.get(orgId)))
                    .map(orgMap::get)
                    .collect(Collectors.toSet());
            if (!periodStatusColsed.isEmpty()) {
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。",
                                "AdjustCheckDataSysToMDDValidator_8", "fi-bcm-business", new Object[0]),
                                periodStatusColsed));

                return false;
            }
        }
        return true;
    }

    /**
     * 智能合并流程状态
     * @param adjust
     * @return
     */
    private boolean checkFlowStatus(DynamicObject adjust) {
        String process = adjust.getString("process");
        Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
        Set<String> flowNoCheckSet = new HashSet<>(org2MC.size());
        orgIdSet.forEach(orgId->{
            McStatus mcstatus = org2MC.get(orgId);
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);
            // For process "RAdj" an organization is listed only when both its flow and its PC flow
            // are submitted. For every other process, a submitted flow alone lists it.
            if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
                if ("RAdj".equals(process)) {
                    if (mcstatus.getPcFlow().isSubmit()) {
                        // Entries read "number[name]" so the message identifies each organization
                        // unambiguously.
                        flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                    }
                }else {
                    if (mcstatus.getFlow().isSubmit()) {
                        flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                    }
                }
            }
        });
        if (!flowNoCheckSet.isEmpty()) {
            addErrorMessage(adjust,
                    String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。",
                            "AdjustCheckDataSysToMDDValidator_5", "fi-bcm-business", new Object[0]),
                            flowNoCheckSet));
            return false;
        }

        return true;
    }

    @Override
    protected void afterValidate() {
        // The fields belong to the validator instance. Clearing them keeps one run's organizations
        // and statuses from leaking into the next.
        super.afterValidate();
        adjustId2OrgId.clear();
        orgMap.clear();
        periodStatusOpenOrgNum = null;
        org2MC = null;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }
}
