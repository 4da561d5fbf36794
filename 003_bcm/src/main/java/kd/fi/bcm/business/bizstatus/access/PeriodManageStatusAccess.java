/*
 * Controls cells by period status when the model parameter CM012 is on: a combination is
 * controlled when its org, scenario, year and period are not open for data. If all four dimensions
 * are fixed, one status check decides every cell. Otherwise beforeCheckSingle gathers the orgs and
 * member ids of all combinations, and the first doCheckSingle makes one batch status query over
 * them. That query is cached, so every beforeCheckSingle call must come before the first check.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 期间管理控制
 */
public class PeriodManageStatusAccess extends AbstractBizStatusAccess{

    /**
     * Set when the fully fixed period is closed; makes every combination controlled.
     */
    private  boolean lockAll;

    /**
     * Set when control is off, or when a fully fixed period was found open; every combination is
     * then uncontrolled, unless lockAll is set.
     */
    private boolean notControl;
    private Set<String> orgNumbers;
    private Set<Long> sceneIds;
    private Set<Long> yearIds;
    private Set<Long> periodIds;
    /**
     * Keyed "org_scene_year_period" with real org numbers, e.g. "C1_10_20_30"; filled once by
     * getIsOpenMap.
     */
    private Map<String,Boolean> isOpenMap;



    public PeriodManageStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        // 期间管理控制数据控制
        boolean controlParam = ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "CM012");
        if(!controlParam){
            notControl = true;
            return;
        }

        long modelId = MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());

        // 组织、场景、年、期固定
        if(getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber()) && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber()) && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())){
            String orgNumber = getMemberNumber(DimTypesEnum.ENTITY.getNumber());
            long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
            long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
            long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
            boolean isOpen = PeriodSettingHelper.checkPeriodStatus(modelId, getOrgRealNum(orgNumber), sceneId, yearId, periodId,"datastatus");
            if(!isOpen){
                lockAll = true;
                stopPreData();
            }
            // notControl is also set after locking; this does not change the result, because
            // doCheckSingle tests lockAll first.
            notControl = true;
        }
        // 组织、场景、年、期未全部固定
        else {
            // Sets are seeded with the fixed members, where present, so that the batch query also
            // covers dimensions that do not appear in the combinations.
            orgNumbers  = new HashSet<>(16);
            sceneIds = new HashSet<>(16);
            yearIds = new HashSet<>(16);
            periodIds= new HashSet<>(16);
            if(getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())){
                orgNumbers.add(getOrgRealNum(getMemberNumber(DimTypesEnum.ENTITY.getNumber())));
            }
            sceneIds.add(getMemberId(PresetConstant.SCENE_DIM));
            yearIds.add(getMemberId(PresetConstant.FY_DIM));
            periodIds.add(getMemberId(PresetConstant.PERIOD_DIM));
        }

    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
        // Nothing is collected once the result is already decided for all combinations.
        if(notControl || lockAll){
            return;
        }
        comb.forEach((dimNum,memNum)->{
            if(PresetConstant.ENTITY_DIM.equals(dimNum)){
                orgNumbers.add(getOrgRealNum(memNum));
            }
            else if(PresetConstant.SCENE_DIM.equals(dimNum)){
                sceneIds.add(getMemberId(PresetConstant.SCENE_DIM, memNum));
            }else if(PresetConstant.FY_DIM.equals(dimNum)){
                yearIds.add(getMemberId(PresetConstant.FY_DIM, memNum));
            }else if(PresetConstant.PERIOD_DIM.equals(dimNum)){
                periodIds.add(getMemberId(PresetConstant.PERIOD_DIM, memNum));
            }
        });
    }


    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if(lockAll){
            return true;
        }
        if(notControl){
            return false;
        }
        String orgNumber = comb.get(PresetConstant.ENTITY_DIM);
        long sceneId = getMemberId(PresetConstant.SCENE_DIM, comb.get(PresetConstant.SCENE_DIM));
        long yearId = getMemberId(PresetConstant.FY_DIM,comb.get(PresetConstant.FY_DIM));
        long periodId = getMemberId(PresetConstant.PERIOD_DIM,comb.get(PresetConstant.PERIOD_DIM));
        // Per-thread cached by the four ids/number; a key missing from the batch result counts as
        // not open, so such a combination is controlled.
        Boolean isOpen = getIsOpen(sceneId, yearId, periodId, orgNumber);
        return !isOpen;
    }

    private Boolean getIsOpen(long sceneId, long yearId, long periodId, String orgNumber) {
        return BcmThreadCache.get("OpenMap", sceneId, yearId, periodId,orgNumber,()->{
            String key = String.format("%s_%s_%s_%s", getOrgRealNum(orgNumber), sceneId, yearId, periodId);
            return getIsOpenMap().getOrDefault(key, false);
        });
    }

    public Map<String,Boolean> getIsOpenMap() {
        if(isOpenMap == null){
            // The batch query runs only on the first call, over the sets as they stand then.
            isOpenMap = PeriodSettingHelper.batchCheckPeriodStatus(getModelId(),orgNumbers, sceneIds, yearIds, periodIds, "datastatus");
        }
        return isOpenMap;
    }



}
