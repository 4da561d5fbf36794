/*
 * Holds constants for the investment area: form and entity keys, a template version key and a list
 * of source dimension values. It also has helpers that give the ownership-ratio sheet head.
 * getSheetHeadLength gives the head width for a template version, and getInvSheetHead gives the
 * four head names. The names are looked up through ResManager on each call rather than stored as
 * constants.
 */
package kd.fi.bcm.common.constant.invest;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * <strong>投资常量类.</strong>
 * </p>
 */

public final class InvestConstant {

    public static final String FSCONFIG_SHORTNUM = "FS";

    /**
     *  编码规则，投资单位前缀
     */
    public static final int ORG_HEAD_NUMBER = 2;

    /**
     * 穿透查询时，绑定表单上的排序字段
     */
    public static final String FLOAT_COUNT = "inv_relation_count";

    public static final String BCM_FORMULA_PICKER_INVEST = "bcm_formulapicker_invest";

    public static final String BCM_INV_SHEET_ACCOUNT_LIST = "bcm_invsheetaccountlist";

    public static final String BCM_INV_SHEET_RANK = "bcm_invsheet_rank";

    public static final String FORM_INV_SHEET_TEMPLATE_EDIT = "bcm_invsheettemplateedit";

    public static final String DIM_SETTING_V2_0 = "dimSetting_V2.0";

    public static final String FORM_INV_CHANGE_CASE = "bcm_invchangecase";

    public static final String FORM_INV_SHEET_LIST = "bcm_invlimsheetlist";
    
    /**
     * Throwing here stops instantiation even through reflection; the message names the class
     * through a localized format string.
     */
    private InvestConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。",
                "FormPluginConstant_0", "fi-bcm-common", new Object[]{this.getClass().getName()}));
    }

    /** 进行归因和费用分摊的底表维度值列表 **/
    public static final List<String> INV_CHANGE_CASE_SRCDIM_CHARGEAGAINST_PROCESS = Arrays.asList("Rpt", "IRpt", "RAdj", "ERpt", "EIRpt", "ERAdj");

    /**
     * 根据模板版本获取股比表抬头的长度(2.0的比1.0的多一列合并节点)
     * @param versionKey
     * @return
     */
    public static int getSheetHeadLength(String versionKey) {
        // equals is called on the constant, so a null versionKey is allowed and, like any other
        // key, gives 3.
        if (DIM_SETTING_V2_0.equals(versionKey)) {
            return 4;
        } else {
            return 3;
        }
    }

    public static String[] getInvSheetHead() {
        // Order is relation type, merge node, investor, investee; each name is looked up in the
        // fi-bcm-common resources under its own key.
        return new String[]{getInvRelationTypeName(), getMergeNodeName(), getHolderCompanyName(), getInvestCompanyName()};
    }

    private static String getInvRelationTypeName() {
        return ResManager.loadKDString("股比类型", "InvestConstant_3", "fi-bcm-common", new Object[0]);
    }

    private static String getMergeNodeName() {
        return ResManager.loadKDString("合并节点", "InvestConstant_0", "fi-bcm-common", new Object[0]);
    }

    private static String getHolderCompanyName() {
        return ResManager.loadKDString("投资单位", "InvestConstant_1", "fi-bcm-common", new Object[0]);
    }

    private static String getInvestCompanyName() {
        return ResManager.loadKDString("被投资单位", "InvestConstant_2", "fi-bcm-common", new Object[0]);
    }
}
