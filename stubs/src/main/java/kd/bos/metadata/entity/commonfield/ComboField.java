// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboField extends Field<kd.bos.entity.property.ComboProp> {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    protected kd.bos.entity.property.ComboProp createDynamicProperty() {
        kd.bos.entity.property.ComboProp p = new kd.bos.entity.property.ComboProp();
        p.setName(getKey());
        List<ValueMapItem> list = new ArrayList<>();
        for (ComboItem item : items) {
            list.add(new ValueMapItem(null, item.getValue(), item.getCaption()));
        }
        p.setComboItems(list);
        return p;
    }
}
