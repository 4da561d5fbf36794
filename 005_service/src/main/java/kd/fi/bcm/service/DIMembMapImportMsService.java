/*
 * Declares one import call that takes a model id string and returns a result map.
 */
package kd.fi.bcm.service;

import java.util.Map;

public interface DIMembMapImportMsService {
    Map<String, Object> importData(String modelId);
}
