/*
 * Builds bcm_functionpermlog records that describe function-permission and role changes, and saves
 * them in batches of at most 999. Both shorter factories delegate to the full one and take the
 * modifier, client type and login address from the current RequestContext. The full one also
 * stamps modifytime with the current time. Records exist only in memory until
 * batchInsertFunctionPermLog saves them.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class FunctionPermLogHelper {
    /**
     * Full factory: the caller supplies the modifier id, client type and address explicitly
     * instead of reading them from the request.
     */
    public static DynamicObject newFunctionPermLog(Long modelId,
                                                   String userNumber, String userName, String permEntity,
                                                   String permName, String isUnioPerm, String operateName, Long createUserId,
                                                   String clientType, String clientAddress , String appNumber){
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
        dataPermLog.set("modelid",modelId);
        dataPermLog.set("usernumber",userNumber);
        dataPermLog.set("username",userName);
        dataPermLog.set("permentity",permEntity);
        dataPermLog.set("permname",permName);
        dataPermLog.set("operation",operateName);
        // The parameter spelling differs from the field name isunionperm; the value is stored as
        // given.
        dataPermLog.set("isunionperm",isUnioPerm);
        dataPermLog.set("modifierid",createUserId);
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype",clientType);
        dataPermLog.set("clientaddress",clientAddress);
        dataPermLog.set("appnumber",appNumber);
        return dataPermLog;
    }


    public static DynamicObject newFunctionPermLog(Long modelId,
                                                   String userNumber, String userName, String permEntity,
                                                   String permName, String isUnioPerm, String operateName, String appNumber){
        return newFunctionPermLog(modelId,userNumber,userName,
                permEntity,permName,isUnioPerm,operateName,
                RequestContext.get().getCurrUserId(),
                RequestContext.get().getClient(),RequestContext.get().getLoginIP()
                , appNumber
                );
    }

    /**
     * Role-level log: the permission entity, permission name and union flag stay null, leaving
     * only the model, user, operation and request data.
     */
    public static DynamicObject newRolePermLog(Long modelId, String userNumber, String userName,  String operateName, String appNumber) {
        return newFunctionPermLog(modelId,userNumber,userName,null,null,null,operateName,
                RequestContext.get().getCurrUserId(),
                RequestContext.get().getClient(),RequestContext.get().getLoginIP()
                , appNumber
                );
    }

    /**
     * Same chunking as the data-permission batch insert: every log is saved under the first log's
     * type. Fewer than 999 go in one call, and larger lists go in chunks of 999 followed by the
     * remainder; for example, 1000 logs give saves of 999 and 1. An empty list is ignored.
     */
    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        if (logs.size() > 0) {
            DynamicObjectType objectType = (logs.get(0)).getDynamicObjectType();
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();

                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }

                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }

    }


}
