// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public abstract class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();

    public void insertRow(String key, int row, List<Object> values) {
        actions.add(new Object[] { "insertRow", key, row, values });
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] { key, methodName, args });
    }

    public List<Object[]> getActions() {
        return actions;
    }
}
