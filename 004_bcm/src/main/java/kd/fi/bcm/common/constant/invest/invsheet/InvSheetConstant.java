/*
 * Field keys of bcm_invlimsheetentity plus two enums that describe how sheets are generated. The
 * first chooses between generating by investment relation and by selected templates. The second
 * chooses the current organisation alone or together with all its subordinates.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class InvSheetConstant {
    public static final String ENTITY_TYPE = "bcm_invlimsheetentity";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    /**
     * 维度的模型
     **/
    public static final String MODEL = "model";


    private InvSheetConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * Codes are the strings "3" and "4". Callers compare against getCode, since there is no
     * reverse lookup here.
     */
    public enum GenerateTypeEnum {
        INVEST_WAY("3", new MultiLangEnumBridge("按投资关系", "InvSheetConstant_3", "fi-bcm-common")),
        TEMPLATION_WAY("4", new MultiLangEnumBridge("按勾选模板", "InvSheetConstant_4", "fi-bcm-common"));

        private String code;

        private MultiLangEnumBridge desc;

        GenerateTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return this.code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * Unlike GenerateTypeEnum, the codes here are ints: 1 for the current organisation only and 2
     * for it plus all subordinates. Compare them with == rather than equals.
     */
    public enum GenerateRangEnum {
        CURRENT_ORG(1, new MultiLangEnumBridge("仅当前组织", "InvSheetConstant_1", "fi-bcm-common")),
        CURRENT_ORG_AND_SUB(2, new MultiLangEnumBridge("当前组织及其所有下级", "InvSheetConstant_2", "fi-bcm-common"));

        private int code;

        private MultiLangEnumBridge desc;

        GenerateRangEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Loads the localized caption again on each call.
         */
        public String getDesc() {
            return this.desc.loadKDString();
        }
    }
}
