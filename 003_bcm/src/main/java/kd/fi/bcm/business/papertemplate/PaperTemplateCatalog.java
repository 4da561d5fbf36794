/*
 * Small catalog model bound to "bcm_papertemplatecatalog", holding a level value in its property
 * map; loaded templates attach one carrying only id and name.
 */
package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class PaperTemplateCatalog extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	public PaperTemplateCatalog() {
		super();
		this.setDataEntityNumber("bcm_papertemplatecatalog");
	}

	public Integer getLevel() {
		return (Integer) this.get("level");
	}

	public void setLevel(int level) {
		this.put("level", level);
	}
}
