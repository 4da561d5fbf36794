/*
 * Builds and writes publish log records for far_analysispublish_log. newAnalysisPublishLog fills
 * in the path, name, template id and type, and stamps the current user and time, but does not
 * save. batchInsertAnalysisPublishLog then writes a list of such objects through
 * BusinessDataWriter in chunks.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AnalysisPublishLogServiceHelper {

    /**
     * 创建发布日志实体
     *
     * @param analysisTemplateId
     * @param publishName
     * @param publishPath
     * @param publishType
     * @return
     */
    public static DynamicObject newAnalysisPublishLog(Long analysisTemplateId, String publishName,
                                                      String publishPath,
                                                      String publishType) {
        DynamicObject publishLog = BusinessDataServiceHelper.newDynamicObject("far_analysispublish_log");
        publishLog.set("publishpath", publishPath);
        publishLog.set("publishname", publishName);
        publishLog.set("analysistemplateid", analysisTemplateId);
        publishLog.set("publishtype", publishType);
        publishLog.set("publisher", RequestContext.get().getCurrUserId());
        publishLog.set("publishdate", new Date());
        return publishLog;
    }

    /**
     * 批量插入日志
     *
     * @param logs
     */
    public static void batchInsertAnalysisPublishLog(List<DynamicObject> logs) {
        // An empty list writes nothing.
        if (logs.size() > 0) {
            // Every log is written with the first element's type, so the list must hold a single
            // entity type.
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            int batchSize = 999; // 每批最多写入的日志数
            // Fewer than 999 logs are written in one call. Exactly 999 or more go through the
            // chunk loop; for example, 2,100 logs are written as 999, 999 and 102.
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[]{}));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();
                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[]{}));
                        batch.clear();
                    }
                }
                // Writes the leftover chunk that is smaller than batchSize.
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[]{}));
                    batch.clear();
                }
            }
        }
    }
}
