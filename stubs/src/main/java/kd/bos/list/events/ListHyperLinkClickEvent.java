// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
