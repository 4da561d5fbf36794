/*
 * Gives number-based access to a model's dimensions (id, name and sequence) after one load per
 * model per thread. The constructor fills the map from ThreadCache under the key "dim" plus the
 * model id, or queries bcm_dimension and stores the result there. Later instances for the same
 * model on the same thread share that map object. Lookups by number ignore case and use defaults
 * when nothing matches.
 */
package kd.fi.bcm.business.dimension.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DimensionMsgCache {
    private Map<String,Dimension> dims;
    private long modelId;
    public DimensionMsgCache(long modelId) {
        this.modelId = modelId;
        cacheDim();
    }

    /**
     * Returns 0 when no dimension matches the number.
     */
    public long getDimId(String number) {
        Dimension d = getDimension(number);
        if(d!=null) return d.getId();
        return 0;
    }

    /**
     * Returns an empty string, not null, for an unknown number.
     */
    public String getName(String number) {
        Dimension d = getDimension(number);
        if(d!=null) return d.getName();
        return "";
    }

    /**
     * -1 marks an unknown number, since it differs from any loaded dseq value only if dseq is
     * never negative.
     */
    public int getSeq(String number) {
        Dimension d = getDimension(number);
        if(d!=null) return d.getSeq();
        return -1;
    }
    /**
     * Linear scan over the values; returns null when no dimension has this id.
     */
    public String getNUmberById(long id){
        for(Dimension v : dims.values()){
            if(v.id==id) return v.number;
        }
        return null;
    }
    /**
     * Order follows HashMap iteration, so callers must not rely on it.
     */
    public List<String> getAllDimension(){
        List<String> dimNUmber = new ArrayList<>();
        dims.values().forEach(d ->dimNUmber.add(d.number));
        return dimNUmber;
    }
    /**
     * Scans every entry so that a number like "entity" matches a stored "Entity"; the map's own
     * keyed lookup would be case-sensitive.
     */
    private Dimension getDimension(String number) {
        for(Map.Entry<String,Dimension> entry : dims.entrySet()){
            if(entry.getKey().equalsIgnoreCase(number)) return entry.getValue();
        }
        return null;
    }

    public List<Dimension> getAllDimensionMsg(){
        return new ArrayList<>(dims.values());
    }

    /**
     * Builds the map at most once per instance; an empty query result is still cached, so later
     * lookups on this thread do not query again.
     */
    private void cacheDim() {
        if (dims == null) {
            Object cached = ThreadCache.get("dim" + modelId);
            if (cached == null) {
                dims = new HashMap<>();
                QFilter qf = QFilter.of("model =?", new Object[] { modelId });
                Map<Object,DynamicObject> colls = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                        "id,number,name,dseq", new QFilter[] { qf });
                if (colls.size() > 0) {
                    colls.values().forEach(dim -> {
                        Dimension dimension = new Dimension();
                        dimension.id = dim.getLong("id");
                        dimension.number = dim.getString("number");
                        dimension.name = dim.getString("name");
                        dimension.seq = dim.getInt("dseq");
                        dims.put(dimension.number,dimension);
                    });
                }
                ThreadCache.put("dim" + modelId, dims);
            } else {
                // The cached object is shared, not copied, so changes made through one instance
                // are seen by every instance on the thread.
                dims = (Map) cached;
            }
        }
    }

    public static class Dimension  {
        private long id;
        private String number;
        private String name;
        private int seq;

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public long getId() {
            return id;
        }

        public int getSeq() {
            return seq;
        }
    }
}
