/*
 * Loads a model's dimensions once, ordered by dseq, and keeps them as a list plus lookup maps by
 * fieldmapped, number and short number, each resolving to an id that idMap turns back into a
 * Dimension. Schemes build one per model and use it to turn stored dimension numbers into
 * Dimension objects. removeIf drops matching dimensions from the list and from the maps together.
 * An optional template id is carried alongside.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

public class SchemeContext implements Serializable {
    
    private final long model;
    private long templateId;
    private final List<Dimension> dimensions;
    private final String modelNumber;
    
    /**
     * These maps hold ids, not Dimension objects. The lookups by field and by short number go
     * through idMap, so an id missing there yields null.
     */
    private final Map<String, Long> fieldMap; // fieldMapped map
    private final Map<String, Long> numberMap; // number map
    private final Map<String, Long> shortNumberMap; // shortNumber map
    private final Map<Long, Dimension> idMap; // id -> dimension map
    
    public static final String TEMPLATEID = "template";
    
    public SchemeContext(long model) {
        this.model = model;
        this.fieldMap = new HashMap<>(16);
        this.numberMap = new HashMap<>(16);
        this.idMap = new HashMap<>(16);
        this.shortNumberMap = new HashMap<>(16);
        this.modelNumber = MemberReader.findModelNumberById(model);

        // Sorting by dseq sets the order of the list, and so of everything that iterates it. If
        // two dimensions share a fieldmapped or short number, the map keeps the later one in dseq
        // order.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped",
                new QFilter("model", "=", model).toArray(),"dseq");
        this.dimensions = dimensions.stream().map(p -> {
            Dimension dimension = new Dimension(p);
            dimension.setSeq(p.getInt("dseq"));
            dimension.setMembermodel(p.getString("membermodel"));
            this.idMap.put(dimension.getId(), dimension);
            this.fieldMap.put(dimension.getFieldmapped(), dimension.getId());
            this.numberMap.put(dimension.getNumber(), dimension.getId());
            this.shortNumberMap.put(dimension.getShortnum(), dimension.getId());
            return dimension;
        }).collect(Collectors.toList());
    }

    public SchemeContext(long model,Object templateId) {
        this(model);
        // A null id becomes 0. Any other value must be a Long, because casting another boxed type,
        // such as an Integer, to long throws ClassCastException.
        this.templateId = templateId == null ? 0 : (long)templateId;
    }
    
    public boolean removeIf(Predicate<? super Dimension> filter) {
        Objects.requireNonNull(filter);
        boolean isToRemove = false;
        // shortNumberMap keeps the entry of a removed dimension, but getDimensionByShortNum still
        // returns null for it because its idMap entry is gone.
        for(Iterator<Dimension> iterator = this.dimensions.iterator();iterator.hasNext();) {
            Dimension dimension = iterator.next();
            if(filter.test(dimension)) {
                iterator.remove();
                isToRemove = true;
                this.idMap.remove(dimension.getId());
                this.fieldMap.remove(dimension.getFieldmapped());
                this.numberMap.remove(dimension.getNumber());
            }
        }
        return isToRemove;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }
    
    public long getModel() {
        return model;
    }

    public Dimension getDimensionById(long dimensionid) {
        // A linear scan of the list; it returns null when no dimension has that id.
        return this.dimensions.stream().filter(p -> {
            return dimensionid == p.getId();
        }).findFirst().orElse(null);
    }
    
    public Dimension getDimensionByNumber(String dimnumber) {
        return this.dimensions.stream().filter(p -> {
            // Matches ignoring case, unlike numberMap, and throws NullPointerException for a null
            // dimnumber.
            return dimnumber.equalsIgnoreCase(p.getNumber());
        }).findFirst().orElse(null);
    }
    
    public Dimension getDimensionByShortNum(String shortNum) {
        Long dimId = shortNumberMap.get(shortNum);
        if(dimId != null) {
            return idMap.get(dimId);
        }
        return null;
    }
    
    public Dimension getDimensionByField(String fieldKey) {
        Long dimId = fieldMap.get(fieldKey);
        if(dimId != null) {
            return idMap.get(dimId);
        }
        return null;
    }

    /**
     * Returns the live map, so changes made by callers change this context too.
     */
    public Map<String, Long> getNumberMap() {
        return numberMap;
    }

    public Map<String, Long> getFieldMap() {
        return fieldMap;
    }
    
    public Map<Long, Dimension> getDimensionMap(){
        return this.idMap;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
