/*
 * Reads, validates and saves a user's last selection (model, entity, year, period, scenario,
 * currency, version, consolidation scheme and typed entries), stored in bcm_userselect rows keyed
 * by user, application, model and form id. Most read paths build filters and call queryUserSelect,
 * which takes the most recently modified row and clears a period that is not in the selected
 * scenario. transformDynamicObjectToUserSelect then turns that row into a UserSelectModel, or
 * returns an empty model when the row or its model is missing. getUserSelect and the
 * three-argument getUserSelectDynamicObject share one per-thread cache key, so within a thread
 * they reuse the first query's row. saveUserSelect finds or creates the matching row, copies only
 * non-empty values, merges entries and config, and saves; a separate app-cache slot holds a
 * selected entity per user and model.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectEntryModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class UserSelectServiceHelper {

    /**
     * Default select list used by saveUserSelect and returned by getDefaultFileds for any form
     * other than the report list; it includes dmmodel so both the model check and the
     * dimension-maintenance check in transformDynamicObjectToUserSelect can run.
     */
    public static final String defaultFileds = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";

    /**
     * 获取用户选择配置信息，有缓存
     *
     * @param userId
     * @return
     */
    public static UserSelectModel getUserSelect(String userId, String selectFileds, ApplicationTypeEnum application) {


        // Cached per thread under user id + application number + hash of the field list, so
        // repeated calls with the same user and fields reuse the first result; the filters keep
        // only dated rows with the single-space form id whose model has audited status.
        DynamicObject dynamicObjec = ThreadCache.get(userId + application.getAppnum() + selectFileds.hashCode(), () ->
                queryUserSelect(selectFileds,
                        new QFilter[]{
                                new QFilter("modifier", "=", Long.valueOf(userId)),
                                new QFilter("application", "=", application.index),
                                new QFilter("modifydate", "is not null", null),
                                new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                                new QFilter("formid", "=", " ")}));

        return transformDynamicObjectToUserSelect(dynamicObjec, false);
    }

    /**
     * For bcm_report_list the longer list adds the dimension, member model and leaf flag of
     * period, currency, scenario, year and entity so callers can read them from the row; formID
     * must not be null because equals is called on it.
     */
    public static String getDefaultFileds(String formID) {
        if (formID.equals("bcm_report_list")) {
            return "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,period.dimension,period.dimension.membermodel,period.isleaf,currency.dimension,currency.dimension.membermodel,currency.isleaf,scenario.dimension,scenario.dimension.membermodel,scenario.isleaf,year.dimension,year.dimension.membermodel,year.isleaf,entity.dimension,entity.dimension.membermodel,entity.isleaf,dmmodel";
        }
        return defaultFileds;
    }

    /**
     * 实时获取用户选择的信息
     *
     * @param userId
     * @param selectFileds
     * @param application
     * @param form
     * @return
     */
    public static UserSelectModel getUserSelectByForm(String userId, String selectFileds, ApplicationTypeEnum application, String form) {
        // A blank form falls back to the thread-cached lookup of the single-space form id row; any
        // other form is queried fresh on each call.
        if (StringUtils.isEmpty(form)) {
            return getUserSelect(userId, selectFileds, application);
        }
        DynamicObject dynamicObjec = queryUserSelect(selectFileds,
                new QFilter[]{
                        new QFilter("modifier", "=", Long.valueOf(userId)),
                        new QFilter("application", "=", application.index),
                        new QFilter("modifydate", "is not null", null),
                        new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                        new QFilter("formid", "=", form)});

        return transformDynamicObjectToUserSelect(dynamicObjec, false);
    }


    /**
     * 实时获取用户选择的信息  - 维度维护
     *
     * @param userId
     * @param selectFileds
     * @param application
     * @return
     */
    public static UserSelectModel getDmUserSelectByForm(String userId, String selectFileds, ApplicationTypeEnum application) {

        DynamicObject dynamicObject = null;

        // Uses the same filters as getUserSelect but is not cached, and passing true makes the
        // model check use dmmodel against fidm_model instead of model against bcm_model.
        dynamicObject = queryUserSelect(selectFileds,
                new QFilter[]{
                        new QFilter("modifier", "=", Long.valueOf(userId)),
                        new QFilter("application", "=", application.index),
                        new QFilter("modifydate", "is not null", null),
                        new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                        new QFilter("formid", "=", " ")});

        return transformDynamicObjectToUserSelect(dynamicObject, true);
    }

    public static List<UserSelectEntryModel> getUserSelectEntryByForm(IFormView formView, Long userId) {
        // Unlike the other lookups, this loads only the entry fields and filters neither on
        // modification date nor on model status; the application comes from the form view.
        DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect",
                "userselectentry.data,userselectentry.type,userselectentry.id",
                new QFilter[]{
                        new QFilter("modifier", "=", userId),
                        new QFilter("application", "=", ModelUtil.queryApp(formView).index),
                        new QFilter("formid", "=", " ")});
        // Callers get null, not an empty list, when the user has no single-space form id row for
        // that application.
        if (null == userSelect) {
            return null;
        }
        DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");

        return dynamicObjectCol2UserSelectEntry(userSelectEntry);
    }

    /**
     * dynamicObjectCol to List<userSelectEntrymodel>
     *
     * @param userSelectEntry
     * @return
     */
    private static List<UserSelectEntryModel> dynamicObjectCol2UserSelectEntry(DynamicObjectCollection userSelectEntry) {

        // Maps each entry in collection order, turning the stored int type code back into its enum
        // through UserSelectEntryTypeEnum.
        return userSelectEntry.stream().map(entry -> {

            UserSelectEntryModel userSelectEntryModel = new UserSelectEntryModel();
            userSelectEntryModel.setEntityId(entry.getString("id"));
            userSelectEntryModel.setData(entry.getString("data"));
            userSelectEntryModel.setType(UserSelectEntryTypeEnum.getUserSelectEntryTypeEnumByType(entry.getInt("type")));

            return userSelectEntryModel;

        }).collect(Collectors.toList());
    }


    /**
     * Always returns a non-null model: a null row, or a row whose model id no longer exists in the
     * checked entity, yields an empty UserSelectModel with no fields set.
     */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject, Boolean isDm) {

        UserSelectModel userSelect = new UserSelectModel();
        if (dynamicObject == null) {
            return userSelect;
        }
        String formName = "bcm_model";
        String model = dynamicObject.getString("model");

        // For dimension maintenance the existence check targets fidm_model with the dmmodel id;
        // both model and dmmodel are still copied below.
        if (isDm) {
            formName = "fidm_model";
            model = dynamicObject.getString("dmmodel");
        }

        if (!QueryServiceHelper.exists(formName, model)) {
            return userSelect;
        }

        userSelect.setId(dynamicObject.getString("id"));
        userSelect.setModel(dynamicObject.getString("model"));
        userSelect.setDmmodel(dynamicObject.getString("dmmodel"));
        userSelect.setOrg(dynamicObject.getString("entity"));
        userSelect.setCurrency(dynamicObject.getString("currency"));
        userSelect.setModifier(dynamicObject.getString("modifier"));
        userSelect.setPeriod(dynamicObject.getString("period"));
        userSelect.setScene(dynamicObject.getString("scenario"));
        userSelect.setYear(dynamicObject.getString("year"));
        userSelect.setVersion(dynamicObject.getString("version"));
        userSelect.setApplication(ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
        userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
        userSelect.setFormid(dynamicObject.getString("formid"));
        userSelect.setCslScheme(dynamicObject.getString("cslscheme"));
        // Flags are stored as the strings "1" and "0"; anything other than "1", including a
        // missing value, reads as false.
        userSelect.setIsSummury("1".equals(dynamicObject.getString("issummury")));
        userSelect.setAdjustListType("1".equals(dynamicObject.getString("isadjustlisttype")));

        // config is read only when the caller selected it, since neither getDefaultFileds list
        // includes it; the JSON text becomes the model's config map.
        if (dynamicObject.containsProperty("config") && StringUtils.isNotBlank(dynamicObject.getString("config"))) {
            JSONObject configObj = JSON.parseObject(dynamicObject.getString("config"));
            userSelect.setConfig(configObj.getInnerMap());
        }

        return userSelect;
    }


    /**
     * 获取用户选中的数据
     *
     * @param userId
     * @param selectFields
     * @param application
     * @return
     */
    public static DynamicObject getUserSelectDynamicObject(String userId, String selectFields, ApplicationTypeEnum application) {
        // Shares the cache key and filters of getUserSelect, so both return the same cached row
        // within a thread when called with the same user, application and fields.
        DynamicObject dyn = ThreadCache.get(userId + application.getAppnum() + selectFields.hashCode(), () ->
                queryUserSelect(selectFields,
                        new QFilter[]{
                                new QFilter("modifier", "=", Long.valueOf(userId)),
                                new QFilter("application", "=", application.index),
                                new QFilter("modifydate", "is not null", null),
                                new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                                new QFilter("formid", "=", " ")}));
        return dyn;
    }

    /**
     * 查询用户选择的信息并保持正确性
     *
     * @param selectFileds
     * @param qFilters
     * @return
     */
    public static DynamicObject queryUserSelect(String selectFileds, QFilter[] qFilters) {

        // Sorted by modifydate descending with a limit of 1, so only the most recently modified
        // matching row is used.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters, "modifydate desc", 1);
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        DynamicObject dyn = doc.get(0);

        //校验所选期间是否属于所选情景
        if (selectFileds.contains("model") && selectFileds.contains("scenario") && selectFileds.contains("period")) {
            long modelId = dyn.getLong("model");
            long scenarioId = dyn.getLong("scenario");
            long periodId = dyn.getLong("period");
            if (scenarioId != 0 && periodId != 0) {
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", modelId);
                qf.add("sceneperiod.id", "=", scenarioId);
                qf.add("sceneperiod.fbasedataid", "=", periodId);
                // Example: with scenario 10 and period 20, and no bcm_scenemembertree row for that
                // model linking them, period is set to 0 in the returned object only; the stored
                // row is not changed here, but a thread-cached caller keeps the cleared value.
                if (!QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray())) {
                    //期间不属于该情景时清空期间
                    dyn.set("period", 0L);
                }
            }
        }

        return dyn;
    }

    /**
     * Returns every matching row, unsorted, without the scenario/period check.
     */
    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters) {

        return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters);
    }

    /**
     * Same as the overload above, with an explicit order-by string.
     */
    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters, String orderby) {

        return QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters, orderby);
    }


    /**
     * 保存或更新用户选择配置
     *
     * @param userSelectModel
     */
    public static void saveUserSelect(UserSelectModel userSelectModel) {
        // Nothing is saved without a modifier, because the modifier is part of the row key and is
        // parsed as a long below.
        if (userSelectModel == null || StringUtils.isEmpty(userSelectModel.getModifier())) {
            return;
        }
        DynamicObject userSelectObject = null;
        DynamicObject userSelect = null;
        try {
            //未指定formid时按空formid查询
            QFilter qf = new QFilter("formid", "=", " ");
            // The row is matched by form id, model, modifier and application; an empty form id
            // maps to the single-space value that the blank-form queries also use.
            if (StringUtils.isNotEmpty(userSelectModel.getFormid())) {
                qf = new QFilter("formid", "=", userSelectModel.getFormid());
            }
            userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect",
                    defaultFileds + ",userselectentry.data,userselectentry.type,config",
                    new QFilter[]{
                            qf,
                            new QFilter("model", "=", LongUtil.toLong(userSelectModel.getModel())),
                            new QFilter("modifier", "=", Long.valueOf(Long.parseLong(userSelectModel.getModifier()))),
                            new QFilter("application", "=", userSelectModel.getApplication().index)});

        } catch (Exception e) {
            // On a load failure the entity types are logged for debugging and the exception is
            // rethrown wrapped, so nothing is saved.
            DebugHelper.debugDataObjectType(new String[]{"bcm_userselect", "bcm_model"});
            throw new RuntimeException(e);
        }

        // No matching row means a new one is created; otherwise the loaded row is updated in
        // place.
        if (userSelect == null) {
            userSelectObject = BusinessDataServiceHelper.newDynamicObject("bcm_userselect");
        } else {
            userSelectObject = userSelect;
        }
        //非空和配置模型字段
        if (Objects.nonNull(userSelectModel.getModel())) {

            userSelectObject.set("model", userSelectModel.getModel());
        }

        // With onlymodel set, only the model, dmmodel and base fields are written, leaving the
        // stored entity, period, entries and flags as they were.
        if (!userSelectModel.isOnlyModel()) {
            // Each value is written only when non-empty, so an empty value keeps what the row
            // already holds.
            if (StringUtils.isNotEmpty(userSelectModel.getOrg())) {
                userSelectObject.set("entity", userSelectModel.getOrg());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getYear())) {
                userSelectObject.set("year", userSelectModel.getYear());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getScene())) {
                userSelectObject.set("scenario", userSelectModel.getScene());
            }
            // The period is set as a bcm_periodmembertree reference built from its id; when
            // isSPConfig is true this happens even for an empty period, which replaces the stored
            // period with that value.
            if (StringUtils.isNotEmpty(userSelectModel.getPeriod()) || userSelectModel.isSPConfig()) {

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
                dynamicObject.set("id", userSelectModel.getPeriod());
                userSelectObject.set("period", dynamicObject);

            }
            if (StringUtils.isNotEmpty(userSelectModel.getCurrency())) {
                userSelectObject.set("currency", userSelectModel.getCurrency());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getVersion())) {
                userSelectObject.set("version", userSelectModel.getVersion());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getCslScheme())) {
                userSelectObject.set("cslscheme", userSelectModel.getCslScheme());
            }
            // Entries are merged into the row's stored entries, which are empty for a new row.
            // A null entry list clears all stored entries.
            if (null != userSelectModel.getUserSelectEntryModel()) {
                DynamicObjectCollection userSelectEntry = userSelectObject.getDynamicObjectCollection("userselectentry");
                clearAndSetUserSelectEntry(userSelectEntry, userSelectModel);
                userSelectObject.set("userselectentry", userSelectEntry);
            } else {
                userSelectObject.set("userselectentry", new DynamicObjectCollection());
            }

            userSelectObject.set("isSummury", userSelectModel.isSummury() ? "1" : "0");
            userSelectObject.set("isadjustlisttype", userSelectModel.isAdjustListType() ? "1" : "0");
        }
        if (StringUtils.isNotEmpty(userSelectModel.getDmmodel())) {
            userSelectObject.set("dmmodel", userSelectModel.getDmmodel());
        }

        //基础字段

        userSelectObject.set("modifier", userSelectModel.getModifier());
        // modifydate is refreshed on every save, which makes this row the one that queryUserSelect
        // picks first for matching filters.
        userSelectObject.set("modifydate", TimeServiceHelper.now());
        userSelectObject.set("application", userSelectModel.getApplication().index);
        userSelectObject.set("onlymodel", userSelectModel.isOnlyModel() ? "1" : "0");
        userSelectObject.set("formid", userSelectModel.getFormid());

        // Config keys are merged into the stored JSON: stored {"a":1,"b":2} plus model {"b":3}
        // saves {"a":1,"b":3}; a null or empty model config leaves the stored config untouched.
        if (userSelectModel.getConfig() != null && !userSelectModel.getConfig().isEmpty()) {
            JSONObject configObj = new JSONObject();
            String configStr = userSelectObject.getString("config");
            if (StringUtils.isNotBlank(configStr)) {
                configObj = JSON.parseObject(configStr);
            }
            configObj.putAll(userSelectModel.getConfig());
            userSelectObject.set("config", configObj.toJSONString());
        }
        // SaveServiceHelper inserts the new row or updates the loaded one.
        SaveServiceHelper.save(new DynamicObject[]{userSelectObject});
    }

    /**
     * 只清空对应类型的数据，保留其他类型的数据
     * 先清,后加
     */
    private static void clearAndSetUserSelectEntry(DynamicObjectCollection userSelectEntry, UserSelectModel userSelectModel) {
        // Grouping uses each entry's type as the key, so an entry with a null type makes
        // Collectors.groupingBy throw.
        Map<UserSelectEntryTypeEnum, List<UserSelectEntryModel>> entryMapGroupByType = userSelectModel.getUserSelectEntryModel().stream().collect(Collectors.groupingBy(UserSelectEntryModel::getType));

        // Example: if the stored entries have types A and B and the new list holds two entries of
        // type A, the old A entries are removed and the two new ones added, while the B entries
        // are kept.
        entryMapGroupByType.keySet().forEach(type -> {
            //移除该类型的已有分录
            userSelectEntry.removeIf(entry -> type.getType().equals(entry.getInt("type")));

            List<UserSelectEntryModel> userSelectEntryModels = entryMapGroupByType.get(type);

            userSelectEntryModels.forEach(userSelectEntryModel -> {

                DynamicObject dynamicObject = userSelectEntry.addNew();
                dynamicObject.set("data", userSelectEntryModel.getData());
                dynamicObject.set("type", userSelectEntryModel.getType().getType());
            });
        });
    }


    /**
     * 从缓存获取用户选择的组织
     *
     * @param userId
     * @param modelId
     * @return
     */
    public static Object getEntity(Long userId, Long modelId) {
        // Reads the value that setEntity put under the key built from the same user and model.
        return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
    }


    /**
     * The function's result from the form view wins and is returned in its string form; only a
     * null result falls back to the cached entity, which is returned as stored.
     */
    public static Object getEntity(Long userId, Long modelId, Function<IFormView, Object> function, IFormView formView) {

        Object result = function.apply(formView);
        if (result == null) {
            return AppCacheServiceHelper.get(getEntityKey(userId, modelId), Object.class);
        }
        return String.valueOf(result);
    }

    public static void setEntity(Long userId, Long modelId, Object id) {

        // Stores the id in the app cache under the key built from the same two arguments, so
        // getEntity with the same user and model finds it.
        AppCacheServiceHelper.put(getEntityKey(userId, modelId), id);
    }

    /**
     * The key is SelectedEntity_ followed by the two arguments in the order they are passed.
     */
    private static String getEntityKey(Long modelId, Long userId) {

        return String.format("SelectedEntity_%s_%s", modelId, userId);
    }


    /**
     * 获取指定模型的用户选择
     *
     * @param modelid
     * @param userId
     * @param selectFileds
     * @param application
     * @return
     */
    public static DynamicObject getUserSelectDynamicObject(String modelid, String userId, String selectFileds, ApplicationTypeEnum application) {
        // Queries the newest single-space form id row for one model, without the audited-status
        // filter and without caching; the ids are converted with LongUtil.toLong.
        DynamicObject dynamicObjec = queryUserSelect(selectFileds,
                new QFilter[]{
                        new QFilter("model", "=", LongUtil.toLong(modelid)),
                        new QFilter("modifier", "=", LongUtil.toLong(userId)),
                        new QFilter("modifydate", "is not null", null),
                        new QFilter("application", "=", application.index),
                        new QFilter("formid", "=", " ")});
        return dynamicObjec == null ? null : dynamicObjec;
    }

}
