/*
 * Stores a user's permission classification of dimension members in the page cache as JSON of a
 * multimap from a data-type index to member ids, built by PermClassEntityHelper. One pair of
 * methods keys it per entity as permClass_ plus the entity name. Another pair uses the single key
 * permClass, which a later cachePermission call for another entity overwrites. Reads must follow a
 * cache call; with nothing cached they return an empty list. getPermissionIds reads the shared key
 * and removes no-permission members together with all their descendants.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class PermClassCache {

    public static String getPermissionKey(String entityName) {
        return "permClass_" + entityName;
    }

    public static boolean isExistsPermClassCache(IPageCache pageCache, String entityName) {
        return !StringUtils.isEmpty(pageCache.get(getPermissionKey(entityName)));
    }

    public static List<Long> getPermissionMap(IPageCache pageCache, String entityName, DataTypeEnum dataTypeEnum) {
        String permJson = pageCache.get(getPermissionKey(entityName));
        if (StringUtils.isEmpty(permJson)) {
            return new ArrayList<>();
        }
        ArrayListMultimap<String, Long> permissionMap = (ArrayListMultimap<String, Long>) ObjectSerialUtil.parseObject(permJson, ArrayListMultimap.class);
        // Falls back to a fresh list if the lookup yields null, so callers can iterate without a
        // null check.
        return permissionMap.get(dataTypeEnum.getIndex()) != null ? permissionMap.get(dataTypeEnum.getIndex()) : new ArrayList<>(16);
    }

    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId) {
        cacheNewPermission(pageCache, entityName, modelId, RequestContext.get().getUserId());
    }

    public static void cacheNewPermission(IPageCache pageCache, String entityName, String modelId,
                                          String userId) {
        // An empty modelId skips loading and leaves any earlier cached entry in place.
        if (!StringUtils.isEmpty(modelId)) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
            String json = ObjectSerialUtil.toJson(permissionMap);
            pageCache.put(getPermissionKey(entityName), json);
        }
    }

    public static void removePermissionCache(IPageCache pageCache, String entityName) {
        // A null page cache or an empty name is ignored rather than raising an error.
        if (pageCache != null && StringUtils.isNotEmpty(entityName)) {
            pageCache.remove(getPermissionKey(entityName));
        }
    }

    public static List<Long> getPermissionMap(IPageCache pageCache, String perm) {
        String key = "permClass";
        String permJson = pageCache.get(key);
        if (StringUtils.isEmpty(permJson)) {
            return new ArrayList<>();
        }
        ArrayListMultimap<String, Long> permissionMap = (ArrayListMultimap<String, Long>) ObjectSerialUtil.parseObject(permJson, ArrayListMultimap.class);
        // Unlike the per-entity reader, this returns the map's lookup as is, with no null
        // fallback.
        return permissionMap.get(perm);
    }

    public static void cachePermission(IPageCache pageCache, String entityName, String modelId) {
        String key = "permClass";
        String permclassCache = pageCache.get(key);
        if (!StringUtils.isEmpty(modelId)) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap(entityName, modelId, RequestContext.get().getUserId());
            String json = ObjectSerialUtil.toJson(permissionMap);
            pageCache.put(key, json);
        }
    }

    public static Set<Long> getPermissionIds(IPageCache pageCache, Collection<DynamicObject> colls) {
        // Indexes each object's id under its parent id so subtrees can be walked without further
        // queries.
        ArrayListMultimap<Long, Long> parentMap = ArrayListMultimap.create();
        Set<Long> all = new HashSet<>(colls.size());
        for (DynamicObject coll : colls) {
            parentMap.put(coll.getLong("parent.id"), coll.getLong("id"));
            all.add(coll.getLong("id"));
        }
        List<Long> noPerms = getPermissionMap(pageCache, DataTypeEnum.NO.getIndex());
        if (!CollectionUtils.isEmpty(noPerms)) {
            Set<Long> noPermIds = new HashSet<>();
            // Entries whose text is "0" are skipped, so they remove no subtree.
            for (Object noPerm : noPerms) {
                if (noPerm != null && noPerm.toString().equals("0"))
                    continue;
                getChildrenIds(parentMap, LongUtil.toLong(noPerm), noPermIds);
            }
            // Example: objects 1 (parent 0), 2 (parent 1), 3 (parent 2) and 4 (parent 0) with the
            // no-permission list [2] give the removal set {2, 3} and the result {1, 4}.
            all.removeAll(noPermIds);
        }
        return all;
    }

    /**
     * Adds id and, depth first, every id reachable below it through parentMap; an id with no
     * children ends that branch of the recursion.
     */
    private static void getChildrenIds(ArrayListMultimap<Long, Long> parentMap, Long id, Set<Long> child) {
        child.add(id);
        if (!CollectionUtils.isEmpty(parentMap.get(id))) {
            List<Long> ids = parentMap.get(id);
            for (Object temp : ids) {
                getChildrenIds(parentMap, LongUtil.toLong(temp), child);
            }
        }
    }
}
