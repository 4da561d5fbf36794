// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent evt);
}
