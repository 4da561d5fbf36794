/*
 * Audit trail dimension member entity that adds a data-collection flag and a data source to the
 * base member fields, and reshapes loaded members before save. setDefaultDataSource fills empty
 * data sources on leaf members. It then reparents fixed members: either ADJE under UTTotal, or
 * four input members under RptDS. The after-save and pre-save filter hooks are overridden with
 * empty bodies.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DimDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 审计集
 */
@DataEntityTypeAttribute()
public class DimAuditTrailEntity extends DimMemberEntity{
    /**
     * Bound to the isdatacollect and datasource properties through the annotated getters.
     */
    private boolean  isDatacollect; //是否数据采集
    private String  dataSource; //数据源
    @SimplePropertyAttribute(name = "datasource")
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }


    @SimplePropertyAttribute(name = "isdatacollect")
    public boolean isDatacollect() {
        return isDatacollect;
    }

    public void setDatacollect(boolean datacollect) {
        isDatacollect = datacollect;
    }

    @Override
    protected String getSelectField() {
        // Appends the two extra fields to the base select list, so loaded objects carry them.
        return super.getSelectField() + ",isdatacollect,datasource";
    }

    @Override
    protected void afterSave(List<DynamicObject> obj) {

    }

    @Override
    protected void setDefaultDataSource(List<DynamicObject> load) {
        List<String> deleteNumbers = getDeleteNumbers();
        Map<String,DynamicObject> map = new HashMap<>(16);
        List<String> strs = Arrays.asList("EntityInputTraDif", "DataCollection", "EntityInput", "TraDif", "UTTotal","ADJE","RptDS");
        for(DynamicObject dyn : load){
            String ds = dyn.getString("datasource");
            String number = dyn.getString("number");
            if(StringUtils.isEmpty(ds) && !deleteNumbers.contains(number) && dyn.getBoolean("isleaf") ){
                // AutoCWP gets the Style index, EntityInputTraDif is set to empty, and any other
                // leaf gets the Entry index.
                if("AutoCWP".equals(number)) {
                    dyn.set("datasource", DimDataSourceEnum.Style.getIndex());
                } else if ("EntityInputTraDif".equals(number)) {
                    dyn.set("datasource", "");
                } else {
                    dyn.set("datasource", DimDataSourceEnum.Entry.getIndex());
                }
            }
            if( strs.contains(number) ){
                map.put(number,dyn);
            }
        }
        // When UTTotal exists, ADJE is moved under it by id and RptDS is left unchanged. Otherwise
        // RptDS becomes a non-leaf dynamic parent.
        DynamicObject UTTotal = map.get("UTTotal");
        if( UTTotal != null){
            DynamicObject ADJE = map.get("ADJE");
            ADJE.set("parent",UTTotal.getLong("id"));
            ADJE.set("parent_id",UTTotal.getLong("id"));
        } else {
            DynamicObject RptDS = map.get("RptDS");
            if(RptDS != null){
                RptDS.set("storagetype", StorageTypeEnum.DYNAMIC.getOIndex());
                RptDS.set("isleaf",false);
                long RptDSId = RptDS.getLong("id");
                int level = RptDS.getInt("level");
                List<String> children = Arrays.asList("DataCollection", "EntityInput", "TraDif", "EntityInputTraDif");
                // Each child found moves one level below RptDS; for example, RptDS at level 2 puts
                // them at level 3. TraDif is stored unshared and the others as storage.
                for(String child : children){
                    DynamicObject childDyn = map.get(child);
                    if(childDyn != null) {
                        childDyn.set("parent",RptDSId);
                        childDyn.set("parent_id",RptDSId);
                        childDyn.set("level",level + 1);
                        if("TraDif".equalsIgnoreCase(child)){
                            childDyn.set("storagetype",StorageTypeEnum.UNSHARE.getOIndex());
                        } else {
                            childDyn.set("storagetype",StorageTypeEnum.STORAGE.getOIndex());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void filterBeforeSave(List<DynamicObject> load, List<DynamicObject> needNews) {

    }
}
