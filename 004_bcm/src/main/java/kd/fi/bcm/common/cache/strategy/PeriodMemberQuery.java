/*
 * Loads the period member tree, adding eight period fields, such as isadjust, useyear and the
 * effective and expiry month and day, as node properties.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

/**
 * description: 期间 ids
 **/
public class PeriodMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("isadjust", "lastperiod", "useyear", "relatednumber", "effmonth", "effday", "expmonth", "expday");
    }

    @Override
    public String getEntityName() {
        return "bcm_periodmembertree";
    }
}
