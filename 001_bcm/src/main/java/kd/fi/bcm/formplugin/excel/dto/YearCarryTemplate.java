/*
 * Plain data holder with a template's id, number and name, plus the name of its catalog as text
 * rather than a link to a TemplateCatalog.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * A template offered for the opening-balance carry.
 */
public class YearCarryTemplate {
    /**
     * id is a primitive long, so it reads 0 until set.
     */
    private long id;
    private String number;
    private String name;
    private String catalogName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }
}
