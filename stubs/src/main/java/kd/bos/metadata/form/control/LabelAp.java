// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.control;

public class LabelAp extends kd.bos.metadata.form.ControlAp<kd.bos.form.control.Label> {

    @Override
    protected kd.bos.form.control.Label newControl() {
        return new kd.bos.form.control.Label();
    }
}
