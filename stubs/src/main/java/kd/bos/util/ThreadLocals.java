// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create(Supplier<? extends T> init) { return ThreadLocal.withInitial(init); }
}
