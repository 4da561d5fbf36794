// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
