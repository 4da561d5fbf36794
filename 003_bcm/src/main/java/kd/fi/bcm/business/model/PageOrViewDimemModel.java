/*
 * Carries a number and storage type given at construction, plus a model id that stays null until
 * setModel is called; no equality is defined, so instances compare by identity.
 */
package kd.fi.bcm.business.model;

public class PageOrViewDimemModel {
    public PageOrViewDimemModel(String dimemNum, String storagetype) {
        this.dimemNum = dimemNum;
        this.storagetype = storagetype;
    }

    private String dimemNum;

    private String storagetype;

    private Long model;

    public String getDimemNum() {
        return dimemNum;
    }

    public void setDimemNum(String dimemNum) {
        this.dimemNum = dimemNum;
    }


    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }
}
