/*
 * Carries the target year, period, scene, currency, organisation and further ids used when copying
 * adjustments to a new year. Every field starts null, and the setters store values as given,
 * except the currency setter.
 */
package kd.fi.bcm.business.adjust.model;

/**
 * 复制到新年度参数
 */
public class AdjustCopySetParam {

    private Long tarYear;

    private Long tarPeriod;

    private Long tarScene;

    private Long newInputCurrency;

    private Long tarCalLog;

    private Long tarOrg;

    private Long csl;

    public Long getTarYear() {
        return tarYear;
    }

    public void setTarYear(Long tarYear) {
        this.tarYear = tarYear;
    }

    public Long getTarPeriod() {
        return tarPeriod;
    }

    public void setTarPeriod(Long tarPeriod) {
        this.tarPeriod = tarPeriod;
    }

    public Long getTarScene() {
        return tarScene;
    }

    public void setTarScene(Long tarScene) {
        this.tarScene = tarScene;
    }

    public Long getTarCalLog() {
        return tarCalLog;
    }

    public void setTarCalLog(Long tarCalLog) {
        this.tarCalLog = tarCalLog;
    }

    public Long getTarOrg() {
        return tarOrg;
    }

    public void setTarOrg(Long tarOrg) {
        this.tarOrg = tarOrg;
    }

    public Long getNewInputCurrency() {
        return newInputCurrency;
    }

    public void setNewInputCurrency(Long newInputCurrency) {
        // 如果新币种为0，转换为新币种为空
        if (newInputCurrency != null && newInputCurrency == 0) {
            // The null check comes first because comparing a null Long with == 0 would unbox it
            // and throw. A Long holding zero is caught whichever instance it is, since == here
            // compares the unboxed value.
            newInputCurrency = null;
        }
        this.newInputCurrency = newInputCurrency;
    }

    public Long getCsl() {
        return csl;
    }

    public void setCsl(Long csl) {
        this.csl = csl;
    }
}
