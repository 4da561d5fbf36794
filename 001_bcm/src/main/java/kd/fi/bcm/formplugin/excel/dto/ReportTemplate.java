/*
 * Plain data holder for one template: id, number, name, description, a read-only flag, a version
 * number, a usage code and the id of the catalog it belongs to. TemplateCatalog holds lists of
 * these in its templates field.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class ReportTemplate {
    private long id;
    private String number;
    private String name;
    private String description;
    /**
     * A primitive boolean, so it reads false until set. Its getter is getReadonly, not an
     * is-prefixed name.
     */
    private boolean readonly;
    /**
     * The version number and catalog id are primitive longs, so both read 0 when never set.
     */
    private long versionNumber;
    /**
     * usage is an int code with no range check here.
     */
    private int usage;
    /**
     * Links this template to a TemplateCatalog only by id. Nothing here checks that the catalog
     * exists or that it lists this template.
     */
    private long templateCatalogId;

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
