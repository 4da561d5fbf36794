/*
 * Marks a chosen set of consolidation organisations as versioned for one model, scenario, fiscal
 * year and period. It then rebuilds the cube data scope and, if asked, copies data from the quoted
 * scenario. doSubmit drives a fixed order: init widens the selected orgs by the include option and
 * filters them by merge structure. check then removes orgs that are already versioned, in a period
 * whose data status is not open, or without write permission. submit saves the flags inside one
 * transaction. The orgIds set is shared state that each step narrows, and init fills
 * quoteSceneItem for dataCopy to use later.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

public class DataVersionedExecutor implements IMergeExecutor {

    MergeEntityService meService = MergeEntityService.getInstance();

    protected McContext ctx;

    /**
     * Working org id set: init fills it, check prunes it, and submit and dataCopy read it; when
     * check clears it, submit does nothing.
     */
    Set<Long> orgIds = new HashSet<>();

    /**
     * Numbers of the orgs left after init's structure filter; check uses it only for the period
     * status lookup, and it is not pruned along with orgIds.
     */
    Set<String> orgNumbers = new HashSet<>();

    /**
     * The scenario referenced by the current scenario's quoteNode property, or null when there is
     * none; dataCopy uses it as the copy source.
     */
    SimpleItem quoteSceneItem;

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        ctx = mcContext;
        // init must run before check, because check and submit both read the orgIds it builds.
        init();
        ResultBox check = check();
        // submit runs even when check reported problems, but it acts only on the orgs check left
        // in place; the check messages are appended after submit's own.
        ResultBox result = submit();
        result.append(check);
        return result;
    }

    public void init(){

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        Collection<SimpleItem> orgList = ctx.getOrgList();
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(ctx.getModelNum(),scenarioId);
        IDNumberTreeNode quoteScene = (IDNumberTreeNode) sceneNode.getProperty("quoteNode");
        quoteSceneItem = quoteScene == null ? null : SimpleItem.newOne(quoteScene.getId(),quoteScene.getNumber());
        // includeOption picks how the selected orgs are widened; any value other than 1 to 4
        // leaves orgIds empty on a fresh executor, so nothing is processed.
        String opt =  (String)ctx.getDataMap().get("includeOption");

        // 自己
        if("1".equals(opt)){
            orgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toSet());
            // 包含下级
        }else if("2".equals(opt)){

            for(SimpleItem simpleItem : orgList) {
                long orgId = (long) simpleItem.getId();
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                orgIds.add(orgId);
                // An id whose member is not found is still added; the later org lookup and
                // structure filter decide whether it survives.
                if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                    if (!orgNode.isLeaf()) {
                        orgIds.addAll(orgNode.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
                    }
                }
            }
            // 包含上级
        }else if("3".equals(opt)){

            for(SimpleItem simpleItem : orgList){
                long orgId = (long) simpleItem.getId();
                // Collects the org and all of its ancestors; for example, an org C under B under
                // the top member Entity yields C and B, because the walk stops at the member
                // numbered Entity.
                List<Long> pOrgIds = new ArrayList<>(16);
                searchParentId(modelId,orgId,pOrgIds);
                orgIds.addAll(pOrgIds);
            }
            // 包含非末级下级
        }else if("4".equals(opt)){

            for(SimpleItem simpleItem : orgList) {
                long orgId = (long) simpleItem.getId();
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                orgIds.add(orgId);
                if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                    if (!orgNode.isLeaf()) {
                        // Option 4 differs from option 2 only here: leaf descendants are dropped,
                        // while the selected org itself is kept even if it is a leaf.
                        orgIds.addAll(orgNode.getAllChildren().stream().filter(r->!r.isLeaf()).map(IDNumberTreeNode::getId)
                                .collect(Collectors.toList()));
                    }
                }
            }
        }

        DynamicObjectCollection orgColl = OrgServiceHelper.getOrgList(modelId, orgIds.stream().collect(Collectors.toList()));
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId,scenarioId,fyId,periodId);

        // orgColl is filtered by the merge structure of this scenario, year and period, and both
        // orgIds and orgNumbers are rebuilt from the rows that remain, so ids with no matching row
        // drop out.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);
        orgIds = orgColl.stream().map(o->o.getLong("id")).collect(Collectors.toSet());
        orgNumbers  = orgColl.stream().map(o->o.getString("number")).collect(Collectors.toSet());

    }


    /**
     * Recursively adds orgId and every ancestor reached through its base node and each shared
     * placement, stopping at a missing member or the member numbered Entity; the contains check
     * keeps the list free of duplicates where paths meet, though shared ancestors are walked
     * again.
     */
    private void searchParentId(long modelId,long orgId,List<Long> orgIds){

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgId);
        if(orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber())){
            return;
        }else{
            if(!orgIds.contains(orgId)){
                orgIds.add(orgId);
            }
            List<IDNumberTreeNode> shareNodes = orgNode.getBaseTreeNode().getShareNodes();
            // The base placement is walked along with the shared ones, so an org that sits under
            // two parents contributes both parent chains.
            shareNodes.add(orgNode.getBaseTreeNode());
            for(IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode parent = shareNode.getParent();
                searchParentId(modelId, parent.getId(), orgIds);
            }
        }
    }

    /**
     * Reports problems as messages and removes failing ids from orgIds, so it must run after init
     * and before submit.
     */
    public ResultBox check(){

        ResultBox result = ResultBox.of();

        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // 检查所选单位是否为空

        if(orgIds.isEmpty()){
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        // 检查所选场景是否可以操作
        if (!meService.isQuoteScene(modelId,scenarioId)) {
            result.add(MergeMessage.ONLY_VERSIONED.getText());
            orgIds.clear();
            return result;
        }

        // 已经单位里面过滤已经归档的单位
        Set<String> versionedOrgNumbers = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);

        // 判断当前数据状态是否开启状态
        Set<String> periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,orgNumbers,
                scenarioId,fyId,periodId,"datastatus");

        // 判断组织是否有权限
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        Set<Long> writePermMembers = PermissionServiceImpl.getInstance(modelId).
                matchWritePermMembers(dimId, "bcm_entitymembertree", orgIds);

        // Each org is tested in order: already versioned, then data status not open for the
        // period, then no write permission. Only the first failing reason is reported; for
        // example, an org that is versioned and also lacks permission yields only the
        // HAS_VERSIONED message.
        orgIds.removeIf(o->{

            IDNumberTreeNode orgNode =  MemberReader.findEntityMemberById(modelId,o);
            if(versionedOrgNumbers.contains(orgNode.getNumber())){
                result.add(String.format(MergeMessage.HAS_VERSIONED.getText(),orgNode.getNumber()));
                return true;
            }else if(!periodStatusOpenOrgNumbers.contains(orgNode.getNumber())){

                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(),orgNode.getNumber()));
                return true;
            }else if(!writePermMembers.contains(orgNode.getId())){
                result.add(String.format(MergeMessage.NONE_WRITEPERM.getText(),orgNode.getNumber()));
                return true;
            }else{
                return false;
            }

        });

        return result;
    }

    protected ResultBox submit() {

        ResultBox result = ResultBox.of();

        if(orgIds.isEmpty()){
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // Rows are initialised before loading so that each remaining org has a row to flag; each
        // loaded row then gets isversioned set and a fresh modify time.
        meService.batchInitMcData(modelId, scenarioId, fyId, periodId, orgIds);

        DynamicObject[] mcData = meService.batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        for(DynamicObject dyn : mcData){
            dyn.set("isversioned",true);
            dyn.set("modifytime",TimeServiceHelper.now());
        }

        if(mcData.length == 0){
            return  result;
        }

        // Saving, scope recalculation and data copy share one transaction, so an exception in any
        // of them rolls all three back and is returned as an error instead of being thrown. After
        // the block, the cache entry for this model, scenario, year and period is invalidated
        // whether the work committed or rolled back.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(mcData);
                // 重新计算中心版本数据归集范围
                execCubeDataScope();
                // 勾选复制数据时执行数据拷贝
                dataCopy();
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }

        // 清理缓存
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));

        return result;
    }

    /**
     * Rebuilds the cube's org point scope from every versioned org of the period, not only those
     * just submitted, plus the merge children of each.
     */
    protected void execCubeDataScope() {
        long modelId = ctx.getModelId();
        long scenairoId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        Set<String> orgNumbers = meService.getAllVersionedOrgs(modelId, scenairoId, fyId, periodId);
        Set<String> versionedOrgs = new HashSet<>(orgNumbers);

        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(
                    ctx.getModelNum(), orgNumber);
            OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
            // A builder is created for each org with the same context; extending direct children
            // lets getMergeChildrenRelaWithParentPair list the child numbers, which are the second
            // item of each pair.
            OrgNode orgNode = build.genOrgNode(org.getId());
            build.extendDirectChildren(orgNode);
            PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
            versionedOrgs.addAll(pair.toList().stream().map(p -> p.p2).collect(Collectors.toSet()));
        }

        PairList<String, Object> pairList = new PairList<>();
        // When no org is versioned the pair list stays empty and is still passed on, so
        // addOrgPointScope gets no fiscal year, period or entity entries.
        if (!versionedOrgs.isEmpty()) {
            pairList.addPair(PresetConstant.FY_DIM,ctx.getFyNum());
            pairList.addPair(PresetConstant.PERIOD_DIM,ctx.getPeriodNum());
            pairList.addPair(PresetConstant.ENTITY_DIM,versionedOrgs);
        }
        OlapServiceHelper.addOrgPointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);

    }


    /**
     * Copies data from the quoted scenario into the current scenario for leaf orgs only, and only
     * when the iscopy entry is Boolean TRUE; a string "true" or a missing entry skips the copy.
     */
    private void dataCopy(){

        boolean isCopy = Boolean.TRUE.equals(ctx.getDataMap().get("iscopy"));
        if(isCopy && !orgIds.isEmpty()) {

            FixedItem fixedItem =  FixedItem.newOne(SimpleItem.newOne(ctx.getModelId(),ctx.getModelNum()),
                    quoteSceneItem,
                    SimpleItem.newOne(ctx.getFyId(),ctx.getFyNum()),
                    SimpleItem.newOne(ctx.getPeriodId(),ctx.getPeriodNum()));

            List<SimpleItem> orgList = new ArrayList<>(16);
            for(Long orgId : orgIds) {
                IDNumberTreeNode org =  MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                // Non-leaf orgs are skipped, so if every remaining org is a parent, the copy
                // service is not called.
                if(org.isLeaf()){
                    orgList.add(SimpleItem.newOne(orgId,org.getNumber()));
                }
            }

            if(!orgList.isEmpty()) {
                fixedItem.setOrgList(orgList);
                // fixedItem carries the quoted scenario as the source, and the current scenario is
                // passed separately as the target.
                DataVersionCopyService.getInstance().executeService(fixedItem, SimpleItem.newOne(ctx.getScenarioId(), ctx.getScenariodNum()));
            }
        }

    }



}
