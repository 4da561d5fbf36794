// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListUserConfig {
    private static final Map<String, Integer> PAGE_ROWS = new ConcurrentHashMap<>();
    private int pageRows = 20;

    public static ListUserConfig retrieve(String billFormId) {
        ListUserConfig config = new ListUserConfig();
        config.pageRows = billFormId == null ? 20 : PAGE_ROWS.getOrDefault(billFormId, 20);
        return config;
    }

    public void store(String billFormId) {
        if (billFormId != null) {
            PAGE_ROWS.put(billFormId, pageRows);
        }
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
