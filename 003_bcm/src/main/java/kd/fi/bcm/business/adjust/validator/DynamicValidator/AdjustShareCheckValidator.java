/*
 * Checks whether each adjustment or elimination may be shared to a target organization, using two
 * context properties: "selectorgid" and the "commonSettingOrgs" multimap, which maps an adjustment
 * id to the ids of the organizations it is shared to. beforeValidate must run first, because it
 * caches the target id, the year number and the share organizations' long numbers. validateSingle
 * then runs a chain of checks. The first failing check adds an error and returns. The last step,
 * checkGroupNum, requires each share organization's subtree to contain every entry organization.
 * Subtree queries are cached per share organization id, so later adjustments reuse them.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整共享校验器
 * 审核状态才能共享
 * <br/>
 */
public class AdjustShareCheckValidator extends AbstractValidator {

    /**
     * 当前年
     */
    private String yearNum;
    /**
     * 目标组织id
     */
    private  Long selectorgid =0L;
    /**
     * 共享组织id绑定的组织集合  用来减少数据库访问次数
     */
    private Map<Long,DynamicObjectCollection> orgid2treeCollectionMapping = Maps.newHashMap();
    /**
     * 所有共享组织按id映射 用来减少数据库访问次数
     */
    Map<Long, DynamicObject> shareOrgMap;

    /**
     * The year number comes from the first adjustment only, and every subtree query for the whole
     * batch uses it.
     */
    @Override
    protected void beforeValidate() {
        // If the context has no usable "selectorgid", the field keeps its initial value of 0.
        if (getSelectOrgId() != null){
            this.selectorgid = getSelectOrgId();
        }
        this.yearNum = getAdjustDys().get(0).getString("year.number");
        // 根据组织id 初始化数据
        initShareOrgToDyMap();

    }

    //需要处理组织切换的

    private static boolean needChangeEntryOrg(DynamicObject oldHeaderDyn) {
        // For these six business types the entry organization is switched during sharing, so
        // checkGroupNum skips its subtree check and returns true.
        return BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
                BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
                BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
                BusinessTypeEnum.OFFSETSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
                BusinessTypeEnum.EADJ.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
                BusinessTypeEnum.RADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"));
    }

    /**
     * 根据组织id 初始化数据
     */
    private void initShareOrgToDyMap(){
        // values() flattens the share organization ids of all adjustments into one collection, so
        // one query loads id and longnumber for all of them, keyed by id.
        Collection<Long> shareOrgIds = commonSettingOrgs().values();
        QFilter qFilter = new QFilter("id", QCP.in, shareOrgIds);
        DynamicObjectCollection shareOrgDyList = QueryServiceHelper.query("bcm_entitymembertree","id,longnumber", qFilter.toArray());

        // 根据组织id 初始化数据
        shareOrgMap = shareOrgDyList.stream()
                .collect(Collectors.toMap(k->k.getLong("id"),v->v));
    }

    /**
     * 获取共享组织下所有版本的下级组织
     * @param shareOrgEntity
     * @return
     */
    private DynamicObjectCollection getAllVersionOrgCollection2(DynamicObject shareOrgEntity){
        // Scheme filtering is turned off, so members of every version are returned, limited only
        // by model, period, year and scene.
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model",getModelId());
        param.setNeedSchemeFilter(false);
        param.setPeriodId(getPeriod().toString());
        param.setYearNum(yearNum);
        param.setSceneId(String.valueOf(getScene()));
        QFBuilder builder  = new QFBuilder();
        // The pattern longnumber + "!%" matches only descendants. For share org "A!B" it matches
        // "A!B!C", but not "A!B" itself and not the sibling "A!BX".
        builder.add("longnumber", "like", shareOrgEntity.getString( "longnumber") + "!%");
        // 设置过滤器
        param.setBuilder(builder);
        DynamicObjectCollection queryResult = param.getOrgDynamicObjectCollection();
        return queryResult;
    }


