// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> item : items) {
            list.add(item.createControl());
        }
        map.put("items", list);
        return map;
    }
}
