/*
 * Runs process-assigned business rules for a batch of organisations in one scenario, year and
 * period. Rule ids are grouped by process once, up front. For each organisation whose entity
 * member exists, it resolves member numbers, builds one BizRuleExecParam per process that has
 * rules and hands it to BizRuleExecStarter for asynchronous execution. For example, 2
 * organisations and 3 processes with rules give 6 separate submissions.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecuteHelper {

    private static final Log log = LogFactory.getLog(BizRuleExecuteHelper.class);

    public static void executeBizRule(long modelId, List<Long> orgIdList, long sceneId, long yearId, long periodId, List<Long> processIdList) {
        // The model number keys every member lookup below.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, List<Long>> process2ruleIdMap = findBizRuleIdListMapByProcess(modelId, processIdList);
        for (Long orgId : orgIdList) {
            IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberById(modelNumber, orgId);
            // An id of -1 is treated as a missing entity member; that organisation is logged and
            // skipped.
            if (entityMemberNode.getId() == -1L) {
                log.error("BCM_Intelligent_scheduling_ORG, org is not exit, continue next, orgId = {}", orgId);
                continue;
            }
            String entityNumber = entityMemberNode.getNumber();
            // The currency comes from the entity member's own currency, so each organisation can
            // run in a different currency.
            String currencyNumber = entityMemberNode.getCurrency();
            IDNumberTreeNode currencyMemberNode = MemberReader.findCurrencyMemberByNum(modelNumber, currencyNumber);
            // These lookups depend only on the fixed scene, year and period ids, so they give the
            // same results for every organisation.
            IDNumberTreeNode sceneMemberNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
            String sceneNumber = sceneMemberNode.getNumber();
            IDNumberTreeNode yearMemberNode = MemberReader.findFyMemberById(modelNumber, yearId);
            String yearNumber = yearMemberNode.getNumber();
            IDNumberTreeNode periodMemberNode = MemberReader.findPeriodMemberById(modelNumber, periodId);
            String periodNumber = periodMemberNode.getNumber();
            for (Long processId : processIdList) {
                List<Long> bizRuleIds = process2ruleIdMap.get(processId);
                // Processes with no enabled rules are missing from the map; they are logged and
                // skipped.
                if (bizRuleIds == null) {
                    log.error("BCM_Intelligent_scheduling_PROCESS, process no biz rules, continue next, processId = {}", processId);
                    continue;
                }
                // Each organisation and process gets its own parameter object, because
                // BizRuleExecutor sets the rule list on it while running asynchronously.
                BizRuleExecParam param = new BizRuleExecParam(modelNumber);
                param.addCommonParamPair(PresetConstant.ENTITY_DIM, orgId, entityNumber);
                param.addCommonParamPair(PresetConstant.SCENE_DIM, sceneId, sceneNumber);
                param.addCommonParamPair(PresetConstant.FY_DIM, yearId, yearNumber);
                param.addCommonParamPair(PresetConstant.PERIOD_DIM, periodId, periodNumber);
                param.addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyMemberNode.getId(), currencyNumber);
                IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberById(modelNumber, processId);
                param.addCommonParamPair(PresetConstant.PROCESS_DIM, processId, processMemberNode.getNumber());
                // The three-argument overload runs asynchronously and without debug.
                BizRuleExecStarter.execBizRule(bizRuleIds, param, false);
            }
        }
    }

    /**
     * 根据流程查询规则id集合
     */
    private static Map<Long, List<Long>> findBizRuleIdListMapByProcess(long modelId, List<Long> processIdList) {
        Map<Long, List<Long>> process2ruleIdMap = new HashMap<>(16);
        // Only enabled (status "1"), non-deleted rule allocations of the model whose process
        // member is in the list are read, and they come from cache.
        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", modelId);
        qf.add("bizrule.status", "=", "1");
        qf.add("member", "in", processIdList);
        qf.add(new QFilter("bizrule.deletestatus", "=", false));
        Collection<DynamicObject> rules = BusinessDataServiceHelper.loadFromCache("bcm_bizrulealloprocess", "member, bizrule.id", qf.toArray()).values();
        for (DynamicObject rule : rules) {
            // The member field holds the process id. The list is put back after every add so that
            // a newly created list is stored.
            long processId = rule.getLong("member");
            List<Long> ruleIds = process2ruleIdMap.get(processId);
            if (ruleIds == null) {
                ruleIds = new ArrayList<>(10);
            }
            ruleIds.add(rule.getLong("bizrule.id"));
            process2ruleIdMap.put(processId, ruleIds);
        }
        return process2ruleIdMap;
    }
}
