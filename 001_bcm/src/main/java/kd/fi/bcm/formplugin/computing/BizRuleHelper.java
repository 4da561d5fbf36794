/*
 * Once a model's rules change, its merge control records calculated under the old rules are marked
 * for recalculation. A second helper tells whether a rule logic block is marked deleted.
 */
package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;

/**
 * Helpers of the business rule pages.
 */
public class BizRuleHelper {

    private BizRuleHelper() {
    }

    /**
     * After the rules of a model changed, organisations calculated with the old rules (status C)
     * need calculating again (status B), unless their flow is already submitted.
     */
    public static void updateCalculateStatus(String modelId) {
        // A null or empty model id returns before any query, so Long.valueOf below never sees an
        // empty string.
        if (modelId == null || modelId.isEmpty()) {
            return;
        }
        DynamicObject[] statuses = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("calculatestatus", "=", "C"),
                        new QFilter("flowstatus", "!=", "C")});
        // When no record matches, nothing is changed and no save is issued.
        if (statuses.length == 0) {
            return;
        }
        for (DynamicObject status : statuses) {
            status.set("calculatestatus", "B");
        }
        // All changed records are saved in one update call, not one call per record.
        SaveServiceHelper.update(statuses);
    }

    /** Whether a logic block of a configured rule is marked deleted. */
    public static boolean isDelete(DynamicObject ruleLogic) {
        // The enum's status is the receiver of equals, so a row whose isdelete is unset compares
        // as false instead of being dereferenced.
        return BizRuleLogicStatusEnum.DELETE.getStatus().equals(ruleLogic.getString("isdelete"));
    }
}
