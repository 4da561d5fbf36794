/*
 * Base for template entries that holds the owning TemplateModel and an entry id. Equality is
 * reference identity. getEntryId unboxes the stored value, so it throws if setEntryId was never
 * called.
 */
package kd.fi.bcm.business.template.model;

/**
 *
 * Title: BaseEntry
 *
 * Desc: 模板描述及配置的基础类
 *
 */
public class BaseEntry extends DimAndMemberPareEntry  {

	private static final long serialVersionUID = 1L;

	@Override
	public void setEntryId(long entryId) {
		put("entryId", entryId);
	}
	
	@Override
	public long getEntryId() {
		return (long) get("entryId");
	}
	
	public BaseEntry(TemplateModel template) {
		put("template", template);
	}
	
	public TemplateModel getTemplate() {
		return (TemplateModel) get("template");
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}
	
}
