// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.events;

import java.util.EventObject;

public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
