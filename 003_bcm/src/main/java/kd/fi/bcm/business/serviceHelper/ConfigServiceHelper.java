/*
 * Reads and maintains per-model configuration settings, turning stored values into booleans,
 * strings, decimals or sets of member numbers. Reads go through two cache layers: a per-thread
 * ThreadCache and an application cache keyed "modelId.key". The getters fill these from the
 * database on a miss, and cacheIt and remove maintain the application layer. Model id 0 holds
 * global settings, such as the one behind isHwApp. The upgrade methods compare enum-defined
 * defaults with stored rows, insert the missing rows in one transaction, and can rebuild child
 * configuration rows while keeping their previous values.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.config.BatchConfigModel;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Holds no instance state; everything shared between calls lives in the thread cache and the
 * application cache.
 */
public class ConfigServiceHelper {

    private static final String CONFIG = "config";

    private static final String NUMBER = "number";

    private static final String MODEL = "model";

    private static final String ID = "id";

    private static final String JSON = "json";

    public static boolean getGlobalBoolParam(String key) {
        // Global settings are stored under model id 0, so this is getBoolParam(0L, key).
        return getBoolParam(0L, key);
    }

    /**
     * 获取配置的字符串参数
     *
     * @param paramNum    配置编码
     */
    public static String getStringParam(String modelnumber, String paramNum) {
        // A value cached under "modelNumber.paramNum" is parsed as the model id. Only when nothing
        // is cached is the model resolved by number from bcm_model.
        Object modelIdCache = AppCacheServiceHelper.get(modelnumber + "." + paramNum);
        Long modelId = null;
        if (modelIdCache != null) {
            modelId = Long.parseLong(modelIdCache.toString());
        } else {
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter[]{new QFilter(NUMBER, "=", modelnumber)});
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        if (modelId != null) {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelId);
            qf.add(NUMBER, "=", paramNum);
            DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
            if (configModel != null) {
                String configVal = configModel.getString(CONFIG);
                return configVal;
            }
        }
        // Returns the empty string, not null, when either the model or the setting row is missing,
        // so callers can test with isEmpty.
        return "";
    }

    public static String getStringParam(Long modelId, String paramNum) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelId);
        qf.add(NUMBER, "=", paramNum);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
        if (configModel != null) {
            String configVal = configModel.getString(CONFIG);
            return configVal;
        }
        // An absent setting row yields "" here as well.
        return "";
    }

    public static String getStringParamNoModel(String paramNum) {
        // Filters on the setting number alone, without a model condition, so the match is not
        // limited to one model.
        QFBuilder qf = new QFBuilder();
        qf.add(NUMBER, "=", paramNum);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
        if (configModel != null) {
            String configVal = configModel.getString(CONFIG);
            return configVal;
        }
        return "";
    }

    public static boolean getBoolParam(String modelNumber, String key) {
        // Resolves the number to an id through MemberReader and then follows the same two-level
        // cache path as the id-based overload.
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getBoolParam(modelId, key);
    }




    public static BigDecimal getAdjustBalance(Long modelid) {
        // The application cache key is "modelId.adjustbalance". For example, model 7 uses
        // "7.adjustbalance".
        String balanceKey = modelid + ".adjustbalance";
        Object value = AppCacheServiceHelper.get(balanceKey);
        if (value == null) {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", "CM027");
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_adjustbalanceset", "adjustbalance.balance", qf.toArray());
            if (obj != null) {
                value = obj.getBigDecimal("adjustbalance.balance");
            } else {
                // A missing CM027 row is cached as zero, so later calls skip the query until the
                // entry is removed.
                value = BigDecimal.ZERO;
            }
            AppCacheServiceHelper.put(balanceKey, value);
        }
        // Returns the magnitude only. A stored balance of -0.05 comes back as 0.05.
        return InvestUtils.convertToBigDecimal(value).abs();
    }


    public static boolean getBoolParam(Long modelid, String key) {
        // The thread cache key is "modelId|key" and the application cache key is "modelId.key".
        // The first lookup in a thread checks the application cache, then the database, and only a
        // non-null result reaches the application cache.
        return ThreadCache.get(modelid + "|" + key, () -> {
            // CM010 and CM011 are not read per model; both mirror the global P002 flag through
            // isHwApp.
            if ("CM010".equals(key) || "CM011".equals(key))
                return isHwApp();

            Object value = AppCacheServiceHelper.get(modelid + "." + key);
            if (value == null) {
                value = queryConfig(modelid, key);
                cacheIt(modelid,key,value);
            }
            return resolverConfigParam(value);
        });

    }

    public static boolean getBoolParam(Long modelid, String key,String filedKey) {
            // Caches under the combined "key_filedKey" name. The value comes from the JSON
            // additional-field map of the setting row instead of its config column.
            return ThreadCache.get(modelid + "|" + key+"_"+filedKey, () -> {
                if ("CM010".equals(key) || "CM011".equals(key))
                    return isHwApp();

                Object value = AppCacheServiceHelper.get(modelid + "." + key+"_"+filedKey);
                if (value == null) {
                    value = queryFiledConfig(modelid, key,filedKey);
                    cacheIt(modelid,key+"_"+filedKey,value);
                }
                AppCacheServiceHelper.remove(modelid + "." + key+"_"+filedKey);
                return resolverConfigParam(value);
            });

    }

    public static Pair<Set<String>, Set<String>> getBoolParamWithExpOrg(Long modelId, String key, String[] memNums) {
        ConfigEnum config = ConfigEnum.getConfigDataByNumber(key);
        // For settings without an organisation exception, every member number falls entirely into
        // the first set (enabled) or the second (disabled), according to the model-level flag.
        if (!config.isExceptOrg()) {
            Set<String> allDft = Sets.newHashSet(memNums);
            if(getBoolParam(modelId, key)) {
                return Pair.onePair(allDft, Collections.emptySet());
            } else {
                return Pair.onePair(Collections.emptySet(), allDft);
            }
        }
        // The pair of stored config value and exception members is cached per model under the
        // suffix ".getBoolParamWithExpOrg", via getCacheOrLoad.
        Object cfg = getCacheOrLoad(modelId, key, ".getBoolParamWithExpOrg", () -> getCfgWithExpOrg(modelId,key));
        Pair<Object, Set<String>> cfgAndExpOrg = (Pair<Object, Set<String>>) cfg;
        Pair<Set<String>, Set<String>> res = Pair.onePair(Sets.newHashSetWithExpectedSize(memNums.length), Sets.newHashSetWithExpectedSize(memNums.length));
        // Members in the exception set get the stored value: only the string "1" puts them in the
        // enabled set. All other members get the enum default. For example, with the default on,
        // stored "0" and exception {A}, the inputs [A, B] give enabled {B} and disabled {A}.
        for (String s : memNums) {
            if (cfgAndExpOrg.p2.contains(s)) {
                if (Objects.equals(cfgAndExpOrg.p1,"1")) {
                    res.p1.add(s);
                } else {
                    res.p2.add(s);
                }
            } else {
                if (config.isConfig()) {
                    res.p1.add(s);
                } else {
                    res.p2.add(s);
                }
            }
        }
        return res;
    }


    /**
     * Returns the stored config value together with every member number covered by the configured
     * organisations. When no bcm_configsetting_exptorg row exists, it returns the enum's text
     * default with an empty set.
     */
    public static Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        QFilter qf = new QFilter("model", "=", modelId).and("number", "=", key);
        String fields = "config,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("bcm_configsetting_exptorg", fields, qf.toArray());
        if (Objects.isNull(cfg)) {
            return Pair.onePair(ConfigEnum.getConfigDataByNumber(key).getTextConfig(), Collections.emptySet());
        } else {
            DynamicObjectCollection orgentity = cfg.getDynamicObjectCollection("orgentity");
            // Uses a linked set, so member numbers keep the order of the org rows and overlapping
            // ranges are added only once.
            Set<String> allEntityNumberSet = Sets.newLinkedHashSetWithExpectedSize(orgentity.size());
            orgentity.forEach(p -> {
                // Each org row is expanded according to its range value into member numbers of the
                // entity tree, using member-permission detail.
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                        p.getLong("entity.id"), p.getString("entity.number"),
                        p.getInt("rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                allEntityNumberSet.addAll(entitySet);
            });
            return Pair.onePair(cfg.get("config"), allEntityNumberSet);
        }
    }

    public static boolean getCM012InitPeriodStatus(Long modelId) {
        // Cached per thread and per model. The result is true only when the JSON column of the
        // CM012 row is exactly "1"; an empty JSON or a missing row gives false.
        return ThreadCache.get(String.format("querycfg-%d-CM012-initPeriod", modelId), () -> {
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", modelId);
                qf.add(NUMBER, "=", "CM012");
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", JSON, qf.toArray());
                if (obj != null) {
                    String initPeriodStatus = obj.getString(JSON);
                    if (!StringUtil.isEmptyString(initPeriodStatus)){
                        return "1".equals(initPeriodStatus);
                    } else {
                        return false;
                    }
                }
                else {
                    return false;
                }
        });
    }

    public static boolean getBoolChildParam(Long modelid, String key, String childKey) {
        // The cache key adds the child key to the parent one, for example "7.CM005.child".
        Object value = AppCacheServiceHelper.get(modelid + "." + key + "." + childKey);
        if (value == null) {
            value = queryConfig(modelid, key, childKey);
            cacheIt(modelid,key,childKey,value);
        }
        return resolverConfigParam(value);
    }

    /**
     * Booleans pass through unchanged. Strings count as true when they are "true" in any case or
     * "1". Integers count only when equal to 1. Anything else, including null, is false. For
     * example, "TRUE" gives true, while "0" and 2 give false.
     */
    public static boolean resolverConfigParam(Object result) {
        if (result instanceof java.lang.Boolean) {
            return (Boolean) result;
        } else if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        } else if (result instanceof Integer) {
            return (Integer) result == 1;
        }
        return false;
    }

    public static void cacheIt(Long modelid, String key, Object value) {
        // Null values are not cached, so a setting whose stored value is null is queried again on
        // each new thread.
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key, value);
        }
    }


    public static void cacheIt(Long modelid, String key, String childKey, Object value) {
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, value);
        }
    }

    public static Object getCacheOrLoad(long modelId,String key,String flag,Supplier<Object> sp){
        // The key is "modelId.key" followed by the optional flag. The thread cache uses the same
        // key with "ThreadCache" appended, so the two layers never collide.
        StringBuilder appCacheKey = new StringBuilder().append(modelId).append(".").append(key);
        if(StringUtils.isNotBlank(flag)){
            appCacheKey.append(flag);
        }
        Object value = AppCacheServiceHelper.get(appCacheKey.toString());
        if(Objects.nonNull(value)){
            return value;
        }
        value = ThreadCache.get(appCacheKey.append("ThreadCache").toString(), sp::get);
        // Passes key plus flag to cacheIt, which rebuilds exactly the application key that was
        // checked above.
        ConfigServiceHelper.cacheIt(modelId,StringUtils.isNotBlank(flag) ? key + flag : key,value);
        return value;
    }

    private static Object queryConfig(Long modelid, String key) {
        // When no row exists, the enum default is returned as a Boolean. That value is non-null,
        // so the caller caches it in the application cache.
        return ThreadCache.get(String.format("querycfg-%d-%s", modelid, key), () -> {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", key);
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", CONFIG, qf.toArray());
            if (obj != null) {
                return obj.get(CONFIG);
            } else {
                return ConfigEnum.getConfigDataByNumber(key).isConfig();
            }
        });
    }

    private static Object queryFiledConfig(Long modelid, String key,String filedName) {
        // Thread-cached under "querycfg-model-key_field". Returns null when there is no row, no
        // JSON, or no such field.
        return ThreadCache.get(String.format("querycfg-%d-%s_%s", modelid, key, filedName), () -> {
            return getAdditionFieldValue(modelid,key,filedName);
        });
    }

    private static Object queryConfig(Long modelid, String key, String childKey) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelid);
        qf.add(NUMBER, "=", key);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig", "number,model.number,entryentity.isshow,entryentity.businesstypevalue", qf.toArray());
        try {
            // Finds the entry whose business type value matches the child key, ignoring case, and
            // reads its isshow flag.
            return obj.getDynamicObjectCollection("entryentity").stream().filter(p-> childKey.equalsIgnoreCase(p.getString("businesstypevalue"))).findFirst().get().getBoolean("isshow");
        } catch (Exception e) {
            // Reached when the setting row is missing (obj is null) or no entry matches
            // (Optional.get throws). In either case the ChildConfigEnum default is used.
            return ChildConfigEnum.getSingleValueByConfigNumber(key, childKey).isConfig();
        }
    }

    public static void upgradeConfig(Object modelId) {
        // Upgrades one model without rebuilding its existing child configuration rows.
        batchUpgradeConfig(Collections.singletonList(modelId), false);
    }

    public static void batchUpgradeConfig(List<Object> modelIds, boolean isUpdateOldChildConfig){
        List<BatchConfigModel> batchConfigModels = new ArrayList<>(10);

        List<DynamicObject> configdys = new ArrayList<>(10);
        List<DynamicObject> childrenConfigdys = new ArrayList<>(10);
        // Global defaults are written only under model 0. Local defaults are written for each
        // requested model, and their child definitions are collected for a possible rebuild.
        List<ConfigModel> globalConfigs = ConfigEnum.getGlobalConfigData().stream().map(p -> new ConfigModel(p)).collect(Collectors.toList());
        List<ConfigModel> localConfigs = ConfigEnum.getLocalConfigData().stream().map(p -> {
            ConfigModel configModel = new ConfigModel(p);
            if (configModel.hasChildConfig()) {
                batchConfigModels.add(configModel.getBatchConfigModel());
            }
            return configModel;
        }).collect(Collectors.toList());
        // Loads the stored settings of the requested models and of model 0 together, grouped by
        // model id. This tells createConfigDy which numbers already exist.
        Map<Long, List<DynamicObject>> configs = BusinessDataServiceHelper.loadFromCache("bcm_configsetting", new QFilter[]{new QFilter(MODEL, "in", modelIds).or(MODEL, "=", 0L)}).values().stream().collect(Collectors.groupingBy(config -> config.getLong("model.id")));
        createConfigDy(modelIds, configs, localConfigs, configdys, childrenConfigdys);
        createConfigDy(Collections.singletonList(0L), configs, globalConfigs, configdys, childrenConfigdys);
        // Both saves run in one transaction. Any failure marks it for rollback and is rethrown as
        // a KDBizException carrying the full error text.
        try(TXHandle tx = TX.required()) {
            try {
                if (!configdys.isEmpty()) {
                    SaveServiceHelper.save(configdys.toArray(new DynamicObject[0]));
                }
                if (!childrenConfigdys.isEmpty()) {
                    SaveServiceHelper.save(childrenConfigdys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // The child rebuild runs after the main transaction has closed, in its own transaction.
        if (isUpdateOldChildConfig) {
            updateChildConfig(modelIds,batchConfigModels);
        }
    }

    public  static void  updateChildConfig(List<Object> modelIds,List<BatchConfigModel> batchConfigModels) {
        // Loads every field of the existing child configurations, so that old entry values can be
        // copied into the rebuilt objects.
        Map<Long, List<DynamicObject>> batchConfigMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjustbiztypeconfig", String.join(",", EntityMetadataCache.getDataEntityType("bcm_adjustbiztypeconfig").getAllFields().keySet()), new QFilter[]{new QFilter("model", "in", modelIds)})).collect(Collectors.groupingBy(p -> p.getLong("model.id")));
        Map<String, DynamicObject> modelConfigMap = new HashMap<>();
        List<DynamicObject> toSaveDy = new ArrayList<>(10);
        for(Object modelId : modelIds) {
            // The map is reused and cleared for each model, so old rows from one model never leak
            // into another.
            modelConfigMap.clear();
            batchConfigMap.getOrDefault(Long.parseLong(modelId.toString()),new ArrayList<>()).stream().forEach(p->{
                DynamicObject put = modelConfigMap.put(p.getString("number"), p);
            });
            batchConfigModels.stream().forEach(p->{
                // Every batch model produces a fresh object, even for models that had no previous
                // rows. In that case only the defaults are saved.
                DynamicObject newDy = p.toDy(modelId)[0];
                if(modelConfigMap.containsKey(p.getNumber())) {
                    //将原配置的值复制到新配置中
                    repairBatchConfigModel(newDy,modelConfigMap.get(p.getNumber()));
                }
                toSaveDy.add(newDy);
            });
        }
        try(TXHandle tx = TX.required()) {
            try {
                // Deletes all old child rows of these models and saves the rebuilt ones in one
                // transaction. A failed save rolls the delete back as well.
                DeleteServiceHelper.delete("bcm_adjustbiztypeconfig", new QFilter[]{new QFilter("model", "in", modelIds)});
                SaveServiceHelper.save(toSaveDy.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    private  static DynamicObject repairBatchConfigModel(DynamicObject newConfigDy ,DynamicObject configDy) {
        // Old entries are matched to new ones by business type value. If the old rows repeat a
        // value, the last one wins.
        DynamicObjectCollection childConfigs = newConfigDy.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> containconfigs = new HashMap<>(10);
        configDy.getDynamicObjectCollection("entryentity").forEach(p->{
            DynamicObject put = containconfigs.put(p.getString("businesstypevalue"), p);
        });
        childConfigs.forEach(childConfig->{
            // Removes each matched entry from the map, so only old entries without a counterpart
            // in the new defaults remain afterwards.
            DynamicObject oldDy = containconfigs.remove(childConfig.getString("businesstypevalue"));
            if(oldDy != null) {
                childConfig.set("isshow",oldDy.get("isshow"));
                childConfig.set("presetname",oldDy.get("presetname"));
                childConfig.set("showname",oldDy.get("showname"));
                childConfig.set("entrydescription",oldDy.get("entrydescription"));
            }
        });
        // Old entries unknown to the new defaults are appended as extra rows, so values users
        // configured earlier are not lost.
        containconfigs.forEach((p,v)->{
            DynamicObject newDy = childConfigs.addNew();
            newDy.set("isshow",v.get("isshow"));
            newDy.set("presetname",v.get("presetname"));
            newDy.set("showname",v.get("showname"));
            newDy.set("entrydescription",v.get("entrydescription"));
            newDy.set("businesstypevalue",v.get("businesstypevalue"));
        });
        return configDy;
    }

    private static void createConfigDy(List<Object> modelIds, Map<Long, List<DynamicObject>> configs, List<ConfigModel> configModels, List<DynamicObject> configdys, List<DynamicObject> childrenConfigdys) {
        // Model ids may arrive as any object; they are parsed through their string form.
        modelIds.stream().forEach(modelId -> {
            Long model = Long.parseLong(modelId.toString());
            List<String> existConfig = configs.get(model) == null ? new ArrayList<String>(10) : configs.get(model).stream().map(config -> config.getString(NUMBER)).collect(Collectors.toList());
            configModels.forEach(p -> {
                if (!existConfig.contains(p.getNumber())) {
                    DynamicObject[] dynamicObjects = p.toDy(model);
                    // Caches the default value before the save runs, so reads of the new setting
                    // see it at once.
                    cacheIt(model, p.getNumber(), p.isConfig());
                    configdys.add(dynamicObjects[0]);
                    if (p.hasChildConfig()) {
                        // Element 0 of toDy is the setting row; element 1 exists only for settings
                        // with child configuration.
                        childrenConfigdys.add(dynamicObjects[1]);
                    }
                }
            });
        });
    }

    public static void transConfig() {
        // Loads every setting row, without a filter, and rewrites the multilingual name and
        // description for the rows that have a name.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting", "id,name,number,description", null);
        for (DynamicObject dy : dys) {
            String name = dy.getString("name");
            String number = dy.getString(NUMBER);
            String description = dy.getString("description");
            if (StringUtils.isNotEmpty(name)) {
                Map<Lang, String> trans_name = ConfigModel.getLanguageTranslate(name, number);
                Map<Lang, String> trans_des = ConfigModel.getLanguageTranslateDesc(description, number);
                dy.set("name", LanguageUtil.getName(name, trans_name));
                dy.set("description", LanguageUtil.getName(description, trans_des));
            }
        }
        SaveServiceHelper.save(dys);
    }

    public static boolean isHwApp() {
        return getBoolParam(0L, "P002");
    }
    public static void remove(Long modelId,String key) {
        // Clears only the application cache entry. Entries already held in the current thread's
        // cache stay until that cache ends.
        AppCacheServiceHelper.remove(modelId + "." + key);
    }

    public  static Map<String, Object> getAdditionFieldMap(Long modelId,String configNumber) {

        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter(ConfigServiceHelper.MODEL, "=", modelId));
        configBuilder.add(new QFilter("number", "=", configNumber));
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config != null) {
            String addtionField = config.getString(JSON);
            if (!StringUtil.isEmptyString(addtionField)) {
                // The JSON column holds a map of additional field values keyed by control sign.
                // Null is returned when there is no row or the JSON is empty.
                Map<String, Object> addtionFieldMap = (Map<String, Object>) SerializationUtils
                        .fromJsonString(addtionField, Map.class);
                return addtionFieldMap;
            }
        }
        return null;
    }

    /**
     * 获取附加属性值
     *
     * @param controlSign 控件标识
     */
    public static Object getAdditionFieldValue(Long modelId,String configNumber,String controlSign){
        Map<String, Object> addtionFieldMap = getAdditionFieldMap(modelId, configNumber);
        // Returns null both when the field is absent and when it is stored with a null value.
        if (addtionFieldMap != null && addtionFieldMap.containsKey(controlSign))
            return addtionFieldMap.get(controlSign);
        return null;
    }

    public static DynamicObjectCollection queryConfigByFilter(String selector, QFBuilder qf){
     return QueryServiceHelper.query("bcm_configsetting",selector,qf.toArray());
    }

    public static Pair<Boolean,Set<String>> getConfigOfCMO04(Long modelId){
        // Cached per thread under "modelIdcm004_exceptOrg". The exception organisations are read
        // only when CM004 is enabled, and otherwise the set stays empty.
        return ThreadCache.get(modelId+"cm004_exceptOrg", ()->{
            boolean openCM004 = ConfigServiceHelper.getBoolParam(modelId, "CM004");
            Set<String> notCheckOrgSet = new HashSet<>();
            if (openCM004) {
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("number", "=", "CM004");
                String fields = "orgentity,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_configsetting_cm021", fields, filter.toArray());
                orgs.forEach(p -> {
                    // Expands each configured org row by its range value into member numbers of
                    // the entity tree. The union of these numbers forms the set of organisations
                    // that are not checked.
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                            p.getLong("orgentity.entity.id"), p.getString("orgentity.entity.number"),
                            p.getInt("orgentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    notCheckOrgSet.addAll(entitySet);
                });
            }
            return Pair.onePair(openCM004,notCheckOrgSet);
        });
    }

}
