/*
 * Picks the filter for a mapped source item from its scope index, mapping EQUALS, LIKE, RANGE and
 * INCLUDE to their filters. Unknown or other scopes fall back to CQFilter. Each filter is a single
 * shared instance reached through FilterEnum, so repeated calls return the same object.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

public class FilterFactory {
    public static IFilter<String> getFilter(MappedSourceItem srcItem, IIntegrateContext ctx) {
        int scope = srcItem.getScope();
        MapScopeEnum sc = MapScopeEnum.getEnumByindex(scope);
        // An index with no MapScopeEnum entry still gets a filter rather than null.
        if (sc == null)
            return FilterEnum.CQ.supply();
        switch (sc) {
            case EQUALS:
                return FilterEnum.Equals.supply();
            case LIKE:
                return FilterEnum.Like.supply();
            case RANGE:
                return FilterEnum.Betweet.supply();
            case INCLUDE:
                return FilterEnum.Include.supply();
            default:
                return FilterEnum.CQ.supply();
        }
    }

    /**
     * None of the shown filter classes has fields, so one instance of each can serve every item
     * and thread.
     */
    private static final EqualsFilter equals = new EqualsFilter();
    private static final LikeFilter like = new LikeFilter();
    private static final BetweenFilter between = new BetweenFilter();
    private static final IncludeFilter include = new IncludeFilter();
    private final static CQFilter cq = new CQFilter();

    /**
     * Each constant supplies one of the shared instances above; adding a filter kind means adding
     * a field, a constant and a switch case.
     */
    enum FilterEnum {
        Equals {
            @Override
            IFilter<String> supply() {
                return equals;
            }
        },
        Like {
            @Override
            IFilter<String> supply() {
                return like;
            }
        },
        Betweet {
            @Override
            IFilter<String> supply() {
                return between;
            }
        },
        Include {
            @Override
            IFilter<String> supply() {
                return include;
            }
        },
        CQ {
            @Override
            IFilter<String> supply() {
                return cq;
            }
        };

        abstract IFilter<String> supply();
    }
}
