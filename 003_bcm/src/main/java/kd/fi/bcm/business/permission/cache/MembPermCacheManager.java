/*
 * Keeps one MembPermCacheItem per dimension number for a single model. Each item is created lazily
 * on the first permission lookup for its dimension, and the lookup is delegated to it.
 * getMembPermInfo instead rebuilds the dimension's item and reduces it to an id set plus a flag
 * telling how to read that set.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 按维度缓存模型的成员权控
 */
public class MembPermCacheManager implements Serializable {
    public final static String DIM_NUMBER_PREFIX = "dimnum_";
    private static final long serialVersionUID = 1L;
    /**
     * Concurrent map keyed by dimension number. Two threads missing the same key may both build an
     * item, and the last put wins.
     */
    private Map<String, MembPermCacheItem> cache;
    private Object modelId;

    public MembPermCacheManager(Object modelId){
        this.modelId =  modelId;
        this.cache =  new ConcurrentHashMap<String, MembPermCacheItem>();
    }
    public PermEnum getMembPermControlType(String dimNum, String mNum){
        if (!this.cache.containsKey(dimNum)){
            initMembPermCache(dimNum);
        }
        return this.cache.get(dimNum).getMembPermControlType(dimNum, mNum);
    }

    /**
     * 获取权控，没有配置的member会返回null
     *
     * @param dimNum
     * @param mNum
     * @return
     */
    public PermEnum getMemPermControlTypeAllowNull(String dimNum, String mNum) {
        if (!cache.containsKey(dimNum)) {
            initMembPermCache(dimNum);
        }
        return cache.get(dimNum).getMemPermControlTypeAllowNull(dimNum, mNum);
    }

    public PermEnum getMemDefaultPermType(String dimNum, String mNum){
        // Works only for a dimension already loaded by a lookup or by getMembPermInfo; otherwise
        // get returns null here.
        return this.cache.get(dimNum).getDimDefaultPermType();
    }

    private void initMembPermCache(String dimNum){
        MembPermCacheItem ref = new MembPermCacheItem(modelId, getDimId(dimNum));
        cache.put(dimNum, ref);
    }

    private Object getDimId(String dimNum){
        // The model id must parse as a long.
        return MemberReader.getDimensionIdByNum(Long.parseLong(modelId.toString()), dimNum);
    }

    public Map<String, MembPermCacheItem> getCache() {
        return cache;
    }

    public Object getModelId() {
        return modelId;
    }

    public Pair<Integer, Set<Long>> getMembPermInfo(String dimMem){
        // Always rebuilds the item and replaces any cached one, so the summary reflects freshly
        // loaded records.
        this.initMembPermCache(dimMem);
        PermEnum dimDefaultPermType = this.cache.get(dimMem).getDimDefaultPermType();
        Set<Long> hasPermIds = new HashSet<>(), noPermIds = new HashSet<>();
        List<MembPermItem> membHasPermItems = this.cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.READONLY);
        membHasPermItems.addAll(this.cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.READWRITE));
        List<MembPermItem> membNoPermItems = this.cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.NOPERM);
        // Example: with default NOPERM, a READWRITE item covering members 1, 2 and 3 plus a NOPERM
        // item covering 2 give (0, {1, 3}). With any other default the same items give (1, {2}).
        // Flag 0 means the set lists permitted members; flag 1 means it lists denied ones.
        if (PermEnum.NOPERM == dimDefaultPermType){
            collectRangeMemb(hasPermIds, membHasPermItems);
        }
        collectRangeMemb(noPermIds, membNoPermItems);
        if (PermEnum.NOPERM == dimDefaultPermType){
            hasPermIds.removeAll(noPermIds);
            return Pair.onePair(0, hasPermIds);
        }
        return Pair.onePair(1, noPermIds);
    }

    private void collectRangeMemb(Set<Long> contain, List<MembPermItem> MembPermItemList){
        MembPermItemList.forEach(e->{
            // Adds the id of every member the item's range matches; each id must parse as a long.
            e.matchItems(item-> contain.add(Long.parseLong(item.id.toString())));
        });
    }

}
