/*
 * Contract for a permission range strategy: matchItems streams the members a range covers, and
 * buildFilterByScope expresses that scope as a query condition. The two default methods add caches
 * over matchItems keyed by genKey(null), so a range is expanded once per key and later checks read
 * member numbers from a set.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.cache.MemberReader;

public interface IControl {
    
    

	default boolean isMatchPermission(MembBaseItem pitem, Object cpId) {
	    Map<String, Set<Object>> map = ThreadCache.get("matchCache", () -> new HashMap<>());
	    String cacheKey = pitem.genKey(null);
	    // The first call for a key in the thread expands the range and stores only member numbers.
	    if(!map.containsKey(cacheKey)) {
	        Set<Object> ids = new HashSet<>();
	        this.matchItems(pitem,c ->{
	            ids.add(c.number);
	        });
	        map.put(cacheKey, ids);
	    }
	    
	    
	    // Membership is tested by number, so cpId is first resolved to its member. Both ids are
	    // parsed from their string form.
	    String num = MemberReader.findMemberById(
	            Long.parseLong(pitem.getModelId().toString()),
	            pitem.getEntityNum(),
	            Long.parseLong(cpId.toString())
	        ).getNumber();
	    return map.get(cacheKey).contains(num);
	}

	void matchItems(MembBaseItem pitem, Consumer<SimpleItem> c);

	default Set<String> matchItem4UnmodifiableSet(MembBaseItem pitem) {

        // The set is stored unmodifiable so callers cannot alter the cached copy.
        Set<String> sets = PermControlCacheHelper.matchItemSets(pitem, () -> {
            Set<String> members = new HashSet<>(16);
            matchItems(pitem, m -> members.add(m.number));
            return Collections.unmodifiableSet(members);
        });
	    return sets;
	}
	
	QFilter buildFilterByScope(MembBaseItem pitem);
}
