/*
 * Validates an annotated request object against a model in a fixed order: model existence,
 * required and existing members, menu permission, member permissions, then range,
 * organization-leaf and caller-supplied period/scenario checks. The first four gates return on
 * their own failure, while the last group collects errors into one shared map before deciding. The
 * annotation-to-field map is built once from the object's class by reflection and reused by every
 * field check.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.StringUtils;

public class InvMsCheckHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvMsCheckHelper.class);

    /**
     * 合并参数校验方法
     */
    public static InvMsResult checkDto(Object object, Long modelId, String menuPerm, String menuName, Consumer<Map<String, String>> periodScenarioCheck) throws IllegalAccessException {
        // 方案是否存在
        String modelExists = InvRelationSearchService.modelExists(modelId);
        // A non-null message means the model check failed; it becomes the result data and no later
        // check runs.
        if (Objects.nonNull(modelExists)) {
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_REFUSE).setData(modelExists);
        }
        Class<?> beanClass = object.getClass();
        Map<Class<? extends Annotation>, List<Field>> fieldMap = InvRelationSearchService.getAnnotation2FieldMap(beanClass);
        Map<String, String> errorMap;
        // 必填字段存在性校验
        if (!(errorMap = InvRelationSearchService.nullAndExistsCheck(object, modelId, fieldMap)).isEmpty()) {
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_REFUSE).setData(errorMap);
        }
        // 菜单权限校验
        if (!StringUtils.isBlank(menuPerm) && !InvRelationSearchService.checkModelPermission(LongUtil.toLong(modelId), "bcm_invrelation_search", menuPerm)) {
            return InvMsResult.fail(InvMsResult.ResultEnum.PERMISSION_DENIED).setData(menuName);
        }
        // 成员权限校验
        if (!(errorMap = InvRelationSearchService.memberPermCheck(object, modelId, fieldMap)).isEmpty()) {
            return InvMsResult.fail(InvMsResult.ResultEnum.PERMISSION_DENIED).setData(errorMap);
        }
        // 范围字段校验和组织节点层级校验
        errorMap = InvRelationSearchService.rangeCheck(object, fieldMap);
        InvRelationSearchService.orgIsLeafCheck(object, modelId, fieldMap, errorMap);

        // 调用方传入的期间与场景校验
        periodScenarioCheck.accept(errorMap);
        if (!errorMap.isEmpty()) return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_REFUSE).setData(errorMap);

        // Null, not a success result, signals that every check passed.
        return null;
    }
}