    /**
     * 验证共享组织的下级组织中是否包含分录组织
     * @param entryOrg  分录组织
     * @param shareOrg  共享组织
     * @return
     */
    private Boolean validateShareContainsEntryOrgs2(DynamicObject entryOrg,DynamicObject shareOrg){
        // The cache is filled lazily, so each share organization's subtree is queried at most once
        // per validator instance.
        long shareOrgId = shareOrg.getLong("id");
        DynamicObjectCollection orgCollection = orgid2treeCollectionMapping.get(shareOrgId);
        if(orgCollection == null){
            orgCollection = getAllVersionOrgCollection2(shareOrg);
            orgid2treeCollectionMapping.put(shareOrgId,orgCollection);
        }
        String entryOrgNum = entryOrg.getString( "number");
        // Matching is by number, not id, so a member from any version with the same number counts
        // as contained.
        for (DynamicObject org : orgCollection) {
            if(org.getString("number").equals(entryOrgNum)){
                return true;
            }
        }
        return false;
    }


    /**
     * 校验所有共享组织是否都包含分录中的组织
     * @param adjust
     * @param adjustDataList
     * @return
     */
    private boolean checkGroupNum(DynamicObject adjust,List<DynamicObject> adjustDataList) {
        // Org-switching business types pass here without the subtree check.
        if (needChangeEntryOrg(adjust))
            return true;
        // 获取所有共享到的组织id
        Collection<Long> tempShareOrgIds = commonSettingOrgs().get(adjust.getLong("id"));

        if (tempShareOrgIds != null && tempShareOrgIds.size() > 0) {
            // 所有参加共享的组织都需包含分录中的组织
            boolean b = tempShareOrgIds.stream()
                    .allMatch(shareOrgId -> {
                        // 获取共享组织实体
                        DynamicObject shareOrgEntity = shareOrgMap.get(shareOrgId);
                        // 需要验证分录中的所有组织是不是被共享组织包含
                        return adjustDataList.stream().allMatch(adjustData -> {
                            DynamicObject entryOrg = adjustData.getDynamicObject("entity");
                            return validateShareContainsEntryOrgs2(entryOrg, shareOrgEntity);
                        });
                    });

            if(b){
                return true;
            }else {
                addErrorMessage(adjust, ResManager.loadKDString("分录中未找到符合条件的分录分组", "AdjustmentShareService_11", "fi-bcm-business"));
                return false;
            }
        }
        return false;
    }

