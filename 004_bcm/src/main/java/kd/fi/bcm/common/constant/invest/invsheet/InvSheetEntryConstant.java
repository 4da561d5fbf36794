/*
 * Field keys of bcm_invsheetttplentrys entries, covering model, scenario, journal type, process,
 * balance type and linked-entry settings. It also supplies the balance types offered for an entry
 * and an enum of linked-entry generation modes whose stored values come from AdjustLinkCreateEnum.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

public final class InvSheetEntryConstant {
    /**
     * Same entity key as InvSheetEntryRowsConstant.ENTITY_TYPE.
     */
    public static final String ENTITY_TYPE = "bcm_invsheetttplentrys";
    public static final String ID = "id";  //分录id
    public static final String NUMBER = "number";
    /**
     * 维度的模型
     **/
    public static final String MODEL = "model";

    /**
     * 适用场景
     **/
    public static final String SCENARIO = "scenario";

    public static final String NAME = "name";
    public static final String JOURNALTYPE = "journaltype";

    public static final String CB_PROCESS = "cb_process";

    public static final String PROCESS = "process";

    public static final String SHEETTEMPLATE = "sheettemplate";

    public static final String SHOWORGTYPE = "showorgtype";

    /**
     * 投资表单元格
     **/
    public static final String INV_ELIM_TEMPLATE_ENTRY = "invelimtplentry";

    /**
     * 余额类型
     **/
    public static final String BALANCE_TYPE = "balancetype";

    /**
     * 联动分录生成类型
     **/
    public static final String LINK_CREATE_TYPE = "linkcreatetype";

    /**
    * 关系类型
    * */
    public static final String RELATION_TYPE = "relationtype";

    /**
     * These dotted paths reach fields of the record that RELATION_TYPE references, so they share
     * its "relationtype" prefix and must change with it.
     */
    public static final String RELATION_TYPE_NAME = "relationtype.name";

    // 分录关系类型
    public static final String RELATION_TYPE_CATEGORIZED = "relationtype.categorized";

    public static final String CATEGORIZED = "categorized";

    private InvSheetEntryConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * Builds a new two-element array, BALANCE then UNBALANCE, on each call; no other
     * BalanceTypeEnum values are offered.
     */
    public static BalanceTypeEnum[] getBalanceTypeEnums(){
        return new BalanceTypeEnum[]{BalanceTypeEnum.BALANCE, BalanceTypeEnum.UNBALANCE};
    }

    /**
     * Each constant pairs a caption with the status string of the AdjustLinkCreateEnum constant of
     * the same name, so the stored value follows that enum.
     */
    public enum LinkCreateTypeEnum {

        COMMONADJUST(new MultiLangEnumBridge("不生成联动分录", "InvSheetEntryConstant_1", "fi-bcm-common"),
                AdjustLinkCreateEnum.COMMONADJUST.getStatus()),

        MANUALCREATEADJUST(new MultiLangEnumBridge("手动生成联动分录", "InvSheetEntryConstant_2", "fi-bcm-common"),
                AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()),

        AUTOCREATEADJUST(new MultiLangEnumBridge("自动生成联动分录", "InvSheetEntryConstant_3", "fi-bcm-common"),
                AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());

        private MultiLangEnumBridge caption;
        private String value;

        LinkCreateTypeEnum(MultiLangEnumBridge caption, String value) {
            this.caption = caption;
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose value equals the
         * argument. A value that matches none of the AdjustLinkCreateEnum statuses used here
         * yields null, so callers must check for it.
         */
        public static LinkCreateTypeEnum getEnumByValue(String value) {
            for (LinkCreateTypeEnum linkCreateTypeEnum : LinkCreateTypeEnum.values()) {
                if (linkCreateTypeEnum.getValue().equals(value)) {
                    return linkCreateTypeEnum;
                }
            }
            return null;
        }

        public String getCaption() {
            return caption.loadKDString();
        }

        public String getValue() {
            return value;
        }
    }

}
