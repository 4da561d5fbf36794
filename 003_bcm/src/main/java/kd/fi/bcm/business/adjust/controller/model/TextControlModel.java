/*
 * Keeps the display state of one text field key and writes it to the form view in showView. Fields
 * start visible but disabled, so a strategy has to call setEnable(true) before one can become
 * editable; hasPerm always returns true and setPerm stores nothing.
 */
package kd.fi.bcm.business.adjust.controller.model;

import kd.bos.form.IFormView;

public class TextControlModel implements IControlModel{
    private String key;

    private int type= 0;
    private boolean dataPerm= true;
    private boolean isVisble= true;
    private boolean isEnable= false;

    public TextControlModel(String key, int type){
        this.key= key;
        this.type= type;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public int getType() {
        return this.type;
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
        return this.dataPerm;
    }

    @Override
    public boolean isVisible() {
        return this.isVisble;
    }

    @Override
    public boolean isEnable() {
        return this.isEnable;
    }

    @Override
    public void setVisible(boolean visible) {
        this.isVisble= visible;
    }

    @Override
    public void setEnable(boolean enable) {
        this.isEnable= enable;
    }

    @Override
    public void setPerm(boolean perm) {

    }

    @Override
    public void setDataPerm(boolean dataPerm) {
        this.dataPerm= dataPerm;
    }

    @Override
    public void showView(IFormView view) {
        // A field is editable only if its type is not 1, it has data permission and its enabled
        // flag is set; type 1 or no data permission always disables it. Visibility is applied on
        // its own and is unaffected by either.
        if (type != 1 && hasDataPerm()) {
            view.setEnable(isEnable(), key);
        } else {
            view.setEnable(false, key);
        }
        view.setVisible(isVisible(), key);
    }
}
