/*
 * Starts intelligent consolidation for one organization in the current model, scenario, year and
 * period. The operator reads parameters, checks permission, resolves the year and period, and
 * loads the model and dimension objects. It then validates the organization and passes it through
 * period-status, permission and validity filters. A FixedItem built from the five members and a
 * MergeCondition built from parameter radio groups go to MergeControlHelper.execMerge. Besides the
 * boolean result and warnings, a returned progress id is the only output, placed into the caller's
 * paramMap.
 */
package kd.fi.bcm.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 智能合并算子
 */
public class IntelligentMergeOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = getExecParams(operator);
        checkPermission(getModelId(), DispatchParamKeyConstant.PERMISSION_ENTITY_MERGE_CONTROL, DispatchParamKeyConstant.PERMISSION_ITEM_MERGE_CONTROL, LongUtil.toLong(paramMap.get("executor")));
        // 处理财年和期间
        calYearAndPeriod(param);
        DynamicObject model = getDynamicObject(getModelId(), "bcm_model");
        DynamicObject scenario = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        DynamicObject year = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject period = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        //执行组织
        Long orgId = AdjustmentServiceHelper.transformDimid(param, DispatchParamKeyConstant.mergeentity);
        // A null or zero id is treated as a missing organization; this is checked before any
        // filtering.
        if(orgId == null || orgId == 0L) {
			throw new KDBizException(ResManager.loadKDString("组织成员不存在", "IntelligentMergeOperator_0",
					"fi-bcm-formplugin", new Object[0]));
		}
		// A one-element set lets the status, permission and validity filters remove the
		// organization; an empty set ends the run with a warning.
		Set<Long> orgList = new HashSet<>(1);
        orgList.add(orgId);
        checkPeriodStatus(orgList);
        dealNoPermOrg(orgList);
        getEffectiveEntity(orgList);
        if (orgList.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可执行组织，请检查执行人的相关权限或组织的有效性。", "IntelligentSchedulePlan_16", "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        // Only the id and number are loaded, which are all the items below need.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree", "id,number");
        if(org != null) {
            FixedItem fixedItem = FixedItem.newOne(
                    SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                    SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                    SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                    SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                    SimpleItem.newOne(org.getLong("id"), org.getString("number"))
            );
            // The organization goes in both as the fifth FixedItem argument and again through
            // setOrg.
            fixedItem.setOrg(SimpleItem.newOne(org.getLong("id"), org.getString("number")));
            // 合并条件
            MergeCondition condition = getMergeCondition(param);

            ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
            String errorMsg = result.getMessageText();
            // The operation fails and returns false whether or not a message exists; a warning is
            // added only when the message text is non-empty.
            if (result.isNotSuccess()) {
                if (StringUtils.isNotEmpty(errorMsg)){
                    getWarningMsg().add(errorMsg);
                }
                return false;
            }
            if(Objects.nonNull(result.getData())) {
                // The data is cast to Long and passed back through the shared paramMap under
                // "mergeProgressId".
                Long mergeProgressId = (Long)result.getData();
                paramMap.put("mergeProgressId", mergeProgressId);
            }
        } else {
			getWarningMsg().add(ResManager.loadKDString("组织不存在。", "IntelligentSchedulePlan_12", "fi-bcm-formplugin",
					new Object[0]));
			return false;
        }

        return true;
    }

    private MergeCondition getMergeCondition(DynamicObject param) {
        MergeCondition condition = new MergeCondition();
        // The merge scope is fixed at 1; every other condition comes from an int parameter.
        condition.setMergeScope(1);
        condition.setMergeCondition(param.getInt(DispatchParamKeyConstant.mergeradiogroup));
        condition.setPcRuleCondition(param.getInt(DispatchParamKeyConstant.pcradiogroup));
        condition.setEcRuleCondition(param.getInt(DispatchParamKeyConstant.ecradiogroup));
        condition.setInterCheckCondition(param.getInt(DispatchParamKeyConstant.chkradiogroup));
        condition.setInvElimCondition(param.getInt(DispatchParamKeyConstant.rightoffsetgroup));
        return condition;
    }
}
