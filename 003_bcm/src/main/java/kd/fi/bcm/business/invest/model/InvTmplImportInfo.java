/*
 * A fixed record of one template's import outcome. Its fields are set only by the constructors and
 * there is no setter, so an instance never changes after it is built.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

/**
 * 投资底稿模板导入信息：模板编码、名称、版本及失败原因
 */
public class InvTmplImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private String version;

    private String failMsg;

    /**
     * Leaves failMsg null; the four-argument form is the only way to give one.
     */
    public InvTmplImportInfo(String number, String name, String version) {
        this(number, name, version, null);
    }

    public InvTmplImportInfo(String number, String name, String version, String failMsg) {
        this.number = number;
        this.name = name;
        this.version = version;
        this.failMsg = failMsg;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFailMsg() {
        return failMsg;
    }
}
