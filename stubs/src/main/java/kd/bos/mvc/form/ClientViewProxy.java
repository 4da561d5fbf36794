// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    public void insertRow(String key, int row, List<Object> values) {
    }
}
