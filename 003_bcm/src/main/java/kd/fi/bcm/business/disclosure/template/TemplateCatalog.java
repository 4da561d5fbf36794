/*
 * Template catalog entity object, bound to the fidm_tmplcatalog entity number when constructed.
 */
package kd.fi.bcm.business.disclosure.template;

/**
 * @description: 模板目录
 */
public class TemplateCatalog extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public TemplateCatalog() {
        this.setDataEntityNumber("fidm_tmplcatalog");
    }
}