    /**
     * 校验调整抵销能否共享到目标组织
     * @param adjust
     * @param adjustDataList
     */
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The target organization is resolved once per adjustment, and every later check compares
        // against it.
        IDNumberTreeNode tarNode = MemberReader.findEntityMemberById(getModelNum(), selectorgid);
        // 查询不到目标组织
        if (IDNumberTreeNode.NotFoundTreeNode == tarNode) {
            addErrorMessage(adjust, ResManager.loadKDString("查询不到目标组织。", "AdjustShareCheckValidator_1", "fi-bcm-business"));
            return;
        }
        // 获取调整单表头的场景、年、期间等信息，用于判断目标组织是否已被锁定引用。
        Long sceneId = DynUtils.getBaseId(adjust, "scenario");
        Long yearId =  DynUtils.getBaseId(adjust, "year");
        Long periodId = DynUtils.getBaseId(adjust, "period");
        // A target organization that is quote-locked for the header's scenario, year and period
        // cannot receive the share. The error names the target, year and period numbers.
        if (MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, tarNode.getId())) {
            addErrorMessage(adjust, AdjustSceneVersionValidator.packErrorMsg(
                    tarNode.getNumber(),
                    MemberReader.findFyMemberById(getModelId(), yearId).getNumber(),
                    MemberReader.findPeriodMemberById(getModelId(), periodId).getNumber()));
            return;
        }
        // 非跨币种情况,判断分录组织和目标组织的币别是否一致
        if (!adjust.getBoolean("multiplecurrency")
                && selectorgid != null) {
            // For relation-process adjustments the source is the header's entity. Otherwise it is
            // the entity of the first entry row only.
            long srcOrgId = OrgRelaProcessMembPool
                    .isRelaProcess(adjust.getString("process")) ? adjust.getLong("entity.id")
                            : adjustDataList.get(0).getLong("entity.id");
                            // srcNode  调整单的分录组织
            IDNumberTreeNode srcNode = MemberReader.findEntityMemberById(getModelNum(), srcOrgId);
            if (IDNumberTreeNode.NotFoundTreeNode == srcNode) {
                addErrorMessage(adjust, ResManager.loadKDString("查询不到分录所属组织。", "CslSchemeAdjustShareHelper_12", "fi-bcm-business"));
                return;
            }
            
            String srcCurrency = srcNode.getCurrency();
            String tarCurrency = tarNode.getCurrency();
            // Both default currencies must be known before they can be compared.
            if (srcCurrency == null || tarCurrency == null) {
                addErrorMessage(adjust, ResManager.loadKDString("查询不到组织的默认币。", "AdjustShareCheckValidator_2", "fi-bcm-business"));
                return;
            }
            // RAdj流程取父级组织的币别比较
            String process = adjust.getString("process");
            // For the RAdj process each side is compared by its parent's currency, unless that
            // parent is the root "Entity". Example: a source under "Entity" keeps its own
            // currency, while a target under "G1" uses G1's currency.
            if ("RAdj".equals(process)) {
                if(!srcNode.getParent().getNumber().equals("Entity")){
                    srcCurrency=srcNode.getParent().getCurrency();
                }
                if(!tarNode.getParent().getNumber().equals("Entity")){
                    tarCurrency=tarNode.getParent().getCurrency();
                }
            }
            if(!srcCurrency.equals(tarCurrency)) {
               // 判断组织的币别是否一致
                addErrorMessage(adjust, ResManager.loadKDString("共享组织的父级币别与被共享组织的父级币别不一致。", "CslSchemeAdjustShareHelper_15", "fi-bcm-business"));
                return;
            }
            // DADJ\DEJE 只能在合并节点之间共享
            if (tarNode.isLeaf() && ("DEJE".equals(process) || "DADJ".equals(process))) {
                addErrorMessage(adjust, ResManager.loadKDString("DADJ和DEJE只能在合并节点之间进行共享。", "AdjustShareCheckValidator_3", "fi-bcm-business"));
                return;
            }
        }
        // 只允许审核状态的调整抵销共享
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString( "status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。", "AdjustmentShareService_14", "fi-bcm-business"));
            return;
        }
        /**
         * 不允许共享链路源：共享是源调整抵销往下级操作共享的，不允许共享链路的也进行共享，避免产生链路错乱
         */
        if(ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource")) ||
                ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))){
          addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。", "AdjustmentShareService_15", "fi-bcm-business"));
          return;
        }
        // 非关系解析流程时，按第一条我方组织维度校验目标组织能否解析为我方组织成员
        if(!OrgRelaProcessMembPool
                .isRelaProcess(adjust.getString("process"))){
            // Only the first my-company dimension row is examined, because the loop breaks after
            // it whether or not its member id is set.
            for (DynamicObject e : adjust.getDynamicObjectCollection("commembentry")) {
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {
                    long commembid = e.getLong("commembid");
                    if (commembid != 0) {
                        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree",
                                commembid);
                        // When the member is the relate-entity system variable, the target
                        // organization's number must resolve to a my-company member.
                        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                            IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(),
                                    tarNode.getNumber());
                            if (mc == IDNumberTreeNode.NotFoundTreeNode) {
                                addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织解析找不到指定成员%s。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"),tarNode.getNumber()));
                                return;
                            }
                            // 解析将不能取标签类
                            if (mc.getStorageType() == StorageTypeEnum.LABEL) {
                                addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织编码%s 不能为标签类。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"),tarNode.getNumber()));
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // 按抵消校验规则校验
        checkGroupNum(adjust,adjustDataList);
    }


    @Override
    protected String getValidatorKey() {
        // A fixed key identifying this validator.
        return "AdjustShareCheckValidator";
    }


    /**
     * Converts the raw context property with LongUtil.toLong. beforeValidate only copies a
     * non-null result.
     */
    private Long getSelectOrgId(){
        Object selectorgid = getCtx().getProperty("selectorgid");
        return LongUtil.toLong(selectorgid);
    }

    /**
     * Unchecked cast of the context property. The keys are adjustment ids and the values are the
     * share organization ids used by initShareOrgToDyMap and checkGroupNum.
     */
    private Multimap<Long, Long> commonSettingOrgs() {
        return (Multimap<Long, Long>) getCtx().getProperty("commonSettingOrgs");
    }
}
