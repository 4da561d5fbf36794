/*
 * Prefix match: item number "1001" matches value "100101" but not "1002"; a null value never
 * matches.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

public class LikeFilter implements IFilter<String> {
    @Override
    public boolean isMatched(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        return compare != null && compare.startsWith(item.getNumber());
    }
}
