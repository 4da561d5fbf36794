/*
 * Declares one query method that takes a parameter map and returns an untyped Object.
 */
package kd.fi.bcm.service;

import java.util.Map;

public interface AcctGetDataService {
    /**
     * 接口名称：查询凭证/账簿数据
     */
    Object SearchData(Map<String, Object> param);
}
