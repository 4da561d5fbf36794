/*
 * The activity table is built once at class load: each activity type maps to the list of
 * dimensions it locks and to its menu form id. The remaining methods store and read strings in the
 * app cache under keys tied to the current global session, each stored with a timeout value of
 * 300. putJumpFrom and putAppCacheTaskRecordId must run before the target page reads its entry
 * with the matching getter; a read after expiry or from another session returns whatever the cache
 * holds for that key, or null.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.common.Pair;

/**
 * Pages a task activity opens: the dimensions the activity can lock on the page and the page's form id,
 * and the session entries left for the page and for the task list to come back to.
 */
public class TaskOpenMenuHelper {

    /**
     * Static initialisation gives an entry to every TaskActivityTypeEnum constant. The map is
     * public and can still be changed at runtime.
     */
    public static final Map<TaskActivityTypeEnum, Pair<List<String>, String>> pageF7Map = new EnumMap<>(TaskActivityTypeEnum.class);

    static {
        // These three lists are shared by reference among all types that use them.
        List<String> period = Arrays.asList("scenario", "year", "period");
        List<String> org = Arrays.asList("entity", "scenario", "year", "period");
        List<String> orgCurrency = Arrays.asList("entity", "scenario", "year", "period", "currency");
        for (TaskActivityTypeEnum type : TaskActivityTypeEnum.values()) {
            List<String> dims;
            switch (type) {
                case PeriodManage:
                case YearCarry:
                case ExchangeRate:
                case Invest:
                case InvestRelation:
                    dims = period;
                    break;
                case Report:
                case Adjust:
                    dims = orgCurrency;
                    break;
                default:
                    // Every type not listed above locks entity, scenario, year and period.
                    dims = org;
            }
            pageF7Map.put(type, new Pair<>(dims, type.getMenuFormId()));
        }
    }

    private static String sessionKey(String name) {
        // Including the global session id keeps users in different sessions from reading each
        // other's entries. The key needs the current RequestContext.
        return "bcm_taskmenu_" + name + "_" + RequestContext.get().getGlobalSessionId();
    }

    public static void putAppCacheTaskRecordId(Long taskRecordId) {
        // The id is stored as a string, so a null id is stored as "null".
        AppCacheServiceHelper.put(sessionKey("taskrecord"), String.valueOf(taskRecordId), 300);
    }

    /** The task record the user task list should open on, or null. */
    public static String getAppCacheTaskRecordId() {
        return AppCacheServiceHelper.getString(sessionKey("taskrecord"));
    }

    public static void putJumpFrom(String formId, String fromFormId) {
        // The key is the target form, so a later jump to the same form overwrites the earlier
        // origin.
        AppCacheServiceHelper.put(sessionKey("jumpfrom_" + formId), fromFormId, 300);
    }

    /** The form id of the page that opened formId, or null. */
    public static String getJumpFrom(String formId) {
        return AppCacheServiceHelper.getString(sessionKey("jumpfrom_" + formId));
    }
}
