/*
 * Loads a dimension's or entity's members on first request and answers field lookups from memory
 * afterwards. Each dimension is loaded once, in one of two modes. In number mode, rows go into a
 * shared result list and indexMap maps each number, or the configured customKey, to its list
 * index. In id mode, rows go into idresult keyed by member id. Filters, select fields, long number
 * and key options must be set before a dimension is first read, because an existing indexMap entry
 * prevents any reload.
 */
package kd.fi.bcm.business.dimension.data;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class MemberMsgCache {
    /**
     * Per dimension or entity, maps a member key to its position in result; an empty map marks a
     * dimension loaded in id mode.
     */
    private Map<String, Map<String, Integer>> indexMap;
    /**
     * One list shared by every dimension loaded in number mode, so indexes keep growing across
     * dimensions.
     */
    private List<Map<String, Object>> result;
    private long modelId;
    /**
     * Per dimension, field names mapped to sets of allowed values, turned into "in" conditions by
     * getFilter.
     */
    private Map<String, Multimap<String, Object>> filter;
    private Map<Long, Map<String, Object>> idresult;
    private boolean isIdAsKey;
    private boolean needLongNumber;
    private String customKey;
    private Map<String, String> selectfiled;
    private Map<String, QFilter> customFilters;

    public MemberMsgCache(long modelId) {
        this.modelId = modelId;
        indexMap = new HashMap<>();
        filter = new HashMap<>();
        idresult = new HashMap<>();
        selectfiled = new HashMap<>();
        customFilters = new HashMap<>();
    }

    public void setNeedLongNumber(boolean needLongNumber) {
        this.needLongNumber = needLongNumber;
    }

    public void setIdAsKey(boolean idAsKey) {
        this.isIdAsKey = idAsKey;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    /**
     * Returns "" when the key is not present; the key is a number unless customKey was set before
     * loading.
     */
    public Object getMsg(String dimNum, String key, String filed) {
        cacheDimMem(dimNum);
        Map<String, Integer> map = getMap(dimNum);
        Object o = map.get(key);
        if (o != null) {
            Map<String, Object> msg = result.get((int) o);
            return msg.get(filed);
        }
        return "";
    }

    public Object getMsg(String dimNum, long id, String filed) {
        // Switches the whole instance to id mode for good, so dimensions loaded later are keyed by
        // id too.
        isIdAsKey = true;
        cacheDimMem(dimNum);
        Map<String, Object> map = idresult.get(id);
        if (map != null) {
            return map.get(filed);
        }
        return "";
    }

    /**
     * Loads an arbitrary entity without any model filter, under the same indexMap namespace as
     * dimension numbers, so an entity name must not clash with a dimension number.
     */
    public void cacheOthersDimMem(String entity, Object ssid) {
        Object mapObj = getMap(entity);
        if (result == null) {
            result = new ArrayList<>();
        }
        // New rows are appended after those of earlier loads; for example if three rows are
        // already cached, this entity's first row gets index 3.
        int index = result.size();
        if (mapObj == null) {
            Map<String, Integer> map = new HashMap<>();
            QFilter qf = QFilter.of("1 = ?", new Object[] { 1 });
            QFilter customFilter = getFilter(true, entity);
            // The ssid condition is added only when the entity has an ssid field and a value was
            // given; otherwise every row passing the other filters is loaded.
            if (EntityMetadataCache.getDataEntityType(entity).getAllFields().get("ssid") != null && ssid != null){
                qf.and(QFilter.of("ssid = ?", new Object[] {ssid}));
            }
            if (customFilter != null) {
                qf.and(customFilter);
            }
            String select = isIdAsKey ? "id,number,name" : "number,name";
            if (needLongNumber) {
                select = select + ",longnumber";
            }
            Map<Object,DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(entity, select, new QFilter[] { qf });
            // In id mode only name and number are kept, with no longnumber even when it was
            // selected.
            if (isIdAsKey) {
                if (doc != null)  {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        msg.put("name", obj.getString("name"));
                        msg.put("number", obj.getString("number"));
                        idresult.put(obj.getLong("id"), msg);
                    }
                    indexMap.put(entity, new HashMap<>());
                }
            } else {
                if (doc != null)  {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        map.put(obj.getString("number"), index);
                        msg.put("name", obj.getString("name"));
                        msg.put("number", obj.getString("number"));
                        result.add(msg);
                        index++;
                    }
                }
                indexMap.put(entity, map);


            }

        }

    }

    /**
     * Loads the members of one dimension of this model from its entity, applying the multimap
     * filters, any custom QFilter and any overriding select list.
     */
    private void cacheDimMem(String dimNum) {
        Object mapObj = getMap(dimNum);
        if (result == null) {
            result = new ArrayList<>();
        }
        int index = result.size();
        if (mapObj == null) {
            Map<String, Integer> map = new HashMap<>();
            QFilter qf = QFilter.of("model = ? and dimension.number = ?", new Object[] { modelId, dimNum });
            QFilter customFilter = getFilter(false, dimNum);
            if (customFilter != null) {
                qf.and(customFilter);
            }
            QFilter qFilter = customFilters.get(dimNum);
            if(null != qFilter){
                qf.and(qFilter);
            }
            String select = isIdAsKey ? "id,number,name" : "number,name";
            if (selectfiled.get(dimNum) != null) {
                // An override replaces the default columns completely; in id mode it has to
                // include id because rows are stored by getLong("id").
                select = selectfiled.get(dimNum);
            }
            if (needLongNumber) {
                select = select + ",longnumber";
            }
            Map<Object,DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum), select, new QFilter[] { qf });
            if (isIdAsKey) {
                if (doc != null)  {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        // Stores every selected column, with id as a long and every other column
                        // as a string.
                        for (String filed : select.split(",")) {
                            if ("id".equals(filed)) {
                                msg.put(filed, obj.getLong(filed));
                            } else {
                                msg.put(filed, obj.getString(filed));
                            }
                        }
                        if (needLongNumber) {
                            msg.put("longnumber", obj.getString("longnumber"));
                        }
                        idresult.put(obj.getLong("id"), msg);
                    }
                    indexMap.put(dimNum, new HashMap<>());
                }
            } else {
                if (doc != null) {
                    for (DynamicObject obj : doc.values()) {
                        Map<String, Object> msg = new HashMap<>();
                        if (customKey != null) {
                            // With a custom key, rows sharing a value overwrite each other's
                            // index, and the last row read wins.
                            map.put(obj.getString(customKey), index);
                        } else {
                            map.put(obj.getString("number"), index);
                        }

                        for (String filed : select.split(",")) {
                            if ("id".equals(filed)) {
                                msg.put(filed, obj.getLong(filed));
                            } else {
                                msg.put(filed, obj.getString(filed));
                            }
                        }
                        if (needLongNumber) {
                            msg.put("longnumber", obj.getString("longnumber"));
                        }
                        result.add(msg);
                        index++;
                    }
                }
                indexMap.put(dimNum, map);
            }
        }

    }

    private Map<String, Integer> getMap(String dimNum) {
        return indexMap.get(dimNum);
    }

    /**
     * Builds an AND of "in" conditions, one per field, starting from an always-true "1 = 1" so
     * that any number of fields can be added.
     */
    private QFilter getFilter(boolean isOthers, String dimNumn) {
        Multimap<String, Object> fils = filter.get(dimNumn);
        if (null != fils) {
            QFilter qf = new QFilter("1", "=", 1);
            for (String filed : fils.keySet()) {
                // A field with more than 100 values is left out, so its values do not restrict the
                // query at all.
                if (fils.get(filed).size() <= 100) {
                    if ("id".equals(filed)) {
                        // Only other entities whose primary key is a String keep raw id values; in
                        // every other case the ids are parsed as longs, and a non-numeric value
                        // throws NumberFormatException.
                        if (isOthers && EntityMetadataCache.getDataEntityType(dimNumn).getPrimaryKey().getPropertyType() == String.class) {
                            qf.and(filed, "in", fils.get(filed));
                        } else {
                            List<Long> params = new ArrayList<>();
                            fils.get(filed).forEach(m -> {
                                params.add(Long.parseLong(m.toString()));
                                qf.and(filed, "in", params);
                            });
                        }

                    } else {
                        qf.and(filed, "in", fils.get(filed));
                    }

                }

            }

            return qf;
        }

        return null;
    }

    /**
     * Values for a field accumulate across calls; the HashMultimap drops a repeated value.
     */
    public void setFilter(String dimNum, String filed, Object value) {

        if(!filter.containsKey(dimNum)){
            Multimap<String, Object> map = HashMultimap.create();
            filter.put(dimNum, map);
        }
        Multimap<String, Object> mulMap = filter.get(dimNum);
        mulMap.put(filed,value);
    }

    /**
     * Later filters for the same dimension are ANDed onto the first filter object stored, not kept
     * separately.
     */
    public void addCustomFilter(String dimNum, QFilter filter) {

        if(!customFilters.containsKey(dimNum)){
            customFilters.put(dimNum, filter);
        }else {
            customFilters.get(dimNum).and(filter);
        }
    }

    /**
     * Replaces any earlier select list for the dimension; it takes effect only if set before that
     * dimension is first loaded.
     */
    public void setSelectfiled(String dimNum, String selects) {
        this.selectfiled.put(dimNum, selects);
    }

    public long getModelId(){
        return modelId;
    }
}
