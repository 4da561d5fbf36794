/*
 * Holds the entity name and field names for template scenario settings, plus two code-to-label
 * enums for member range and applicability. Callers use getSearchFileds as a select list and
 * decode stored scope and isexcept codes through the enums' lookup methods. Both lookups return
 * null for an unknown code.
 */
package kd.fi.bcm.common.papertemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.RangeEnum;

public final class PaperTemplateScenarioSettingConstant {

    /**
     * Any attempt to instantiate, including by reflection, throws IllegalStateException.
     */
    private PaperTemplateScenarioSettingConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    public static final String ENTITY_TYPE = "bcm_tmplscenario";
    public static final String ID = "id";

    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String SCOPE = "scope";
    public static final String ISEXCEPT = "isexcept";

    public static final String GROUPID = "groupid";
    public static final String TEMPLATEID = "templateid";

    public static final String TMPLENTITY = "tmplentity";


    /**
     * Builds a comma-joined list of seven fields,
     * "id,model,scenario,scope,isexcept,groupid,templateid"; TMPLENTITY and ENTITY_TYPE are not
     * part of it.
     */
    public static String getSearchFileds() {
        return ID + "," + MODEL + "," + SCENARIO + "," + SCOPE + ","
                + ISEXCEPT + "," + GROUPID + "," + TEMPLATEID;
    }


    /**
     * Maps the integer scope codes taken from RangeEnum to localized labels; only two ranges are
     * defined.
     */
    public enum MemRangeEnum {
        ONLY_SELF(RangeEnum.VALUE_10.getValue(), new MultiLangEnumBridge("仅自己", "RangeEnum_0", "fi-bcm-common")),
        ALL_SUB_BASE(RangeEnum.VALUE_90.getValue(),  new MultiLangEnumBridge("所有_仅明细成员", "RangeEnum_7", "fi-bcm-common"));

        private int code;
        private MultiLangEnumBridge name;

        MemRangeEnum(int code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }

        /**
         * Linear scan over both constants; a code matching neither returns null.
         */
        public static MemRangeEnum getRangeByCode(int code){
            for(MemRangeEnum value:values()){
                if (code == value.getCode()){
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Applicability flag stored as the string "0" (applicable) or "1" (not applicable), each with
     * a localized label.
     */
    public enum ExceptEnum {
        APPLICABLE("0", new MultiLangEnumBridge("适用", "PaperTemplateScenarioSettingConstant_1", "fi-bcm-common")),
        NOT_APPLICABLE("1", new MultiLangEnumBridge("不适用", "PaperTemplateScenarioSettingConstant_2", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge name;

        ExceptEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }

        /**
         * Compares with code.equals, so the argument must be non-null; unmatched strings return
         * null.
         */
        public static ExceptEnum getExcepByCode(String code){
            for(ExceptEnum except:values()){
                if (code.equals(except.getCode())){
                    return except;
                }
            }
            return null;
        }

    }

}
