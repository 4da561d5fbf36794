package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * A filter decides whether one mapped source node accepts a compared value. Implementations must
 * tolerate shared concurrent use.
 */
public interface IFilter<T> {
    /**
     * @param item       映射维度的数据节点
     * @param compare    和 MappedSourceItem 比较的值
     * @param ctx        上下文
     * @return is matched
     *
     */
    boolean isMatched(MappedSourceItem item, T compare, IIntegrateContext ctx);
}
