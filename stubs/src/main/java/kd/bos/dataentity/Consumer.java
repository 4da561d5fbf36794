// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
}
