/*
 * Lists the member ranges a paper template may offer, each with a range value, a localized
 * description and the template type it belongs to. It can return all ranges for a given template
 * type.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum PaperTemplateMemberRangeEnum {

    /**
     * The first two constants take their value from RangeEnum and belong to template type "1". The
     * last two use literal values and belong to type "2".
     */
    DEPENDENT_PARENT_ALL_SUB(RangeEnum.VALUE_300.getNumber(), new MultiLangEnumBridge("所有_非独立父级节点", "RangeEnum_11", "fi-bcm-common"), "1"),
    DEPENDENT_PARENT_SELF(RangeEnum.VALUE_310.getNumber(), new MultiLangEnumBridge("仅自己_非独立父级节点", "RangeEnum_12", "fi-bcm-common"), "1"),
    Default_self("10", new MultiLangEnumBridge("仅自己", "RangeEnum_0", "fi-bcm-common"), "2"),
    Allchildren_only_notleaf("110", new MultiLangEnumBridge("所有_仅非明细成员", "RangeEnum_8", "fi-bcm-common"), "2");

    private String value;
    private MultiLangEnumBridge desc;
    private String templatetype;

    /**
     * Builds a new list in declaration order, comparing template types with Objects.equals. For
     * example, "1" gives DEPENDENT_PARENT_ALL_SUB then DEPENDENT_PARENT_SELF, while null or "3"
     * gives an empty list, never null.
     */
    public static List<PaperTemplateMemberRangeEnum> getEnumByTemplateType(String  templatetype, Boolean includeleaf) {
        List<PaperTemplateMemberRangeEnum> result = new ArrayList<>();
        for (PaperTemplateMemberRangeEnum typeEnum : PaperTemplateMemberRangeEnum.values()) {
            if (Objects.equals(typeEnum.getTemplatetype(), templatetype)) {
                result.add(typeEnum);
            }
        }
        return result;
    }


    PaperTemplateMemberRangeEnum(String value, MultiLangEnumBridge desc, String templatetype) {
        this.value = value;
        this.desc = desc;
        this.templatetype = templatetype;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the localized text on each call rather than handing out the bridge itself.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getTemplatetype() {
        return templatetype;
    }

}
