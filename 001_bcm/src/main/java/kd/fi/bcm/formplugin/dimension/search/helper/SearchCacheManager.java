/*
 * Keeps DimensionMemberSearch objects in one static Guava cache shared by every
 * SearchCacheManager, so a search started in one request can be resumed in the next. The cache
 * holds at most 200 searches and drops one after 30 minutes without access.
 */
package kd.fi.bcm.formplugin.dimension.search.helper;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;

/**
 * Member searches kept between requests, so repeated searches step through the same matches.
 */
public class SearchCacheManager {

    private static final Cache<String, DimensionMemberSearch> DIMENSION_MEMBER_SEARCH = CacheBuilder.newBuilder()
            .maximumSize(200).expireAfterAccess(30, TimeUnit.MINUTES).build();

    public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
        return DIMENSION_MEMBER_SEARCH;
    }

    /**
     * Clears every cached search, not only those of one form.
     */
    public void clearDimensionMemberSearch() {
        DIMENSION_MEMBER_SEARCH.invalidateAll();
    }
}
