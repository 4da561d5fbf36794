/*
 * Checks a data model for required fields left empty. Both entry points scan every field of the
 * model's entity type. A field counts as required only when it is a FieldProp, BasedataProp or
 * MulBasedataProp flagged as must-input, and its current value is read from the model.
 * validateDataThrow stops at the first empty one with a KDBizException, while validateData gathers
 * all of them into one optional message. Both build their text through getMessage.
 */
package kd.fi.bcm.common.util;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;

public class ControlPropValidateUtil {

    /**
     * 验证必录项
     * @param iDataModel 数据模型对象
     */
    public static void validateDataThrow(IDataModel iDataModel) {
        // Fields of any other property type are never treated as required here.
        iDataModel.getDataEntityType().getAllFields().values()
                .stream().forEach(e -> {
                    boolean isMustInput = false;
                    if (e instanceof FieldProp) {
                        isMustInput = ((FieldProp) e).isMustInput();
                    } else if (e instanceof BasedataProp) {
                        isMustInput = ((BasedataProp) e).isMustInput();
                    } else if (e instanceof MulBasedataProp) {
                        // Read through the multi-base-data property itself.
                        isMustInput = ((MulBasedataProp) e).isMustInput();
                    }
                    if (isMustInput) {
                        Object value = iDataModel.getValue(e.getName());
                        if (value == null || StringUtils.isEmpty(value)) {
                            // The message names only the first empty field met in the field map's
                            // iteration order.
                            throw new KDBizException(getMessage(e.getDisplayName().getLocaleValue()));
                        }
                    }
                });
    }

    /**
     * 验证必录项
     * @param iDataModel    数据模型实现类
     * @return  验证结果
     */
    public static Optional<String> validateData(IDataModel iDataModel) {
        List<String> list = iDataModel.getDataEntityType().getAllFields().values()
                .stream().filter(e -> {
                    boolean isMustInput = false;
                    if (e instanceof FieldProp) {
                        isMustInput = ((FieldProp) e).isMustInput();
                    } else if (e instanceof BasedataProp) {
                        isMustInput = ((BasedataProp) e).isMustInput();
                    } else if (e instanceof MulBasedataProp) {
                        isMustInput = ((MulBasedataProp) e).isMustInput();
                    }
                    if (isMustInput) {
                        Object value = iDataModel.getValue(e.getName());
                        if (value == null || StringUtils.isEmpty(value)) {
                            return true;
                        }
                        // A multilingual value can be a non-null object whose text is empty, and
                        // this check catches that case.
                        if (value instanceof OrmLocaleValue) {
                            if (StringUtils.isEmpty(value.toString())) {
                                return true;
                            }
                        }
                    }

                    return false;
                }).map(e -> ("\"" + e.getDisplayName().getLocaleValue() + "\"")).collect(Collectors.toList());

        // An empty list means every required field has a value, so no message is returned.
        return list.isEmpty() ? Optional.empty() : Optional.of(getMessage(String.join(",",list)));
    }

    private static String getMessage(String e) {
        // The localized template places the field name or names before the "cannot be empty" text.
        return ResManager.loadKDString("%s等不能为空。", "ControlPropValidateUtil_0", "fi-bcm-common"
                , new Object[]{e});
    }
}
