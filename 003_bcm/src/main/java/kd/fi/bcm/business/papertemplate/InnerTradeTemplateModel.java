/*
 * Inner-trade variant of the paper template model that adds two child entry lists and a template
 * scene map to the common fields. The constructor seeds both lists empty so loading can append to
 * them. Loading runs the base copy first, then converts the "papertemplatefield" and "dimscope"
 * collections into entries whose parent supplier returns this model. Last, it looks up the scene
 * settings by model id, the INNERTRADE type and group.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class InnerTradeTemplateModel extends CommonPaperTemplateModel {
	private static final long serialVersionUID = 1L;

	public InnerTradeTemplateModel() {
		super();
		this.put("papertemplatefield", new ArrayList<PaperTemplateFieldEntry>());
		this.put("dimscope", new ArrayList<PaperTemplateDimFieldScopeEntry>());
		this.setDataEntityNumber("bcm_papertemplate");
	}

	public List<PaperTemplateFieldEntry> getPaperTemplateField() {
		return (List<PaperTemplateFieldEntry>) this.get("papertemplatefield");
	}

	public void setPaperTemplateField(List<PaperTemplateFieldEntry> fieldList) {
		this.put("papertemplatefield", fieldList);
	}

	public List<PaperTemplateDimFieldScopeEntry> getPaperTemplateDimFieldScopeEntry() {
		return (List<PaperTemplateDimFieldScopeEntry>) this.get("dimscope");
	}

	public void setPaperTemplateDimFieldScopeEntry(List<PaperTemplateDimFieldScopeEntry> dimscope) {
		this.put("dimscope", dimscope);
	}

	/**
	 * Null until loadDynaObj2Model has run or setTmplScene is called.
	 */
	public Map<String, Object> getTmplScene() {
		return (Map<String, Object>) this.get("tmplscene");
	}

	public void setTmplScene(Map<String, Object> tmplSceneMap) {
		this.put("tmplscene", tmplSceneMap);
	}

	@Override
	public void loadDynaObj2Model(DynamicObject dyna) {
		// Must run first because the scene lookup below reads getModelId and getGroup, which this
		// call fills.
		super.loadDynaObj2Model(dyna);
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("papertemplatefield");
		DynamicObjectCollection dimscopeEntries = dyna.getDynamicObjectCollection("dimscope");

		// Appends to the list created in the constructor, and each entry gets this model as its
		// parent.
		this.getPaperTemplateField()
				.addAll(new PaperTemplateFieldEntry(this).loadDynaObject(entries, () -> this));

		this.getPaperTemplateDimFieldScopeEntry()
				.addAll(new PaperTemplateDimFieldScopeEntry(this).loadDynaObject(dimscopeEntries, () -> {
					return this;
				}));
		this.setTmplScene(PaperTemplateHelper.findTmplScene4Setting(this.getModelId(), PaperTemplateTypeEnum.INNERTRADE, this.getGroup()));
	}
	


}
