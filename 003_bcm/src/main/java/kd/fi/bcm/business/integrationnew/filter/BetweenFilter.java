/*
 * Tests whether a value lies within the number range given by the item's first and last scope
 * items, inclusive at both ends.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

public class BetweenFilter implements IFilter<String> {
    @Override
    public boolean isMatched(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        String big = item.getScopeSourceItems().first().getNumber();
        String small = item.getScopeSourceItems().last().getNumber();
        // Comparison is lexicographic, so with ends "500" and "100" the value "300" matches, but
        // "99" does not.
        if (big.compareTo(small) < 0) {
            String temp = small;
            small = big;
            big = temp;
        }
        return big.compareTo(compare) >= 0 && small.compareTo(compare) <= 0;
    }
}
