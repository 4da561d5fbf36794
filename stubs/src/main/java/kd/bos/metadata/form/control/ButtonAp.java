// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.control;

public class ButtonAp extends kd.bos.metadata.form.ControlAp<kd.bos.form.control.Button> {
    private boolean autoTextWrap;

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    @Override
    protected kd.bos.form.control.Button newControl() {
        return new kd.bos.form.control.Button();
    }
}
