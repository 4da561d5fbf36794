/*
 * Builds the JSON payloads passed to the disclosure page front end. Each static method creates a
 * new JSONObject tagged with a dataType constant and a timestamp t, then adds the fields for its
 * kind of message: design-mode initialization, page preview, chapter preview, info text or
 * intermediate data.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public  class DisclosureVueHelper {


    /**
     * This payload carries only the type and the timestamp. Because t is taken at each call, two
     * payloads of the same type still differ.
     */
    public static JSONObject getPropsDataResult(Object dataType) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * A null or empty primaryKey is stored as "", so the key is always present as a string.
     */
    public static JSONObject getPropsDataResult(Object dataType, Object data,String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("data", data);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("primaryKey", StringUtil.isEmptyString(primaryKey)?"":primaryKey);
        return dataObj;
    }

    /**
     * This is the initialization payload, with designMode true. The ii18n argument is stored under
     * the key "i18n", and isReset is passed through unchanged.
     */
    public static JSONObject dataInit(Object itemList, Object bookmarkList, Object pageConfig, Object gbVarList, Object localVarList,Object gbDatasetList,Object localDatasetList,Object dimList,Object moduleList,Object ii18n,boolean isReset) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INIT);
        dataObj.put("designMode",true);
        dataObj.put("i18n",ii18n);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("gbVarList", gbVarList);
        dataObj.put("localVarList", localVarList);
        dataObj.put("gbDatasetList", gbDatasetList);
        dataObj.put("localDatasetList", localDatasetList);
        dataObj.put("dimList", dimList);
        dataObj.put("itemList", itemList);
        dataObj.put("bookmarkList", bookmarkList);
        dataObj.put("moduleList", moduleList);
        dataObj.put("isReset",isReset);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * The plain preview payload sets designMode false and sends only the page configuration and
     * texts.
     */
    public static JSONObject dataPreviewResult(Object pageConfig,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW);
        dataObj.put("designMode",false);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("i18n",ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * Unlike the plain preview, the chapter preview keeps designMode true and also sends
     * dimensions, items and bookmarks.
     */
    public static JSONObject dataChapterPreviewResult(Object itemList, Object bookmarkList,Object pageConfig,Object dimList,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW_CHAPTER);
        dataObj.put("designMode",true);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("dimList", dimList);
        dataObj.put("itemList", itemList);
        dataObj.put("bookmarkList", bookmarkList);
        dataObj.put("i18n",ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * This payload carries a message string for the front end under the DATA_INFO type.
     */
    public static JSONObject dataInfo(String message,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INFO);
        dataObj.put("message", message);
        dataObj.put("i18n",ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }
    /**
     * Intermediate data is wrapped as given, with no conversion.
     */
    public static JSONObject dataMiddle(Object data,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_MIDDLE);
        dataObj.put("data", data);
        dataObj.put("i18n",ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }
}
