/*
 * Loads the approval flow steps set up for one model from bcm_flowstep, keeping only the four
 * listed step types and ordering them by sort.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataAuthUtil {
	/**
     * 查询编制方案审批流程设置步骤
     */
    public static DynamicObject[] getApprovalInfo(Long modelId){
        QFilter qf = new QFilter("model","=",modelId);
        // Steps of any other type are left out, so the result may be empty.
        qf.and(new QFilter("steptype","in",new String[]{"B","C","D","H"}));
        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_flowstep",
                "id,name,number,sort",
                new QFilter[]{qf}, "sort");
        return data;
    }
}
