/*
 * Reads, shows, edits and saves disclosure parameter settings kept in the fidm_configsetting
 * entity, merging each ConfigsettingEnum definition with its stored row. A parameter whose enum
 * type is "0" is system-wide and is always stored under model 0, while type "1" needs a positive
 * model id. getItemByNumber and getList build the same map shape: enum defaults first, then
 * overwritten by the stored row when one exists. getValueByNumber and getTextByNumber read single
 * keys from that map. save inserts or updates one row and writes an operation log, and
 * getAndCheckOpenWordEnum combines two system-level reads to check the WPS edit mode.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ConfigsettingEnum;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 参数设置helper类
 */
public class DMConfigServiceHelper {
    /**
     * 根据参数编码和体系ID获取参数值
     *
     * @param modelId 体系ID
     * @param number  参数的编码
     * @return 参数的val
     */
    public static String getValueByNumber(Long modelId, String number) {
        // Returns the stored config when a row exists for this model and number, otherwise the
        // enum default value.
        Map<String, Object> item = getItemByNumber(modelId, number);
        return item.get("config").toString();
    }

    /**
     * 根据参数编码和体系ID获取参数值文本
     *
     * @param modelId 体系ID
     * @param number  参数的编码
     * @return 参数的文本串
     */
    public static String getTextByNumber(Long modelId, String number) {
        Map<String, Object> item = getItemByNumber(modelId, number);
        // configtext is set to "" when no row exists, so an unset parameter gives an empty string
        // here.
        return item.get("configtext").toString();
    }

