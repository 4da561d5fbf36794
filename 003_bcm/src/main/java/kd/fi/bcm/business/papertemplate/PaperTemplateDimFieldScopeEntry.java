/*
 * Holds one dimension-scope row of a paper template as keyed values: dimension, member, property,
 * fixed flag and value, display mode, scope and sequence. It converts that row both ways with the
 * platform entity "bcm_papertemplate.dimscope". loadDynaObject turns each queried row into an
 * entry bound to the template from the supplier. genDynamicObjectCollection writes the entry back
 * as a one-row collection under a parent object. Both directions go through the same getters and
 * setters, so a key renamed in one place must be renamed in every place that uses it.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

public class PaperTemplateDimFieldScopeEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<PaperTemplateDimFieldScopeEntry>, CommonPaperTemplateModel> {
    private static final long serialVersionUID = -3135214185087204286L;

    public PaperTemplateDimFieldScopeEntry() {
        this.setDataEntityNumber("bcm_papertemplate.dimscope");
    }

    /**
     * Stores the owning template under the "template" key next to the field values, so getTemplate
     * reads it back from the same map.
     */
    public PaperTemplateDimFieldScopeEntry(CommonPaperTemplateModel template) {
        this.put("template", template);
        this.setDataEntityNumber("bcm_papertemplate.dimscope");
    }

    public CommonPaperTemplateModel getTemplate() {
        return (CommonPaperTemplateModel) this.get("template");
    }

    public void setTemplate(CommonPaperTemplateModel template) {
        this.put("template", template);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // The converted object only supplies the entity type for the new collection. The row
        // actually added is a fresh object from newSimpleDynamicObject, filled field by field from
        // the getters.
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna = this.newSimpleDynamicObject();
        dyna.set("dimension", this.getDimension());
        dyna.set("memberid", this.getMemberid());
        dyna.set("propertyid", this.getPropertyid());
        dyna.set("isfix", this.isFix());
        dyna.set("fixvalueid", this.getFixvalueid());
        dyna.set("displaymode", this.getDisplaymode());
        dyna.set("scope", this.getScope());
        dyna.set("seq", this.getSeq());
        // The returned collection holds exactly this one row, attached to the given parent.
        coll.add(dyna);
        return coll;
    }

    public Integer getScope() {
        return (Integer) this.get("scope");
    }

    public void setScope(Integer scope) {
        this.put("scope", scope);
    }

    public String getDisplaymode() {
        return (String) this.get("displaymode");
    }

    public void setDisplaymode(String displaymode) {
        this.put("displaymode", displaymode);
    }

    public Long getFixvalueid() {
        return (Long) this.get("fixvalueid");
    }

    public void setFixvalueid(Long fixvalueid) {
        this.put("fixvalueid", fixvalueid);
    }

    public Boolean isFix() {
        return (Boolean) this.get("isfix");
    }

    public void setIsFix(Boolean isfix) {
        this.put("isfix", isfix);
    }

    public Long getPropertyid() {
        return (Long) this.get("propertyid");
    }

    public void setPropertyid(Long propertyid) {
        this.put("propertyid", propertyid);
    }

    public Long getMemberid() {
        return (Long) this.get("memberid");
    }

    public void setMemberid(Long memberid) {
        this.put("memberid", memberid);
    }

    public Long getDimension() {
        return (Long) this.get("dimension");
    }

    public void setDimension(Long dimensionId) {
        this.put("dimension", dimensionId);
    }

    @Override
    public List<PaperTemplateDimFieldScopeEntry> loadDynaObject(DynamicObjectCollection t, Supplier<CommonPaperTemplateModel> s) {
        List<PaperTemplateDimFieldScopeEntry> entries = new ArrayList<>();
        for (DynamicObject o : t) {
            PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry(s.get());
            entry.setId(o.getLong("id"));
            // Dimension is read through its "id" path, while member, property and fixed value are
            // read as plain long fields.
            entry.setDimension(o.getLong("dimension.id"));
            entry.setMemberid(o.getLong("memberid"));
            entry.setPropertyid(o.getLong("propertyid"));
            entry.setIsFix(o.getBoolean("isfix"));
            entry.setDisplaymode(o.getString("displaymode"));
            entry.setFixvalueid(o.getLong("fixvalueid"));
            entry.setScope(o.getInt("scope"));
            entry.setSeq(o.getInt("seq"));
            entries.add(entry);
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Returns true for any key the parent class includes or for one of the listed keys, and
        // false for every other key.
        return super.isIncludeField(key) || "dimension".equals(key) || "memberid".equals(key) || "membernum".equals(key) || "isfix".equals(key)
                || "displaymode".equals(key) || "fixvalueid".equals(key) || "scope".equals(key) || "seq".equals(key);
    }
}
