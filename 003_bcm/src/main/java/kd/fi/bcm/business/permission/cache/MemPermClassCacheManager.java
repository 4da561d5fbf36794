/*
 * Caches, for one model, which members of each dimension fall into each permission class for the
 * current user. getMemPermClassType fills a dimension's entry on first use. It maps the entity's
 * permission ids to member numbers and caches the result in a concurrent map. Later calls only
 * read that entry. The class keys "1", "2" and "3" are translated to NOPERM, READONLY and
 * READWRITE. The user id is read from RequestContext when a dimension is first loaded, so an
 * instance reflects the user active at that moment.
 */
package kd.fi.bcm.business.permission.cache;

import com.google.common.collect.ArrayListMultimap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class MemPermClassCacheManager implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Dimension number → multimap from permission-class key to member numbers.
     */
    private Map<String, ArrayListMultimap<String, String>> cache;
    private static final Integer MAX_COUNT = 2000;

    private Object modelId;


    public MemPermClassCacheManager(Object modelId) {
        this.modelId = modelId;
        this.cache = new ConcurrentHashMap<>();
    }

    public PermEnum getMemPermClassType(String dimNum, String mNum) {
        PermEnum permEnum = null;
        if (!cache.containsKey(dimNum)) {
            initMemPermClassCache(dimNum);
        }
        ArrayListMultimap<String, String> map = cache.get(dimNum);
        // The order of the checks decides the result: a number listed under both "1" and "3"
        // yields NOPERM. ArrayListMultimap.get returns an empty list for an absent key, so a
        // member found under no key returns null instead of throwing.
        if (map.get("1").contains(mNum)) {
            permEnum = PermEnum.NOPERM;
        } else if (map.get("2").contains(mNum)) {
            permEnum = PermEnum.READONLY;
        } else if (map.get("3").contains(mNum)) {
            permEnum = PermEnum.READWRITE;
        }
        return permEnum;
    }

    private void initMemPermClassCache(String dimNum) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, dimNum);
        ArrayListMultimap<String, String> tempMap = ArrayListMultimap.create();
        // An entity without a share field gets an empty map cached, so later lookups on this
        // dimension return null without reloading.
        if(!DataEntityUtils.isIncludeShareField(entityName )){
            cache.put(dimNum, tempMap);
            return;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, String.valueOf(modelId), RequestContext.get().getUserId());
        for (String key : map.keySet()) {
            List<Long> ids = map.get(key);
            if(CollectionUtils.isEmpty(ids)){
            	continue;
            } 
            for (Long id : ids) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelNumber, entityName, id);
                // Ids that no longer resolve to a member are skipped, and so are shared members.
                // Only the numbers of the remaining members are stored.
                if (Objects.isNull(member) || Objects.equals(member, IDNumberTreeNode.NotFoundTreeNode)) continue;
                if (member.isShare()) continue;
                tempMap.put(key, member.getNumber());
            }
        }
        cache.put(dimNum, tempMap);
    }

    /**
     * Independent of the cache: it reads the membermodel of the model's bcm_dimension row with
     * this number, and returns "" when there is no such row.
     */
    public String getEntityName(String dimNum) {
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.add("number", "=", dimNum);
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "membermodel", range.toArray());
        return object == null ? "" : object.getString("membermodel");
    }

}
