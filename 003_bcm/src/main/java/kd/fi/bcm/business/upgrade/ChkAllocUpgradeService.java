/*
 * Backfills allocation records for check formula settings. getUnallocatedCheckDatas gathers the
 * setting ids already referenced by any bcm_allocatechkentity record and queries the settings with
 * status "1" outside that set. upgrade then creates one record for each result. Settings that
 * already have a record are excluded, so a repeated run adds nothing for them.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChkAllocUpgradeService extends BcmUpgradeService {

    /**
     * Creates one allocation record with stage 0 for every enabled check formula setting that has
     * none yet, stamped with the current user and time. Any failure is rethrown, so success is
     * returned only when the records were saved.
     */
    @Override
    public Map<String, Object> upgrade() {
        try {
            DynamicObjectCollection chks = getUnallocatedCheckDatas();
            
            // With no unallocated settings, nothing is created and no save runs.
            if(!chks.isEmpty()){
                // The entity type is taken once from a blank object and reused to create every
                // instance.
                IDataEntityType objtype = 
                        BusinessDataServiceHelper.newDynamicObject("bcm_allocatechkentity").getDataEntityType();
    
                List<DynamicObject> chkalloLst = new ArrayList<>();
                String userid = RequestContext.get().getUserId();
                // A single timestamp is shared by all records, so creation and modification dates
                // match.
                Date now = TimeServiceHelper.now();
                
                for(DynamicObject chk:chks){
                    DynamicObject chkalloObject = (DynamicObject) objtype.createInstance();
                    chkalloObject.set("chksetting", chk.get("id"));
                    chkalloObject.set("stage", 0);
                    chkalloObject.set("modifier", userid);
                    chkalloObject.set("modifydate", now);
                    chkalloObject.set("createdate", now);
                    chkalloObject.set("creator", userid);
                    chkalloLst.add(chkalloObject);
                }
                
                SaveServiceHelper.save(chkalloLst.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return success();
    }
    
    private DynamicObjectCollection getUnallocatedCheckDatas(){
        // This filter matches every allocation record, across all models.
        QFilter alchkqf = new QFilter("1","=","1");
        DynamicObjectCollection allochk = QueryServiceHelper.query("bcm_allocatechkentity", "id,chksetting", alchkqf.toArray());
        Set<Object> allochkids = allochk.stream().map(t -> t.get("chksetting")).collect(Collectors.toSet());
        QFilter chkqf = new QFilter("status","=","1");
        // "not in" is added only for a non-empty set; with no allocations yet, every enabled
        // setting is returned.
        if(!allochkids.isEmpty()){
            chkqf.and("id", "not in", allochkids);
        }
        
        return QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name,model,rangetxt", chkqf.toArray());
    }

}
