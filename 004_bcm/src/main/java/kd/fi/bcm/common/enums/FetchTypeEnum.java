/*
 * Catalogue of balance, movement and quantity fetch kinds. Each kind pairs a localized label, a
 * short code, a base column name and a type key taken from AcctTypeEnum. Labels come from the
 * private getters below and are stored when the enum class initializes. The static getField
 * resolves a code plus a type to a column and delegates to the instance getField, which picks the
 * local-currency or foreign-currency column by currency id. getItems returns label/code pairs for
 * one type, and getAllFields joins that type's columns into a comma-separated list.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum FetchTypeEnum {
    //期初余额
    QCYE(getQCYE(), "C", "beginlocal", AcctTypeEnum.ACCT.index),
    QMYE(getQMYE(), "Y", "endlocal",  AcctTypeEnum.ACCT.index),
    JFQCYE(getJFQCYE(), "JC", "beginlocal", AcctTypeEnum.ACCT.index),
    DFQCYE(getDFQCYE(), "DC", "beginlocal", AcctTypeEnum.ACCT.index),
    QCJDYE(getQCJDYE(), "AC", "beginlocal", AcctTypeEnum.ACCT.index),
    JFQMYE(getJFQMYE(), "JY", "endlocal", AcctTypeEnum.ACCT.index),
    DFQMYE(getDFQMYE(), "DY", "endlocal", AcctTypeEnum.ACCT.index),
    QMJDYE(getQMJDYE(), "AY", "endlocal", AcctTypeEnum.ACCT.index),
    /**
     * QMJFYE and QMDFYE show the same labels as JFQMYE and DFQMYE and read the same endlocal
     * column; only their codes differ.
     */
    QMJFYE(getQMJFYE(), "QMJF", "endlocal", AcctTypeEnum.ACCT.index),
    QMDFYE(getQMDFYE(), "QMDF", "endlocal", AcctTypeEnum.ACCT.index),

    SY(getSY(), "SY", "debitlocal", AcctTypeEnum.ACCT.index),
    SL(getSL(), "SL", "yeardebitlocal", AcctTypeEnum.ACCT.index),
    //本期发生数
    BQJFFSS(getBQJFFSS(), "JF", "debitlocal", AcctTypeEnum.ACCT.index),
    BQDFFSS(getBQDFFSS(), "DF", "creditlocal", AcctTypeEnum.ACCT.index),
    /**
     * BQFSE_1 shares code FS with BQFSE, and BNLJFSE_1 shares LJ with BNLJFSE. The type key
     * separates them in lookups: the ACCT variants read debit columns, while the ACCTCF variants
     * read amount and yearamount.
     */
    BQFSE_1(getBQFSE_1(), "FS", "debitlocal", AcctTypeEnum.ACCT.index),
    //本年累计发生额
    BNLJJFFSS(getBNLJJFFSS(), "JL", "yeardebitlocal", AcctTypeEnum.ACCT.index),
    BNLJDFFSS(getBNLJDFFSS(), "DL", "yearcreditlocal", AcctTypeEnum.ACCT.index),
    BNLJFSE_1(getBNLJFSE_1(), "LJ", "yeardebitlocal", AcctTypeEnum.ACCT.index),
    BQFSE(getBQFSE(), "FS", "amount", AcctTypeEnum.ACCTCF.index),
    BNLJFSE(getBNLJFSE(), "LJ", "yearamount", AcctTypeEnum.ACCTCF.index),

    JFNCYE(getJFNCYE(), "JFCY", "beginlocal", AcctTypeEnum.ACCT.index),
    DFNCYE(getDFNCYE(), "DFCY", "beginlocal", AcctTypeEnum.ACCT.index),
    NCYE(getNCYE(), "CY", "beginlocal", AcctTypeEnum.ACCT.index),

    /**
     * Quantity columns contain no "local", so the currency switch leaves them unchanged whatever
     * the currency id.
     */
    QCJCSL(getQCJCSL(), "QC", "beginqty", AcctTypeEnum.ACCT.index),
    QYJCSL(getQYJCSL(), "QY", "endqty", AcctTypeEnum.ACCT.index),
    QJFSL(getQJFSL(), "QJF", "debitqty", AcctTypeEnum.ACCT.index),
    QDFSL(getQDFSL(), "QDF", "creditqty", AcctTypeEnum.ACCT.index),
    QJLSL(getQJLSL(), "QJL", "yeardebitqty", AcctTypeEnum.ACCT.index),
    QDLFCSL(getQDLFCSL(), "QDL", "yearcreditqty", AcctTypeEnum.ACCT.index);


    /**
     * Arguments are label, code, column and type, in that order; lookups compare the code and type
     * with String.equals.
     */
    FetchTypeEnum(String name, String value, String field, String type) {
        this.name = name;
        this.value = value;
        this.field = field;
        this.type = type;
    }

    private String name;
    private String value;
    private String field;
    private String type;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or zero curid keeps the stored local-currency name; any other id replaces every
     * "local" with "for". For example, beginlocal with curid 7 becomes beginfor and with curid 0
     * stays beginlocal, while amount is returned as is.
     */
    public String getField(Long curid) {
        if (curid == null || curid.longValue() == 0) {
            return field;
        } else {
            return field.replace("local", "for");
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans in declaration order and returns the column of the first constant whose code and type
     * both match, or null if none does. For example, ("FS", ACCT key, null) gives debitlocal and
     * ("FS", ACCTCF key, null) gives amount. value and type must not be null, because equals is
     * called on them.
     */
    public static String getField(String value, String type, Long curid) {
        FetchTypeEnum[] ft = values();
        for (FetchTypeEnum t : ft) {
            if (value.equals(t.getValue()) && type.equals(t.getType()))
                return t.getField(curid);
        }
        return null;
    }

    /**
     * Builds a new list of {label, code} pairs for the type, in declaration order. An unknown type
     * yields an empty list.
     */
    public static List<String[]> getItems(String type) {
        List<String[]> fetchType = new ArrayList<>();
        FetchTypeEnum[] ft = values();
        for (FetchTypeEnum t : ft) {
            if (type.equals(t.getType())) {
                fetchType.add(new String[]{t.getName(), t.getValue()});
            }

        }
        return fetchType;
    }

    /**
     * 获取所有的取数字段（按类型）
     *
     * @return 逗号分隔的本位币取数字段
     */
    public static String getAllFields(String type) {
        // Always takes the local-currency column and keeps repeats, so beginlocal appears once for
        // each matching constant that reads it. The final comma is cut off, and when nothing
        // matches the result is "".
        FetchTypeEnum[] ft = values();
        StringBuffer selector = new StringBuffer();
        for (FetchTypeEnum t : ft) {
            if (type.equals(t.getType()))
                selector.append(t.getField(null)).append(',');
        }
        if (selector.length() > 0) {
            selector = selector.replace(selector.length() - 1, selector.length(), "");
        }
        return selector.toString();
    }

    /**
     * Each getter loads a label by resource key from fi-bcm-common, passing the Chinese default
     * text. Some getters share a key, so their constants show identical labels.
     */
    private static String getQCYE() {
        return ResManager.loadKDString("期初余额", "FetchTypeEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getQMYE() {
        return ResManager.loadKDString("期末余额", "FetchTypeEnum_1", "fi-bcm-common", new Object[0]);
    }

    private static String getJFQCYE() {
        return ResManager.loadKDString("期初借方余额", "FetchTypeEnum_2", "fi-bcm-common", new Object[0]);
    }

    private static String getDFQCYE() {
        return ResManager.loadKDString("期初贷方余额", "FetchTypeEnum_3", "fi-bcm-common", new Object[0]);
    }

    private static String getQCJDYE() {
        return ResManager.loadKDString("期初绝对余额", "FetchTypeEnum_4", "fi-bcm-common", new Object[0]);
    }

    private static String getJFQMYE() {
        return ResManager.loadKDString("期末借方余额", "FetchTypeEnum_5", "fi-bcm-common", new Object[0]);
    }

    private static String getDFQMYE() {
        return ResManager.loadKDString("期末贷方余额", "FetchTypeEnum_6", "fi-bcm-common", new Object[0]);
    }


    private static String getQMJDYE() {
        return ResManager.loadKDString("期末绝对余额", "FetchTypeEnum_7", "fi-bcm-common", new Object[0]);
    }

    private static String getQMJFYE() {
        return ResManager.loadKDString("期末借方余额", "FetchTypeEnum_5", "fi-bcm-common", new Object[0]);
    }

    private static String getQMDFYE() {
        return ResManager.loadKDString("期末贷方余额", "FetchTypeEnum_6", "fi-bcm-common", new Object[0]);
    }


    private static String getSY() {
        return ResManager.loadKDString("损益表本期实际发生额", "FetchTypeEnum_8", "fi-bcm-common", new Object[0]);
    }

    private static String getSL() {
        return ResManager.loadKDString("损益表本年实际发生额", "FetchTypeEnum_9", "fi-bcm-common", new Object[0]);
    }

    private static String getBQJFFSS() {
        return ResManager.loadKDString("本期借方发生数", "FetchTypeEnum_10", "fi-bcm-common", new Object[0]);
    }

    private static String getBQDFFSS() {
        return ResManager.loadKDString("本期贷方发生数", "FetchTypeEnum_11", "fi-bcm-common", new Object[0]);
    }

    private static String getBQFSE_1() {
        return ResManager.loadKDString("本期发生额", "FetchTypeEnum_12", "fi-bcm-common", new Object[0]);
    }

    private static String getBNLJJFFSS() {
        return ResManager.loadKDString("本年累计借方发生数", "FetchTypeEnum_13", "fi-bcm-common", new Object[0]);
    }

    private static String getBNLJDFFSS() {
        return ResManager.loadKDString("本年累计贷方发生数", "FetchTypeEnum_14", "fi-bcm-common", new Object[0]);
    }

    private static String getBNLJFSE_1() {
        return ResManager.loadKDString("本年累计发生额", "FetchTypeEnum_15", "fi-bcm-common", new Object[0]);
    }

    private static String getBQFSE() {
        return ResManager.loadKDString("本期发生额", "FetchTypeEnum_12","fi-bcm-common", new Object[0]);
    }


    private static String getBNLJFSE() {
        return ResManager.loadKDString("本年累计发生额", "FetchTypeEnum_15", "fi-bcm-common", new Object[0]);
    }


    private static String getJFNCYE() {
        return ResManager.loadKDString("年初借方余额", "FetchTypeEnum_23", "fi-bcm-common", new Object[0]);
    }

    private static String getDFNCYE() {
        return ResManager.loadKDString("年初贷方余额", "FetchTypeEnum_24", "fi-bcm-common", new Object[0]);
    }

    private static String getNCYE() {
        return ResManager.loadKDString("年初余额", "FetchTypeEnum_16", "fi-bcm-common", new Object[0]);
    }


    private static String getQCJCSL() {
        return ResManager.loadKDString("期初结存数量", "FetchTypeEnum_17", "fi-bcm-common", new Object[0]);
    }

    private static String getQYJCSL() {
        return ResManager.loadKDString("期末结存数量", "FetchTypeEnum_18", "fi-bcm-common", new Object[0]);
    }

    private static String getQJFSL() {
        return ResManager.loadKDString("当期收入数量", "FetchTypeEnum_19", "fi-bcm-common", new Object[0]);
    }

    private static String getQDFSL() {
        return ResManager.loadKDString("当期发出数量", "FetchTypeEnum_20", "fi-bcm-common", new Object[0]);
    }

    private static String getQJLSL() {
        return ResManager.loadKDString("本年累计收入数量", "FetchTypeEnum_21", "fi-bcm-common", new Object[0]);
    }

    private static String getQDLFCSL() {
        return ResManager.loadKDString("本年累计发出数量", "FetchTypeEnum_22", "fi-bcm-common", new Object[0]);
    }


    /**
     * 根据币种查询取数取哪个金额
     *
     * @param field  取数字段
     * @param curid  币种
     */
    public static String changeByCur(String field, Long curid) {
        // Only a curid of exactly 0 maps back to local, by replacing every "for" with "local".
        // Null and any non-zero id replace "local" with "for". Examples: ("endfor", 0) gives
        // endlocal, ("endlocal", 3) gives endfor, and ("endlocal", null) also gives endfor,
        // whereas null means local in the instance getField.
        if (curid != null && curid.longValue() == 0l) {
            return field.replace("for", "local");
        } else {
            return field.replace("local", "for");
        }
    }
}
