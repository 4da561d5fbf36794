/*
 * Holds the visible, enabled and data-permission state of one button key; strategies change that
 * state and showView writes it to the form view. Buttons start visible and enabled; hasPerm always
 * returns true and setPerm stores nothing.
 */
package kd.fi.bcm.business.adjust.controller.model;

import kd.bos.form.IFormView;

public class BtnControlModel implements IControlModel{

    private String key;

    private int type= 0;
    private boolean dataPerm= true;
    private boolean isVisble= true;
    private boolean isEnable= true;

    public BtnControlModel(String key, int type){
        this.key= key;
        this.type= type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean hasPerm() {
        return true;
    }

    @Override
    public int getSrcPage() {
        return 0;
    }

    @Override
    public boolean hasDataPerm() {
        return dataPerm;
    }

    @Override
    public boolean isVisible() {
        return isVisble;
    }

    @Override
    public boolean isEnable() {
        return isEnable;
    }

    @Override
    public void setVisible(boolean visible) {
        isVisble= visible;
    }

    @Override
    public void setEnable(boolean enable) {
        isEnable= enable;
    }

    @Override
    public void setPerm(boolean perm) {

    }

    @Override
    public void setDataPerm(boolean dataPerm) {
        this.dataPerm= dataPerm;
    }

    /**
     * Type 2 buttons ignore the data-permission flag; a button of any other type is governed by
     * it.
     */
    public boolean isDataPermControl() {
        return type != 2;
    }

    @Override
    public void showView(IFormView view) {
        // Without data permission, a controlled button is both disabled and hidden, whatever its
        // visible and enabled flags say; otherwise those flags are applied as they stand.
        if (!hasDataPerm() && isDataPermControl()) {
            view.setEnable(false, key);
            view.setVisible(false, key);
        } else {
            view.setEnable(isEnable(), key);
            view.setVisible(isVisible(), key);
        }
    }
}
