// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    private boolean f7BatchFill;
    private boolean f7MultipleSelect = true;

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }
}
