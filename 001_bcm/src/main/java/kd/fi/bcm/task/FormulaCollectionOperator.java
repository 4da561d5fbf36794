/*
 * Runs formula data collection for selected organizations and templates in the current scenario,
 * year and period. doOperation checks the executor's permission, keeps only leaf organizations,
 * and then drops templates the user cannot write unless the user manages the model. It next pairs
 * each organization with the templates distributed to it: getMarkSet encodes each pair as an
 * "entity#template" string, and reverseMarkSet turns the strings back into a multimap.
 * getLastVermarkMap swaps in the template ids valid for the year and period, and the final
 * organization-to-template multimap goes to DataCollectUtil.easyBatchExecuteDCNew; a failed
 * response is rethrown as KDBizException.
 */
package kd.fi.bcm.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.DataCollectUtil;

/**
 * @Description 公式取数算子
 */
public class FormulaCollectionOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        checkPermission(getModelId(), "bcm_datacollection",
                "1GB4V51GHCE/", LongUtil.toLong(paramMap.get("executor")));
        DynamicObject paramEntity = getExecParams(operator);

        // 处理财年和期间
        calYearAndPeriod(paramEntity);

        //筛选section
        String entityStr = paramEntity.getString(DispatchParamKeyConstant.entity);
        // Selected ids become base ids and are then narrowed to leaves only; a selected parent
        // organization contributes nothing, because its children are not added.
        Set<Long> entityIdSet = toBaseId("bcm_entitymembertree", getEntitySet(entityStr));
        entityIdSet = getLeafId(MemberReader.findModelNumberById(getModelId()), entityIdSet);
        if (entityIdSet.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可用组织，不能执行公式取数。", "FormulaCollectionOperator_2", "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        DynamicObjectCollection templates = paramEntity.getDynamicObjectCollection(DispatchParamKeyConstant.template);
        // 筛选模板
        Set<Long> templateIdSet = getTemplateIdSet(templates);
        // Model managers keep every selected template; for other users, only templates absent from
        // both permission lists remain.
        if (!MemberPermHelper.isModelManager(getModelId())) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId() + "", RequestContext.get().getUserId());
            // 无权限的模板
            List<Long> noPermIds = map.get("1");
            if (noPermIds != null) {
                templateIdSet.removeAll(noPermIds);
            }
            // 只读的模板
            List<Long> readPermIds = map.get("2");
            if (readPermIds != null) {
                templateIdSet.removeAll(readPermIds);
            }
        }
        if (templateIdSet.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可用模板，请检查所选模板是否有写入权限。", "FormulaCollectionOperator_1", "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }

        // 模板只取自己下发到的组织
        // 求交集并从template中减掉没有的org
        // key=组织, value=模板
        Set<String> markSet = getMarkSet(entityIdSet, templateIdSet);
        Multimap<Long, Long> markMap = reverseMarkSet(markSet);
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        boolean executeorder = paramEntity.getBoolean(DispatchParamKeyConstant.executeorder);
        boolean reexecute = paramEntity.getBoolean(DispatchParamKeyConstant.reexecute);

        // ====  获取当前最新的模板id, 并使用模板获取对应的map
        markMap = getLastVermarkMap(markMap);

        // realSelectRow is created empty and passed through; logId is cast from paramMap as a
        // Long.
        ApiResponseModel apiResponseModel = DataCollectUtil
                .easyBatchExecuteDCNew(markMap, getDynamicObject(getModelId(), "bcm_model"),
                        getDynamicObject(getScenarioId(), "bcm_scenemembertree"),
                        getDynamicObject(getYearId(), "bcm_fymembertree"),
                        getDynamicObject(getPeriodId(), "bcm_periodmembertree"), reexecute, executeorder,
                        realSelectRow, (Long) paramMap.get("logId"));
        if (!apiResponseModel.isSuccess()) {
            // A KDBizException payload is rethrown with only its message; any other payload
            // becomes the message through toString.
            if (apiResponseModel.getBackData() instanceof KDBizException) {
                throw new KDBizException(((KDBizException)apiResponseModel.getBackData()).getMessage());
            } else {
                throw new KDBizException(apiResponseModel.getBackData().toString());
            }
        }
        return true;
    }

    /**
     * Looks up versioned ids once for all distinct template ids for the current year and period,
     * and drops pairs whose template has no mapping. Because the result is a HashMultimap, two old
     * templates that map to the same new id collapse into one pair; for example, organization 10
     * with templates 1 and 2, both mapping to 5, yields a single entry 10 to 5.
     */
    private Multimap<Long, Long> getLastVermarkMap(Multimap<Long, Long> markMap) {
        Multimap<Long, Long> newMarkMap = HashMultimap.create();
        Set<Long> idSet =new HashSet<>(markMap.values());
        Long newId = null;
        Map<Long, Long> newVerMap = TemplateUtil.getRightTplIdByVersioned(getModelId(), getYearId(), getPeriodId(), idSet);
        for (Map.Entry<Long, Long> map : markMap.entries()) {
            newId = newVerMap.get(map.getValue());
            if (newId == null) {
                continue;
            }
            newMarkMap.put(map.getKey(), newVerMap.get(map.getValue()));
        }
        return newMarkMap;
    }

    /**
     * Splits each "entity#template" mark made by getMarkSet; the numeric ids contain no '#', so
     * each mark gives exactly two parts, for example "101#7" gives 101 to 7.
     */
    private Multimap<Long, Long> reverseMarkSet(Set<String> markSet) {
        Multimap<Long, Long> markMap = HashMultimap.create();
        String[] split = null;
        for (String mark : markSet) {
            split = mark.split("#");
            markMap.put(Long.valueOf(split[0]), Long.valueOf(split[1]));
        }
        return markMap;
    }

    /**
     * Fetches the template-to-organization distribution once, then tests every organization and
     * template combination, so the work grows with the product of the two set sizes.
     */
    private Set<String> getMarkSet(Set<Long> entityIdSet, Set<Long> templateIdSet) {
        Map<Long, Set<Long>> distributeMap =
                TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(getModelId(),
                        new HashSet(templateIdSet), entityIdSet);
        Set<String> markSet = new HashSet<>();
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                if (distributeMap.getOrDefault(templateId, Collections.EMPTY_SET).contains(entityId)) {
                    markSet.add(entityId + "#" + templateId);
                }
            }
        }
        return markSet;
    }

    /**
     * Reads the base data id from each multi-select row; a repeated template collapses into one
     * id.
     */
    private Set<Long> getTemplateIdSet(DynamicObjectCollection templates) {
        // 获取模板基础资料id
        Set<Long> resSet = new HashSet<>();
        for (DynamicObject obj : templates) {
            resSet.add(obj.getLong("fbasedataid_id"));
        }
        return resSet;
    }

	/**
	 * Keeps only the ids whose entity tree node is a leaf; no members are added.
	 */
	private Set<Long> getLeafId(String modelNum, Set<Long> queryMemberIdsByRange) {
		Set<Long> res = new HashSet<>();
		IDNumberTreeNode entity = null;
		for (Long id : queryMemberIdsByRange) {
			entity = MemberReader.findEntityMemberById(modelNum, id);
			if (entity.isLeaf()) {
				res.add(id);
			}
		}
		return res;
	}
}
