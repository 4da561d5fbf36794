/*
 * Collects the per-dimension mapping relations of a rule set and indexes each
 * SingleDimRelationPair three ways: by the id of its source and target dimension, by target
 * dimension number, and in a source-by-target table. Callers add pairs through
 * addSingleDimRelation first and then read them back by id, by dimension items, by dimension
 * numbers with a memo of found results, or filtered by mapping type into default-value maps. The
 * nested classes hold the pair, its dimension with default members, and the multi-dimension source
 * and target maps.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * (可优化点：规则集合中的映射关系和目标维、默认值关系，可缓存复用)
 */
public class DimMappedRelation implements Serializable {

    private static final long serialVersionUID = 1L;
    // 单一维度间关系集合 <单一维度item ,对应的维度和默认值关系>
    private Map<Object, SingleDimRelationPair> singleDimMappedRela = new HashMap<Object, SingleDimRelationPair>();

    // 目标维度与pair对应关系
    private HashMap<String, List<SingleDimRelationPair>> tarDim2Pairs = new HashMap<String, List<SingleDimRelationPair>>();

    // 维度映射关系，key：源维度
    private Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> mapPair = HashBasedTable.create();

    // 多维度间的关系集合
    private MultiDimRelaionPair multiDimRelaPair = new MultiDimRelaionPair();

    // 维度number对应的SingleDimRelationPair
    private Map<String, SingleDimRelationPair> dimRelMap = new HashMap<String, SingleDimRelationPair>();

    /**
     * Indexes the pair under whichever sides are set, and source and target ids share one map, so
     * a pair whose sides carry the same id is stored once. A pair lacking a target stays out of
     * tarDim2Pairs, and one lacking either side stays out of mapPair.
     */
    public void addSingleDimRelation(SingleDimRelationPair singleDimRelaPair) {
        if (singleDimRelaPair.sourceDimItem != null) {
            singleDimMappedRela.put(singleDimRelaPair.sourceDimItem.dimItem.getId(), singleDimRelaPair);
        }
        if (singleDimRelaPair.targetDimItem != null) {
            singleDimMappedRela.put(singleDimRelaPair.targetDimItem.dimItem.getId(), singleDimRelaPair);
            // The first pair for a target number creates its list and later pairs append to it.
            List<SingleDimRelationPair> tarDim2Pair = tarDim2Pairs.getOrDefault(singleDimRelaPair.targetDimItem.dimItem.getNumber(),
                    new ArrayList<SingleDimRelationPair>());
            tarDim2Pair.add(singleDimRelaPair);
            tarDim2Pairs.put(singleDimRelaPair.targetDimItem.dimItem.getNumber(), tarDim2Pair);
        }
        if (singleDimRelaPair.sourceDimItem != null && singleDimRelaPair.targetDimItem != null) {
            mapPair.put(singleDimRelaPair.sourceDimItem.dimItem, singleDimRelaPair.targetDimItem.dimItem, singleDimRelaPair);
        }
    }

    /**
     * Returns null for an id never added; keys match by equals, so a Long id does not find an
     * Integer of the same value.
     */
    public SingleDimRelationPair getSingeDimRelationByDimId(Object id) {
        if (!singleDimMappedRela.containsKey(id)) {
            return null;
        } else {
            return singleDimMappedRela.get(id);
        }
    }

    /**
     * MappedDimItem keeps Object equals and hashCode, so only the same instances used when adding
     * will match.
     */
    public SingleDimRelationPair getSingleDimRelaBySrcAndTargDim(MappedDimItem src, MappedDimItem targ) {
        return mapPair.get(src, targ);
    }

    /**
     * Scans for the first source dimension whose number equals srcNUm, then in its row for the
     * first target whose number equals targNum; e.g. "A" and "B" are memoized under "A_B". If
     * several source items share a number, only the first met in the table's iteration order is
     * searched. A found pair stays cached even after later additions, while a miss is rescanned on
     * each call.
     */
    public SingleDimRelationPair getSingleDimRelaBySrcAndTargDim(String srcNUm, String targNum) {
        return dimRelMap.computeIfAbsent(srcNUm + "_" + targNum, k -> {
            Iterator<MappedDimItem> it = mapPair.rowKeySet().iterator();
            MappedDimItem smp = null;
            while (it.hasNext()) {
                smp = it.next();
                if (smp.getNumber().equals(srcNUm)) {
                    break;
                }
                smp = null;
            }
            if (smp != null) {
                Map<MappedDimItem, SingleDimRelationPair> re = mapPair.row(smp);
                it = re.keySet().iterator();
                MappedDimItem tmp = null;
                while (it.hasNext()) {
                    tmp = it.next();
                    if (tmp.getNumber().equals(targNum)) {
                        break;
                    }
                    tmp = null;
                }
                if (tmp != null) {
                    return mapPair.get(smp, tmp);
                }
                return null;
            }
            return null;
        });
    }

