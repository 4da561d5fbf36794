// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.container;

public class FieldsetPanelAp extends kd.bos.metadata.form.ContainerAp<kd.bos.form.container.Container> {

    @Override
    protected kd.bos.form.container.Container newControl() {
        return new kd.bos.form.container.Container();
    }
}
