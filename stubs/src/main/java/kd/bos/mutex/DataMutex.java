// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface DataMutex extends Closeable {
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);
    boolean release(String dataObjId, String entityKey, String operationKey);
    boolean forcerelease(String dataObjId, String entityKey, String operationKey);
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);
    Map<String, Boolean> batchrequire(List<Map<String, Object>> params);
    Map<String, Boolean> batchRelease(List<Map<String, Object>> params);
}
