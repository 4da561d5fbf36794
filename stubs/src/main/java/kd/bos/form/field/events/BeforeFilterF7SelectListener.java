// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    default void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }
}
