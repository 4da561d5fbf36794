/*
 * Gives any form plug-in a set of default readers and writers over its page, all reached through
 * getPlugin, the only method an implementer must supply. The model id is resolved in a fixed
 * order: the model field's value, then the page cache, then the custom parameter the page was
 * opened with. The disclosure model adds the user's last choice as a final fallback. Application
 * checks all derive from ModelUtil.queryApp on the view. The disclosure-model helpers chain from
 * getDMModelId to a cached load of fidm_model and then to the model it references.
 */
package kd.fi.bcm.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.FormConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.util.DmUserSelectUtil;

/**
 * What every plug-in of the application reads from its page: the model it works on, the user,
 * the application it runs in and its parameters. Implementers only name the plug-in.
 */
public interface BCMBaseFunction {

    /**
     * Every default method reaches the view, model or page cache through this plug-in, so a null
     * return makes all of them fail.
     */
    AbstractFormPlugin getPlugin();

    /** Key of the model field on the page. */
    default String getModelSign() {
        // Override when the page keeps the model in a field of another key; getSignValue,
        // getModelId and getDMModelId all look the field up by this key.
        return "model";
    }

    /**
     * The model field when the page has one and it is filled, else the model id cached on the page,
     * else the one the page was opened with; 0 when none.
     */
    default long getModelId() {
        // Reading the field first means a model picked on the page wins over the cached id and
        // over whatever the page was opened with.
        Object value = getSignValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // The cache holds the id as a string; an empty string is treated the same as a missing
        // entry and falls through to the custom parameter.
        String cached = getPlugin().getPageCache().get(FormConstant.KEY_MODEL_ID);
        if (cached != null && !cached.isEmpty()) {
            return LongUtil.toLong(cached);
        }
        return LongUtil.toLong(getFormCustomParam(FormConstant.KEY_MODEL_ID));
    }

    /** Value of the model field, or null when the page has no such field. */
    default Object getSignValue() {
        IDataModel model = getPlugin().getView().getModel();
        String sign = getModelSign();
        // Checking the entity type's properties first avoids asking the model for a key it does
        // not declare; a declared field that is still empty returns its null value.
        if (model == null || sign == null || sign.isEmpty()
                || !model.getDataEntityType().getProperties().containsKey(sign)) {
            return null;
        }
        return model.getValue(sign);
    }

    default String getCurModelNumber() {
        // Goes through getModelId, so it follows the same field, cache, parameter precedence.
        return MemberReader.findModelNumberById(getModelId());
    }

    default String getModelNumber() {
        return getCurModelNumber();
    }

    default long getUserId() {
        // Taken from the request context, not the page, so it is the user of the current request.
        return RequestContext.get().getCurrUserId();
    }

    default String getBizAppId() {
        // BcmBasePluginUtil.writeLog uses this id to file logs and checkPerm passes it to the
        // permission check.
        return getPlugin().getView().getFormShowParameter().getAppId();
    }

    default ApplicationTypeEnum getApplicationType() {
        // Each isXxx method below calls this again, so a caller testing several application types
        // can hold the result once.
        return ModelUtil.queryApp(getPlugin().getView());
    }

    default boolean isCM() {
        return getApplicationType() == ApplicationTypeEnum.CM;
    }

    default boolean isRPT() {
        return getApplicationType() == ApplicationTypeEnum.RPT;
    }

    default boolean isFIDM() {
        return getApplicationType() == ApplicationTypeEnum.FIDM;
    }

    default boolean isEPM() {
        // True for every type that ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM accepts, not for a
        // single type.
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(getApplicationType());
    }

    @SuppressWarnings("unchecked")
    default <T> T getFormCustomParam(String key) {
        return getFormCustomParam(getPlugin().getView().getFormShowParameter(), key);
    }

    @SuppressWarnings("unchecked")
    default <T> T getFormCustomParam(FormShowParameter showParameter, String key) {
        // Unchecked cast: a wrong T shows up only as a ClassCastException where the caller uses
        // the result.
        return (T) showParameter.getCustomParam(key);
    }

    default <T> T getFormCustomParam(String key, T defaultValue) {
        T value = getFormCustomParam(key);
        // Only null falls back to the default; any other value, an empty string for example, is
        // returned as it is.
        return value == null ? defaultValue : value;
    }

    default Object getValue(String key) {
        return getPlugin().getView().getModel().getValue(key);
    }

    default void setValue(String key, Object value) {
        getPlugin().getView().getModel().setValue(key, value);
    }

