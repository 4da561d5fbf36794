/*
 * Checks that the current user may act on each adjustment entry, first through permission classes
 * bound to the entry and then through dimension member permissions on its rows. Users whose model
 * is in their limited-model list skip every check. beforeValidate loads the permission-class map,
 * keyed "1" for entry ids without access and "2" for read-only entry ids. validateSingle runs the
 * member check only when the class check passes. permSign chooses between requiring write
 * permission and rejecting only a lack of access, and setSkipOrg applies the weaker test to the
 * Entity dimension.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 权限校验
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    /**
     * True when the model id is in the user's limited-model list; then validateSingle returns at
     * once.
     */
    private boolean isModelOwner = false;

    /**
     * Filled only while still null, so an instance reused across batches keeps the first map it
     * loaded.
     */
    private ArrayListMultimap<String, Long> permCalssMap = null;

    //true 数据处理权限 ，false 查看权限
    private boolean permSign = true;

    //组织维度只校验是否无权
    private boolean isSkipOrg = false;

    public AdjustCheckPermValidator(){}

    public AdjustCheckPermValidator(boolean permSign){
        this.permSign = permSign;
    }

    /**
     * Returns this so it can be chained after a constructor. Afterwards, an Entity member fails
     * only when hasNoPerm reports it, even when permSign is true.
     */
    public AdjustCheckPermValidator setSkipOrg() {
        this.isSkipOrg = Boolean.TRUE;
        return this;
    }

    @Override
    protected void beforeValidate() {
        isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        // 加载权限类
        if (!isModelOwner && permCalssMap == null){
            permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust",String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (isModelOwner) {
            return;
        }
        if (checkAdjustPermClass(adjust)) {
            checkAdjustDimMemPerm(adjust, adjustDataList);
        }
    }

    private boolean checkAdjustPermClass(DynamicObject adjust) {
        if (isModelOwner){
            return true;
        }

        // A no-access binding fails in both modes. The read-only list is consulted only when
        // permSign demands processing rights, so a read-only entry passes a view check.
        List<Long> noPermIds = permCalssMap.get("1");
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))){
            addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权",
                    "AdjustCheckPermValidator_1", "fi-bcm-business"));
            return false;
        }
        if(permSign){
            List<Long> readOnlyIds = permCalssMap.get("2");
            if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))){
                addErrorMessage(adjust,ResManager.loadKDString("绑定权限类只读",
                        "AdjustCheckPermValidator_2", "fi-bcm-business"));
                return false;
            }
        }
        return true;
    }

    private boolean checkAdjustDimMemPerm(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // When isRelaProcess accepts the process, the header entity is checked once as a merge
        // node, and the Entity dimension is skipped in the row loop below.
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
        if (hasMerge) {
            IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(),
                    AdjustmentServiceHelper.transformDimid(adjust, "entity"));
            if (mergeTree != IDNumberTreeNode.NotFoundTreeNode) {
                if (isNoPerm(mergeTree.getDimId(), "Entity", mergeTree.getId())) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("合并节点[%1$s]%2$s，不能进行操作。"
                            , "AdjustCheckPermValidator_6", "fi-bcm-business"), mergeTree.getNumber(), getPermMsg()));
                }
            }
        }
        Set<String> noPermSet = new HashSet<>(16);
        // Only rows flagged isdefaultcurrency that needCheck accepts are examined.
        adjustDataList.stream().filter(item ->
                item.getBoolean("isdefaultcurrency") && needCheck(item)).forEach(adjustData -> {
            boolean hasPerm = true;
            // Every model dimension is checked for each row. A member id not found in the cache is
            // skipped rather than reported.
            for (Dimension dim : getSctx().getDimensions()) {
                if (hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) {
                    continue;
                }
                IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(),
                        AdjustmentServiceHelper.transformDimid(adjustData, dim.getFieldmapped()));
                if (dimTree == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }

                if (isNoPerm(dimTree.getDimId(), dim.getNumber(), dimTree.getId())) {
                    // Entries read like name[number]; being a set, a member repeated within one
                    // row's dimensions is listed once.
                    noPermSet.add(dim.getName().concat("[").concat(dimTree.getNumber()).concat("]"));
                }

            }
            if (noPermSet.size() > 0) {
                addRowErrorMsg(adjustData, String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。"
                        , "AdjustCheckPermValidator_3", "fi-bcm-business"), noPermSet, getPermMsg()));

                // Cleared after each reported row, so the next row's message lists only its own
                // members.
                noPermSet.clear();
            }
        });

        return noPermSet.isEmpty();
    }

    /**
     * Example: with permSign true and isSkipOrg false, an Entity member that is readable but not
     * writable returns true and is reported. After setSkipOrg, the same member returns hasNoPerm's
     * answer.
     */
    private boolean isNoPerm(long dimId, String dimNum, long membId) {
        if (isSkipOrg && dimNum.equals("Entity")) {
            return PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, membId);
        } else {
            if(permSign){
                return !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(dimId, membId);
            }else{
                return PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, membId);
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm";
    }


    /**
     * The wording matches the test isNoPerm applies: "no access or read-only" when permSign is
     * true, "no access" otherwise.
     */
    private String getPermMsg() {
        return permSign ? ResManager.loadKDString("无权或者只读",
                "AdjustCheckPermValidator_5", "fi-bcm-business") : ResManager.loadKDString("无权",
                "AdjustCheckPermValidator_4", "fi-bcm-business");
    }
}
