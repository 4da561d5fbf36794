package kd.fi.bcm.service;

import java.util.Map;

/**
 * bcm提供olap数据查询接口
 */
public interface OlapDataQueryMsService {

    /**
     * 查询数据
     * <p>
     * modelId: 模型id
     * sql：sql查询脚本
     * <p>
     * {
     * "msg": "提示信息",
     * "success": true,
     * "code": "状态码",
     * "id":"",
     * "data":"",
     * }
     */
    Map<String, Object> queryData(String modelId, String sql);
}
