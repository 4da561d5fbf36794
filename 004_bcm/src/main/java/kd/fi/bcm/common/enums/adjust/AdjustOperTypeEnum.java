/*
 * Catalogues the operations on adjustment entries, and each has a distinct int code, a localized
 * name and an operation key. Lookups go either by code or by operation key. isFlowControl marks
 * the operations that move an entry through its save, submit, ratify and audit workflow. Codes do
 * not follow declaration order, so the ordinal cannot stand in for getValue.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 调整分录操作类型枚举类
 *
 */
public enum AdjustOperTypeEnum {
    /**
     * 按年延续
     */
    YEARCONTINUEOPERATION(0, new MultiLangEnumBridge("按年延续",
        "AdjustOperTypeEnum_3", "fi-bcm-common"), "adjustcontinue"),
    /**
     * 共享
     */
    SHAREOPERATION(1, new MultiLangEnumBridge("共享",
        "AdjustOperTypeEnum_4", "fi-bcm-common"), "adjustshare"),
    /**
     * 复制
     */
    COPYOPERATION(4, new MultiLangEnumBridge("复制",
        "AdjustOperTypeEnum_0", "fi-bcm-common"), "adjustcopy"),
    /**
     * 冲销
     */
    CHARGEOPERATION(5, new MultiLangEnumBridge("冲销",
        "AdjustOperTypeEnum_1", "fi-bcm-common"), "adjustcharge"),
    /**
     * 按期延续
     */
    PERIODCONTINUEOPERATION(6, new MultiLangEnumBridge("按期延续",
        "AdjustOperTypeEnum_2", "fi-bcm-common"), "adjustcontinue"),
    /**
     * 批量生成调整分录
     */
    BATCHCREATEINVESTOPERATION(8, new MultiLangEnumBridge("批量生成调整分录",
        "AdjustOperTypeEnum_7", "fi-bcm-common"), "batchinvest"),
    /**
     * 主附表联动检查
     */
    CHECKTARLINKREPEATOPERATION(9, new MultiLangEnumBridge("主附表联动检查",
        "AdjustOperTypeEnum_8", "fi-bcm-common"), "checkTarLinkRepeat"),
    /**
     * 分录平衡性校验
     */
    CHECK_BALANCE_OPERATION(17, new MultiLangEnumBridge("分录平衡性校验",
        "AdjustOperTypeEnum_16", "fi-bcm-common"), "checkBalanceOperation"),
    /**
     * 打回
     */
    BACKOPERATION(2, new MultiLangEnumBridge("打回",
        "AdjustOperTypeEnum_5", "fi-bcm-common"), "btn_back"),
    /**
     * 保存
     */
    SAVEOPERATION(3, new MultiLangEnumBridge("保存",
        "AdjustOperTypeEnum_9", "fi-bcm-common"), "btn_save"),
    /**
     * 提交
     */
    COMITOPERATION(10, new MultiLangEnumBridge("提交",
        "AdjustOperTypeEnum_10", "fi-bcm-common"), "btn_submit"),
    /**
     * 取消提交
     */
    CANCELCOMITOPERATION(11, new MultiLangEnumBridge("取消提交",
        "AdjustOperTypeEnum_11", "fi-bcm-common"), "btn_cancel_submit"),
    /**
     * 批准
     */
    RATIFYOPERATION(12, new MultiLangEnumBridge("批准",
        "AdjustOperTypeEnum_12", "fi-bcm-common"), "btn_ratify"),
    /**
     * 取消批准
     */
    CANCELRATIFYOPERATION(13, new MultiLangEnumBridge("取消批准",
        "AdjustOperTypeEnum_13", "fi-bcm-common"), "btn_cancel_ratify"),
    /**
     * 审核
     */
    AUDITOPERATION(7, new MultiLangEnumBridge("审核",
        "AdjustOperTypeEnum_14", "fi-bcm-common"), "btn_audit"),

    /**
     * 一键审核
     */
    AUTOAUDITOPERATION(18, new MultiLangEnumBridge("一键审核",
        "AdjustOperTypeEnum_18", "fi-bcm-common"), "btn_autoaudit"),
    /**
     * 生成自动分录
     */
    CREATEAUTOOPERATION(14, new MultiLangEnumBridge("生成自动分录",
        "AdjustOperTypeEnum_15", "fi-bcm-common"), "btn_audit"),
    /**
     * 删除分录
     */
    DELETEOPERATION(15, new MultiLangEnumBridge("删除分录",
        "AdjustOperTypeEnum_17", "fi-bcm-common"), "btn_audit"),
    /**
     * 生成联动分录
     */
    CREATE_LINKAGE_OPERATION(16, new MultiLangEnumBridge("生成联动分录",
        "AdjustOperTypeEnum_18", "fi-bcm-common"), "btn_create_linkage");

    private int value;
    private MultiLangEnumBridge name;
    /**
     * Keys are not unique: both continue operations use "adjustcontinue", and audit, automatic
     * entry creation and delete all use "btn_audit".
     */
    private String operation;

    private AdjustOperTypeEnum(int value, MultiLangEnumBridge name, String operation) {
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    /**
     * Matches on the int code, and because every code is distinct at most one constant fits, so 5
     * gives CHARGEOPERATION. An unknown code makes get() throw NoSuchElementException.
     */
    public static AdjustOperTypeEnum getEnumByValue(int value) {
        return Arrays.stream(values()).filter(p -> p.value == value).findFirst().get();
    }

    /**
     * Returns the first constant in declaration order with that key, so "adjustcontinue" yields
     * YEARCONTINUEOPERATION and "btn_audit" yields AUDITOPERATION. A null or unmatched key makes
     * get() throw NoSuchElementException.
     */
    public static AdjustOperTypeEnum getEnumByOperation(String operation) {
        return Arrays.stream(values()).filter(p -> p.operation.equals(operation)).findFirst().get();
    }

    /**
     * Loads the localized text on every call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * True for exactly seven operations: save, back, submit, cancel submit, ratify, cancel ratify
     * and audit. Comparing codes acts like comparing constants because every code is distinct.
     * Auto audit, code 18, is not included.
     */
    public boolean isFlowControl(){
        return this.getValue() == SAVEOPERATION.getValue()||this.getValue() == BACKOPERATION.getValue()||this.getValue() == RATIFYOPERATION.getValue()
                ||this.getValue() == COMITOPERATION.getValue() ||this.getValue() == CANCELCOMITOPERATION.getValue() ||this.getValue() == CANCELRATIFYOPERATION.getValue()
                ||this.getValue() == AUDITOPERATION.getValue() ;
    }
}
