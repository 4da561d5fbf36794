// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }
}
