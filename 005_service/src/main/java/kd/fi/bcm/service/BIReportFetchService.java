/*
 * Declares one execute call that takes a parameter map and returns a result map.
 */
package kd.fi.bcm.service;

import java.util.Map;

public interface BIReportFetchService {

    /** 获取BI看板 */
    Map<String,Object> execute(Map<String, Object> param);
}
