/*
 * Names the field keys of the invelimtplentry entry rows of the investment elimination template,
 * such as the rule-expression parts and the company fields, for code that reads or writes those
 * rows.
 */
package kd.fi.bcm.common.constant.invest.elimtpl;

import kd.bos.dataentity.resource.ResManager;

public final class InvElimTemplateEntryConstant {

    /** 分录ID **/
    public static final String ENTITYID = "fentityid";
    public static final String FID = "fid";
    /** 表达式参数 **/
    public static final String RULEEXPR = "ruleexpr";
    public static final String RULEEXPRDEPT = "ruleexprdept";
    public static final String RULEEXPRSOURCE = "ruleexprsource";
    /** 相关内部公司 **/
    public static final String COMINTERCOMPANY = "comintercompany";
    //相关本公司
    public static final String COMMYCOMPANY = "commycompany";

    public static final String SEGCALCULATE = "segcalculate";

    public static final String ENTITYCOMB = "entitycomb";

    /**
     * Same key as InvElimTemplateConstant.INVELIMTPLENTRY, so both classes point at one entry
     * collection.
     */
    public static final String INVELIMTPLENTRY = "invelimtplentry";

    private InvElimTemplateEntryConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }
}
