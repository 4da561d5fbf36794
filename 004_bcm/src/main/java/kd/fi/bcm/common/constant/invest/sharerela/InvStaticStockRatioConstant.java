/*
 * Names the fields of the static stock ratio entity and builds query column lists for it.
 * selectFields starts from a fixed set of keys and appends any extra keys the caller passes.
 * DeleteStatus supplies the string codes "1" and "0".
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.StringJoiner;

/**
 * 静态股比表字段常量类
 *
 */
public class InvStaticStockRatioConstant {
    /**
     * 静态股比表
     */
    public static final String ENTITY_TYPE = "bcm_invrelation";
    public static final String ID = "id";
    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String ORG_UNIT = "orgunit";
    public static final String SHAREHOLDER = "shareholder";
    public static final String INVESTED_COMPANY = "investeecompany";
    public static final String EQU_SCALE = "equvscale";
    public static final String CONFIRM_SCALE = "confirmscale";
    public static final String RELATION_TYPE = "invrelatype";
    public static final String CREATOR = "creator";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_TIME = "modifytime";
    public static final String MIN_CONFIRM_SCALE = "minconfirmscale";
    public static final String IS_USED_INV_RULE = "isusedinvrule";
    public static final String IS_CONFIRMED = "isconfirmed";
    public static final String IS_MODIFIED = "ismodified";
    public static final String INV_ELIM_TEMPLATE = "invelimtemplate";
    public static final String IS_DELETE = "isdelete";
    public static final String RELA_SEQ = "relaseq";

    /**
     * 重复引用字段
     */
    public static final String ORG_UNIT_NUMBER = "orgunit.number";
    public static final String SHAREHOLDER_NUMBER = "shareholder.number";
    public static final String INVESTED_COMPANY_NUMBER = "investeecompany.number";


    /**
     * Joins 18 fixed keys ending in "id", then appends each extra key in order. For example,
     * ("orgunit.number") gives "...,invrelatype,id,orgunit.number". With no arguments the loop
     * adds nothing, so no trailing comma appears. Duplicates passed in are appended again.
     * Creator, createtime, ismodified and invelimtemplate are not in the fixed set.
     */
    public static String selectFields(String... moreFields) {
        StringJoiner joiner = new StringJoiner(",").add(MODEL).add(SCENARIO).add(YEAR).add(PERIOD)
                .add(ORG_UNIT).add(SHAREHOLDER).add(INVESTED_COMPANY).add(EQU_SCALE).add(CONFIRM_SCALE)
                .add(MIN_CONFIRM_SCALE).add(IS_USED_INV_RULE).add(MODIFIER).add(MODIFY_TIME)
                .add(IS_CONFIRMED).add(IS_DELETE).add(RELA_SEQ).add(RELATION_TYPE).add(InvStaticStockRatioConstant.ID);
        for(String moreField : moreFields){
            joiner.add(moreField);
        }
        return joiner.toString();
    }

    /**
     * DELETE uses code "1" and SAVE uses code "0".
     */
    public enum DeleteStatus{
        DELETE("1"),SAVE("0");

        private String code;

        DeleteStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
