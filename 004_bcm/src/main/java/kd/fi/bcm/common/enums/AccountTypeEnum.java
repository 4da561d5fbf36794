/*
 * Defines account types, each with a localized name and a string code, lists the types offered for
 * general selection, and maps a stored code back to a type. Several constants share a code:
 * INCOME, COST, EXPENSES and LOSS all carry "10", so the reverse lookup cannot tell them apart and
 * returns LOSS for it.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目类型
 *
 */
public enum AccountTypeEnum {

    ASSET(new MultiLangEnumBridge("资产", "AccountTypeEnum_0", "fi-bcm-common"), "1"),
    DEBT(new MultiLangEnumBridge("负债", "AccountTypeEnum_1", "fi-bcm-common"), "2"),
    RIGHTS(new MultiLangEnumBridge("权益", "AccountTypeEnum_2", "fi-bcm-common"), "3"),
    INCOME(new MultiLangEnumBridge("收入", "AccountTypeEnum_3", "fi-bcm-common"), "10"),
    COST(new MultiLangEnumBridge("成本", "AccountTypeEnum_4", "fi-bcm-common"), "10"),
    EXPENSES(new MultiLangEnumBridge("费用", "AccountTypeEnum_5", "fi-bcm-common"), "10"),
    LOSS(new MultiLangEnumBridge("损益", "AccountTypeEnum_6", "fi-bcm-common"), "10"),
    CASHFLOW(new MultiLangEnumBridge("现金流量", "AccountTypeEnum_7", "fi-bcm-common"), "7"),
    EXCHANGERATE(new MultiLangEnumBridge("汇率类", "AccountTypeEnum_8", "fi-bcm-common"), "8"),
    UNFINNANCE(new MultiLangEnumBridge("非财务类", "AccountTypeEnum_9", "fi-bcm-common"), "9"),
    OTHERS(new MultiLangEnumBridge("其他", "AccountTypeEnum_10", "fi-bcm-common"), "11"),
    EB_NOTYPE(new MultiLangEnumBridge("不分类型", "AccountTypeEnum_11", "fi-bcm-common"), "12"),
    /**
     * The EB_ constants reuse the resource keys of INCOME, COST and EXPENSES, so they show the
     * same text but have their own codes, 15 to 17.
     */
    EB_INCOME(new MultiLangEnumBridge("收入", "AccountTypeEnum_3", "fi-bcm-common"), "15"),
    EB_COST(new MultiLangEnumBridge("成本", "AccountTypeEnum_4", "fi-bcm-common"), "16"),
    EB_EXPENSES(new MultiLangEnumBridge("费用", "AccountTypeEnum_5", "fi-bcm-common"), "17"),
    ;

    public final String index;

    private MultiLangEnumBridge bridge;

    AccountTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * Delegates to the bridge on every call, so the text is fetched each time rather than fixed
     * when the enum initializes.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() {
        return index;
    }

    /**
     * Returns a new mutable list of eight constants; INCOME, COST, EXPENSES and the EB_ types are
     * left out, and LOSS stands in for code "10".
     */
    public static List<AccountTypeEnum> getAccountTypeEnums() {
        List<AccountTypeEnum> accountTypeEnum = new ArrayList<>();
        accountTypeEnum.add(ASSET);
        accountTypeEnum.add(DEBT);
        accountTypeEnum.add(RIGHTS);
        accountTypeEnum.add(LOSS);
        accountTypeEnum.add(CASHFLOW);
        accountTypeEnum.add(EXCHANGERATE);
        accountTypeEnum.add(UNFINNANCE);
        accountTypeEnum.add(OTHERS);
        return accountTypeEnum;
    }

    /**
     * This is a Java string switch, so a null index throws NullPointerException; an unlisted code
     * such as "4" falls through and returns null, which callers must check for.
     */
    public static AccountTypeEnum getEnum(String index) {
        switch (index) {
            case "1":
                return ASSET;
            case "2":
                return DEBT;
            case "3":
                return RIGHTS;
            case "7":
                return CASHFLOW;
            case "8":
                return EXCHANGERATE;
            case "9":
                return UNFINNANCE;
            case "10":
                return LOSS;
            case "11":
                return OTHERS;
            case "12":
                return EB_NOTYPE;
            case "15":
                return EB_INCOME;
            case "16":
                return EB_COST;
            case "17":
                return EB_EXPENSES;
        }
        return null;
    }

}
