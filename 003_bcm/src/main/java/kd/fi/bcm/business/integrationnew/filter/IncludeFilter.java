/*
 * Matches when the value equals the item's own number or the number of any of its scope items.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

public class IncludeFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        // The compared value must not be null, since equals is called on it.
        if (compare.equals(item.getNumber())) {
            return true;
        }
        // Items without scope items are checked against their own number only.
        if (null != item.getScopeSourceItems()) {
            for (MappedSourceItem src : item.getScopeSourceItems()) {
                if (compare.equals(src.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
