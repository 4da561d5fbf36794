/*
 * Works out data permissions for the dimension members of one model, using a member permission
 * cache and a permission class cache that initService builds. cycleComparedPermType folds a list
 * of members into one permission held in a shared PermTypePack. filterNoPermData removes members
 * without permission from a set of member numbers.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.spread.model.IDimMember;

public class DataPermService {

    private MembPermCacheManager permMng;
    private MemPermClassCacheManager permClass;

    public DataPermService() {

    }

    public DataPermService(long modelId) {
        initService(modelId);
    }

    /**
     * Both caches are created once; later calls, even with another model id, keep the first ones.
     * The no-argument constructor leaves them null, so initService must run before
     * cycleComparedPermType.
     */
    public final void initService(long modelId) {
        if (permMng == null && permClass == null) {
            permMng = new MembPermCacheManager(modelId);
            permClass = new MemPermClassCacheManager(modelId);
        }
    }

    /**
     * 将membs与remainPack.permType进行比较，得出最终权限，
     * 一旦为无权限，后续成员不再比较
     */
    protected void cycleComparedPermType(List<IDimMember> membs, PermTypePack remainPack) {
        membs.iterator().forEachRemaining(m->{
            if (PermEnum.NOPERM != remainPack.permType) {
                // 允许返回空：成员未配置一般权限时为空
                PermEnum memPerm = permMng.getMemPermControlTypeAllowNull(m.getDimension().getNumber(), m.getNumber());
                if (PermEnum.NOPERM == memPerm) {// 有一个无权限则结果为无权限
                    remainPack.permType = PermEnum.NOPERM;
                } else {
                    // 维度成员是否配置了分类
                    PermEnum classPerm = permClass.getMemPermClassType(m.getDimension().getNumber(), m.getNumber());
                    // With neither a member setting nor a class setting, the member's default
                    // permission type is used; with one of them, that one is used; with both, the
                    // one with the larger value is used.
                    if(memPerm ==null && classPerm ==null) {
                        remainPack.permType = comparedPerm(remainPack.permType,
                            permMng.getMemDefaultPermType(m.getDimension().getNumber(), m.getNumber()));
                    }else {
                        if(classPerm ==null) {
                            remainPack.permType = comparedPerm(remainPack.permType, memPerm);
                        }else if (memPerm ==null) {
                            remainPack.permType = comparedPerm(remainPack.permType, classPerm);
                        }else {
                            remainPack.permType = comparedPerm(remainPack.permType, comparedPerm(memPerm, classPerm));
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns whichever permission has the larger value, and the target on a tie; for example,
     * values 3 and 1 give the source, while 2 and 2 give the target.
     */
    private PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
        return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType :  targPermType;
    }

    /**
     * 将维度成员中无权限的成员从集合中剔除
     */
    public Set<String> filterNoPermData(String dimNum, Set<String> membs, Long modelid) {
        long dimId  = MemberReader.getDimensionIdByNum(modelid, dimNum);
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        Set<String> noPermNums = MemberPermHelper.getNoPermMemberNumCaches(entityNum,dimId,modelid);
        // With nothing to remove, the caller's own set is returned; otherwise a copy is filtered,
        // so this method leaves the set passed in unchanged.
        if (noPermNums.isEmpty()){
           return membs;
        }
        membs = new HashSet<>(membs);
        membs.removeAll(noPermNums);
        return membs;
    }

}
