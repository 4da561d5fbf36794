/*
 * Looks up one dimension member by model, dimension number and member number and returns its long
 * number. It fails with a business exception when no member matches.
 */
package kd.fi.bcm.computing.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeStructureServiceHelper {

    /**
     * Long number of the member with the given number in a dimension of the model.
     */
    public static String getLongNumber(String entityNum, String dimNumber, String number, Object modelId) {
        // queryOne reads only the longnumber field, and all three filters must hold.
        DynamicObject member = QueryServiceHelper.queryOne(entityNum, "longnumber", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber), new QFilter("number", "=", number)});
        if (member == null) {
            // The localized message is filled with the dimension number, then the member number.
            throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s中不存在编码为%2$s的成员", "TreeStructureServiceHelper_1", "fi-bcm-business", new Object[0]), dimNumber, number));
        }
        return member.getString("longnumber");
    }
}
