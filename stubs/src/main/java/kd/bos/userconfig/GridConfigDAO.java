// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.entity.operate.GridConfigurationRow;

/** The grid settings the user saved, by "<formId>.<gridKey>" (the launcher's step gridconfig: saves them; none unless saved). */
public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> SAVED = new ConcurrentHashMap<>();

    public static Map<String, List<GridConfigurationRow>> saved() {
        return SAVED;
    }

    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) { return new ArrayList<>(SAVED.getOrDefault(formId + "." + gridKey, new ArrayList<>())); }
}
