/*
 * Maps a common-dimension entry of a template to and from its stored child rows.
 * genDynamicObjectCollection writes one entry as a single-row collection under a parent.
 * loadDynaObject turns a stored collection back into entries, resolving each dimension from its
 * reference row and each member through MemberReader. The optional comentitysign column is written
 * and read only when the row type declares it.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.ILoader;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class CommDimensionEntry extends AdjustBaseEntry
        implements ILoader<DynamicObjectCollection, List<CommDimensionEntry>, DynaEntityObject> {

    private static final long serialVersionUID = 1L;

    /**
     * Takes its entity number from the owning template, so the rows it writes use that template's
     * common entry type.
     */
    public CommDimensionEntry(DynaEntityObject adjust) {
        super(adjust);
        setDataEntityNumber(adjust.getCommonDataEntityNumber());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("comdimension", getDimension().getId());
        // An entry without a member stores 0 as its member id, so the row never holds null there.
        dyna.set("commembid", getMember() == null ? 0L : getMember().getId());
        if (dyna.getDynamicObjectType().getProperty("comentitysign") != null) {
            dyna.set("comentitysign", getNumber());
        }
        // getAndIncrement returns the current value and advances the shared counter. Entries
        // written with one counter that starts at 0 therefore get seq 0, 1, 2 in call order.
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

    @Override
    public List<CommDimensionEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<DynaEntityObject> supplier) {
        List<CommDimensionEntry> entries = new ArrayList<>(10);
        // Falls back to 0 when the template map has no model key; that id scopes every member
        // lookup in the loop.
        long modelId = (long) getTemplate().getOrDefault("model", 0L);
        for (DynamicObject o : collection) {
            CommDimensionEntry entry = new CommDimensionEntry(supplier.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            kd.fi.bcm.business.template.model.Dimension d = new kd.fi.bcm.business.template.model.Dimension();
            DynamicObject dyna = o.getDynamicObject("comdimension");
            loadSimpleDynamicObject(d, dyna);
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            entry.setDimension(d);
            entry.setMember(queryMember(modelId, o.getLong("commembid"), d));
            if (o.getDynamicObjectType().getProperty("comentitysign") != null) {
                // An empty stored sign falls back to the dimension's member entity number. So
                // whenever the column exists, a loaded entry ends up with a sign.
                if (StringUtils.isEmpty(o.getString("comentitysign"))) {
                    entry.setNumber(d.getMemberEntityNumber());
                } else {
                    entry.setNumber(o.getString("comentitysign"));
                }
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * When the id is not found, the member keeps its default id, name and number but still carries
     * the dimension and the member entity number. Callers therefore get a non-null member either
     * way.
     */
    private Member queryMember(long modelId, Long membId, kd.fi.bcm.business.template.model.Dimension d) {
        Member m = new Member();
        IDNumberTreeNode commemb = MemberReader.findMemberById(modelId, d.getMemberEntityNumber(), membId);
        if (commemb != IDNumberTreeNode.NotFoundTreeNode) {
            m.setId(commemb.getId());
            m.setName(commemb.getName());
            m.setNumber(commemb.getNumber());
        }
        m.setDataEntityNumber(d.getMemberEntityNumber());
        m.setDimension(d);
        return m;
    }
}
