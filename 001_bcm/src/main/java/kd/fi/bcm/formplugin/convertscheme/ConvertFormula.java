/*
 * Plain bean pairing a conversion formula id with the id of its template.
 */
package kd.fi.bcm.formplugin.convertscheme;

/**
 * A user-defined conversion formula and the template it belongs to; kept in the page as JSON.
 */
public class ConvertFormula {

    private long id;
    private long templateId;

    /**
     * A no-argument constructor lets a JSON mapper create the object and then fill it through the
     * setters.
     */
    public ConvertFormula() {
    }

    public ConvertFormula(long id, long templateId) {
        this.id = id;
        this.templateId = templateId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}
