/*
 * Copies investment relation data for one consolidation organization into the current scenario,
 * year and period, from a source year and period reached by offsets from the current ones.
 * doOperation checks the executor's permission, resolves the current year and period, confirms the
 * organization exists and still remains after permission and validity filtering, and then calls
 * calSrcYearAndPeriod. That call fills the srcYear and srcPeriod fields, which doOperation reads
 * straight away, so it must run before the request map is built. The map holds the source
 * scenario, the copy range and four flags parsed from mergeset. It is logged as a copy operation
 * and passed to InvestServiceHelper.periodCopy, whose returned tuple decides the result and the
 * warning text.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * @Description 复制投资算子
 */
public class CopyInvestOperator extends Operator {
    /**
     * Source year and period ids, written only by calSrcYearAndPeriod; they hold meaningful values
     * only after that method has run in the current doOperation call.
     */
    private Long srcYear;
    private Long srcPeriod;
    private static final Log logger = LogFactory.getLog(CopyInvestOperator.class);


    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // The executor id comes from paramMap "executor", and the check runs before any parameter
        // or member is read.
        checkPermission(getModelId(), "bcm_invrelation_search",
                "4730fc9f000020ae", LongUtil.toLong(paramMap.get("executor")));
        DynamicObject param = getExecParams(operator);
        // 处理财年和期间
        calYearAndPeriod(param);

        // 执行组织
        Long orgId = AdjustmentServiceHelper.transformDimid(param, DispatchParamKeyConstant.mergeentity);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);
        // The not-found sentinel is compared by identity; an unknown organization id is an error,
        // not a quiet false return.
        if(IDNumberTreeNode.NotFoundTreeNode == node) {
			throw new KDBizException(ResManager.loadKDString("组织成员不存在", "CopyInvestOperator_0",
					"fi-bcm-formplugin", new Object[0]));
        }
        // A mutable single-element set, so the two filters below can remove the organization; if
        // either removes it, the copy returns false without adding any warning message.
        Set<Long> orgList = Sets.newHashSet(orgId);
        dealNoPermOrg(orgList);
        getEffectiveEntity(orgList);
        if (orgList.isEmpty()) {
            return false;
        }

        // 源的财年和期间计算
        calSrcYearAndPeriod(param.getInt("yearoffset"), param.getInt("periodoffset"));

        Map<String, Object> returnData = new HashMap<>();
        returnData.put("yearId", srcYear);
        returnData.put("periodId", srcPeriod);
        DynamicObject srcSceneDy = param.getDynamicObject("srcscenario");
        // With no source scenario chosen, the copy falls back to the current scenario, so data
        // then comes from the same scenario at the offset period.
        Long srcSceneId = Objects.nonNull(srcSceneDy) ? Long.valueOf(srcSceneDy.getLong("id")) : getScenarioId();
        returnData.put("sceneId", srcSceneId);
        returnData.put("copyway", param.getString("effectiverange"));
        // Each flag is true only when an item of the comma-separated list exactly equals the
        // enum's mapping string; for example, a mergeset holding only the merge-node string gives
        // mergenode true and the other three false.
        List<String> mergeset = Arrays.asList(param.getString("mergeset").split(","));
        returnData.put("mergenode", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        returnData.put("mergestruct", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        returnData.put("investref", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        returnData.put("dynamictype", mergeset.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));

        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");
        // log
        InvRelationLogContext logContext = new InvRelationLogContext(getModelId(), getScenarioId(), getYearId(),getPeriodId(), node.getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_COPY);
        logger.info("call periodCopy params is:" + JSONObject.toJSONString(returnData) + ":" + orgDy.getLong("id") + ":" + getModelId() + ":" + getScenarioId() + ":" + getYearId() + ":" + getPeriodId());
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, orgDy, getModelId(), getScenarioId(), getYearId(),getPeriodId());
        logger.info("call periodCopy res is:" + JSONObject.toJSONString(tuple));
        Boolean resultStatus = (Boolean) tuple.p1;
        // 表头为空：复制成功
        // 标记不成功：所选复制自的财年期间未设置数据
        // 其余情况提示明细信息
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        if(StringUtils.isBlank(header)) {
            getWarningMsg().add(ResManager.loadKDString("复制成功。",
                    "CopyInvestOperator_1", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        if (!resultStatus) {
            getWarningMsg().add(ResManager.loadKDString("所选复制自的财年期间未设置数据。",
                    "CopyInvestOperator_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A non-blank header with a true status still counts as failure: the detail text becomes
        // the warning.
        getWarningMsg().add(detail);
        return false;
    }

    /**
     * A zero id in either item means no member exists at that offset. The permission check is
     * skipped for models in the user's limited model list. Members missing from a permission map
     * default to READWRITE, so only a member explicitly mapped to another value blocks the copy.
     */
    private void calSrcYearAndPeriod(int yearOffset, int periodOffset) {
        kd.bos.dataentity.Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(getModelId(), scenarioMemberEnum, getYearId(), getPeriodId(), yearOffset, periodOffset);
        //空期间参数,需要给出错误提示
        if(newPeriod.item1 == 0 || newPeriod.item2 == 0){
            throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", "fi-bcm-formplugin", new Object[0]));
        }
        srcYear = newPeriod.item1;
        srcPeriod = newPeriod.item2;
        // 判断财年和期间成员权限
        if(!MemberPermHelper.getLimitedModelListByUser().contains(getModelId()))
        {
            Map<Long, Integer> permMap = MemberPermHelper
                    .getMemberPermission("bcm_fymembertree", MemberReader.getDimensionIdByNum(getModelId(), "Year"),getModelId());
            if (PermEnum.READWRITE.getValue() != permMap.getOrDefault(srcYear, PermEnum.READWRITE.getValue())) {
                throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "Operator_7", "fi-bcm-formplugin", new Object[0]));
            }
            permMap = MemberPermHelper
                    .getMemberPermission("bcm_periodmembertree", MemberReader.getDimensionIdByNum(getModelId(), "Period"),getModelId());
            if (PermEnum.READWRITE.getValue() != permMap.getOrDefault(srcPeriod, PermEnum.READWRITE.getValue())) {
                throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "Operator_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
}
