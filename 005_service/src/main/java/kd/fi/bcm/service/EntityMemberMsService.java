package kd.fi.bcm.service;

import java.util.Map;

public interface EntityMemberMsService {

    /**
     * Updates entities in batch for one model; entity and param are passed as strings.
     */
    Map<String, Object> batchUpdateEntity(String modelId , String entity, String param);

    /**
     * dimension 维度编码
     * entity 实体数据
     * viewId 合并视图Id
     *{
     * 	  "msg": "提示信息",
     * 	  "success": true,
     * 	  "code": "状态码",
     * 	  "id": "", -- 实体code
     * 	  "data": {
     * 	   }
     * }
     */
    Map<String, Object> batchCreateEntity(String dimension, String entity, String viewId);
}
