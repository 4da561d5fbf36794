/*
 * Describes four model kinds, each with an uppercase number such as "CM", a localized name and a
 * value code from "1" to "4". There is no lookup, so callers read the fields from a known
 * constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ModelTypeEnum {
    cm("CM", getCm(), "1"),
    bg("BG", getBg(), "2"),
    cmbg("CMBG", getCmbg(), "3"),
    dm("DM", getDm(), "4");

    /**
     * Each constant has three separate keys, and number is the uppercase form of the constant's
     * name. For example, cm has number "CM" and value "1".
     */
    private String number;
    /**
     * Looked up once through ResManager during class initialization and then cached, unlike the
     * bridge-based enums that reload on each call.
     */
    private String name;
    private String value;

    private ModelTypeEnum(String number, String name, String value) {
        this.number = number;
        this.name = name;
        this.value = value;
    }

    private static String getCm() {
        return ResManager.loadKDString("合并体系", "ModelTypeEnum_0", "fi-bcm-common");
    }

    private static String getBg() {
        return ResManager.loadKDString("预算体系", "ModelTypeEnum_1", "fi-bcm-common");
    }

    private static String getCmbg() {
        return ResManager.loadKDString("合并&预算体系", "ModelTypeEnum_2", "fi-bcm-common");
    }

    private static String getDm() {
        return ResManager.loadKDString("披露体系", "ModelTypeEnum_3","fi-bcm-common");
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }


}
