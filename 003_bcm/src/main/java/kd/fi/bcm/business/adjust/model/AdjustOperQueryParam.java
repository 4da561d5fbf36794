/*
 * Collects the field names to load for report adjustment headers ("bcm_rptadjust") and their data
 * rows ("bcm_rptadjustdata"), and turns them into comma-joined select lists. Callers add wanted
 * fields and, separately, fields to leave out. If no wanted field was added, the getters fill the
 * set with every field of the entity, taken from a new dynamic object when the load type is 3 and
 * from the metadata cache otherwise. Excluded fields are then removed and the rest joined. Element
 * order follows HashSet iteration.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdjustOperQueryParam {
    /**
     * Held only for callers. Nothing in this class reads it.
     */
    private long modelId;
    // 业务字段
    private final Set<String> adjustProperty = new HashSet<>(16);
    // 分录字段
    private final Set<String> adjustDataProperty = new HashSet<>(16);
    //业务字段额外字段
    private final Set<String> extraAdjustProperty = new HashSet<>(16);
    //分录额外字段
    private final Set<String> extraAdjustDataProperty = new HashSet<>(16);
    //是否批量
    private boolean isBatch;
    // 加载方式，3 - 内存计算
    private int loadType = 0;

    public AdjustOperQueryParam(boolean isBatch,int loadType) {
        this.isBatch = isBatch;
        this.loadType = loadType;
    }

    public void setModelId(long modelId){
        this.modelId = modelId;
    }

    public long getModelId(){
        return modelId;
    }

    public void addExtraAdjustField(String adjustField){
        extraAdjustProperty.add(adjustField);
    }

    public void addExtraAdjustDataField(String adjustDataField){
        extraAdjustDataProperty.add(adjustDataField);
    }

    public void addAdjustField(String adjustDataField){
        adjustProperty.add(adjustDataField);
    }

    public boolean hasAdjustField(){
        return !adjustProperty.isEmpty();
    }

    public void addEntryField(String adjustDataField){
        adjustDataProperty.add(adjustDataField);
    }

    public boolean hasEntryField(){
        return !adjustDataProperty.isEmpty();
    }

    /**
     * Filling the empty set changes its state, so after the first call hasAdjustField returns
     * true. Example: nothing added and extras {"data"} gives every header field except "data".
     */
    public String getAdjustFieldStr(){
        if (CollectionUtils.isEmpty(adjustProperty)){
            if (loadType == 3){
                adjustProperty.addAll(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust")
                        .getDynamicObjectType().getProperties()
                        .stream().map(IMetadata::getName).collect(Collectors.toSet()));
            }else {
                adjustProperty.addAll(
                        EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet());
            }
        }
        adjustProperty.removeAll(extraAdjustProperty);

        return  String.join(",", adjustProperty);
    }

    /**
     * Same fill, subtract and join steps as getAdjustFieldStr, applied to the data-row entity. An
     * explicitly added field that is also in the extras set is dropped.
     */
    public String getEntryFieldStr(){
        if (CollectionUtils.isEmpty(adjustDataProperty)) {
            if (loadType == 3){
                adjustDataProperty.addAll(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata")
                        .getDynamicObjectType().getProperties()
                        .stream().map(IMetadata::getName).collect(Collectors.toSet()));
            }else {
                adjustDataProperty.addAll(
                        EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
            }
        }
        adjustDataProperty.removeAll(extraAdjustDataProperty);
        return String.join(",", adjustDataProperty);
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean batch) {
        isBatch = batch;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }
}
