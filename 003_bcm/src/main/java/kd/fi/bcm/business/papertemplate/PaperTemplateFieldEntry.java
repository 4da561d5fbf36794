/*
 * Holds one field row of a paper template and converts it to and from the entity
 * "bcm_papertemplate.papertemplatefield". The row links either an extension-model field or a
 * dimension-model field to a formula, its name, description, execution order and merge flag. The
 * private fieldType records which kind of field the entry points at. The two field setters switch
 * it whenever they receive a non-zero id, and getFieldId and loadDynaObject read it to pick the
 * matching id or number. Because the last non-zero setter wins, the order of setter calls decides
 * the kind.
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

public class PaperTemplateFieldEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<PaperTemplateFieldEntry>, CommonPaperTemplateModel> {

    private static final long serialVersionUID = 1L;
    /**
     * Starts as "ext", so an entry whose two field ids are both null or zero is treated as an
     * extension-model field.
     */
    private String fieldType = "ext";//默认为扩展字段

    public PaperTemplateFieldEntry(CommonPaperTemplateModel template) {
        this.put("template", template);
        this.setDataEntityNumber("bcm_papertemplate.papertemplatefield");
    }

    // 给 bcm_papertemplate.papertemplatefield 的各种字段 赋值。
    public void setFieldId(String fieldType, Long fieldId) {
        // Any fieldType other than "ext" or "dim" leaves the entry unchanged.
        if ("ext".equals(fieldType)) {
            this.setExtModelField(fieldId);
        } else if ("dim".equals(fieldType)) {
            this.setDimModelField(fieldId);
        }
    }

    public Long getFieldId() {
        // Returns the extension-model field id unless fieldType is "dim". The value is null when
        // no setter has stored that key.
        Long fieldId = this.getExtModelField();
        if ("dim".equals(fieldType)) {
            fieldId = this.getDimModelField();
        }
        return fieldId;
    }

    public Long getExtModelId() {
        return (Long) this.get("extmodelid");
    }

    public void setExtModelId(Long extModelId) {
        this.put("extmodelid", extModelId);
    }

    public String getFormula() {
        return (String) this.get("formula");
    }

    public void setFormula(String formula) {
        this.put("formula", formula);
    }

    public String getFormulaName() {
        return (String) this.get("formulaname");
    }

    public void setFormulaName(String formulaName) {
        this.put("formulaname", formulaName);
    }

    public Long getExtModelField() {
        return (Long) this.get("extmodelfield");
    }

    public void setExtModelField(Long extModelField) {
        // A null or zero id is still stored but keeps the current fieldType, so clearing one field
        // does not switch the kind back.
        if (extModelField != null && extModelField != 0) {
            fieldType = "ext";
        }
        this.put("extmodelfield", extModelField);
    }

    public Long getDimModelField() {
        return (Long) this.get("dimmodelfield");
    }

    public void setDimModelField(Long dimModelField) {
        if (dimModelField != null && dimModelField != 0) {
            fieldType = "dim";
        }
        this.put("dimmodelfield", dimModelField);
    }

    public String getExtModelFieldNumber() {
        return (String) this.get("membernumber");
    }

    public void setExtModelFieldNumber(String number) {
        this.put("membernumber", number);
    }

    public int getExecuteSeq() {
        return (int) this.get("executeseq");
    }

    public void setExecuteSeq(int executeSeq) {
        this.put("executeseq", executeSeq);
    }

    public String getFormulaDes() {
        return (String) this.get("formulades");
    }

    public void setFormulaDes(String formulaDes) {
        this.put("formulades", formulaDes);
    }

    public boolean isMerge() {
        // Passes false as the default, so an entry without a merge value reads as not merged.
        return (boolean) this.get("ismerge", false);
    }

    public void setIsMerge(boolean isMerge) {
        this.put("ismerge", isMerge);
    }

    public CommonPaperTemplateModel getTemplate() {
        return (CommonPaperTemplateModel) this.get("template");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {

        // Only the entity type of the converted object is used. The row added to the collection is
        // a fresh object filled from the getters, including seq.
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);

        dyna = this.newSimpleDynamicObject();
        dyna.set("extmodelid", this.getExtModelId());
        dyna.set("extmodelfield", this.getExtModelField());
        dyna.set("dimmodelfield", this.getDimModelField());
        dyna.set("executeseq", this.getExecuteSeq());
        dyna.set("formula", this.getFormula());
        dyna.set("formulaname", this.getFormulaName());
        dyna.set("formulades", this.getFormulaDes());
        dyna.set("ismerge", this.isMerge());
        dyna.set("seq", this.getSeq());
        coll.add(dyna);

        return coll;
    }

    @Override
    public List<PaperTemplateFieldEntry> loadDynaObject(DynamicObjectCollection t, Supplier<CommonPaperTemplateModel> s) {
        List<PaperTemplateFieldEntry> entries = new ArrayList<>();
        for (DynamicObject o : t) {
            PaperTemplateFieldEntry entry = new PaperTemplateFieldEntry(s.get());
            entry.setId(o.getLong("id"));
            // Sets the ext field before the dim field, so when both ids are non-zero the entry
            // ends up as "dim". For example, extmodelfield.id 5 and dimmodelfield.id 7 give
            // fieldType "dim", and the number is then taken from the dimension.
            entry.setExtModelId(o.getLong("extmodelid.id"));
            entry.setExtModelField(o.getLong("extmodelfield.id"));
            entry.setDimModelField(o.getLong("dimmodelfield.id"));
            String number = "";
            // Picks the display number either from the field's extension field or from its
            // dimension, following the kind the setters just chose.
            if ("ext".equals(entry.fieldType)) {
                number = o.getString("extmodelfield.extfield.number");
            } else if ("dim".equals(entry.fieldType)) {
                number = o.getString("dimmodelfield.dimension.number");
            }
            entry.setExtModelFieldNumber(number);
            entry.setFormula(o.getString("formula"));
            entry.setFormulaName(o.getString("formulaname"));
            entry.setExecuteSeq(o.getInt("executeseq"));
            entry.setFormulaDes(o.getString("formulades"));
            entry.setIsMerge(o.getBoolean("ismerge"));
            entry.setSeq(o.getInt("seq"));
            entries.add(entry);
        }
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Returns true for a key the parent class includes or for one of the listed field keys.
        return super.isIncludeField(key) || "extmodelid".equals(key) || "extmodelfield".equals(key) || "formula".equals(key)
                || "executeseq".equals(key) || "formulades".equals(key) || "seq".equals(key);
    }
}
