/*
 * Names the fields of the investment equity relation entity and offers two field groups as string
 * arrays. otherUpdateField returns nine update-related keys. uniqueCombo returns the five keys
 * that together identify a record. Both methods build a new array on each call, so a caller may
 * change the result freely. The private constructor throws, so the class is only a static holder.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * 投资股权关系常数类
 *
 */
public class InvShareRelaConstant {

    /** 实体类型 */
    public static final String ENTITY_TYPE = "bcm_invsharerela";

    public static final String ID = "id";
    /** 变动比例 */
    public static final String CHANGE_SCALE = "changescale";
    /** 变动类型 */
    public static final String CHANGE_TYPE = "changetype";
    /** 创建时间 */
    public static final String CREATE_TIME = "createtime";
    /** 创建人 */
    public static final String CREATOR_ID = "creatorid";
    /** 持股权益 */
    public static final String HOLDER_EC = "holderec";
    /** 投资变动类型 */
    public static final String INV_CHANGE_TYPE = "invchangetype";
    /** 被投公司币别 */
    public static final String INVESTED_COMPANY_CURRENCY = "invcompanycurrency";
    /** 投资额度 */
    public static final String INVEST_AMOUNT = "investamount";
    /** 投资日期 */
    public static final String INVEST_DATE = "investdate";
    /** 被投企业 */
    public static final String INVESTED_COMPANY = "investeecompany";
    /**
     * Dotted keys address the id or number of the referenced invested company rather than the
     * reference field.
     */
    public static final String INVESTED_COMPANY_ID = "investeecompany.id";
    public static final String INVESTED_COMPANY_NUMBER = "investeecompany.number";
    /** 已受控 */
    public static final String IS_CONTROL = "iscontrol";
    /** 已丧失控制力 */
    public static final String IS_OUT = "isout";
    public static final String MODEL = "model";
    /** 修改人*/
    public static final String MODIFIER_ID = "modifierid";
    /** 修改时间 */
    public static final String MODIFY_TIME = "modifytime";
    /** 备注 */
    public static final String REMARK = "remark";
    /** 投资单位 */
    public static final String SHAREHOLDER = "shareholder";
    public static final String SHAREHOLDER_ID = "shareholder.id";
    public static final String SHAREHOLDER_NUMBER = "shareholder.number";
    public static final String SHAREHOLDER_NAME = "shareholder.name";
    /** 变动后控股比例 */
    public static final String SHARE_SCALE = "sharescale";

    public static final String SHARE_CASE = "sharecase";



    /**
     * Any instantiation fails with a localized IllegalStateException naming this class.
     */
    private InvShareRelaConstant() {
        throw new IllegalStateException(
                ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * The nine keys include invchangetype, which also belongs to uniqueCombo, so the two arrays
     * overlap.
     */
    public static String[] otherUpdateField(){
        return new String[]{INVEST_AMOUNT, IS_OUT, REMARK, SHARE_SCALE, INV_CHANGE_TYPE, INVESTED_COMPANY_CURRENCY,
                IS_CONTROL, MODIFIER_ID, MODIFY_TIME};
    }

    /**
     * These literals match the values of INVEST_DATE, SHAREHOLDER, INVESTED_COMPANY,
     * INV_CHANGE_TYPE and HOLDER_EC, but they do not reference those constants. Renaming a
     * constant's value would leave this array unchanged.
     */
    public static String[] uniqueCombo(){
        return new String[]{
            "investdate", "shareholder", "investeecompany", "invchangetype","holderec"
        };
    }

}