    /** Sets a field; with fireChange false no change event is raised, and the field is shown anew. */
    default void setValue(String key, Object value, boolean fireChange) {
        if (fireChange) {
            setValue(key, value);
            return;
        }
        // beginInit and endInit bracket the assignment so the model raises no change event;
        // because of that the view is not refreshed by itself, hence updateView for the key.
        IDataModel model = getPlugin().getView().getModel();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        getPlugin().getView().updateView(key);
    }

    default String toByteSerialized(Object obj) {
        // Paired with deSerializedBytes: a string made here is the form to keep in the page cache
        // and read back later.
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    default <T> T deSerializedBytes(String serial) {
        return ObjectSerialUtil.deSerializedBytes(serial);
    }

    default IClientViewProxy getClientViewProxy() {
        return getPlugin().getView().getService(IClientViewProxy.class);
    }

    default void returnDataToParent(Object data) {
        getPlugin().getView().returnDataToParent(data);
    }

    /** Keeps a yes/no flag in the page cache. */
    default void cacheTrueOrFalseFlag(String key, boolean flag) {
        // Stored as "true" or "false"; isTrueFlagInCache parses it back.
        getPlugin().getPageCache().put(key, String.valueOf(flag));
    }

    default boolean isTrueFlagInCache(String key) {
        // Boolean.parseBoolean gives false for a missing key or any text other than "true" in any
        // case.
        return Boolean.parseBoolean(getPlugin().getPageCache().get(key));
    }

    /**
     * The disclosure model: the model field when filled, else the one cached on the page or passed
     * in, else the user's last choice; 0 when none.
     */
    default Long getDMModelId() {
        Object value = getSignValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        IPageCache pageCache = getPlugin().getPageCache();
        // Uses the literal key "dmmodelid", separate from the FormConstant.KEY_MODEL_ID used by
        // getModelId, so the two ids can differ on one page.
        String cached = pageCache.get("dmmodelid");
        if (cached != null && !cached.isEmpty()) {
            return LongUtil.toLong(cached);
        }
        Object param = getFormCustomParam("dmmodelid");
        // The user's stored choice is consulted only when neither the cache nor the open parameter
        // holds an id.
        return param != null ? LongUtil.toLong(param) : getUserSelect();
    }

    /** The disclosure model the user chose last. */
    default Long getUserSelect() {
        return LongUtil.toLong(DmUserSelectUtil.getDmModelIdAfterCreateNewData(getPlugin().getView()));
    }

    default Long getDiscModelId() {
        // Same chain as getModelId, not the disclosure-model chain of getDMModelId.
        return getModelId();
    }

    default DynamicObject getDMModel() {
        Long id = getDMModelId();
        // Both null and 0 mean no disclosure model, so fidm_model is not loaded.
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
    }

    default DisModelTypeEnum getDisModelType() {
        DynamicObject dmModel = getDMModel();
        return dmModel == null ? null : DisModelTypeEnum.getEnumByType(dmModel.getString("modeltype"));
    }

    /** The model the disclosure model is built on, as referenced by it. */
    default DynamicObject getOriginSourceModel() {
        DynamicObject dmModel = getDMModel();
        // Returns the reference held on the disclosure model; getSourceModel loads it again in
        // full.
        return dmModel == null ? null : dmModel.getDynamicObject("model");
    }

    /** The model the disclosure model is built on, loaded in full. */
    default DynamicObject getSourceModel() {
        DynamicObject origin = getOriginSourceModel();
        // Loads by the reference's own primary key and entity type name, so the type comes from
        // the reference, not a fixed name.
        return origin == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(origin.getPkValue(), origin.getDynamicObjectType().getName());
    }

    default boolean isExistAuditTrailDimension() {
        return isExistAuditTrailDimension(getModelId());
    }

    default boolean isExistAuditTrailDimension(long modelId) {
        // Delegates to BcmBasePluginUtil.hasDimension: one exists query on bcm_dimension per call,
        // not cached.
        return BcmBasePluginUtil.hasDimension(modelId, DimTypesEnum.AUDITTRIAL.getNumber());
    }

    default boolean isExistChangeTypeDimension(long modelId) {
        return BcmBasePluginUtil.hasDimension(modelId, DimTypesEnum.CHANGETYPE.getNumber());
    }

    default long getSourceModelId() {
        DynamicObject origin = getOriginSourceModel();
        // 0 when there is no disclosure model or it references no model.
        return origin == null ? 0L : origin.getLong("id");
    }
}
