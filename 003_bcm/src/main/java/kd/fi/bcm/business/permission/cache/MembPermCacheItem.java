/*
 * Builds and caches one user's member permissions for a single dimension of a model. Construction
 * loads permission records, either from the thread cache or through MemberPermSpreadLogic. It
 * turns each record into a MembPermItem in a sorted set, fills in long numbers for non-custom
 * members, and reads the dimension's default permission. A lookup resolves the member number to an
 * id and tests items in the order no-permission, read-only, read-write through the
 * PermControlStrategy for each item's range. The answer is then memoized per member number. Member
 * ids resolved on one thread are shared by every instance on that thread through a static
 * thread-local map.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class MembPermCacheItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public final static String DIM_PERM_CACHE_FREFIX = "dimperm_";

    /**
     * Answers are keyed by member number only. The manager keeps one instance per dimension, so
     * the dimension number passed to the lookups is not part of the key.
     */
    private Map<String, PermInfo<String>> cache;

    /**
     * Items are ordered and deduplicated by MembPermItem's sort key; when two records produce the
     * same key, the set keeps the one added first.
     */
    private MembPermItemList perms = new MembPermItemList();

    private PermEnum dimDefaultPermType;

    private static ThreadLocal<Map<String, Long>> memberCache = ThreadLocal.withInitial(WeakHashMap::new);

    public MembPermCacheItem(Object modelId, Object dimId) {
        // The current request's user id must parse as a long.
        this(modelId, dimId, Long.parseLong(RequestContext.get().getUserId()));
    }

    public MembPermCacheItem(Object modelId, Object dimId, long userId) {
        cache = new HashMap<String, PermInfo<String>>();
        autowireHasDispPerm(modelId, dimId, userId);
    }

    // 根据维度获取权限项
    private void autowireHasDispPerm(Object modelId, Object dimId, long userId) {
        MemberPermSpreadLogic logic = new MemberPermSpreadLogic();
        DynamicObject[] disp = null;
        // A list stored under dimperm_ plus the dimension id is used instead of querying records
        // for userId.
        List<DynamicObject> ps = (List<DynamicObject>) ThreadCache.get(DIM_PERM_CACHE_FREFIX + dimId);
        if (ps != null) {
            disp = ps.toArray(new DynamicObject[0]);
        }
        if (disp == null) {
            disp = logic.getUserDispPerms(dimId, userId);
        }

        Arrays.asList(disp).forEach(p -> {
            boolean isCus = p.getBoolean("iscustomprop");
            // The long number comes from the record only for custom-property members; other
            // members get theirs from initLongNumber. The record's membertype value becomes the
            // item's entity number.
            perms.add(new MembPermItem(p.getString("membertype"), p.getLong("member.id"), isCus ? p.getString("member.longnumber") : null,
                    p.getString("member.number"), RangeEnum.getRangeByVal(p.getInt("range")), PermEnum.getPermTypeByVal(p.getInt("permission")),
                    isCus, modelId));
        });
        // This must run after every item is added, because it batches all their ids into one
        // query.
        initLongNumber();
        // Both ids must parse as longs.
        dimDefaultPermType = PermEnum.getPermTypeByVal(logic.getDefaultPermValue(Long.parseLong(modelId.toString()),
                Long.parseLong(dimId.toString())));
    }

    private void initLongNumber() {
        List<Object> mIds = new ArrayList<>();
        perms.iterator().forEachRemaining(p -> {
            if (!p.isCustom()) {
                mIds.add(p.getmId());
            }
        });

        if (!mIds.isEmpty()) {
            // All non-custom ids are loaded in one query against the entity number of the first
            // item in the set's order.
            Map<Object, DynamicObject> collMap = BusinessDataServiceHelper.loadFromCache(perms.first().getEntityNum(),
                    "id,longnumber", new QFilter[]{new QFilter("id", "in", mIds.toArray())});
            Map<Object, String> map = new HashMap<Object, String>();
            collMap.forEach((k, v) -> map.put(v.get("id"), v.getString("longnumber")));
            perms.iterator().forEachRemaining(p -> {
                if (!p.isCustom()) {
                    // A member missing from the query result gets a null long number.
                    p.setLongNumber(map.get(p.getmId()));
                }
            });
        }
    }

    public PermEnum getDimDefaultPermType() {
        return dimDefaultPermType;
    }

    public PermEnum getMembPermControlType(String dimNum, String mNum) {
        // A cached answer, including a dimension default stored earlier, is returned without
        // evaluating items again.
        PermInfo<String> permInfo = cache.get(mNum);
        if (null != permInfo) {
            return permInfo.permType;
        }
        // 无权限》只读》可编辑
        PermEnum type = handlePermControl(dimNum, mNum, PermEnum.NOPERM, PermEnum.READONLY, PermEnum.READWRITE);
        // Example: a member matched by no item, in a dimension whose default is READONLY, gets
        // READONLY, and that value is cached like a matched result.
        if (type == null) {
            // 没有权控配置的情况，取维度默认值
            type = dimDefaultPermType;
        }
        cache.put(mNum, new PermInfo<String>(mNum, type));
        return type;
    }

    public PermEnum getMemPermControlTypeAllowNull(String dimNum, String mNum) {
        PermInfo<String> permInfo = cache.get(mNum);
        if (null != permInfo) {
            return permInfo.permType;
        }
        // 无权限》只读》可编辑
        PermEnum type = handlePermControl(dimNum, mNum, PermEnum.NOPERM, PermEnum.READONLY, PermEnum.READWRITE);
        // Null results are not cached, so an unconfigured member is evaluated again on every call.
        if (type != null) {
            cache.put(mNum, new PermInfo<String>(mNum, type));
        }
        return type;
    }

    /**
     * 权控控制
     *  按权限类型依次匹配，只要有一个权控项满足匹配就返回该权限类型
     *
     * @param dimnum
     * @param mNum
     * @param permTypes
     * @return
     */
    private PermEnum handlePermControl(String dimnum, String mNum, PermEnum... permTypes) {
        // The outer loop sets precedence: a matching NOPERM item wins even when a READWRITE item
        // also matches. Within one type, items are tried in the set's sort order.
        for (PermEnum type: permTypes) {
            for (MembPermItem item: perms.searchPermItemByPermType(type)) {
                // The member id is resolved per item because the lookup depends on the item's
                // entity number and model id. The strategy for the item's range then decides
                // whether that id falls under the item.
                if (PermControlStrategy.getStrategy(item.getRange()).isMatchPermission(item, getIdByNumber(dimnum, mNum, item))) {
                    return item.getPermType();
                }
            }
        }
        return null;
    }

    /**
     * 根据维度编码、成员编码和权控项的实体编码返回对应的成员ID
     *
     * @param dimnum
     * @param number
     * @param item
     * @return
     */
    private Long getIdByNumber(String dimnum, String number, MembPermItem item) {
        // Key concatenates entity number, model id, dimension number and member number, so the same
        // number in different entities, models or dimensions resolves separately.
        return memberCache.get().computeIfAbsent(item.getEntityNum() + "|" + item.getModelId() + "|" + dimnum + "|" + number, key -> {
            try {
                // 自定义属性
                if (item.isCustom()) {
                    // Custom-property values are looked up by number within the dimension's id in
                    // the item's entity. The model id must be a Long for this cast.
                    long dimId = MemberReader.getDimensionIdByNum((Long) item.getModelId(), dimnum);
                    QFBuilder qf = new QFBuilder().add("number", "=", number).add("dimension.id", "=", dimId);
                    return BusinessDataServiceHelper.loadSingleFromCache(item.getEntityNum(), "id", qf.toArray()).getLong("id");
                } else {
                    // Ordinary members are found by model number, dimension number and member
                    // number.
                    return MemberReader.findMemberByNumber(MemberReader.findModelNumberById(item.getModelId()), dimnum, number)
                            .getId();
                }
            } catch (Throwable t) {
                // Any failure, including a null lookup result being dereferenced, becomes a
                // RuntimeException carrying the item's text and the original stack trace. Nothing
                // is stored for that key.
                throw new RuntimeException(String.format("item:%s\n%s", item.toString(), ThrowableHelper.toString(t)));
            }
        });
    }

    /**
     * A memoized result. Equality and hash use only the key, so two entries for the same member
     * number are equal whatever their permission.
     */
    static class PermInfo<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        private T key;
        private PermEnum permType = PermEnum.READWRITE;

        PermInfo(T key, PermEnum permType) {
            this.key = key;
            this.permType = permType;
        }
        @Override
        public int hashCode(){
            return key.hashCode();
        }
        @Override
        public boolean equals(Object t){
            if(t==null) return false;
            PermInfo p = (PermInfo) t;
            return key.equals(p.key);
        }
    }

    public MembPermItemList getPerms() {
        // Returns the live set, so items changed here affect only members not yet memoized.
        return perms;
    }
}
