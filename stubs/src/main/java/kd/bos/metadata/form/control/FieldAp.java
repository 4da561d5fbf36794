// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field<?> field;
    private int fieldStyle;
    private String fieldTextAlign;
    private boolean fireUpdEvt;
    private String labelDirection;
    private LocaleString labelWidth;
    private boolean quickAddNew;
    private boolean showTitle = true;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    protected FieldEdit newControl() {
        if (field instanceof OrgField) {
            return new OrgEdit();
        } else if (field instanceof BasedataField) {
            return new BasedataEdit();
        } else if (field instanceof MulBasedataField) {
            return new MulBasedataEdit();
        } else if (field instanceof ComboField) {
            return new ComboEdit();
        } else if (field instanceof DecimalField) {
            return new DecimalEdit();
        } else if (field instanceof TextField) {
            return new TextEdit();
        }
        return new FieldEdit();
    }
}
