/*
 * Holds the field keys for bcm_structofextend records and two enums that pair a stored code with a
 * localized label. Each enum keeps its label as a MultiLangEnumBridge. The text is loaded on every
 * getDesc call rather than once when the enum is created.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class InvSheetAccountConstant {
    public static final String ENTITY_TYPE = "bcm_structofextend";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    /**
     * 报表类型
     */
    public static final String TYPE = "dpropertyid1";

    public static final String SEQ = "dseq";

    /**
     * Dotted path to the number of the record that TYPE references; it repeats the "dpropertyid1"
     * text, so the two must change together.
     */
    public static final String TYPE_NUMBER = "dpropertyid1.number";
    /**
     * 维度的模型
     **/
    public static final String MODEL = "model";


    private InvSheetAccountConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * The code is the value that gets stored: SEARCH_RANGE stores "DatArea" and ENTRY_RANGE stores
     * "JnIArea". There is no lookup from a code back to its constant.
     */
    public enum TypeEnum {
        SEARCH_RANGE("DatArea", new MultiLangEnumBridge("取数区", "InvSheetAccountConstant_0", "fi-bcm-common")),
        ENTRY_RANGE("JnIArea", new MultiLangEnumBridge("分录区", "InvSheetAccountConstant_1", "fi-bcm-common"));

        private String code;

        private MultiLangEnumBridge desc;

        TypeEnum(String code, MultiLangEnumBridge desc) {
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
     * A yes/no flag stored as the string "1" or "2" rather than a boolean, with its labels taken
     * from the YesOrNoEnum resource keys.
     */
    public enum PreSetEnum{
        /**
         * 是
         */
        YES("1", new MultiLangEnumBridge("是", "YesOrNoEnum_0", "fi-bcm-common")),
        /**
         * 否
         */
        NO("2", new MultiLangEnumBridge("否", "YesOrNoEnum_1", "fi-bcm-common"));

        private String code;

        private MultiLangEnumBridge desc;

        PreSetEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return this.code;
        }

        public String getDesc() {
            return this.desc.loadKDString();
        }
    }
}
