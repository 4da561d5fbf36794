/*
 * Builds the localized messages shown to users during model copy, export and transfer. Each method
 * loads a text by its resource key under CUR_APP and, where the text has placeholders, fills them
 * with String.format. The class holds only static helpers and no state, so the methods can be
 * called in any order.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息提示语
 */
public class TransferMsgUtils {

    /**
     * Application name passed to every ResManager.loadKDString call, so all texts here are looked
     * up in the same resource group.
     */
    private static final String CUR_APP = "fi-bcm-formplugin";

    /**
     * The private constructor keeps this static helper class from being instantiated.
     */
    private TransferMsgUtils() {
    }

    public static String systemError(String errMsg) {
        return String.format(ResManager.loadKDString("体系迁移失败：%s", "TransferMsgUtils_1", CUR_APP), errMsg);
    }

    public static String loginRemoteFailed() {
        return ResManager.loadKDString("登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。", "TransferMsgUtils_2", CUR_APP);
    }

    public static String uploadFileFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("上传体系文件到目标文件服务器失败: %s。", "TransferMsgUtils_3", CUR_APP), causeMsg);
    }

    public static String remoteImportModelFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("远程导入体系失败: %s", "TransferMsgUtils_4", CUR_APP), causeMsg);
    }

    public static String downloadFileFailed(String fileUrl) {
        return String.format(ResManager.loadKDString("下载体系文件到目标服务器失败： %s。", "TransferMsgUtils_5", CUR_APP), fileUrl);
    }

    public static String existModel(String modelNum) {
        return String.format(ResManager.loadKDString("编码为‘%1$s’的体系已经存在。", "TransferMsgUtils_6", CUR_APP), modelNum);
    }

    public static String versionGap(double sourceVersion, double targetVersion) {
        // Both doubles fill %s placeholders, so a value such as 1.5 prints as its default string
        // "1.5" rather than with a fixed number of decimals.
        return String.format(ResManager.loadKDString("体系导入(%1$s)与导出(%2$s)端版本不一致，请升级补丁。", "TransferMsgUtils_7", CUR_APP), sourceVersion, targetVersion);
    }

    public static String noOlapData() {
        return ResManager.loadKDString("源体系的OLAP数据备份失败。", "TransferMsgUtils_8", CUR_APP);
    }

    public static String copyModelSuccess() {
        return ResManager.loadKDString("复制体系成功。", "TransferMsgUtils_9", CUR_APP);
    }

    public static String exportModelSuccess() {
        return ResManager.loadKDString("导出体系成功，请检查浏览器下载目录。", "TransferMsgUtils_10", CUR_APP);
    }

    public static String transferModelSuccess() {
        return ResManager.loadKDString("迁移体系成功，请在目标环境中检查数据。", "TransferMsgUtils_11", CUR_APP);
    }

    public static String missCurrency(String currencyNumber) {
        return String.format(ResManager.loadKDString("目标环境中缺少基础数据：币别 %s。", "TransferMsgUtils_12", CUR_APP), currencyNumber);
    }

    public static String missingEntityNames(Collection<String> entities) {
        // Entity names are joined with a comma and a line break, so ["a","b"] shows as "a,\nb" in
        // the message; an empty collection leaves the placeholder blank.
        return String.format(ResManager.loadKDString("体系导入目标环境中缺失部分元数据， 请联系运维更新环境: %s。", "TransferMsgUtils_13", CUR_APP), String.join(",\n", entities));
    }

    public static String missingEntityProp(String entityName, String propName) {
        return String.format(ResManager.loadKDString("体系导入目标环境中未定义元数据 %1$s 的属性：%2$s， 请联系运维更新环境。", "TransferMsgUtils_14", CUR_APP), entityName, propName);
    }
}
