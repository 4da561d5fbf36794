/*
 * Holds one mapped data row: source-target pairs, source and target items keyed by the dimension's
 * mapped key, and the relation each source dimension used. Rows come either from plain mapping
 * with float and negate flags or from a formula with an expression and uuid. The id is assigned
 * afterwards through setId.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MappedRow implements Iterable<MappedItemPair>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private List<MappedItemPair> pairs = new ArrayList<>();

    private boolean isFloat = false;

    private boolean isNegate = false;

    private String expression = null;

    private boolean isFromFormula = false;

    private String uuid;

    // 之所以用map而不是集合，为了方便后面计算时快速取值
    // key是mappingDim的namekey
    private Map<String, MappedSourceItem> srcMap = new HashMap<>();

    /**
     * Unlike srcMap, a second target with the same mapped key replaces the first.
     */
    private Map<String, MappedTargetItem> targMap = new HashMap<>();

    // key是源数据的维度，方便获取对应规则的状态或者枚举值等
    private Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair> srcMapRela = new HashMap<>();

    public MappedRow(boolean isFloat, boolean isNegate) {
        this.isFloat = isFloat;
        this.isNegate = isNegate;
    }

    /**
     * Formula rows get isFloat and isNegate false and isFromFormula true.
     */
    public MappedRow(String expression, String uuid) {
        this(false, false);
        this.expression = expression;
        this.isFromFormula = true;
        this.uuid = uuid;
    }

    public void addPair(MappedItemPair pair) {
        pairs.add(pair);
    }

    /**
     * src must have a dimension, since its mapped key is read. The first item for a key stays in
     * the map and later ones merge into its scope set; e.g. items with seq 2 then seq 1 under one
     * key leave the seq 2 item in srcMap, and its getScopeSourceItems yields seq 1, then 2.
     */
    public void addMappedSourceItem(MappedSourceItem src) {
        if (srcMap.containsKey(src.getMappedDim().getMappedKey())) {
            srcMap.get(src.getMappedDim().getMappedKey()).mergeSourceItem(src);
        } else {
            srcMap.put(src.getMappedDim().getMappedKey(), src);
        }
    }

    public void mapSrcDim2Relation(MappedDimItem srcDim, DimMappedRelation.SingleDimRelationPair rela) {
        srcMapRela.put(srcDim, rela);
    }

    public DimMappedRelation.SingleDimRelationPair getDimRelationBySrcDim(MappedDimItem srcDim) {
        return srcMapRela.get(srcDim);
    }

    public void addMappedTargetItem(MappedTargetItem targ) {
        targMap.put(targ.getMappedDim().getMappedKey(), targ);
    }

    public Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator() {
        return srcMap.entrySet().iterator();
    }



    public Map<String, MappedTargetItem> getTargMapped() {
        return targMap;
    }

    public Map<String, MappedSourceItem> getSrcMapped(){
        return srcMap;
    }

    public Iterator<Map.Entry<String, MappedTargetItem>> targMappediterator() {
        return targMap.entrySet().iterator();
    }

    @Override
    public Iterator<MappedItemPair> iterator() {
        return pairs.iterator();
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isNegate() {
        return isNegate;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isFromFormula() {
        return isFromFormula;
    }

    public String getUuid() {
        return uuid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
