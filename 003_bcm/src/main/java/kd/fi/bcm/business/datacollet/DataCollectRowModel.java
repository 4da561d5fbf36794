/*
 * Holds one data collect row: the org id, org number and template id it was built with, plus a
 * bcm_datacollect dynamic object. Callers fill in that object, and they may replace it through its
 * setter.
 */
package kd.fi.bcm.business.datacollet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCollectRowModel {

    private long orgid;
    private long templateid;
    private String orgNum;
    private DynamicObject dataCollect;


    public DataCollectRowModel( long orgid,long templateid ,String orgNum){
        this.orgid=orgid;
        this.templateid=templateid;
        this.orgNum=orgNum;

        // Each construction creates a new bcm_datacollect object, so two rows share one only if
        // setDataCollect is given the same instance.
        this.dataCollect= BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");

    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getTemplateid() {
        return templateid;
    }

    public void setTemplateid(long templateid) {
        this.templateid = templateid;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public DynamicObject getDataCollect() {
        return dataCollect;
    }

    public void setDataCollect(DynamicObject dataCollect) {
        this.dataCollect = dataCollect;
    }
}
