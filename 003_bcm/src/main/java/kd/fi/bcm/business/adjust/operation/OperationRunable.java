/*
 * An adjustment operation step that fills a shared result map and records into an AdjRecordLog.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

public interface OperationRunable {


    /**
     * 目标操作的数据处理计数
     * @return
     */
    default int getCount(){ return 0; }

    void run(Map<String, Object> result, AdjRecordLog adjRecordLog);
}
