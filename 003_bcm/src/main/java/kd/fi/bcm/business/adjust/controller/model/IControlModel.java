/*
 * Contract for one form control's display state: strategies read and change its visible, enabled
 * and permission flags, and showView applies them to an IFormView.
 */
package kd.fi.bcm.business.adjust.controller.model;

import kd.bos.form.IFormView;

public interface IControlModel {
    String getKey();

    int getType();

    boolean hasPerm();

    int getSrcPage();

    boolean hasDataPerm();

    boolean isVisible();

    boolean isEnable();

    void setVisible(boolean isVisible);

    void setEnable(boolean enable);

    void setPerm(boolean hasPerm);

    void setDataPerm(boolean hasDataPerm);

    void showView(IFormView view);
}
