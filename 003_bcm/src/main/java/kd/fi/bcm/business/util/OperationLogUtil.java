/*
 * Builds and writes platform operation log entries (AppLogInfo). Each entry starts from the
 * current request context: user, org, time, client and IP. It then gets the business object, the
 * operation name, a description prefixed with the model number when one is found, and a business
 * app id. Writers rewrite an "api" client as the web client and pass the entries to ILogService,
 * either one at a time or as a batch. writeConfigLog compares row show flags with original values
 * kept in the page cache and logs the changed rows, grouped into enabled and disabled.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OperationLogUtil {

    /**
     * Field names read from each entry row in writeConfigLog: the preset name and its show flag.
     */
    private static final String PRESETNAME = "presetname";
    private static final String ISSHOW = "isshow";
    private static final String WEB = "web";
    private static final String API = "api";
    /**
     * App number used for the business app id when there is no form app id, no id already on the
     * entry and no thread-cached app id.
     */
    public static final String BIZAPPID = "cm";

    /**
     * Creates an entry from the request context, fills it with the given operation data and
     * returns it.
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        AppLogInfo logInfo = buildLogInfo();
        buildLogInfo(logInfo, opName, opDescription, modelId, bizEntityNumber);
        return logInfo;
    }

    /**
     * The app id is resolved here without a view, so an id already on the entry is kept. Otherwise
     * the thread-cached "current_app_id" is used, or BIZAPPID if none is cached.
     */
    public static void buildLogInfo(AppLogInfo logInfo, String opName, String opDescription, Long modelId, String bizEntityNumber) {
        setAppId(null, logInfo);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOpName(opName);
        String jointDesc = opDescription;
        // Both null and 0 mean no model, and the description is left as given. For a model
        // numbered "M01" and the description "save", the stored description becomes "M01 save". An
        // empty lookup result also leaves it unchanged.
        if (null != modelId && 0 != modelId) {
            String modelNumber = StringUtils.EMPTY;
            modelNumber = MemberReader.findModelSNumberById(modelId);
            if (StringUtils.isNotEmpty(modelNumber)) {
                // to format opDescription
                jointDesc = modelNumber + " " + opDescription;
            }
        }
        logInfo.setOpDescription(jointDesc);
        // Trace data is attached last, after all other fields are set.
        OlapComTraceUtil.setTraceLog(logInfo);
    }

    /**
     * init some common info for AppLogInfo
     */
    public static AppLogInfo buildLogInfo() {
        // Needs a request context on the current thread. Client type and client name both start as
        // the same client value, and changeClientType may later replace both.
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        return logInfo;
    }

    /**
     * Only the exact value "api" is changed, to a web client with a localized client name. Other
     * client types stay as taken from the request context.
     */
    private static void changeClientType(AppLogInfo logInfo) {
        if (API.equals(logInfo.getClientType())) {
            logInfo.setClientType(WEB);
            logInfo.setClientName(ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * write logs in batches
     */
    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
        // The entity name is read before the empty check. A null or empty description list writes
        // nothing and makes no service call.
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<AppLogInfo>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
                // Calling setAppId with the view after buildLogInfo lets the form's non-empty app
                // id replace the fallback id chosen there.
                setAppId(view, logInfo);
                changeClientType(logInfo);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // All entries go to the log service in one batch call, one entry per description, in
            // list order.
            logService.addBatchLog(appLogInfoList);
        }
    }

    /**
     * Same as the view overload but without a form, so the app id stays the fallback chosen in
     * buildLogInfo.
     */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber) {
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
                changeClientType(logInfo);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }

    public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    @Deprecated
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
        setAppId(view, logInfo);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * Priority order: the form's non-empty app id, then an id already on the entry, then the
     * thread-cached "current_app_id", then BIZAPPID. The chosen app number is turned into the
     * app's id through the metadata cache.
     */
    private static void setAppId(IFormView view, AppLogInfo logInfo) {
        if (Objects.nonNull(view)) {
            String appId = view.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
                return;
            }
        }
        if (StringUtils.isNotEmpty(logInfo.getBizAppID())) {
            return;
        }
        String appId = OperationLogUtil.BIZAPPID;
        Object cacheAppId = ThreadCache.get("current_app_id");
        if (Objects.nonNull(cacheAppId)) {
            appId = (String) cacheAppId;
        }
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
    }

    /**
     * Writes a prepared entry as it is, apart from the client type rewrite. No app id or
     * description handling is done here.
     */
    public static void writeOperationLog(AppLogInfo logInfo) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * Nothing is logged when the collection is null or empty, or when the view has no parent view.
     * Entries are written against the parent view, so that form's app id is used.
     */
    public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view, long modelId,
            boolean isOpen) {
        if (entry != null && entry.size() > 0 && view.getParentView() != null) {
            ArrayList<String> openList = new ArrayList<>(entry.size());
            ArrayList<String> closeList = new ArrayList<>(entry.size());

            String persetname;
            String pageId = view.getPageId();
            String originStatus;
            for (DynamicObject row : entry) {
                persetname = row.getString(PRESETNAME);
                // Each cached original status is removed as soon as it is read, so a later call
                // only sees statuses cached again after this one.
                originStatus = pageCache.get(persetname + pageId);
                pageCache.remove(persetname + pageId);
                // Rows without a cached status are skipped. Otherwise the cached string is
                // compared as text with the row's current show value. A changed row goes to the
                // open list when it is now shown, and to the close list when it is not.
                if (StringUtils.isNotEmpty(originStatus) && !row.getString(ISSHOW).equals(originStatus)) {
                    if (row.getBoolean(ISSHOW)) {
                        openList.add(persetname);
                    } else {
                        closeList.add(persetname);
                    }
                }
            }
            if (!openList.isEmpty()) {
                // One entry is written per non-empty list. With form number "R1", changed presets
                // A and B and isOpen true, the description is "R1 A B , ", then the ISOPEN name,
                // ";", the ENABLE name and the SUCCESS name. isOpen also picks ISOPEN or ISSHOW as
                // the operation name.
                String openResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"),
                        Joiner.on(" ").join(openList), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.ENABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        openResult, modelId);
            }
            if (!closeList.isEmpty()) {
                // Same layout as the open entry, with the DISABLE name in place of ENABLE.
                String closeResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString("number"),
                        Joiner.on(" ").join(closeList), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.DISABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        closeResult, modelId);
            }
        }
    }

}
