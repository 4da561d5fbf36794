/*
 * Catalogues the kinds of organization business change. Each kind has a current code made of "BD"
 * plus three digits, a localized label and a default sort position; the first ten also carry an
 * older numeric code. Lookups use the current code: one throws on a miss and the other returns
 * null. isNewTypes tests a code against six of the kinds.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

public enum OrgBizChangeTypeEnum {

    /**
     * The last argument is the default sort position. The seventeen constants use each number from
     * 1 to 17 once, so sorting by it puts newSetMergeEnable (1) first and
     * sameControlParentNewlyAdded (17) last, whatever the declaration order.
     */
    initNewlyAdded("BD001", "1", new MultiLangEnumBridge("系统上线初始化新增", "OrgBizChangeTypeEnum_0", "fi-bcm-common"), 6),
    mergerNewlyAdded("BD003", "2", new MultiLangEnumBridge("并购子公司（非同控）新增", "OrgBizChangeTypeEnum_1", "fi-bcm-common"), 3),
    sameControlNewlyAdded("BD004", "3", new MultiLangEnumBridge("并购子公司（同控）新增", "OrgBizChangeTypeEnum_2", "fi-bcm-common"), 2),
    liquidationDisposal("BD006", "4", new MultiLangEnumBridge("子公司（非同控）处置", "OrgBizChangeTypeEnum_3", "fi-bcm-common"), 7),
    liquidationNewlyAdded("BD007", "5", new MultiLangEnumBridge("清算后重新回购新增", "OrgBizChangeTypeEnum_4", "fi-bcm-common"), 4),
    sameControlDisposal("BD005", "6", new MultiLangEnumBridge("子公司（同控）处置", "OrgBizChangeTypeEnum_10", "fi-bcm-common"), 8),
    disable("BD000", "7", new MultiLangEnumBridge("禁用", "OrgBizChangeTypeEnum_6", "fi-bcm-common"), 10),
    newAdd("BD002", "8", new MultiLangEnumBridge("新设子公司", "OrgBizChangeTypeEnum_7", "fi-bcm-common"), 5),
    newSetMergeEnable("BD008", "9", new MultiLangEnumBridge("新设合并变更启用", "OrgBizChangeTypeEnum_8", "fi-bcm-common"), 1),
    newSetMergeDisable("BD009", "10", new MultiLangEnumBridge("新设合并变更禁用", "OrgBizChangeTypeEnum_9", "fi-bcm-common"), 9),
    /**
     * From here on, constants use the three-argument constructor, so their oldCode stays null.
     */
    unchangedControlIncre("BD010", new MultiLangEnumBridge("控制权不变增资", "OrgBizChangeTypeEnum_11", "fi-bcm-common"), 11),
    unchangedControlBuy("BD011", new MultiLangEnumBridge("控制权不变购买少数股权", "OrgBizChangeTypeEnum_12", "fi-bcm-common"), 12),
    unchangedControlManage("BD012", new MultiLangEnumBridge("控制权不变处置少数股权", "OrgBizChangeTypeEnum_13", "fi-bcm-common"), 13),
    unchangedControlDecre("BD013", new MultiLangEnumBridge("控制权不变减资", "OrgBizChangeTypeEnum_14", "fi-bcm-common"), 14),
    unchangedControlChange("BD014", new MultiLangEnumBridge("控制权不变少数股东增资导致股权变动", "OrgBizChangeTypeEnum_15", "fi-bcm-common"), 15),
    sameControlParentDisposal("BD998", new MultiLangEnumBridge("同控处置的共同父级", "OrgBizChangeTypeEnum_16", "fi-bcm-common"), 16),
    sameControlParentNewlyAdded("BD999", new MultiLangEnumBridge("同控新增的共同父级", "OrgBizChangeTypeEnum_17", "fi-bcm-common"), 17);

    private String code;
    /**
     * Numeric code from "1" to "10", set only for the first ten constants; getOldCode returns null
     * for the others.
     */
    private String oldCode;
    private MultiLangEnumBridge bridge;
    // 组织业务变更类型默认排序规则
    private int defaultDseq;

    private OrgBizChangeTypeEnum(String code, String oldCode, MultiLangEnumBridge bridge, int defaultDseq) {
        this.code = code;
        this.oldCode = oldCode;
        this.bridge = bridge;
        this.defaultDseq = defaultDseq;
    }

    private OrgBizChangeTypeEnum(String code, MultiLangEnumBridge bridge, int defaultDseq) {
        this.code = code;
        this.bridge = bridge;
        this.defaultDseq = defaultDseq;
    }

    /**
     * Returns the same field as getCode. Both lookups below compare against it, never against
     * oldCode.
     */
    public String getValue() {
        return this.code;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getOldCode() {
        return this.oldCode;
    }

    public int getDefaultDseq() {
        return this.defaultDseq;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the "BD" code only. For example, "BD004" gives sameControlNewlyAdded, while an old
     * code such as "3" or any unknown value throws KDBizException.
     */
    public static OrgBizChangeTypeEnum getEnumByValue(String value){
        for (OrgBizChangeTypeEnum obc : OrgBizChangeTypeEnum.values()){
            if (obc.getValue().equals(value)){
                return obc;
            }
        }
        throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s",value));
    }
    /**
     * Same scan as getEnumByValue, but a miss returns null, so callers can test for absence
     * instead of catching an exception.
     */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String value){
        for (OrgBizChangeTypeEnum obc : OrgBizChangeTypeEnum.values()){
            if (obc.getValue().equals(value)){
                return obc;
            }
        }
        return null;
    }

    /**
     * Compares the argument with six codes: BD001, BD002, BD003, BD004, BD007 and BD008. The
     * common-parent code BD999 is not among them. A null code throws NullPointerException because
     * equals is called on it.
     */
    public static boolean isNewTypes(String code) {
        return code.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue()) ||
                code.equals(OrgBizChangeTypeEnum.newAdd.getValue()) ||
                code.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue()) ||
                code.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue()) ||
                code.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue()) ||
                code.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue());
    }
}
