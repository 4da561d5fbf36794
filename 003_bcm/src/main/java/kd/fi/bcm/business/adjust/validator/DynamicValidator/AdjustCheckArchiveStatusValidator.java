/*
 * Rejects adjustment entries whose organisations are archived in intelligent consolidation for the
 * current scene, year and period. beforeValidate first walks every entry, maps each entry id to
 * the organisations of its default-currency data rows, and fetches the status of all those
 * organisations in one batch call. validateSingle only reads these two shared structures, and
 * afterValidate empties them.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class AdjustCheckArchiveStatusValidator extends AbstractValidator {
    private Map<Long, McStatus> mcStatusMap = null;
    /**
     * A set multimap, so an organisation used by several rows of one entry is stored only once for
     * that entry.
     */
    private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();

    @Override
    protected void beforeValidate() {
        Set<Long> orgIdSet = new HashSet<>(100);
        iterator(((adjust, adjustDataList) -> {
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
            adjustDataList.forEach(adjustData -> {
                // 如果是默认币别再添加校验
                if (adjustData.getBoolean("isdefaultcurrency")) {
                    Long orgId = 0L;
                    // For relation processes the merge dimension is used, falling back to the
                    // head's entity when merge resolves to null or zero.
                    if (hasMerge) {
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
                        // 如果合并组织为空，从主体组织获取组织
                        if (orgId == null || orgId == 0L) {
                            orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
                        }
                    } else {
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
                    }
                    // Rows whose organisation resolves to null or zero are skipped and never
                    // checked.
                    if (orgId != null && orgId != 0L) {
                        adjustId2OrgId.put(adjust.getLong("id"), orgId);
                        orgIdSet.add(orgId);
                    }
                }
            });
        }));

        mcStatusMap = McStatus.batchGetMcStatus(getModelId(), orgIdSet, getScene(), getYear(), getPeriod());
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // 存放校验不通过的组织
        Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());
        // Guava returns an empty set for an id with no recorded organisations, so such entries
        // pass without error.
        Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
        orgIdSet.forEach(orgId -> {
            if (mcStatusMap.containsKey(orgId) && mcStatusMap.get(orgId).getArchive().isArchive()) {
            	// The message lists organisation numbers, found through the model number, rather
            	// than ids, and the set removes repeats.
            	IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);
                isArchiveSet.add(orgTree.getNumber());
            }
        });
        // All archived organisations of one entry are reported together in a single message.
        if (isArchiveSet.size() > 0) {
            addErrorMessage(adjust, String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("当前操作失败，失败原因：", "AdjustCheckArchiveStatusValidator_1", "fi-bcm-business", new Object[]{}),
                    isArchiveSet.toString(),
                    ResManager.loadKDString("组织在智能合并中已归档。", "AdjustCheckArchiveStatusValidator_2", "fi-bcm-business", new Object[]{})));
        }
    }

    @Override
    protected void afterValidate() {
        super.afterValidate();
        mcStatusMap.clear();
        adjustId2OrgId.clear();
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusValidator";
    }
}