    /**
     * 根据参数编码和体系ID获取详情
     *
     * @param modelId 体系ID
     * @param number  参数的编码
     * @return 参数设置Map
     */
    public static Map<String, Object> getItemByNumber(Long modelId, String number) {
        Map<String, Object> setting = null;
        // Checks run in this order: empty number, unknown number, then the model rule; each
        // failure raises a KDBizException with a localized message.
        if (StringUtil.isEmptyString(number)) {
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空", "DMConfigServiceHelper_4", "fi-bcm-formplugin"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if (enumData == null) {
            throw new KDBizException(ResManager.loadKDString("参数编码不存在", "DMConfigServiceHelper_5", "fi-bcm-formplugin"));
        }
        //判断是否系统级参数
        if (enumData.getParamType().equals("0")) {
            // System-level parameters ignore the caller's modelId, so a call with any model reads
            // the one shared row under model 0.
            modelId = 0l;
        } else if (enumData.getParamType().equals("1") && (modelId == null || modelId <= 0)) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "DMConfigServiceHelper_6", "fi-bcm-formplugin"));
        }
        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";
        QFilter modelQt = new QFilter("model", "=", modelId);
        QFilter numberQt = new QFilter("number", "=", number);
        // Model plus number pick the setting; queryOne gives null when no row matches.
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_configsetting", selectFields, new QFilter[]{modelQt, numberQt});
        // Defaults come first: id 0, the enum default as config, the current user name as creator
        // and modifier, now as both times, and isenable "1".
        setting = new LinkedHashMap<>(2);
        setting.put("id", 0L);
        setting.put("number", enumData.getNumber());
        setting.put("name", enumData.getName());
        setting.put("config", enumData.getDefaultVal());
        // getConfigName reads dy itself, so this display text already reflects the stored value
        // even though config is overwritten only below.
        setting.put("configname", getConfigName(enumData, dy));
        setting.put("description", enumData.getDesc());
        setting.put("modelid", modelId);
        // Until a stored row overrides it, creatorname holds the enum's name, not a user name.
        setting.put("creatorname", enumData.getName());
        setting.put("createtime", TimeServiceHelper.now());
        setting.put("creator", RequestContext.get().getUserName());
        setting.put("modifier", RequestContext.get().getUserName());
        setting.put("modifytime", TimeServiceHelper.now());
        setting.put("isenable", "1");
        setting.put("configtext", "");
        // The stored row overrides only audit, enable and value fields; number, name and
        // description always come from the enum.
        if (dy != null) {
            setting.put("id", dy.getLong("id"));
            setting.put("config", dy.getString("config"));
            setting.put("configtext", dy.getString("configtext"));
            setting.put("creatorname", dy.getString("creator.name"));
            setting.put("isenable", dy.getString("isenable"));
            setting.put("creator", dy.getString("creator.name"));
            setting.put("createtime", dy.getDate("createtime"));
            setting.put("modifier", dy.getString("modifier.name"));
            setting.put("modifytime", dy.getDate("modifytime"));
        }
        return setting;
    }


    /**
     * 根据体系ID获取参数设置列表
     *
     * @param modelId 体系ID 为空或为0是查系统级的
     * @return 参数设置列表
     */
    public static List<Map<String, Object>> getList(Long modelId) {
        List<Map<String, Object>> list = new ArrayList<>(2);
        //所有设置项定义
        String paramType = (modelId == null || modelId == 0) ? "0" : "1";
        List<ConfigsettingEnum> enumList = ConfigsettingEnum.getList(paramType);
        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";
        // One query loads every row of the model, and each enum entry is then matched in memory
        // instead of with a query per parameter.
        DynamicObjectCollection dbList = QueryServiceHelper.query("fidm_configsetting", selectFields, new QFilter("model", "=", modelId == null ? 0L : modelId).toArray());
        for (ConfigsettingEnum enumData : enumList) {
            // Enum entries with no row keep the defaults, and rows whose number has no enum entry
            // for this paramType are not listed.
            DynamicObject dy = dbList.stream().filter(m -> m.getString("number").equals(enumData.getNumber())).findAny().orElse(null);
            Map<String, Object> setting = new LinkedHashMap<>(2);
            setting.put("id", 0L);
            setting.put("number", enumData.getNumber());
            setting.put("name", enumData.getName());
            setting.put("config", enumData.getDefaultVal());
            setting.put("configname", getConfigName(enumData, dy));
            setting.put("description", enumData.getDesc());
            // Keeps the caller's modelId as passed, possibly null, whereas getItemByNumber stores
            // 0 for system parameters.
            setting.put("modelid", modelId);
            setting.put("creatorname", enumData.getName());
            setting.put("createtime", TimeServiceHelper.now());
            setting.put("creator", RequestContext.get().getUserName());
            setting.put("modifier", RequestContext.get().getUserName());
            setting.put("modifytime", TimeServiceHelper.now());
            setting.put("isenable", "1");
            setting.put("configtext", "");
            if (dy != null) {
                setting.put("id", dy.getLong("id"));
                setting.put("config", dy.getString("config"));
                setting.put("configtext", dy.getString("configtext"));
                setting.put("creatorname", dy.getString("creator.name"));
                setting.put("isenable", dy.getString("isenable"));
                setting.put("creator", dy.getString("creator.name"));
                setting.put("createtime", dy.getDate("createtime"));
                setting.put("modifier", dy.getString("modifier.name"));
                setting.put("modifytime", dy.getDate("modifytime"));
            }
            list.add(setting);
        }
        return list;
    }

    /**
     * Builds the display text for a setting's value. FIDM01 maps through OpenWordEnum and falls
     * back to the raw value. FIDM02 only reports whether a row exists. Every other parameter is
     * read as a "0"/"1" flag, and any other value shows "-".
     */
    private static String getConfigName(ConfigsettingEnum enumData, DynamicObject dy) {
        String val = "-";
        if (enumData == ConfigsettingEnum.FIDM01) {
            String type = dy == null ? enumData.getDefaultVal() : dy.getString("config");
            OpenWordEnum openWordEnum = OpenWordEnum.getByType(type);
            if (openWordEnum == null) {
                return type;
            }
            return openWordEnum.getName();
        } else if (enumData == ConfigsettingEnum.FIDM02) {
            if (dy != null) {
                return ResManager.loadKDString("已设置", "DMConfigServiceHelper_0", "fi-bcm-formplugin");
            }
            return ResManager.loadKDString("未设置", "DMConfigServiceHelper_1", "fi-bcm-formplugin");
        }

        // Example: a stored config of "1" gives the localized "yes" text, and a missing row uses
        // the enum default instead.
        String type = dy == null ? enumData.getDefaultVal() : dy.getString("config");
        if (type.equals("0")) {
            return ResManager.loadKDString("否", "DMConfigServiceHelper_2", "fi-bcm-formplugin");
        }
        if (type.equals("1")) {
            return ResManager.loadKDString("是", "DMConfigServiceHelper_3", "fi-bcm-formplugin");
        }
        return val;
    }


    /**
     * 获取参数项的下拉选项
     *
     * @param number 编码
     * @return 下拉选项列表
     */
    public static List<ComboItem> getConfigItem(String number) {
        List<ComboItem> list = new ArrayList<>(2);
        // FIDM01 options come from OpenWordEnum. Any other number, unknown or null included, gets
        // the fixed no/yes pair with values "0" and "1", which matches the flag mapping in
        // getConfigName.
        if (ConfigsettingEnum.FIDM01.getNumber().equals(number)) {
            list = OpenWordEnum.getItems();
        } else {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("否", "DMConfigServiceHelper_2", "fi-bcm-formplugin")));
            item.setValue("0");
            list.add(item);
            ComboItem item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("是", "DMConfigServiceHelper_3", "fi-bcm-formplugin")));
            item1.setValue("1");
            list.add(item1);
        }
        return list;
    }


    /**
     * 打开编辑界面
     *
     * @param plugin      界面对象
     * @param modelId     体系ID
     * @param number      参数项编码
     */
    public static void openEidtView(AbstractFormPlugin plugin, Long modelId, String number) {
        // An empty number returns without opening anything, unlike save and getItemByNumber, which
        // throw.
        if (StringUtil.isEmptyString(number)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        // The target form receives the model id as a string under modelId and the parameter code
        // under paramNumber.
        params.put("modelId", modelId.toString());
        params.put("paramNumber", number);
        String formId = "fidm_configsetting";
        // FIDM02 is edited in its own form; every other parameter uses the shared
        // fidm_configsetting form.
        if (ConfigsettingEnum.FIDM02.getNumber().equals(number)) {
            formId = "fidm_configsetting_fidm02";
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id fidm_configsetting lets the calling plugin's close callback tell that this
        // dialog returned.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "fidm_configsetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }


    /**
     * 新增或保存操作
     *
     * @param modelId 体系ID
     * @param number  参数项编码
     */
    public static boolean save(Long modelId, String number, String configVal, String configtext) {
        // Uses the same checks and the same model-0 rule for system parameters as getItemByNumber,
        // so reads and writes address the same row.
        if (StringUtil.isEmptyString(number)) {
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空", "DMConfigServiceHelper_4", "fi-bcm-formplugin"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if (enumData == null) {
            throw new KDBizException(ResManager.loadKDString("参数编码不存在", "DMConfigServiceHelper_5", "fi-bcm-formplugin"));
        }
        //判断是否系统级参数
        if (enumData.getParamType().equals("0")) {
            modelId = 0l;
        } else if (enumData.getParamType().equals("1") && (modelId == null || modelId <= 0)) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "DMConfigServiceHelper_6", "fi-bcm-formplugin"));
        }
        boolean isInsert = false;
        QFilter modelQt = new QFilter("model", "=", modelId);
        QFilter numberQt = new QFilter("number", "=", number);
        // An existing row for this model and number is updated; null means the first save of this
        // parameter.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("fidm_configsetting", new QFilter[]{modelQt, numberQt});
        if (dy == null) {
            // Id, number, enable flag, creator and create time are set only on insert, so updates
            // keep the original creator and create time.
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_configsetting");
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("number", enumData.getNumber());
            dy.set("isenable", "1");
            dy.set("creator", RequestContext.get().getCurrUserId());
            dy.set("createtime", TimeServiceHelper.now());
            isInsert = true;
        }
        dy.set("model", modelId);
        dy.set("name", enumData.getName());
        dy.set("description", enumData.getDesc());
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        // An empty configVal or configtext leaves that column as it was. On insert it stays at the
        // entity's default.
        if (!StringUtil.isEmptyString(configVal)) {
            dy.set("config", configVal);
        }
        if (!StringUtil.isEmptyString(configtext)) {
            dy.set("configtext", configtext);
        }

        // The insert flag picks save for a new row and update for a loaded one.
        if (isInsert) {
            SaveServiceHelper.save(new DynamicObject[]{dy});
        } else {
            SaveServiceHelper.update(new DynamicObject[]{dy});
        }

        // The log shows configVal, or configtext when configVal is empty. Example: saving with
        // configVal "" and text "T" logs "T".
        String realVal = configVal;
        if (StringUtil.isEmptyString(realVal)) {
            realVal = configtext;
        }
        String opName = ResManager.loadKDString("修改参数值", "DMConfigServiceHelper_7", "fi-bcm-formplugin");
        // The first format argument joins number, a space, the enum name and a comma; the second
        // is the logged value.
        String opDescriotion = String.format(ResManager.loadKDString("%1$s修改参数值为\"%2$s\"成功",
                "DMConfigServiceHelper_8", "fi-bcm-formplugin"),
                number + " " + enumData.getName() + "," ,realVal);
        writeLog(modelId, opName, opDescriotion, "fidm_configsetting");

        // Returns true on every completed save; a failed check ends with an exception instead of
        // false.
        return true;
    }


    /**
     * 获取系统级参数FIDM01，并检查参数值合理性
     *
     * @return 文件编辑方式
     */
    public static String getAndCheckOpenWordEnum() {
        // FIDM01 is read from model 0, which getItemByNumber also forces for system-level
        // parameters.
        String openType = DMConfigServiceHelper.getValueByNumber(0l, ConfigsettingEnum.FIDM01.getNumber());
        // Only the WPS type needs the FIDM02 text to be set; any other type is returned unchecked.
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            String wpsSetting = DMConfigServiceHelper.getTextByNumber(0l, ConfigsettingEnum.FIDM02.getNumber());
            if (StringUtil.isEmptyString(wpsSetting)) {
                throw new KDBizException(ResManager.loadKDString("启用文件编辑方式-在线WPS文档，需要配置在线wps文档对接，请到参数设置中设置！",
                        "DMConfigServiceHelper_9", "fi-bcm-formplugin"));
            }
        }
        return openType;
    }


    /**
     * 写日志
     *
     * @param modelId          模型ID 在体系设置时不为空
     * @param opName           操作名称
     * @param opDescriotion    描述
     * @param formId           操作表单
     */
    private static void writeLog(Long modelId, String opName, String opDescriotion, String formId) {
        // Builds the entry through OperationLogUtil with model, operation name, description and
        // form id, then hands it to the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, formId);
        logService.addLog(logInfo);
    }
}
