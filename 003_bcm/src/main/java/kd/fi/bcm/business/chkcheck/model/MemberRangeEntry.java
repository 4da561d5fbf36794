/*
 * Represents one member range of a check formula setting: a dimension plus the members or property
 * values that bound it. loadDynaObject groups flat memberrange rows into entries keyed by
 * dimension and limit type, resolving each row's member from a lookup supplied by the caller.
 * genDynamicObjectCollection writes an entry's members back out as rows. The entry is itself a
 * keyed map, holding its formula, dimension and member list under fixed keys.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 维度成员范围
 */
public class MemberRangeEntry extends DynaEntryObject
        implements ILoader<DynamicObjectCollection, List<MemberRangeEntry>, ChkFormulaModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Starts with empty member and custom property lists, so addMembProperty can append at once.
     */
    public MemberRangeEntry(ChkFormulaModel chkFormula) {
        this.put("chkformula", chkFormula);
        this.put("properties", new ArrayList<ChkMember>());
        this.put("customproperties", new ArrayList<ChkMember>());
        this.setDataEntityNumber("bcm_chkformulasetting.memberrange");
    }

    public void setDimension(Dimension dim) {
        this.put("dimension", dim);
    }

    public Dimension getDimension() {
        return (Dimension) this.get("dimension");
    }

    public ChkFormulaModel getChkFormula() {
        return (ChkFormulaModel) this.get("chkformula");
    }

    public List<ChkMember> getAllMembProperties() {
        return (List<ChkMember>) this.get("properties");
    }

    public void addMembProperty(ChkMember m) {
        getAllMembProperties().add(m);
    }

    @Override
    public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection t,
                                                 Supplier<ChkFormulaModel> s) {
        // With an empty lookup no row finds its member, so the returned entries carry their
        // dimensions but no members.
        return loadDynaObject(t, s, new HashMap<>());
    }

    public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection t,
                                                 Supplier<ChkFormulaModel> s, Map<String, Map<Long, DynamicObject>> memberMap) {
        MemberRangeEntry entry;

        Map<String, MemberRangeEntry> entriesCacheBuf = new LinkedHashMap<>(); // 保证迭代的顺序
        Dimension d;
        DynamicObject dyna;
        for (DynamicObject o : t) {
            // Rows are grouped by the dimension id followed by the limit type as text, so id 123
            // and type "1" give "1231". The first row of a group provides the entry's id, seq and
            // dimension.
            String memRangeEntryKey =
                    o.getDynamicObject("dimension").getLong("id") + o.getString("limittype");
            if ((entry = entriesCacheBuf.get(memRangeEntryKey)) == null) {
                entry = new MemberRangeEntry(s.get());
                entry.setId(o.getLong("id"));
                entry.setSeq(o.getInt("seq"));
                d = new Dimension();
                dyna = o.getDynamicObject("dimension");
                loadSimpleDynamicObject(d, dyna);// 赋值了dimension id name number
                // load member range 的维度要设置维度基础资料
                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                entry.setDimension(d);
                entriesCacheBuf.put(memRangeEntryKey, entry);
            }

            d = entry.getDimension();
            ChkMember m = new ChkMember();
            //当取值类型为成员属性值时
            if ("2".equals(o.getString("membboundtype"))) {
                // Membboundtype "2" means the bound is a member property value. It is looked up in
                // the "bcm_definedpropertyvalue" map by memberid, and the property id is read from
                // either a referenced object or a plain id.
                Map<Long, DynamicObject> dynamicObjectMap = memberMap.get("bcm_definedpropertyvalue");
                dyna = null != dynamicObjectMap ? dynamicObjectMap.get(o.getLong("memberid")) : null;
                //添加自定义属性
                CustomProperty p = new CustomProperty();
                if (o.get("propertyid") instanceof DynamicObject) {
                    p.setId(o.getLong("propertyid.id"));
                } else {
                    p.setId(o.getLong("propertyid"));
                }
                m.setCustomProperty(p);
            } else {
                dyna = memberMap.containsKey(d.getMemberEntityNumber()) ? memberMap.get(d.getMemberEntityNumber()).get(o.getLong("memberid")) : null;
            }

            // A row whose member is not in the lookup is dropped. Its group entry has already been
            // created, though, and is still returned.
            if (dyna == null) {
                continue;
            }

            // 赋值成员信息 id name number
            loadSimpleDynamicObject(m, dyna);
            // 赋值维度
            m.setDimension(d);
            m.setDataEntityNumber(d.getMemberEntityNumber());
            // 赋值成员的类型及范围
            m.setMembboundtype(o.getString("membboundtype"));
            m.setLimittype(o.getString("limittype"));
            m.setScope(o.getInt("membbound"));
            entry.addMembProperty(m);
        }
        // The LinkedHashMap keeps entries in the order their first rows appeared.
        return new ArrayList<MemberRangeEntry>(entriesCacheBuf.values());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,
                                                                 AtomicInteger incrementer) {
        // The converted object is used only for its type, so the collection gets the right row
        // type under the given parent.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll =
                new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        int i = 1;
        // Each member becomes one row, numbered by seq from 1 in list order. propertyid is written
        // only for members that carry a custom property.
        for (ChkMember p : getAllMembProperties()) {
            dyna = newSimpleDynamicObject(); // 默认约定使用simpleDynamic初始化
            dyna.set("dimension", getDimension().getId());
            if (p.getCustomProperty() != null) {
                dyna.set("propertyid", p.getCustomProperty().getId());
            }
            dyna.set("memberid", p.getId());
            dyna.set("seq", i++);
            dyna.set("membbound", p.getScope());
            dyna.set("membboundtype", p.getMembboundtype());
            dyna.set("limittype", p.getLimittype());
            coll.add(dyna);
        }
        return coll;
    }

    protected void loadSimpleDynamicObject(DynaEntityObject ba, DynamicObject d) {
        // Copies id, name, number and the entity type name from the loaded object into the model
        // object.
        ba.setId(d.getLong("id"));
        ba.setName(d.getString("name"));
        ba.setNumber(d.getString("number"));
        ba.setDataEntityNumber(d.getDataEntityType().getName());
    }

}
