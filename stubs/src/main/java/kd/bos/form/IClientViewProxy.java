// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public interface IClientViewProxy {
    default void addAction(String action, Object param) {
    }

    default void invokeControlMethod(String key, String method, Object... args) {
    }

    default void preInvokeControlMethod(String key, String method, Object... args) {
        invokeControlMethod(key, method, args);
    }

    default Map<String, Object> getControlMetaState(String key) {
        return new HashMap<>();
    }
}
