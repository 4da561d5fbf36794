/*
 * Holds at most one fixed member per dimension type. Adding a type again replaces its member, and
 * looking up a type that was never set returns null.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 固定维度范围
 *
 */
public class FixScopeParameter {
    private Map<DimTypesEnum, SimpleVo> fixScopes;

    public FixScopeParameter() {
        fixScopes = new HashMap<>(16);
    }

    /**
     * 添加固定维度范围
     * @param dimTypeEnum 维度类型
     * @param vo 成员对象
     */
    public void addFixScope(DimTypesEnum dimTypeEnum, SimpleVo vo) {
        fixScopes.put(dimTypeEnum, vo);
    }

    /**
     * 根据维度类型获取范围内的成员
     * @param dimTypeEnum 固定维度
     * @return 获取维度对应成员的范围
     */
    public SimpleVo getFixScopeByDimType(DimTypesEnum dimTypeEnum) {
        return fixScopes.get(dimTypeEnum);
    }

    /**
     * Iterates the backing map's own entry set, so removing through this iterator changes the
     * stored scopes.
     */
    public Iterator<Map.Entry<DimTypesEnum, SimpleVo>> iterator() {
        return fixScopes.entrySet().iterator();
    }
    
}
