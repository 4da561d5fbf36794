/*
 * Per-thread memo reached through static methods that work on the current thread's instance.
 * Loader results are stored under three, four or five keys in nested HashMaps, and each value is
 * computed once on first miss. Member nodes are cached per model and dimension, by id and by
 * number, and a miss falls back to MemberReader. Because each thread has its own instance, the
 * maps carry no locking.
 */
package kd.fi.bcm.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheLoader;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class BcmThreadCache implements AutoCloseable {
    /**
     * Created with BcmThreadCache::new as its factory, so current() yields the instance bound to
     * the calling thread.
     */
    private final static ThreadLocal<BcmThreadCache> btc = ThreadLocals.create(BcmThreadCache::new);

    /**
     * Model number, then dimension number, then member id, leading to the node; numberToMemNodes
     * has the same shape keyed by member number.
     */
    private Map<String /*modelNum*/, Map<String/*dimNum*/, Map<Long/*id*/, IDNumberTreeNode>>> memNodes = new HashMap();

    private Map<String /*modelNum*/, Map<String/*dimNum*/, Map<String /*memNumber*/, IDNumberTreeNode>>> numberToMemNodes = new HashMap();

    /**
     * The three-, four- and five-key paths each use their own root map, so equal leading keys
     * under different key counts never share entries.
     */
    private Map<Object, Map<Object, Map<Object, Object>>> threeLevel = new HashMap();

    private Map<Object, Map<Object, Map<Object, Map<Object, Object>>>> fourLevel = new HashMap<>();

    private Map<Object, Map<Object, Map<Object, Map<Object, Map<Object, Object>>>>> fiveLevel = new HashMap<>();

    public BcmThreadCache() {
    }

    public static BcmThreadCache current() {
        return btc.get();
    }


    /**
     * Intermediate maps are made on demand. If the loader returns null, HashMap.computeIfAbsent
     * stores nothing, so the loader runs again on the next call.
     */
    public static <T> T get(Object key1, Object key2, Object key3, CacheLoader<T> loader) {
        Map<Object, Map<Object, Object>> map2 = current().threeLevel.computeIfAbsent(key1, k -> new HashMap<>());
        Map<Object, Object> map1 = map2.computeIfAbsent(key2, k -> new HashMap<>());
        return (T) map1.computeIfAbsent(key3, k -> loader.load());
    }

    public static <T> T get(Object key1, Object key2, Object key3, Object key4, CacheLoader<T> loader) {
        Map<Object, Map<Object, Map<Object, Object>>> map3 = current().fourLevel.computeIfAbsent(key1, k -> new HashMap<>());
        Map<Object, Map<Object, Object>> map2 = map3.computeIfAbsent(key2, k -> new HashMap<>());
        Map<Object, Object> map1 = map2.computeIfAbsent(key3, k -> new HashMap<>());
        return (T) map1.computeIfAbsent(key4, k -> loader.load());
    }

    public static <T> T get(Object key1, Object key2, Object key3, Object key4, Object key5, CacheLoader<T> loader) {
        Map<Object, Map<Object, Map<Object, Map<Object, Object>>>> map4 = current().fiveLevel.computeIfAbsent(key1, k -> new HashMap<>());
        Map<Object, Map<Object, Map<Object, Object>>> map3 = map4.computeIfAbsent(key2, k -> new HashMap<>());
        Map<Object, Map<Object, Object>> map2 = map3.computeIfAbsent(key3, k -> new HashMap<>());
        Map<Object, Object> map1 = map2.computeIfAbsent(key4, k -> new HashMap<>());
        return (T) map1.computeIfAbsent(key5, k -> loader.load());
    }

    /**
     * The dimension number is turned into an entity number via DimEntityNumEnum before the lookup,
     * while findMemberByNum passes dimNumber unchanged; a null result is not cached.
     */
    public static IDNumberTreeNode findNodeById(String modelNum, String dimnum, long id) {
        Map<String/*dimNum*/, Map<Long/*id*/, IDNumberTreeNode>> mnodes = current().memNodes.computeIfAbsent(modelNum, k -> new HashMap<>());
        Map<Long, IDNumberTreeNode> nodes = mnodes.computeIfAbsent(dimnum, k -> new HashMap<>());
        return nodes.computeIfAbsent(id, k -> {
            return MemberReader.findMemberById(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimnum), id);
        });
    }

    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNumber, String memNum) {
        Map<String/*dimNum*/, Map<String/*memNum*/, IDNumberTreeNode>> mnodes = current().numberToMemNodes.computeIfAbsent(modelNum, k -> new HashMap<>());
        Map<String, IDNumberTreeNode> nodes = mnodes.computeIfAbsent(dimNumber, k -> new HashMap<>());
        return nodes.computeIfAbsent(memNum, k -> {
            return MemberReader.findMemberByNumber(modelNum, dimNumber, memNum);
        });
    }

    /**
     * Drops the member maps and the four- and five-key maps so their contents can be collected.
     */
    public void close() throws Exception {
        memNodes = null;
        numberToMemNodes = null;
        fourLevel = null;
        fiveLevel = null;
    }

}
