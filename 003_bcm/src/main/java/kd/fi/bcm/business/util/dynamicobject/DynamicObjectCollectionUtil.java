/*
 * Static helpers that turn a collection or array of platform dynamic objects, or selected list
 * rows, into plain Java sets, lists, arrays or maps of field values, primary keys or referenced
 * objects. Each method walks its input once in iteration order and returns a new container, with
 * no state kept between calls.
 */
package kd.fi.bcm.business.util.dynamicobject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DynamicObjectCollectionUtil {
    /**
     * Sets drop duplicates, so rows sharing a value collapse to one entry and order is lost;
     * getLongFieldList keeps both.
     */
    public static Set<Object> getFieldSet(Collection<DynamicObject> doc, String field) {
        Set<Object> set = new HashSet<>(16);
        for (DynamicObject dy : doc) {
            set.add(dy.get(field));
        }
        return set;
    }
    /**
     * Keeps one entry per row in input order, duplicates included.
     */
    public static List<Long> getLongFieldList(Collection<DynamicObject> doc, String field) {
        List<Long> list = new ArrayList<Long>(16);
        for (DynamicObject dy : doc) {
            list.add(dy.getLong(field));
        }
        return list;
    }
    /**
     * Collects each row's "id" read as a Long, deduplicated.
     */
    public static Set<Object> getSets(DynamicObjectCollection doc) {
        Set<Object> set = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            set.add(dy.getLong("id"));
        }
        return set;
    }
    /**
     * Position i of the result matches row i of the collection.
     */
    public static Long[] getPKArray(DynamicObjectCollection doc) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            ids[i] = doc.get(i).getLong("id");
        }
        return ids;
    }
    /**
     * Reads the object's primary key rather than an "id" field; the cast throws ClassCastException
     * if a key is not a Long.
     */
    public static Long[] getPKValue(DynamicObjectCollection doc) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            ids[i] = (Long) doc.get(i).getPkValue();
        }
        return ids;
    }
    public static Long[] getFieldPKArray(DynamicObjectCollection doc, String field) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            // Follows the reference held in field and reads the id of the referenced object, not
            // of the row itself.
            ids[i] = doc.get(i).getDynamicObject(field).getLong("id");
        }
        return ids;
    }
    public static List<Long> getPKList(DynamicObjectCollection doc, String field) {
        List<Long> ids = new ArrayList<Long>(16);
        for (DynamicObject dy : doc) {
            ids.add(dy.getLong(field));
        }
        return ids;
    }
    public static Set<Object> getFieldSet(DynamicObjectCollection doc, String field) {
        Set<Object> set = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            set.add(dy.get(field));
        }
        return set;
    }
    /**
     * A null array yields an empty array; a null element leaves null at its position so indexes
     * still line up with the input.
     */
    public static Long[] getFieldPKArray(DynamicObject[] doc, String field) {
        if (doc == null)
            return new Long[0];
        Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++) {
            if (doc[i] != null)
                ids[i] = doc[i].getLong(field);
        }
        return ids;
    }
    public static Long[] getPKArray(Object[] doc) {
        Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++) {
            ids[i] = ((DynamicObject) doc[i]).getLong("id");
        }
        return ids;
    }
    public static List<DynamicObject> getDynamicObjects(DynamicObjectCollection doc) {
        List<DynamicObject> ls = Lists.newArrayList();
        for (DynamicObject dy : doc) {
            ls.add(dy);
        }
        return ls;
    }
    /**
     * When two objects share a key value, the later one overwrites the earlier.
     */
    public static Map<Object, Object> getMap(String key, String value, DynamicObject[] dys) {
        Map<Object, Object> map = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            map.put(dy.get(key), dy.get(value));
        }
        return map;
    }
    /**
     * Each row's "fbasedataid" object is added and rows where it is null are skipped, so the
     * result can be shorter than the input.
     */
    public static List<DynamicObject> getMultiDynamicObjects(DynamicObjectCollection doc) {
        List<DynamicObject> ls = Lists.newArrayList();
        for (DynamicObject dy : doc) {
            if (dy.get("fbasedataid") != null) {
                ls.add(dy.getDynamicObject("fbasedataid"));
            }
        }
        return ls;
    }
    /**
     * Casts each selected row's primary key to Long; a non-Long key throws ClassCastException.
     */
    public static List<Long> getMultiF7DyIds(ListSelectedRowCollection lsc) {
        List<Long> ls = Lists.newArrayList();
        for (ListSelectedRow listSelectedRow : lsc) {
            ls.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        return ls;
    }
}
