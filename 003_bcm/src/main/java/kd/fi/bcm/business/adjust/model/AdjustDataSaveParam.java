/*
 * Holds the boolean switches for an adjustment data save, each read through an is-getter and
 * written through a setter, with no checks or logic between them.
 */
package kd.fi.bcm.business.adjust.model;

public class AdjustDataSaveParam {

    private boolean autoSubmit = false;
    /**
     * Has no initializer, so it starts false like most of the flags.
     */
    private boolean autoRatify;
    private boolean autoAudit = false;
    private boolean resetGmSeq = false;
    private boolean autoCreateRiff = false;
    private boolean rebuildLinkMap = false;
    /**
     * The only flag that starts true, so a caller that wants it off must call
     * setKeepMotify(false).
     */
    private boolean keepMotify = true;

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public boolean isResetGmSeq() {
        return resetGmSeq;
    }

    public void setResetGmSeq(boolean resetGmSeq) {
        this.resetGmSeq = resetGmSeq;
    }

    public boolean isAutoCreateRiff() {
        return autoCreateRiff;
    }

    public void setAutoCreateRiff(boolean autoCreateRiff) {
        this.autoCreateRiff = autoCreateRiff;
    }

    public boolean isRebuildLinkMap() {
        return rebuildLinkMap;
    }

    public void setRebuildLinkMap(boolean rebuildLinkMap) {
        this.rebuildLinkMap = rebuildLinkMap;
    }

    public boolean isKeepMotify() {
        return keepMotify;
    }

    public void setKeepMotify(boolean keepMotify) {
        this.keepMotify = keepMotify;
    }

    public boolean isAutoRatify() {
        return autoRatify;
    }

    public void setAutoRatify(boolean autoRatify) {
        this.autoRatify = autoRatify;
    }
}
