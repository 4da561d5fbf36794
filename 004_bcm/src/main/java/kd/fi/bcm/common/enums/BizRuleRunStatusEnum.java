/*
 * Defines the three run states of a business rule, each with localized text resolved once at class
 * initialization, a lowercase number and an int index from 1 to 3 that follows declaration order.
 * There are no lookup helpers, so callers compare number or index themselves.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务规则运行状态枚举类
 */
public enum BizRuleRunStatusEnum {
    ADDED(BizRuleRunStatusEnum.getADDED(), "added", 1),
    MODIFIED(BizRuleRunStatusEnum.getMODIFIED(), "modified", 2),
    COMMITED(BizRuleRunStatusEnum.getCOMMITED(), "commited", 3);
    private String name;
    private String number;
    private int index;

    private BizRuleRunStatusEnum(String name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    private static String getADDED() {
        return ResManager.loadKDString("新增", "BizRuleRunStatusEnum_0", "fi-bcm-common");
    }

    private static String getMODIFIED() {
        return ResManager.loadKDString("修改未提交", "BizRuleRunStatusEnum_1", "fi-bcm-common");
    }

    private static String getCOMMITED() {
        return ResManager.loadKDString("已提交", "BizRuleRunStatusEnum_2", "fi-bcm-common");
    }
}
