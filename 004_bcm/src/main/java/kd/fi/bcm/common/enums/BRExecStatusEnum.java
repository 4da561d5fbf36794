/*
 * Lists execution statuses, each pairing localized text with a string index from "1" to "6". The
 * private ResManager helpers resolve the text once, while the enum class initializes, and it is
 * stored in value. There is no lookup by index, so callers compare index themselves.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BRExecStatusEnum {
    /**
     * Declaration order differs from index order: the last-executed and last-success entries come
     * first with indexes "5" and "6", so ordinal() does not match index.
     */
    LASTEXECUTED(BRExecStatusEnum.getLASTEXECUTED(), "5"),
    LASTSUCCESS(BRExecStatusEnum.getLASTSUCCESS(), "6"),
    SUCCESS(BRExecStatusEnum.getSUCCESS(), "1"),
    FAILED(BRExecStatusEnum.getFAILED(), "2"),
    EXECUTING(BRExecStatusEnum.getEXECUTING(), "3"),
    UNEXECUTED(BRExecStatusEnum.getUNEXECUTED(), "4");
    public final String value;
    public final String index;

    private BRExecStatusEnum(String value, String index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return this.value;
    }

    public String getIndex() {
        return this.index;
    }

    private static String getLASTEXECUTED() {
        return ResManager.loadKDString("最近执行", "BRExecStatusEnum_0", "fi-bcm-common");
    }

    private static String getLASTSUCCESS() {
        return ResManager.loadKDString("最新一次成功", "BRExecStatusEnum_1", "fi-bcm-common");
    }

    private static String getSUCCESS() {
        return ResManager.loadKDString("成功", "BRExecStatusEnum_2", "fi-bcm-common");
    }

    private static String getFAILED() {
        return ResManager.loadKDString("失败", "BRExecStatusEnum_3", "fi-bcm-common");
    }

    private static String getEXECUTING() {
        return ResManager.loadKDString("执行中", "BRExecStatusEnum_4", "fi-bcm-common");
    }

    private static String getUNEXECUTED() {
        return ResManager.loadKDString("待执行", "BRExecStatusEnum_5", "fi-bcm-common");
    }
}
