// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    private boolean f7MultipleSelect;

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }
}
