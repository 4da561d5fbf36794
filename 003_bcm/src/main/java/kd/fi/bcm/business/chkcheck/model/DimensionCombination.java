/*
 * Builds the ordered dimension-to-member key for one model. The constructor loads the model's
 * dimensions in dseq order and records which ones map to a storage field and what their None
 * member is called. It also pre-fills dim1 to dim6 with "none". putAll, which packageDimCombine
 * uses, rewrites mapped dimensions to their field names and None members to "none" before storing.
 * getDimensionCombineStr renders the non-null entries in insertion order.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DimensionCombination extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> mapped = new HashMap<>();
    private HashMap<String, String> noneMem = new HashMap<>();

    public DimensionCombination(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        // The query result is cached per thread under a key that includes modelId.
        DynamicObjectCollection dys = ThreadCache
                .get("DimensionCombination_" + modelId,
                        () -> QueryServiceHelper.query("bcm_dimension",
                                "number,dseq,fieldmapped,shortnumber",
                                new QFilter[]{filter}, "dseq"));
        for (DynamicObject dy : dys) {
            String fieldmap = dy.getString("fieldmapped");
            String number = dy.getString("number");
            if (StringUtils.isNotEmpty(fieldmap)) {
                mapped.put(number, dy.getString("fieldmapped"));
                noneMem.put(number, dy.getString("shortnumber") + "None");
            } else {
                // Unmapped dimensions are inserted with null. They hold their dseq position but
                // stay out of the combination string until a value arrives.
                this.put(number, null);
            }
        }

        this.put("dim1", "none");
        this.put("dim2", "none");
        this.put("dim3", "none");
        this.put("dim4", "none");
        this.put("dim5", "none");
        this.put("dim6", "none");
    }

    public void packageDimCombine(Map<String, String> dimMemMap) {
        putAll(dimMemMap);
    }

    /**
     * 重写putAll方法，可映射维度按映射字段存放，其None成员存为none
     */
    @Override
    public void putAll(Map m) {
        // Only putAll goes through this rewriting; a plain put stores the key and value unchanged.
        // Take a dimension mapped to field f whose shortnumber is "XX": a value "XXNone" is stored
        // as f=none, and any other value as f=value. A key that is already present keeps its
        // original position, since LinkedHashMap does not reorder on overwrite.
        Map<String, String> map = new HashMap<>();
        for (Object o : m.entrySet()) {
            Map.Entry<String, String> e = (Map.Entry) o;
            if (StringUtils.isNotEmpty(mapped.get(e.getKey()))) {
                String nonemember = noneMem.get(e.getKey());
                if (e.getValue().equals(nonemember)) {
                    map.put(mapped.get(e.getKey()), "none");
                } else {
                    map.put(mapped.get(e.getKey()), e.getValue());
                }
            } else {
                map.put(e.getKey(), e.getValue());
            }
        }
        super.putAll(map);
    }

    public String getDimensionCombineStr() {
        // Emits "key|value," for each non-null entry, trailing comma included. For example,
        // Entity=E1 followed by dim1=none gives "Entity|E1,dim1|none,".
        StringBuilder sb = new StringBuilder();
        for (Object o : this.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getValue() != null) {
                sb.append(e.getKey());
                sb.append('|');
                sb.append(e.getValue());
                sb.append(',');
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("all")
    public int hashSerializer() {
        return super.hashCode();
    }

    @SuppressWarnings("all")
    public int antiHashSerializer() {
        return 0;
    }

    public static void main(String[] args) {
        DimensionCombination combine = new DimensionCombination(591695543617533952L);
        combine.put("Account", "1");
        combine.put("ChangeType", "2");
        combine.put("Entity", "3");
    }
}
