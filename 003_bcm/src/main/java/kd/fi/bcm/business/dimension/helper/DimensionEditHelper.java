/*
 * Renames one dimension member: it loads the record of the given entity type that matches both the
 * model id and the member number, sets the new name, stamps the current user and time as modifier,
 * and saves it back.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DimensionEditHelper {

    /**
     * 修改基础成员名称
     * 
     * @param entityName
     * @param modelId
     * @param number
     * @param newName
     */
    public static void updateDimensionName(String entityName, long modelId, String number, String newName) {
        QFilter mFilter = new QFilter("model.id", QCP.equals, modelId);
        QFilter nFilter = new QFilter("number", QCP.equals, number);
        QFilter[] filters = new QFilter[] {mFilter, nFilter};
        // Only the listed fields are loaded, and the combined model-and-number filter is expected
        // to pick out a single record.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle(entityName, "id,name,number,modifier,modifytime",
            filters);
        // When no member matches, the method returns without saving or reporting anything.
        if (doc != null) {
            doc.set("name", newName);
            doc.set("modifier", RequestContext.get().getCurrUserId());//将这个动态属性中的值设置为指定的值。
            doc.set("modifytime", TimeServiceHelper.now());        //now()：获取当前日期
            SaveServiceHelper.save(new DynamicObject[] {doc});
        }
    }
    
}
