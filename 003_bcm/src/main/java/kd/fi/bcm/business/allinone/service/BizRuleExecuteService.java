/*
 * Runs business rules of a model for one or more organisations, using the year, period, scenario
 * and currency held in an ExecuteContext. Each public entry point loads rule ids and script bodies
 * for a process catalog through getBizRuleList. doExecute then turns every organisation into its
 * own parameter set carrying six dimension members. runInThread evaluates those sets, in parallel
 * when there is more than one, and error text from the OLAP script call is gathered and thrown
 * together as a BcmTransferException. When the constructing thread has a task node prefix in
 * ThreadCache, per-org debug log text is also collected into the script log cache.
 */
package kd.fi.bcm.business.allinone.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

public class BizRuleExecuteService implements IBizRuleExecuteService{
    /**
     * Shared context; setTemplateIds and setFromRpt write into it, so they must be called before
     * an execute method to change which rules are loaded.
     */
    private ExecuteContext ctx;
    /**
     * Optional; when null, the context's organisation is the single org used by executeRule and
     * executeCommonRule.
     */
    private OrgNode orgNode;
    
    /**
     * Lazily filled cache of the "Normal" catalog rules, loaded at most once per instance by
     * getCommonRuleList.
     */
    private List<Pair<Long,String>> commonRuleList;
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizRuleExecuteService.class);
   
    /**
     * Fixed at construction from the constructing thread's ThreadCache, so pool tasks in
     * runInThread use this value instead of reading ThreadCache themselves.
     */
    private boolean isAllInOneTask = false;
    
    public BizRuleExecuteService(ExecuteContext ctx,OrgNode orgNode) {
        this.ctx = ctx;
        this.orgNode = orgNode;
        this.isAllInOneTask = isAllInOneTask();
    }

    public BizRuleExecuteService(ExecuteContext ctx) {
        this.ctx = ctx;
        this.isAllInOneTask = isAllInOneTask();
    }

    @Override
    public boolean executeCommonRule(String process,String currency) {
         // Wraps the single current org (orgNode, else the context org) as a one-entry PairList of
         // id and number.
         return executeMultiOrgCommonRule(process,currency,PairList.newWithParam(getOrgId(),getOrgNumber()));
    }
    
    @Override
    public boolean executeMultiOrgCommonRule(String process,String currency,PairList<Long,String> orgNums) {
        // Copies the cached common rules so the list handed to doExecute is not the cached
        // instance.
        List<Pair<Long,String>> bizRuleList = new ArrayList<>(10);
        bizRuleList.addAll(getCommonRuleList());
        // With no common rules nothing runs and the caller gets false.
        if(bizRuleList.isEmpty()) {
            return false;
        }
        doExecute(bizRuleList,process,currency,orgNums);
        return true;
    }

    @Override
    public boolean executeRule(List<String> processes,String currency) {
        return executeMultiOrgRule(processes,currency,PairList.newWithParam(getOrgId(),getOrgNumber()));
    }
    
    private String getOrgNumber() {
        if(orgNode == null) {
            return ctx.getOrg().getNumber();
        }
        return orgNode.getNumber();
    }
    
    private Long getOrgId() {
        if(orgNode == null) {
            return (Long)ctx.getOrg().getId();
        }
        return orgNode.getId();
    }
    
    @Override
    public boolean executeRule(String process,String currency) {
        return executeRule(Lists.newArrayList(process),currency);
    }

    @Override
    public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long,String> orgNums) {
        
        boolean hasExecuteRule = false;
        // Processes run one after another; an exception from doExecute for one process stops the
        // loop for the rest.
        for(String process : processes){
            List<Pair<Long,String>> bizRuleList = new ArrayList<>(10);
            // The common catalog is rejected here, but processes earlier in the list have already
            // run by the time this throws.
            if(BizRuleCatalogEnum.Normal.getNumber().equals(process)) {
                throw new KDBizException(ResManager.loadKDString("执行通用规则请使用executeCommonRule()接口!", "BizRuleExecuteService_0", "fi-bcm-business", new Object[0]));
            }
            bizRuleList.addAll(getBizRuleList(ctx,process));
            // A process without rules is skipped; the method returns true if at least one process
            // ran.
            if(bizRuleList.isEmpty()) {
                continue;
            }
            doExecute(bizRuleList,process,currency,orgNums);
            hasExecuteRule = true;
        }
        
        return hasExecuteRule;
    }
    
    /**
     * Loads rules under queryCatalog but executes them with usedCatalog as the process dimension
     * member, so one catalog's rules can run against another process.
     */
    public boolean executeSpecialRule(String queryCatalog, String usedCatalog,String currency, PairList<Long,String> orgNums) {
        boolean hasExecuteRule = false;
        List<Pair<Long,String>> bizRuleList = new ArrayList<>(10);
        bizRuleList.addAll(getBizRuleList(ctx,queryCatalog));
        if(!bizRuleList.isEmpty()) {
            hasExecuteRule = true;
            doExecute(bizRuleList,usedCatalog,currency,orgNums);
        }
        return hasExecuteRule;
    }
    
    private void doExecute(List<Pair<Long,String>> bizRuleList, String process, String currency,PairList<Long,String> orgNums) {
        
        // Maps org number to id; if the same number appears twice, the last id wins.
        Map<String,Long> num2IdMap = Maps.newHashMapWithExpectedSize(orgNums.size());
        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(process);
        for(Pair<Long,String> p : orgNums.toList()) {
            String orgNum = p.p2;
            // For relation processes, a plain entity number (no underscore) is replaced by the
            // virtual entity number of the member found by id; numbers that already contain an
            // underscore are kept.
            if(isRelaProcess && !p.p2.contains("_")) {
                orgNum = MemberReader.findEntityMemberById(ctx.getModel().number, p.p1).getVirtualEntity();
            }
            num2IdMap.put(orgNum,p.p1);
        }
        
        BizRuleExecParam param = null;
        StringBuffer err = new StringBuffer();
        List<List<BizRuleExecParam>> excuteParamList = new ArrayList<>(num2IdMap.size());
        // Builds one parameter set per org, each in its own single-element list, so runInThread
        // can run each org as a separate task; three orgs give three lists of one BizRuleExecParam
        // each.
        for (Map.Entry<String,Long> e : num2IdMap.entrySet()) {
            List<BizRuleExecParam> excuteParams = new ArrayList<>(num2IdMap.size());
            param = new BizRuleExecParam(ctx.getModel().number);
            param.setBizRuleList(bizRuleList);
            param.getCommonParam()
                    .addCommonParamPair(PresetConstant.ENTITY_DIM, e.getValue(), e.getKey())
                    .addCommonParamPair(PresetConstant.FY_DIM, (Long) ctx.getFy().id, ctx.getFy().number)
                    .addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) ctx.getPeriod().id, ctx.getPeriod().number)
                    .addCommonParamPair(PresetConstant.SCENE_DIM, (Long) ctx.getScenario().id, ctx.getScenario().number)
                    .addCommonParamPair(PresetConstant.CURRENCY_DIM, MemberReader.findCurrencyMemberByNum(ctx.getModel().number, currency).getId(), currency);
            // The process member is looked up by number in the process dimension, just as the
            // currency member is looked up by number above.
            param.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(ctx.getModel().number, PresetConstant.PROCESS_DIM, process).getId(), process);
            excuteParams.add(param);
            excuteParamList.add(excuteParams);
        }
        runInThread(excuteParamList, err,bizRuleList);
        // All orgs run first, then any collected error text is thrown as one exception.
        if(err.length() > 0){
            throw new BcmTransferException(err.toString());
        }
    }

    
    private void runInThread(List<List<BizRuleExecParam>> bizRuleParamList,StringBuffer errMsg,List<Pair<Long,String>> bizRuleList) {
        
        // StringBuffer is synchronized, which matters because pool tasks append to this buffer and
        // to errMsg concurrently.
        StringBuffer logInfos = new StringBuffer();
        
        // With several orgs, each runs through ThreadPoolService and the latch holds this method
        // until every task has counted down; an exception in a task becomes error text instead of
        // being lost.
        if(bizRuleParamList.size()>1) {
            CountDownLatch latch = new CountDownLatch(bizRuleParamList.size());
            for(List<BizRuleExecParam> p : bizRuleParamList) {
                ThreadPoolService.runInSyncThread(() -> {
                    try {
                        executeScript(p,errMsg,logInfos,bizRuleList);
                    }catch(Exception e1) {
                        errMsg.append(ThrowableHelper.toString(e1));
                    }finally {
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            }catch(InterruptedException e) {
                logger.error(e);
                errMsg.append(ThrowableHelper.toString(e));
            }
        } else if (bizRuleParamList.size() == 1) {
            executeScript(bizRuleParamList.get(0),errMsg,logInfos,bizRuleList);
        }

        String processId = (String) ThreadCache.get("cache_node_prefix");
        // In a task run, log text is stored under the key "processId|number" of the context
        // organisation.
        if(isAllInOneTask) {
            if(logInfos.length() > 0) {
                ScriptDebugLogInfoUtil.collectLog2Cache(processId + "|" + ctx.getOrg().number,logInfos.toString());
            }
        }
    }
    
    private void executeScript(List<BizRuleExecParam> excuteParams, StringBuffer err, StringBuffer logInfos,List<Pair<Long, String>> bizRuleList) {
        // The returned map holds error messages; null or empty means every script succeeded.
        Map<Long,String> result = OlapServiceHelper.excuteScript4ReportParams(ctx.getModel().number, excuteParams, null,true);
        if(result != null && !result.isEmpty()){
            result.forEach((key,value) ->{
                err.append(value);
            });
        }
        if(isAllInOneTask) {
            // The log entry uses the first parameter set's dimension values and the ids of all
            // rules that ran.
            String logInfo = ScriptDebugLogInfoUtil.formatBizLogInfo(excuteParams.get(0).getCommonParam().toString(),Lists.transform(bizRuleList,br -> br.p1));
            logInfos.append(logInfo);
        }
    }
    
    private boolean isAllInOneTask() {
        String processId = (String) ThreadCache.get("cache_node_prefix");
        return StringUtils.isNotEmpty(processId);
    }
    
    private List<Pair<Long,String>> getCommonRuleList() {
        // Loaded once; later changes to the context do not reload the common rules.
        if (commonRuleList == null) {
            commonRuleList = getBizRuleList(ctx,"Normal");
        }
        return commonRuleList;
    }
    
    
    private List<Pair<Long,String>> getBizRuleList(ExecuteContext ctx,String process) {
        boolean isFalse = false;
        List<Pair<Long,String>> list = new ArrayList<>(10);
        // Only rules that are not deleted and whose execute type is ALL are taken.
        QFilter filter = new QFilter("bizrule.deletestatus","=",isFalse);
        filter.and("bizrule.executetype","=", BizRuleExecuteTypeEnum.ALL.getCode());
        
        // For report-driven runs of the EIRpt or IRpt process, rules are limited to those tied to
        // the context's template ids.
        if(ctx.isFromRpt() && (SysMembConstant.isEquals("EIRpt", process) || SysMembConstant.isEquals("IRpt", process))) {
            filter.and(new QFilter("bizrule.id","in",BizRuleExecStarter.getRuleByTmp(ctx.getTempids())));
        }

        QFilter finalFilter = filter;
        Collection<DynamicObject> rules = BizRuleServiceHelper.getBizRule(ctx.getModel().number, f -> f.add(finalFilter),process);
        rules.forEach(e -> {
            // Rules with empty script content are dropped, so a catalog holding only empty rules
            // counts as having no rules.
            if (StringUtils.isNotEmpty(e.getString("bizrule.content"))) {
                list.add(Pair.onePair(e.getLong("bizrule.id"), e.getString("bizrule.content")));
            }
        });
        return list;
    }
    
    public void setTemplateIds(List<Long> templateIds) {
        ctx.setTempids(templateIds);
    }
    
    public void setFromRpt(boolean isFromRpt) {
        ctx.setFromRpt(isFromRpt);
    }
}
