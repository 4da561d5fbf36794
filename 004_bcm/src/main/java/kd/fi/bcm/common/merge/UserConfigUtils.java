package kd.fi.bcm.common.merge;

/**
 * 获取用户配置的键。
 */
public class UserConfigUtils {
    /**
     * 根据表单id和分录id，返回一个新的字符串，该字符串用于标识用户配置。
     *
     * @param formId 表单ID
     * @param entryId 分录ID
     * @return 格式为 "formId_entryId_gridConfig" 的字符串，表示用户配置的键
     */
    public static String buildUserConfigKey(String formId, String entryId) {
        // A null id is formatted as the text "null", so buildUserConfigKey(null, "e") gives
        // "null_e_gridConfig" rather than failing.
        return String.format("%s_%s_%s", formId, entryId, "gridConfig");
    }

}
