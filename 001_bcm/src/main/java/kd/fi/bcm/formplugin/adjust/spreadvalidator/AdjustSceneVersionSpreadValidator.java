/*
 * Checks, in a collaborative (quoted) scenario only, that the entities on an adjustment sheet are
 * version-controlled for the adjustment's model, scenario, year and period. For each entity that
 * is not, it records an error built from the entity number and the fiscal year and period numbers.
 * Related-process adjustments check the single merge entity once, and other adjustments check the
 * entity of every row.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public class AdjustSceneVersionSpreadValidator extends AbstractSpreadValidator {

    /**
     * Context property key read by getCurrentOpScene; the cast there throws ClassCastException if
     * anything other than a Long is stored under it.
     */
    public static final String CURRENTOPSCENE = "currentOpScene";
    @Override
    protected void beforeValidate() {

    }


    /**
     * Outside a quoted scenario nothing is checked, so no error can be added.
     */
    @Override
    protected void dealValidate() {
        // 协同场景
        if (MergeControlHelper.isQuoteScene(getAdjustModel().getModelId(), getAdjustModel().getScenarioId())) {
            // 关联过程合并场景的校验
            // 抵消单只校验一行合并对象即可
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
                if (MergeControlHelper.isVersionedOrg(getAdjustModel().getModelId()
                    ,getAdjustModel().getScenarioId()
                    ,getAdjustModel().getYearId()
                    ,getAdjustModel().getPeriodId()
                    ,getAdjustModel().getMergeId()
                    )) {
                    return;
                }
                // Row -1 is passed because the failure belongs to the merge entity rather than to
                // a sheet row.
                addErrorMessage(-1,
                    AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(Long.valueOf(getModelId()),Long.valueOf(getAdjustModel().getMergeId())).getNumber(), getCtx().getFyNum(), getCtx().getPeriodNum()));
            } else {
                iterator(row -> {

                    // The row's entity id comes from the membid user object on its Entity cell; a
                    // return below only ends this row's lambda, so iteration goes on with the next
                    // row.
                    Long entityId = LongUtil.toLong(getCell(row, "Entity").getUserObject("membid"));
                    // 判断校验维度是否受控
                    if (MergeControlHelper.isVersionedOrg(getAdjustModel().getModelId()
                            ,getAdjustModel().getScenarioId()
                            ,getAdjustModel().getYearId()
                            ,getAdjustModel().getPeriodId()
                            ,entityId
                            )) {
                        return;
                    }
                    addErrorMessage(row, AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(Long.valueOf(getModelId()),entityId).getNumber(), getCtx().getFyNum(), getCtx().getPeriodNum()));

                });

            }

        }


    }

    private Long getCurrentOpScene() {
        return (Long) getCtx().getProperty(CURRENTOPSCENE);
    }



    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionSpreadValidator";
    }



}
