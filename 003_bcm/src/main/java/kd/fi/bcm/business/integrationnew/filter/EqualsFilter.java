/*
 * Exact, case-sensitive match of the item number against the compared value; a null value yields
 * false.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

public class EqualsFilter implements IFilter<String> {
    @Override
    public boolean isMatched(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        return item.getNumber().equals(compare);
    }
}
