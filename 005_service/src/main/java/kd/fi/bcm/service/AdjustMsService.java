package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Adjustment voucher operations, all taking and returning loosely typed maps.
 */
public interface AdjustMsService {
    /**
     * 接口名称：继续录入凭证
     *
     * @param param
     * @return Map<String, Object>
     */
    Map<String, Object> continueEntry(Map<String, Object> param);

    /**
     * 接口名称：凭证审核
     *
     * @param param
     * @return Map<String, Object>
     */
    Map<String, Object> audit(Map<String, Object> param);

    /**
     * 接口名称：复制凭证
     *
     * @param param
     * @return Map<String, Object>
     */
    Map<String, Object> copy(Map<String, Object> param);

    /**
     * 创建系统内置自动借贷平凭证
     * @param params
     * @return
     */
    Map<String, Object> createAutoAdjust(Map<String, Object> params);
    /**
     * 删除自动借贷平凭证
     *
     * @param params
     * @return
     */
    Map<String, Object> deleteAutoEntry(Map<String, Object> params);
    /**
     * 组装调整凭证对象
     *
     * @param model  组织、币别、账期等信息
     * @param fields 字段集合，map数据，就是bcm_adjust的字段
     * @return Map
     */
    Map<String, Object> buildAdjustWithMap(Map<String, Object> model, List<Map<String, Object>> fields);

    /**
     * 组装调整凭证对象
     *
     * @param model     组织、币别、账期等信息
     * @param mainField 需要生成的凭证（bcm_adjust）
     * @param subField  凭证的分录（bcm_adjustdetail）
     * @return
     */
    Map<String, Object> buildAdjustWithDynamic(Map<String, Object> model, List<DynamicObject> mainField, Map<Long, List<DynamicObject>> subField);

}
