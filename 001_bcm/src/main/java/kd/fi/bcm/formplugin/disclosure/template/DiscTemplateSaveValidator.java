/*
 * Validates the required fields in each row of a disclosure template's name rule entry
 * (reportnamedefined) before the template is saved. The first three characters of a row's field
 * name decide which of value type, value and separator (breakcombo) must be filled. Checking stops
 * at the first row with an error, so at most one error is reported per save.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DiscTemplateSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        String ermsg = "";
        checkNameMustInput(ermsg);


    }

    /**
     * 检查名称规则分录的必录项，按字段类型判断取值类型、值、分隔符是否录入
     */
    private void checkNameMustInput(String ermsg) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the first entity of the operation is checked.
        DynamicObject template = dataEntities[0].getDataEntity();

        DynamicObjectCollection nameRules = template.getDynamicObjectCollection("reportnamedefined");

        // The message takes the row's Seq number in its %d.
        String msg = ResManager.loadKDString("\u7b2c%d\u884c\u5b58\u5728\u5fc5\u5f55\u9879\u672a\u5f55\u5165\u3002", "DiscTemplateSaveValidator_0", "fi-bcm-formplugin", new Object[0]);

        for (DynamicObject nameRule : nameRules) {
            String fieldName = nameRule.getString("fieldname");
            String valuetype = nameRule.getString("valuetype");
            String value = nameRule.getString("value");
            String breakcombo = nameRule.getString("breakcombo");
            int row = nameRule.getInt("Seq");

            // A row without a field name is reported and ends the loop at once.
            if (StringUtil.isEmptyString(fieldName)) {
                this.addErrorMessage(dataEntities[0], String.format(msg, row));
                break;
            }

            // The field-name prefix picks the rule. Example: a field name starting with "val"
            // requires both a value and a separator.
            String fieldType = fieldName.substring(0, 3);

            switch (fieldType) {
                // Rows with the prefix dim or dat need a value type and a separator.
                case "dim":
                case "dat":
                    if (StringUtil.isEmptyString(valuetype) || StringUtil.isEmptyString(breakcombo)) {
                        this.addErrorMessage(dataEntities[0], String.format(msg, row));
                        ermsg = String.format(msg, row);
                    }
                    break;
                // Rows with the prefix val need a value and a separator.
                case "val":
                    if (StringUtil.isEmptyString(value) || StringUtil.isEmptyString(breakcombo)) {
                        this.addErrorMessage(dataEntities[0], String.format(msg, row));
                        ermsg = String.format(msg, row);
                    }
                    break;
                // Rows with the prefix tnm, tna or dsq need only a separator.
                case "tnm":
                case "tna":
                case "dsq":
                    if (StringUtil.isEmptyString(breakcombo)) {
                        this.addErrorMessage(dataEntities[0], String.format(msg, row));
                        ermsg = String.format(msg, row);
                    }
                    break;
                // Any other prefix has no required items.
                default:
                    break;
            }
            // The loop stops after the first row that produced an error.
            if (!StringUtil.isEmptyString(ermsg)) {
                break;
            }

        }
    }


}
