// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }

    default void beforeClick(BeforeClickEvent evt) {
    }
}
