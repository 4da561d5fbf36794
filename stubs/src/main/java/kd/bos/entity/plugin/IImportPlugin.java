// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default void init(Map<String, Object> importParams) {
    }

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return new ArrayList<>();
    }
}
