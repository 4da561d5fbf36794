// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {
    public String name;
    public List<String> fields = new ArrayList<>();
    public Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    public List<ExportWriterFormat> next = new ArrayList<>();
    public Map<String, List<String>> flexColumn = new LinkedHashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>();
    public Map<String, Object> flexColumnDesc = new LinkedHashMap<>();
}
