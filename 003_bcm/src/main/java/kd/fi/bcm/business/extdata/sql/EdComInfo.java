/*
 * Base command info shared by extension queries and saves: it names the model by its show number,
 * the extension group and the data model, and loads further data lazily. The model id and number
 * are fetched together through ModelUtil on first use. An ExtFieldMappedService is built once from
 * that id and the group, and it supplies the group object and the field mappings for column or
 * dimension name arrays. Mappings are cached per array content, so repeated lookups with equal
 * arrays skip the service.
 */
package kd.fi.bcm.business.extdata.sql;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;

public class EdComInfo {

    private String showNumber;
    private String extGroup;
    private String datamodel;
    private String parentOrg;
    private DynamicObject groupObject;
    private String modelNumer;
    private Long modelId;
    /**
     * Empty by default; only the four-argument constructor or setSrcStr replaces it.
     */
    private String srcStr = "";
    private long mainOrgId;
    /**
     * Keyed by Arrays.hashCode of the name array, so two arrays with equal contents share one
     * entry; column and dimension lookups use the same map.
     */
    private Map<Integer, Map<String, String>> fieldMappedMap = new HashMap<>(2);
    private ExtFieldMappedService fieldMappedService;

    public EdComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    public EdComInfo(String showNumber, String extGroup, String datamodel, String srcStr) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
        this.srcStr = srcStr;
    }

    public String getSrcStr() {
        return srcStr;
    }

    public void setSrcStr(String srcStr) {
        this.srcStr = srcStr;
    }

    public String getShowNumber() {
        return this.showNumber;
    }

    public String getExtGroup() {
        return this.extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    public String getGrouptype(){
        // Both branches read grouptype from the group object; getGroupObject loads it first when
        // it is not yet cached.
        if (groupObject == null) {
            DynamicObject groupObject = this.getGroupObject();
            return groupObject.getString("grouptype");
        }
        return groupObject.getString("grouptype");
    }

    public DynamicObject getGroupObject() {
        if (groupObject == null) {
            if (fieldMappedService == null){
                // Created on first need and reused by the mapping lookups below.
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            groupObject = fieldMappedService.getParentObject();
        }
        return groupObject;
    }

    private void initModel(){
        // Sets both id and number in one step, so whichever of getModelId or getModelNum runs
        // first also fills the other.
        DynamicObject model = ModelUtil.getModel(this.getShowNumber());
        this.modelId = model.getLong("id");
        this.modelNumer = model.getString("number");
    }

    /**
     * 获取模型ID
     *
     * @return
     */
    public Long getModelId() {
        if (modelId == null) {
            initModel();
        }
        return modelId;
    }

    /**
     * 获取模型编码
     *
     * @return
     */
    public String getModelNum() {
        if (modelNumer == null) {
            initModel();
        }
        return modelNumer;
    }

    /**
     * 获取字段映射
     *
     * @param cols
     * @return
     */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        Map<String, String> fieldMapped = fieldMappedMap.getOrDefault(Arrays.hashCode(cols), Maps.newLinkedHashMap());
        // An empty cached entry counts as missing and is fetched again; an empty name array skips
        // the service and returns an empty map.
        if (cols.length != 0 && fieldMapped.isEmpty() ){
            if (fieldMappedService == null){
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols);
            fieldMappedMap.put(Arrays.hashCode(cols), colsFieldMapped);
            return colsFieldMapped;
        }
        return fieldMapped;
    }

    /**
     * 获取字段映射
     *
     * @param dims
     * @return
     */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        // Works like getFieldMappedForCols but asks the service for dimension mappings.
        Map<String, String> fieldMapped = fieldMappedMap.getOrDefault(Arrays.hashCode(dims), Maps.newLinkedHashMap());
        if (dims.length != 0 && fieldMapped.isEmpty() ){
                if (fieldMappedService == null){
                    fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
                }
                Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dims);
                fieldMappedMap.put(Arrays.hashCode(dims), dimsFieldMapped);
                return dimsFieldMapped;
        }
        return fieldMapped;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }
}
