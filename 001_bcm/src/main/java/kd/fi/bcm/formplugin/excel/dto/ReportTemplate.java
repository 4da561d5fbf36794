package kd.fi.bcm.formplugin.excel.dto;

public class ReportTemplate {
    private boolean readonly;
    private long versionNumber;
    private int usage;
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
}
