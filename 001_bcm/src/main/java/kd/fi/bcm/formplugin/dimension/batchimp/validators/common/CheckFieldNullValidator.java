/*
 * Checks the required fields of an imported dimension row and returns the first failure message.
 * The number must be present and well formed, the name must be present, and the parent must name a
 * number except for currency members. As a side effect, the name is normalized in the row data.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class CheckFieldNullValidator extends AbstractDimensionImportValidator {

    private static volatile Predicate<Object> notNull = x -> Objects.nonNull(x);
    /**
     * The whole number must start with a letter or digit and continue only with letters, digits,
     * dots, underscores or hyphens.
     */
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*");

    @Override
    public Optional<String> validate(ImportBillData billData) {
        Map<String, Object> data = billData.getData();
        if (!notNull.test(data.get("number"))) {
            return Optional.of(ResManager.loadKDString("编码为空！","CheckFieldNullValidator_0","fi-bcm-formplugin"));
        }
        if(!formatYes(data.get("number").toString())){
            return Optional.of(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和连接符以外的字符，不可以半角小数点和连接符开头，小数点之间必须有其他字符，请修改后重试。","CheckFieldNullValidator_1","fi-bcm-formplugin"));
        }
        Object name = data.get("name");
        if (!notNull.test(data.get("name"))) {
            return Optional.of(ResManager.loadKDString("名称为空！","CheckFieldNullValidator_2","fi-bcm-formplugin"));
        } else {
            if (name instanceof Map) {
                // A multilingual name given as a map is replaced by a LocaleString, and any other
                // value by its trimmed text, so later validators see the normalized name.
                data.put("name", LocaleString.fromMap((Map<String, String>) name));
            } else {
                data.put("name", name.toString().trim());
            }
        }

        if (!ImportContextHolder.getEntityName().equals("bcm_currencymembertree")) {
            // 币种维度不校验直接上级
            Object parent = data.get("parent");
            // parent holds JSON text, which is parsed into a map whose number entry must be
            // non-null.
            if (!notNull.test(parent) || !notNull.test(SilentJSONUtils.cast(parent.toString(), LinkedHashMap.class).get("number"))) {
                return Optional.of(ResManager.loadKDString("直接上级编码为空！","CheckFieldNullValidator_3","fi-bcm-formplugin"));
            }
        }


        if (ImportOperateType.NEW != ImportContextHolder.getImportType()) {
            Object storageType = data.get("storagetype");
            if (storageType != null) {
                if (!notNull.test(storageType)) {
                    return Optional.of(ResManager.loadKDString("必录项不可为空！","CheckFieldNullValidator_4","fi-bcm-formplugin"));
                }
            }

        }

        return Optional.empty();
    }

    /**
     * Example: A.B-1 passes, A..B is rejected for its double dot, and -A, .A or an empty string
     * fail the pattern.
     */
    private boolean formatYes(String number) {
        Matcher matcher = pattern.matcher(number);
        if(!matcher.matches()){
            return false;
        }
        if(number.contains("..") || number.startsWith(".")){
            return false;
        }
        return true;
    }
}