    public MultiDimRelaionPair getMultiDimRelaionPair() {
        return multiDimRelaPair;
    }

    /**
     * Returns the live table, so changes made through it skip the other indexes.
     */
    public Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> getSingleMappedRelationPair() {
        return mapPair;
    }

    /**
     * Collects type 3 pairs keyed by dimension id; a pair stored under both its source and target
     * ids appears twice with the same source item.
     */
    public Map<Object, DimAndDefValRela> getSourceDefaultValsMap() {
        Map<Object, DimAndDefValRela> source = new HashMap<Object, DimAndDefValRela>();
        singleDimMappedRela.entrySet().forEach(e -> {
            if (e.getValue().mappedType == 3) {
                source.put(e.getKey(), e.getValue().sourceDimItem);
            }
        });
        return source;
    }

    /**
     * Same as above for type 2 pairs, giving their target item.
     */
    public Map<Object, DimAndDefValRela> getTargetDefaultValsMap() {
        Map<Object, DimAndDefValRela> source = new HashMap<Object, DimAndDefValRela>();
        singleDimMappedRela.entrySet().forEach(e -> {
            if (e.getValue().mappedType == 2) {
                source.put(e.getKey(), e.getValue().targetDimItem);
            }
        });
        return source;
    }

    /***
     * 单一维度间的维度映射关系
     *
     */
    public static class SingleDimRelationPair implements Serializable {

        private static final long serialVersionUID = 1L;

        // 源维度的对象，多维度值或者某些常量默认值
        private DimAndDefValRela sourceDimItem;

        // 目标维度的对象，其和源维度可能一样
        private DimAndDefValRela targetDimItem;

        // 维度映射规则id，0默认无id
        private long dimMappedId = 0L;

        /*
         * 1、映射
         * 2、目标默认值
         * 3、源默认值
         */
        private int mappedType = 1;

        public DimAndDefValRela getSourceDimItem() {
            return sourceDimItem;
        }

        public DimAndDefValRela getTargetDimItem() {
            return targetDimItem;
        }

        public long getDimMappedId() {
            return dimMappedId;
        }

        public int getMappedType() {
            return mappedType;
        }

        public void setSourceDimItem(DimAndDefValRela sourceDimItem) {
            this.sourceDimItem = sourceDimItem;
        }

        public void setTargetDimItem(DimAndDefValRela targetDimItem) {
            this.targetDimItem = targetDimItem;
        }

        public void setDimMappedId(long dimMappedId) {
            this.dimMappedId = dimMappedId;
        }

        public void setMappedType(int mappedType) {
            this.mappedType = mappedType;
        }

        public SingleDimRelationPair(long mappingId, int mappedType) {
            this.mappedType = mappedType;
        }

    }

    /***
     * 多维间的维度映射关系
     *
     */
    public static class MultiDimRelaionPair implements Serializable {

        private static final long serialVersionUID = 1L;

        // 数据源多维关系
        private Map<Long, MappedDimItem> sourceDimMap = new HashMap<Long, MappedDimItem>();

        // 映射后目标多维关系
        private Map<Long, MappedDimItem> targetDimMap = new HashMap<Long, MappedDimItem>();

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }

        public void setSourceDimMap(Map<Long, MappedDimItem> sourceDimMap) {
            this.sourceDimMap = sourceDimMap;
        }

        public Map<Long, MappedDimItem> getTargetDimMap() {
            return targetDimMap;
        }

        public void setTargetDimMap(Map<Long, MappedDimItem> targetDimMap) {
            this.targetDimMap = targetDimMap;
        }

    }

    /***
     * 单一维度的信息
     *
     */
    public static class DimAndDefValRela implements Serializable {

        private static final long serialVersionUID = 1L;
        // 维度及对应的注入点
        private MappedDimItem dimItem;

        // 默认成员值
        private List<MappedDefaultVal> defVals = new ArrayList<MappedDefaultVal>(1);

        /**
         * Default values start empty and keep insertion order and duplicates.
         */
        public DimAndDefValRela(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        public void addMappedDefaultVal(MappedDefaultVal v) {
            defVals.add(v);
        }

        public MappedDimItem getDimItem() {
            return dimItem;
        }

        public List<MappedDefaultVal> getDefVals() {
            return defVals;
        }
    }

    /**
     * Returns the live map that addSingleDimRelation fills.
     */
    public HashMap<String, List<SingleDimRelationPair>> getTarDim2Pairs() {
        return tarDim2Pairs;
    }

}
