package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

/**
 * 报表接集成平台服务接口
 */
public interface ReportToVoucherMsService {

    /**
     * 批量生成账务凭证对接参数方法
     *
     * 参数：param =
     * {
     * 	"modelId":1,
     *  "orgIds":[1,2],
     *  "periodId":123,
     *  "scheme":124（系统集成方案）
     * }
     *
     * 返回值：
     * {
     * 	"msg": "提示信息",
     * 	"code": "状态码",
     * 	"success": true(成功/失败),
     * 	"data":""
     * }
     *
     * @param param
     * @return
     */
    String execute(String param);

    /**
     * 判断是否可以进行账表接集成
     *
     * modelId：模型id
     * orgId：组织id
     * periodId：当前账期id
     * processId：流程id
     *
     * 接口返回值
     * {
     * 	"msg": "提示信息",
     * 	"success": true,
     * 	"code": "状态码",
     * 	"data":""
     * }
     *
     * @param modelId
     * @param orgId
     * @param periodId
     * @param processId
     * @return
     */
    boolean isAuditted(String modelId , String orgId , String periodId, Object processId);
    /**
     * Map-based variant of the audit check, returning a result map instead of a boolean.
     */
    Map<String, Object> isAuditted(Map<String, Object> param);
    /**
     * Checks audit state for many organizations at once, giving one boolean per organization id.
     */
    Map<String, Boolean> isAudittedBatch(List<String> orgIds, String modelId , String periodId, Object processId);
}
