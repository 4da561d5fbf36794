/*
 * Describes collection configuration options, each with an index, a default open flag, a number,
 * and a localized name and description. The only option controls whether erroneous formulas in
 * cells are ignored. Lookups scan all constants by index or by display name and return null when
 * nothing matches.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum AcctCollectConfigTypeEnum {

    /**
     * Index "0", default open flag "0" and number "isstringcheck"; the index is what indexOf
     * matches.
     */
    ISSTRINGCHECK("0", "0", "isstringcheck", new MultiLangEnumBridge("是否忽略单元格中错误公式", "AcctCollectConfigTypeEnum_0", "fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，返回正确公式计算的结果，在采集日志中提显示取数失败和错误的公式；参数为“否”时，不返回值。", "AcctCollectConfigTypeEnum_1", "fi-bcm-common"));

    private MultiLangEnumBridge name;
    private String isopen;
    private String index;
    private MultiLangEnumBridge description;
    private String number;

    AcctCollectConfigTypeEnum(String index, String isopen, String number, MultiLangEnumBridge name, MultiLangEnumBridge description) {
        this.description = description;
        this.index = index;
        this.isopen = isopen;
        this.name = name;
        this.number = number;
    }

    /**
     * Compares the argument with each constant's index in declaration order and returns the first
     * match, for example "0" gives ISSTRINGCHECK.
     */
    public static AcctCollectConfigTypeEnum indexOf(String index) {
        for (AcctCollectConfigTypeEnum e : AcctCollectConfigTypeEnum.values()) {
            if (StringUtils.equals(index, e.getIndex())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches against the text getName returns at call time, so the argument must be the localized
     * display name, not the number.
     */
    public static AcctCollectConfigTypeEnum searchByName(String name) {
        for (AcctCollectConfigTypeEnum e : AcctCollectConfigTypeEnum.values()) {
            if (StringUtils.equals(name, e.getName())) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    public String getIsopen() {
        return isopen;
    }

    public String getNumber() {
        return number;
    }

}
