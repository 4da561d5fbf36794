/*
 * Tree node for grouping templates. Each catalog holds its own ReportTemplate list and a list of
 * child TemplateCatalog nodes, and also records parentId. The tree can therefore be walked down
 * through childerns or rebuilt upward by matching parentId to id.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

public class TemplateCatalog {
    private long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * desq is a plain int with no range check and reads 0 until set.
     */
    private int desq;
    /**
     * parentId is a primitive long, so a root and a node whose parent was never set both read 0.
     */
    private long parentId;
    private List<ReportTemplate> templates;
    /**
     * Both lists are stored as given and are null until set. Nothing here keeps childerns in step
     * with each child's parentId.
     */
    private List<TemplateCatalog> childerns;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }

    public List<TemplateCatalog> getChilderns() {
        return childerns;
    }

    public void setChilderns(List<TemplateCatalog> childerns) {
        this.childerns = childerns;
    }
}
