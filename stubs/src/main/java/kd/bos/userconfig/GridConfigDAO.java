// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.operate.GridConfigurationRow;

/** No user has saved grid settings here. */
public class GridConfigDAO {
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) { return new ArrayList<>(); }
}
