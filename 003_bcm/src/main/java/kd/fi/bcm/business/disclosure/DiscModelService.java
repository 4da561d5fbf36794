/*
 * Reads and changes the status field of fidm_model records, selected by arrays of primary key
 * values.
 */
package kd.fi.bcm.business.disclosure;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 披露模型服务类
 */
public class DiscModelService {
    /**
     * The class only offers static methods and is not meant to be instantiated.
     */
    private DiscModelService() {
    }

    /**
     * 查询披露模型的状态
     * @param primaryKeyValues 披露模型id的数组
     * @return 披露模型id及模型数据的map键值对
     */
    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // The result is keyed by id, and ids with no matching record are simply absent.
        // primaryKeyValues must be non-null, because its length is read here.
        Map<Long, DynamicObject> result = new HashMap<>(primaryKeyValues.length);

        DynamicObject[] dos = QueryServiceHelper.query("fidm_model",
                "id,name,number,status", qfBuilder.toArray()).toArray(new DynamicObject[]{});

        for (DynamicObject object : dos) {
            result.put(object.getLong("id"), object);
        }

        return result;
    }

    /**
     * 根据披露模型id更新模型状态
     * @param isEnable 状态
     * @param primaryKeyValues 披露模型id的数组
     */
    public static void updateDiscModelStatus(String isEnable, Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Records already at the target status are filtered out. Only records whose status
        // actually changes get the new modifier and modify time and are saved.
        qfBuilder.add("status", "!=", isEnable);

        DynamicObject[] dos = BusinessDataServiceHelper.load(
                "fidm_model", "id,nuber,name,status,modifier,modifytime", qfBuilder.toArray());

        Arrays.stream(dos).forEach(p -> {
            p.set("status", isEnable);
            // Stamps the current request user and the time from TimeServiceHelper on each changed
            // record.
            p.set("modifier", RequestContext.get().getCurrUserId());
            p.set("modifytime", TimeServiceHelper.now());
        });

        SaveServiceHelper.save(dos);
    }
}
