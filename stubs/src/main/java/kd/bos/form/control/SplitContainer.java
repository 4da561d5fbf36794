// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;

/**
 * Hiding and collapsing both only record a flag per direction here, in one shared map; the
 * platform's container changes the panels on the client page.
 */
public class SplitContainer extends Container {
    private final Map<SplitDirection, Boolean> hidden = new HashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        hidden.put(direction, collapse);
    }
}
