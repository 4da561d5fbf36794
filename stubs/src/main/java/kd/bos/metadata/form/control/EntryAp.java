// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.control;

public class EntryAp extends kd.bos.metadata.form.ContainerAp<kd.bos.form.control.EntryGrid> {

    @Override
    protected kd.bos.form.control.EntryGrid newControl() {
        return new kd.bos.form.control.EntryGrid();
    }
}
