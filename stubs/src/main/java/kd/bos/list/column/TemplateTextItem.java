// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateTextItem {
    private String tem;
    private List<Map<String, Object>> data = new ArrayList<>();

    public String getTem() {
        return tem;
    }

    public void setTem(String tem) {
        this.tem = tem;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
