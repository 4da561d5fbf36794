// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String getPageId();

    void put(String key, String value);

    void put(Map<String, String> map);

    String get(String key);

    void remove(String key);

    default Map<String, String> getAll() {
        return new java.util.HashMap<>();
    }

    default void batchRemove(List<String> keys) {
        for (String k : keys) {
            remove(k);
        }
    }

    default void saveChanges() {
    }
}
