/*
 * Applies template member permissions: each combination is controlled (true) when the permission
 * type worked out for it is READONLY. The permission managers come from the shared cache when
 * present there, and a fresh copy of the base permission pack is narrowed for each combination.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 模板权限控制
 */
public class PermissionBizAccess extends AbstractPermissionStatusAccess {

    public PermissionBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (unControl) {
            return false;
        }
        // Managers found in the cache replace the fields set up by the base class before
        // comparing.
        if (getFromCache("permMng") != null) {
            permMng = (MembPermCacheManager) getFromCache("permMng");
        }
        if (getFromCache("permClass") != null) {
            permClass = (MemPermClassCacheManager) getFromCache("permClass");
        }
        // Copying the pack keeps the narrowing done for one combination out of the shared pack
        // used by the next.
        AbstractPermissionStatusAccess.PermTypePack newPack = pack.copyPack();
        cycleComparedPermType(comb, newPack);

        return PermEnum.READONLY == newPack.permType;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode();
    }
}
