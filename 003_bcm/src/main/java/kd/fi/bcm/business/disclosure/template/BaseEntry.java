/*
 * Base for template sub-entries: keeps the owning template and the entry id as map values, and
 * counts only the same instance as equal.
 */
package kd.fi.bcm.business.disclosure.template;

/**
 * @apiNote
 * 披露模板分录基类
 */
public class BaseEntry extends DimAndMemberPareEntry{

	private static final long serialVersionUID = 1L;

	@Override
	public void setEntryId(long entryId) {
		put("entryId", entryId);
	}
	

	@Override
	public long getEntryId() {
		return (Long) get("entryId");
	}
	
	public BaseEntry(DiscTemplateModel template) {
		put("template", template);
	}
	
	public DiscTemplateModel getTemplate() {
		return (DiscTemplateModel) get("template");
	}
	@Override
	public boolean equals(Object o) {
		return o == this;
	}
	
}
