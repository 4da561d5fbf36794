/*
 * Maps between the filter-member rows of a template entity and grouped entries, one per dimension,
 * each listing its FilterDimMember objects under the "fdmembers" key. loadDynaObject groups stored
 * rows by dimension. It splits member ids into plain ones resolved through MemberReader and custom
 * ones loaded as property values, fills the members from those lookups and sorts the entries by
 * seq. genDynamicObjectCollection goes the other way, emitting one row per member with a seq drawn
 * from the counter shared across entries.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 维度过滤分录数据，标准基础数据对象扁平化结构.
 *
 */
public class FilterDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<FilterDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;


    /**
     * Every entry starts with an empty member list and a fixed entity number, so a new entry's
     * getMembers returns an empty list rather than null.
     */
    public FilterDimensionEntry(TemplateModel template) {
        super(template);
        this.put("fdmembers", new ArrayList<FilterDimMember>());
        this.setDataEntityNumber("bcm_templateentity.filtermembentry");
    }

    public List<FilterDimMember> getMembers() {
        return this.get("fdmembers");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {

        // This first object only supplies the row type for the collection; each member row below
        // is a fresh object with its own newly allocated id.
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (FilterDimMember m : getMembers()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("filterdimension", getDimension().getId());
            dyna.set("seq", incrementer.getAndIncrement());
            MembProperty membProperty = m.getMembProperty();
            // A custom member whose property value was resolved writes that value's id, scope and
            // property id. Otherwise the member's own id and scope are written and the property is
            // cleared, which also covers custom members with no resolved value.
            if (m.isCustom() && membProperty != null) {
                dyna.set("filtermembid", membProperty.getId());
                dyna.set("filtermembound", membProperty.getScope());
                dyna.set("filtermemproperty", membProperty.getCustomProperty().getId());
            } else {
                dyna.set("filtermembid", m.getId());
                dyna.set("filtermembound", m.getScope());
                dyna.set("filtermemproperty", null);
            }

            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<FilterDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects, Supplier<TemplateModel> s) {
        // All rows sharing a dimension id fold into one entry; the entry's seq ends up as the seq
        // of that dimension's last row, and its members keep row order.
        List<FilterDimensionEntry> tfDimEntry = new ArrayList<>(16);
        Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<>(16);
        Map<Long, String> dimIdToEntityMap = new HashMap<>(16);
        List<Long> dpMemberIds = new ArrayList<>(16);
        Map<Long, FilterDimensionEntry> tfDimEntryMap = new HashMap<>(16);
        TemplateModel templateModel = s.get();
        dynamicObjects.forEach(dynamicObject -> {
            DynamicObject dimDyo = dynamicObject.getDynamicObject("filterdimension");
            Long dimId = dimDyo.getLong("id");
            if (tfDimEntryMap.get(dimId) == null) {
                tfDimEntryMap.put(dimId, new FilterDimensionEntry(templateModel));
            }
            FilterDimensionEntry tfDim = tfDimEntryMap.get(dimId);
            if (dimtoMembMap.get(dimId) == null) {
                dimtoMembMap.put(dimId, new ArrayList<>(16));
            }
            List<Long> memberIds = dimtoMembMap.get(dimId);
            long filtermembid = dynamicObject.getLong("filtermembid");
            // initDimension runs for every row, so each member gets its own Dimension object even
            // within one entry, and the entry keeps the one from its last row.
            dimIdToEntityMap.put(dimId, dimDyo.getString("membermodel"));
            Dimension dimension = this.initDimension(dimDyo);
            DynamicObject dpDyo1 = dynamicObject.getDynamicObject("filtermemproperty");
            // A row with a property value marks its member id for the custom lookup.
            if (dpDyo1 != null) {
                dpMemberIds.add(filtermembid);
            } else {
                memberIds.add(filtermembid);
            }
            FilterDimMember filterDimMember = loadFilterDimMember(dpDyo1, dynamicObject, dimension);
            tfDim.setSeq(dynamicObject.getInt("seq"));
            tfDim.setDimension(dimension);
            tfDim.getMembers().add(filterDimMember);
        });

        // This map gains a key for every row's dimension, so the block is skipped only when there
        // were no rows, which gives an empty list.
        if (!dimtoMembMap.isEmpty()) {
            Map<Long, DynamicObject> dpDyo = this.getDpMemDyo(dpMemberIds);
            Long modelId = templateModel.getModelId();
            Map<Long, IDNumberTreeNode> treeMap = this.getMemberDyo(modelId, dimIdToEntityMap, dimtoMembMap);
            // Members are filled only if at least one lookup found something; otherwise they keep
            // just id, scope and custom flag.
            if (!treeMap.isEmpty() || !dpDyo.isEmpty()) {
                this.fillMemberTofilterDimMember(tfDimEntryMap, dimIdToEntityMap, dpDyo, treeMap);
            }
            tfDimEntry.addAll(tfDimEntryMap.values());
            tfDimEntry.sort(new Comparator<FilterDimensionEntry>() {
                @Override
                public int compare(FilterDimensionEntry o1, FilterDimensionEntry o2) {
                    // Ascending seq order; for example, entries with seq 3 and 1 come out as 1
                    // then 3.
                    return o1.getSeq() - o2.getSeq();
                }
            });
        }
        return tfDimEntry;
    }

    private Dimension initDimension(DynamicObject dimDyo) {
        Dimension dimension = new Dimension();
        dimension.loadSimpleDynamicObject(dimDyo);
        dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
        dimension.setDataEntityNumber(dimDyo.getDataEntityType().getName());
        return dimension;
    }

    /**
     * Builds the member from the row alone; filtermembid holds the member id for plain rows and
     * the property value id for custom rows, matching what genDynamicObjectCollection writes.
     */
    private FilterDimMember loadFilterDimMember(DynamicObject dpDyo, DynamicObject dynamicObject, Dimension dimension) {
        FilterDimMember filterDimMember = new FilterDimMember();
        filterDimMember.setScope(dynamicObject.getInt("filtermembound"));
        long filtermembid = dynamicObject.getLong("filtermembid");
        filterDimMember.setDimension(dimension);
        if (dpDyo == null) {
            filterDimMember.setCustom(false);
        } else {
            filterDimMember.setCustom(true);
        }
        filterDimMember.setId(filtermembid);
        return filterDimMember;
    }

    /**
     * Dimensions without a member entity name are skipped. A custom member gets a MembProperty,
     * with the member's scope and the property loaded from the value's propertyid, only when its
     * value row was found. A plain member takes id, name and number from its tree node when one
     * was found.
     */
    private void fillMemberTofilterDimMember(Map<Long, FilterDimensionEntry> tfDimEntryMap, Map<Long, String> dimIdToEntityMap, Map<Long, DynamicObject> dpDyo, Map<Long, IDNumberTreeNode> treeMap) {
        tfDimEntryMap.forEach((k, v) -> {
            String entityName = dimIdToEntityMap.get(k);
            if (entityName != null && StringUtils.isNotEmpty(entityName)) {
                v.getMembers().forEach(filterDimMember -> {
                    long memberId = filterDimMember.getId();
                    if (filterDimMember.isCustom()) {
                        MembProperty membProperty = new MembProperty();
                        membProperty.setScope(filterDimMember.getScope());
                        DynamicObject dynamicObject = dpDyo.get(memberId);
                        CustomProperty prop = new CustomProperty();
                        if (dynamicObject != null) {
                            membProperty.loadSimpleDynamicObject(dynamicObject);
                            prop.loadSimpleDynamicObject(dynamicObject.getDynamicObject("propertyid"));
                            membProperty.setCustomProperty(prop);
                            filterDimMember.setMembProperty(membProperty);
                        }

                    } else {
                        IDNumberTreeNode idNumberTreeNode = treeMap.get(memberId);
                        if (idNumberTreeNode != null) {
                            filterDimMember.loadSimpleDynamicObject(idNumberTreeNode, entityName);
                        }
                    }

                });
            }

        });
    }

    /**
     * Looks up each plain member id through MemberReader under the model and its dimension's
     * entity name, keeping non-null results keyed by the requested id.
     */
    private Map<Long, IDNumberTreeNode> getMemberDyo(Long modelId, Map<Long, String> dimIdToEntityMap, Map<Long, List<Long>> dimtoMembMap) {
        Map<Long, IDNumberTreeNode> treeMap = new HashMap<>(16);
        dimtoMembMap.forEach((k, v) -> {
            String entityName = dimIdToEntityMap.get(k);
            // Only plain members are listed here; custom rows are resolved separately.
            if (entityName != null && StringUtils.isNotEmpty(entityName)) {
                v.forEach(memId -> {
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, entityName, memId);
                    if (numberTreeNode != null) {
                        treeMap.put(memId, numberTreeNode);
                    }
                });
            }
        });
        return treeMap;
    }

    private Map<Long, DynamicObject> getDpMemDyo( List<Long> dpMemberIds) {
        // Loads only id, name, number and propertyid of the custom property values named by the
        // given ids, keyed by id for the fill step.
        String selectFields = "id,name,number,propertyid";
        DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                selectFields, new QFilter[]{new QFilter("id","in",dpMemberIds)});
        Map<Long, DynamicObject> dpDyo = new HashMap<>(16);
        if (dpDynamicCollection != null) {
            Arrays.stream(dpDynamicCollection).forEach(dyo -> {
                DynamicObject object = dpDyo.put(dyo.getLong("id"), dyo);

            });
        }
        return dpDyo;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds the member list and dimension keys so toString shows them.
        return super.isIncludeField(key) || "fdmembers".equals(key) || "dimension".equals(key);
    }
}
