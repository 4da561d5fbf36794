// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private ComboItem selected;

    /** The combo field's property: the model's, else a combo property of this field with no items known. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel() == null ? null : getModel().getProperty(getFieldKey());
        if (p == null) {
            kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp();
            combo.setName(getFieldKey());
            p = combo;
        }
        return p;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void selectedStore(ComboItem item) {
        selected = item;
    }
}
