/*
 * Collects the organisation ids to check, reads their merge status for the model's scenario, year
 * and period in one batch call, and reports every archived organisation in a single sheet-wide
 * error.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * No organisation of the sheet (its merge node for related processes, else each row's entity) may
 * be archived.
 */
public class AdjustCheckArchiveStatusSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        Set<Long> orgIds = new HashSet<>(16);
        // For a related process with a merge node only that node is checked and the row entities
        // are ignored; a merge id of 0 falls back to the rows.
        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()) && getAdjustModel().getMergeId() != 0L) {
            orgIds.add(getAdjustModel().getMergeId());
        } else {
            iterator(row -> {
                Long orgId = getCell(row, "Entity") == null ? null : LongUtil.toLong(getCell(row, "Entity").getUserObject("membid"));
                // Rows without an Entity column or member, or with id 0, add nothing; the set
                // drops duplicates.
                if (orgId != null && orgId != 0L) {
                    orgIds.add(orgId);
                }
            });
        }
        // With nothing to check, the status service is not called.
        if (orgIds.isEmpty()) {
            return;
        }
        Map<Long, McStatus> statusMap = MergeStatusHelper.batchGetMcStatus(getModelId(), getAdjustModel().getScenarioId(),
                getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), orgIds);
        // The TreeSet sorts and dedupes the numbers, so the message lists them in order, e.g.
        // "[E01, E02]".
        Set<String> archived = new TreeSet<>();
        statusMap.forEach((orgId, status) -> {
            if (status != null && status.getArchive().isArchive()) {
                archived.add(MemberReader.findEntityMemberById(getModelId(), orgId).getNumber());
            }
        });
        if (!archived.isEmpty()) {
            addErrorMessage(-1, String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("当前操作失败，失败原因：", "AdjustCheckArchiveStatusValidator_1", "fi-bcm-business", new Object[]{}),
                    archived, ResManager.loadKDString("组织在智能合并中已归档。", "AdjustCheckArchiveStatusValidator_2", "fi-bcm-business", new Object[]{})));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusSpreadValidator";
    }
}
