/*
 * Applies member-permission checks to cells. Preparation skips all control when the current user
 * has root permission on the model. Otherwise it takes a member-permission manager, a
 * permission-class manager and a result cache from the thread cache, and seeds a template pack at
 * READWRITE. cycleComparedPermType works out each dimension member's permission from its explicit
 * permission, its permission class or its default. It folds each result into the caller's pack and
 * keeps the permission with the greater getValue().
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.PermEnum;

public abstract class AbstractPermissionStatusAccess extends AbstractBizStatusAccess {

    protected MembPermCacheManager permMng;

    protected MemPermClassCacheManager permClass;

    protected PermTypePack pack;

    /**
     * Set to true only for root-permission users. In that case permMng, permClass, cache and pack
     * are never assigned and stay null.
     */
    protected boolean unControl;

    /**
     * Maps "dimension|member" to the permission already combined with the READWRITE template. It
     * comes from the thread cache under "getCache", so every permission check in the same thread
     * that prepares shares it.
     */
    protected Map<String, PermEnum> cache;

    public AbstractPermissionStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        //管理员登录不管控权限
        if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()))) {
            unControl = true;
            return;
        }
        // Fixed ThreadCache keys mean later checks in the same thread reuse these managers instead
        // of building new ones for the model.
        this.permMng = ThreadCache.get("getPermMng", () -> new MembPermCacheManager(getModelId()));
        this.permClass = ThreadCache.get("getPermClass", () -> new MemPermClassCacheManager(getModelId()));
        this.cache = ThreadCache.get("getCache", () -> new HashMap<>(16));
        // Acts as a template. Each member works on a copy, so the template keeps READWRITE.
        this.pack = new PermTypePack();
        pack.setPermType(PermEnum.READWRITE);

    }

    /**
     * Requires doPrePareData to have run without unControl, because cache, pack and the managers
     * are used directly. remainPack is updated in place.
     */
    protected void cycleComparedPermType(Map<String, String> dimAndmem, PermTypePack remainPack) {
        for (Map.Entry<String, String> m : dimAndmem.entrySet()) {
            // Once the running result is NOPERM, the remaining members are not evaluated.
            if (PermEnum.NOPERM == remainPack.getPermType()) {
                break;
            }

            //通过备份出来的模板重新设置数据防止被后面测试的改变
            PermTypePack memTempPack = pack.copyPack();

            // Each dimension|member pair is computed once per cache. Later combinations reuse the
            // stored value even though it is keyed by the full member value.
            memTempPack.setPermType(cache.computeIfAbsent(m.getKey() + "|" + m.getValue(), k -> {
                PermEnum tempPerm;
                String mValue = m.getValue();
                if (PresetConstant.ENTITY_DIM.equals(m.getKey())) {
                    // Entity values are split at the first underscore only, and the remainder is
                    // used for the lookups. For example "A_B_C" becomes "B_C", and a value with no
                    // underscore is used unchanged.
                    String[] split = mValue.split("_", 2);
                    if (split.length > 1) {
                        mValue = split[1];
                    }
                }

                PermEnum memPerm = (getMemPermControlTypeAllowNull(m.getKey(), mValue));
                // An explicit NOPERM on the member wins outright, and the permission class is not
                // consulted.
                if (memPerm == PermEnum.NOPERM) {
                    tempPerm = PermEnum.NOPERM;
                } else {
                    PermEnum classPerm = permClass.getMemPermClassType(m.getKey(), mValue);
                    // The default permission is used only when neither an explicit member
                    // permission nor a class permission exists.
                    if (memPerm == null && classPerm == null) {
                        tempPerm = comparedPerm(memTempPack.getPermType(), getMemDefaultPermType(m.getKey(), mValue));
                    } else if (classPerm == null) {
                        tempPerm = comparedPerm(memTempPack.getPermType(), memPerm);
                    } else if (memPerm == null) {
                        tempPerm = comparedPerm(memTempPack.getPermType(), classPerm);
                    } else {
                        tempPerm = comparedPerm(memTempPack.getPermType(), comparedPerm(memPerm, classPerm));
                    }
                }
                return tempPerm;
            }));
            // Merges this member's result into the caller's running permission.
            remainPack.setPermType(comparedPerm(memTempPack.getPermType(), remainPack.getPermType()));
        }
    }

    protected PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
        // On equal values the difference is 0, so the target argument is returned.
        return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType : targPermType;
    }

    protected PermEnum getMemPermControlTypeAllowNull(String dimNum, String mNum) {
        return permMng.getMemPermControlTypeAllowNull(dimNum, mNum);
    }

    protected PermEnum getMemDefaultPermType(String dimNum, String mNum) {
        return permMng.getMemDefaultPermType(dimNum, mNum);
    }

    /**
     * Mutable holder for one permission. copyPack gives an independent holder with the same enum
     * value.
     */
    protected static class PermTypePack {
        protected PermEnum permType;

        public void setPermType(PermEnum permType) {
            this.permType = permType;
        }

        public PermEnum getPermType() {
            return permType;
        }

        public PermTypePack copyPack() {
            PermTypePack copy = new PermTypePack();
            copy.setPermType(this.permType);
            return copy;
        }
    }
}
