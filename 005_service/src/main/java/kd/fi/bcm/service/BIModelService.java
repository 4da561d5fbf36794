/*
 * Declares one no-argument call that returns its results as a string-keyed map.
 */
package kd.fi.bcm.service;

import java.util.Map;

public interface BIModelService {

    /** 获取BI模型 */
    Map<String, Object> getModels();
}
