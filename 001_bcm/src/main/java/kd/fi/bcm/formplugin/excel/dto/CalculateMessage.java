/*
 * Carries one calculation message for a template cell: which entity and template, the cell
 * position, the formula, the failure text, and who ran it and when. Every field is a `String`,
 * time included, so the producer of the message decides all formatting. Unset fields stay null.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class CalculateMessage {
    private String entityName;
    private String templateName;
    private String templateCode;
    private String templateClassify;
    /**
     * The field and accessors use the spelling `cellPostion`, and bean property names follow it.
     */
    private String cellPostion;
    private String failedMessage;
    private String formula;
    /**
     * Execution time is kept as preformatted text, not a `Date`, so it can't be compared or sorted
     * as a time here.
     */
    private String excuteTime;
    private String excuteUser;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getTemplateClassify() {
        return templateClassify;
    }

    public void setTemplateClassify(String templateClassify) {
        this.templateClassify = templateClassify;
    }

    public String getCellPostion() {
        return cellPostion;
    }

    public void setCellPostion(String cellPostion) {
        this.cellPostion = cellPostion;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getExcuteUser() {
        return excuteUser;
    }

    public void setExcuteUser(String excuteUser) {
        this.excuteUser = excuteUser;
    }
}
