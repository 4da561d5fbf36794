/*
 * Top-level import payload: model and scheme as strings, plus the rows grouped under a key per
 * mapping. Everything is null until set.
 */
package kd.fi.bcm.business.integration.model;

import java.util.List;
import java.util.Map;

/**
 * 成员映射导入模型：体系、集成方案及按映射分组的行
 */
public class MembMapImportDTO {

    private String model;

    private String scheme;

    /**
     * Each key maps to its rows in list order. The map is held by reference and is null until
     * setData is called.
     */
    private Map<String, List<MembMapImportRowDTO>> data;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Map<String, List<MembMapImportRowDTO>> getData() {
        return data;
    }

    public void setData(Map<String, List<MembMapImportRowDTO>> data) {
        this.data = data;
    }
}
