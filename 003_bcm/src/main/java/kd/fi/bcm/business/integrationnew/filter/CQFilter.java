/*
 * Decides whether a value matches a mapped item by looking up member ids for that value in the
 * context cache. It then asks the permission strategy for the item's range whether any of those
 * ids falls within the item.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.Set;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.common.enums.RangeEnum;

public class CQFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        // Without scope items the item itself is tested; otherwise a match on any one scope item
        // is enough.
        if (item.getScopeSourceItems() == null) {
            return isMatchedSingleItem(item, compare, ctx);
        } else {
            return item.getScopeSourceItems().stream().anyMatch((scope) -> {
                RangeEnum range = RangeEnum.getRangeByVal(scope.getScope());
                return isMatchedSingleItem(scope, compare, ctx);
            });
        }
    }

    private boolean isMatchedSingleItem(MappedSourceItem item, String compare, IIntegrateContext ctx) {
        RangeEnum range = RangeEnum.getRangeByVal(item.getScope());
        Set<Long> ids = ctx.getIdsCache().getIds(item.getMappedDim().getNumber(), compare);
        // A value with no cached ids can never match.
        if (ids == null)
            return false;
        // Each id is checked against a MembRangeItem built from the item's entity number, id,
        // number, range and custom flag, and ctx.getModel().p1.
        return ids.stream().anyMatch(id -> (PermControlStrategy.getStrategy(range)
                .isMatchPermission(new MembRangeItem(item.getMappedDim().getEntityNumb(), Long.valueOf(item.getId().toString()), item.getNumber(), range, item.isCustom(),
                        ctx.getModel().p1), id))
        );
    }

}
