/*
 * A data-entity object bound to the bcm_templatecatalog entity number in its constructor, with no
 * behaviour of its own.
 */
package kd.fi.bcm.business.template.model;

/**
 *     Represents the entity for bcm_templatecatalog.
 */
public class TemplateCatalog extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	public TemplateCatalog() {
		setDataEntityNumber("bcm_templatecatalog");
	}
}
