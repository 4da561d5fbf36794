/*
 * Masks the cells the current user has no permission for, building on the shared permission-status
 * logic. doPrePareData, after the parent preparation, decides whether the whole sheet is locked.
 * When organisation status checking applies, an unsubmitted organisation flow locks everything;
 * otherwise only the fixed dimensions are checked. doCheckSingle compares a combination's
 * permission on a copy of the shared pack. encryptedSpreadModel adds the view-point and page
 * members as fixed dimensions, reruns the preparation, writes "******" into matching cells (or
 * into every area cell when all is locked) and then drops two thread-cache entries.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 无权态
 */
public class NoPermAccess extends AbstractPermissionStatusAccess {
    /**
     * Set when the model needs organisation status checking; a cell that still has permission is
     * then decided by lockAll alone.
     */
    private boolean checkMGStatus = false;
    private boolean lockAll = false;

    /**
     * Captured when the instance is created and used in the thread-cache keys.
     */
    long currUserId = RequestContext.get().getCurrUserId();

    public NoPermAccess(BizStatusContext ctx) {
        super(ctx);
    }


    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        super.doPrePareData();
        // unControl comes from the parent preparation; when it is set, nothing is locked or
        // masked.
        if (unControl) {
            return;
        }
        /*
         * 选择维度都在Where中，整个sheet都生效
         */
        if (Objects.nonNull(_ctx.getQueryCommandInfo().getCommonDims())
                && (boolean) ThreadCache.get("checkMGStatus_" + currUserId + getModelId(),
                () -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, getModelId()))) {
            // The needCheckMGStatus result is cached per thread by user and model; lockAll becomes
            // true unless the flow is submitted, and empty common dimensions make checkOrgDcStatus
            // return false, which locks all.
            checkMGStatus = true;
            lockAll = !checkOrgDcStatus();
        } else if (!_ctx.getQueryCommandInfo().getFixDimension().isEmpty()) {
            // Without organisation status checking, a no-permission result for the fixed
            // dimensions alone locks the whole sheet.
            lockAll = doCheckSingle(_ctx.getQueryCommandInfo().getFixDimension());
        }
    }

    /**
     * 确定当前组织流程是否已提交.
     */
    private boolean checkOrgDcStatus() {
        Map<String, Object[]> commonDims = _ctx.getQueryCommandInfo().getCommonDims();

        if (Objects.nonNull(commonDims) && !commonDims.isEmpty()) {
            // Element 0 of each common dimension holds the member id as a long; the entity,
            // scenario, year and period entries must all be present.
            long orgId = (long) commonDims.get(DimTypesEnum.ENTITY.getNumber())[0];
            long scearioId = (long) commonDims.get(DimTypesEnum.SCENARIO.getNumber())[0];
            long yearId = (long) commonDims.get(DimTypesEnum.YEAR.getNumber())[0];
            long periodId = (long) commonDims.get(DimTypesEnum.PERIOD.getNumber())[0];
            McStatus mcStatus = getMcStatus(MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber()), orgId,
                    scearioId, yearId, periodId);
            // A submitted flow makes the caller leave lockAll false.
            return mcStatus.getFlow().isSubmit();
        }

        return false;
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if(unControl){
            return false;
        }
        // Works on a copy, so comparing one combination does not change the shared pack used for
        // the next one.
        PermTypePack tempPack = pack.copyPack();

        cycleComparedPermType(comb, tempPack);

        boolean isNoPerm = PermEnum.NOPERM == tempPack.permType;
        if (isNoPerm) {
            return isNoPerm;
        }

        // When permission is present, a locked sheet still masks the cell; under organisation
        // status checking, an unlocked sheet does not.
        if (checkMGStatus || lockAll) {
            return lockAll;
        }
        return isNoPerm;
    }

    /**
     * 判断单元格是否为无权态,若为无权态加密
     */
    public void encryptedSpreadModel(SpreadManager sm) {
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
        if (viewPointDomain != null) {
            for (IDimMember member : viewPointDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(), member.getNumber());
            }
        }
        if (pageDomain != null) {
            for (IDimMember member : pageDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(), member.getNumber());
            }
        }
        // Reruns the preparation so the newly added fixed members take part in the whole-sheet
        // decision.
        doPrePareData();
        // There is nothing to mask when uncontrolled, or under organisation status checking with a
        // submitted flow.
        if (unControl || (checkMGStatus && !lockAll)) {
            return;
        }

        if (!lockAll) {
            Map<String, String> crossFilter = new HashMap<>(16);
            // Each data cell is checked with only its own dimension members; the map is cleared
            // after every cell so one cell's members do not carry over to the next.
            sm.getBook().getSheet(0).iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getMemberFromUserObject() != null) {
                    for (IDimMember member : (List<IDimMember>) (List) c.getMemberFromUserObject()) {
                        crossFilter.put(member.getDimension().getNumber(), member.getNumber());
                    }
                    if (doCheckSingle(crossFilter)) {
                        c.setValue("******");
                    }
                }
                crossFilter.clear();
            });
        }


        if (lockAll) {
            // A whole-sheet lock masks every data cell inside each area, plus every cell of any
            // area that carries extend info.
            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();

            if (!postionInfoSet.isEmpty()) {
                postionInfoSet.forEach(e -> sm.getBook().getSheet(0).iteratorRangeCells(new RangeModel(e.getAreaRange()), c -> {
                    if (c.isMdDataDomain() || Objects.nonNull(e.getExtendInfo())) {
                        c.setValue("******");
                    }
                }));
            }
        }
        // Drops the per-thread cache entries so that a later call in the same thread queries the
        // setting again.
        ThreadCache.remove("checkMGStatus_" + currUserId + getModelId());
        ThreadCache.remove("checkMGStatus_noperm_" + currUserId + getModelId());

    }


    private McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // Cached per thread under a key that joins model, organisation, scenario, year and period
        // with '|'.
        McStatus mcStatus = ThreadCache.get(Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId),
                () -> McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId)
        );
        return mcStatus;
    }
}
