/*
 * Edit-form logic for one system parameter record of a model, stored in bcm_configsetting. On
 * load, the value shows either as the switch field "config" or as the text field "configtext",
 * depending on the parent view's isBackParam custom parameter. Extra fields appear only for
 * certain parameter numbers: scenario for CM034 and initperiodstatus for CM012. Before save, it
 * rejects a new record whose number already exists for the model, copies the text back into
 * config, and fills the "json" field. After a successful save, it reloads the record, switches
 * dynamic computing for CM006, updates the parameter cache, writes operation logs and runs
 * follow-up work for CM031 and CM044. Subclasses plug into the json map through getjsonDATA and
 * setControlValue.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 系统参数
 */
public class ConfigEditPlugin extends AbstractBaseBasicPlugIn {

    /**
     * Key of the free-text value field, which is shown instead of the switch only when the parent
     * view passes isBackParam as "true".
     */
    private static final String CONFIGTEXT = "configtext";
    private static final String CONFIG = "config";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String BTNSAVE = "btnsave";
    /**
     * Custom parameter read from the parent view's show parameter; only the exact string "true"
     * switches the form to text mode.
     */
    private static final String ISBACKPARAM = "isBackParam";
    protected static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String MODEL_ID = "model.id";
    private static final String SAVE = "save";
    private static final Log LOG = LogFactory.getLog(ConfigEditPlugin.class);
    /**
     * Key of the extra-data field: for CM012 it holds the raw initperiodstatus value, for every
     * other number a JSON map serialized from subclass data.
     */
    private static final String JSON_2 = "json";
    private static final String INIT_PERIOD_STATUS = "initperiodstatus";


    /**
     * Only btnsave gets a click listener here, so beforeClick below runs for that button; the F7
     * hook is added only if the form actually has a scenario control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNSAVE);
        BasedataEdit scenariocol = (BasedataEdit) this.getControl("scenario");
        if (!Objects.isNull(scenariocol)) {
            scenariocol.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Keeps the dependent field visibility in step with the switch while the user edits, matching
     * what afterBindData set on open.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName(); // 变量名

        String configNumber = (String) this.getValue(NUMBER);
        if (key.equalsIgnoreCase(CONFIG) && configNumber.equalsIgnoreCase("CM034")) {
            // A new value of "0" hides the scenario field; any other new value, including null,
            // shows it.
            this.getView().setVisible(!"0".equals(e.getChangeSet()[0].getNewValue()), "scenario");
        }

        if (key.equalsIgnoreCase(CONFIG) && configNumber.equalsIgnoreCase("CM012")) {
            this.getView().setVisible(!"0".equals(e.getChangeSet()[0].getNewValue()), "initperiodstatus");
        }
    }

    /**
     * Decides which controls are visible or editable once the record is bound, based on the parent
     * view, the form status and the parameter number.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            // Text mode hides the switch; every other case, including no parent view, hides the
            // text field, so exactly one of the two is visible.
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                this.getView().setVisible(Boolean.FALSE, CONFIG);
            } else {
                this.getView().setVisible(Boolean.FALSE, CONFIGTEXT);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, CONFIGTEXT);
        }
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(Boolean.FALSE, BTNSAVE);
        }

        // Model is hidden for CM01 and P003; unlike the checks below, this match is
        // case-sensitive.
        List<String> configs = Arrays.asList("CM01", "P003");
        String configNumber = (String) this.getValue(NUMBER);
        if (configs.contains(configNumber)) {
            this.getView().setVisible(Boolean.FALSE, "model");
        }
        // For CM006 the model's cube is checked for dynamic computing. A null answer shows
        // nothing, while false or an exception goes to showTipInfo, which forces the value to 0
        // and locks editing.
        if (configNumber.equalsIgnoreCase("CM006")) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model", "number");
            try {
                Boolean isDy = OlapServiceHelper.checkCubeIsEnableDynamic(model.getString("number"));
                if (isDy != null && !isDy) {
                    showTipInfo(ResManager.loadKDString("当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。", "ConfigEditPlugin_0",
                            "fi-bcm-formplugin", new Object[0]));
                }
            } catch (Exception exception) {
                showTipInfo(exception.getMessage());
                LOG.error("ConfigEditPlugin afterBindData, error:" + exception.getMessage(), exception);
            }
        }
        if (configNumber.equalsIgnoreCase("CM034")) {
            // Scenario is visible only when CM034 is currently set to "1".
            this.getView().setVisible(this.getValue(CONFIG).toString().equalsIgnoreCase("1"), "scenario");
        } else {
            this.getView().setVisible(false, "scenario");
        }
        if (configNumber.equalsIgnoreCase("CM012")) {
            // For CM012 the json field carries the stored status; when it is empty the status
            // defaults to "0".
            String initPeriodStatusValue = (String) this.getModel().getValue(JSON_2);
            if (!StringUtil.isEmptyString(initPeriodStatusValue)) {
                this.getModel().setValue(INIT_PERIOD_STATUS, initPeriodStatusValue);
            } else {
                this.getModel().setValue(INIT_PERIOD_STATUS, "0");
            }
            this.getView().setVisible(this.getValue(CONFIG).toString().equalsIgnoreCase("1"), "initperiodstatus");
        } else {
            this.getView().setVisible(Boolean.FALSE, "initperiodstatus");
        }
        // Marks the model unchanged so the values set programmatically above are not treated as
        // user edits.
        this.getModel().setDataChanged(Boolean.FALSE);
        // CM048：已有余额方向为1的变动类型或自定义成员时不可修改
        if (configNumber.equalsIgnoreCase("CM048")) {
            setEnableOfCM048();
        }
    }

    /**
     * Stamps the current user as modifier before the click is processed.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * Locks the switch when any change-type or user-defined member of this model already has
     * balance direction "1"; both lookups share the same filter.
     */
    private void setEnableOfCM048() {
        QFilter qf = new QFilter("baldirection", "=", "1");
        qf.and(MODEL, "=", getModelId());
        if (QueryServiceHelper.exists("bcm_changetypemembertree", qf.toArray()) || QueryServiceHelper.exists("bcm_userdefinedmembertree", qf.toArray())) {
            this.getView().setEnable(false, CONFIG);
        }
    }

    /**
     * Used when dynamic computing is unavailable: resets the value to 0, disables the switch, the
     * text field and the save button, then shows the message.
     */
    private void showTipInfo(String info) {
        this.getModel().setValue(CONFIG, 0);
        this.getView().setEnable(Boolean.FALSE, CONFIG, CONFIGTEXT, BTNSAVE);
        this.getView().showTipNotification(info);
    }

    /**
     * Applies the CM006 switch to the saved model. It does nothing for other numbers or when no
     * model is set.
     */
    private void changeCM006() {
        if (this.getValue(NUMBER).toString().equalsIgnoreCase("CM006")) {
            DynamicObject modelObj = (DynamicObject) this.getValue(MODEL);
            if (modelObj != null) {
                long modelId = modelObj.getLong(ID);
                if (this.getValue(CONFIG).toString().equalsIgnoreCase("1")) {
                    // The model is locked for upgrade before dynamic computing is turned on;
                    // turning it off skips the lock.
                    DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(modelObj.getLong(ID));
                    DynamicOlapHelper.setDynamicModel(modelId, null, true);
                } else {
                    DynamicOlapHelper.setDynamicModel(modelId, null, false);
                }
            }
        }
    }

    /**
     * Restricts the scenario picker to members of the current model, excluding the member numbered
     * "Scenario".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String number = beforeF7SelectEvent.getProperty().getName();
        if (number.equals("scenario")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qf = new QFilter(MODEL_ID, "=", getModelId());
            qf.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qf), null));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is handled; any other operation key passes straight through.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (SAVE.equals(operate.getOperateKey())) {
            Boolean checkRepeatNum = checkRepeatNum();
            // A duplicate number for the same model cancels the save before any field is
            // rewritten.
            if (checkRepeatNum) {
                // 新增参数是体系对应的参数已存在
                this.getView().showTipNotification(ResManager.loadKDString("体系对应的参数编码已存在", "ConfigEditPlugin_8",
                        "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
                // In text mode the localized yes or no text is turned into "1" or "0" and written
                // to config. Any other non-empty text is copied unchanged, and empty text leaves
                // config as it was.
                if (isBackParam != null && TRUE.equals(isBackParam)) {
                    String configTextVal = (String) this.getModel().getValue(CONFIGTEXT);
                    if (StringUtils.isNotEmpty(configTextVal)) {
                        if (ResManager.loadKDString("是", "ConfigEditPlugin_6", "fi-bcm-formplugin", new Object[0])
                                .equals(configTextVal)) {
                            configTextVal = "1";
                        } else if (ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin", new Object[0])
                                .equals(configTextVal)) {
                            configTextVal = "0";
                        }
                        this.getModel().setValue(CONFIG, configTextVal);
                    }
                }
            }
            // CM012 saves the selected initperiodstatus into json as a string, while other numbers
            // merge subclass data into the json map.
            String configNumber = (String) this.getValue(NUMBER);
            if (configNumber.equalsIgnoreCase("CM012")) {
                this.getModel().setValue(JSON_2, String.valueOf(this.getModel().getValue(INIT_PERIOD_STATUS)));
            } else {
                saveRegistAdditionField(String.valueOf(this.getModel().getValue(NUMBER)));
            }
        }
    }

    /**
     * 校验新增重复性
     */
    private Boolean checkRepeatNum() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {// 新增的参数是体系对应的参数，保证不重复
            // With no model chosen, modelId stays 0 and the lookup runs against model 0.
            Long modelId = 0L;
            DynamicObject modelObj = (DynamicObject) this.getValue(MODEL);
            if (modelObj != null) {
                modelId = modelObj.getLong(ID);
            }
            String configNumber = (String) this.getValue(NUMBER);
            if (StringUtils.isNotEmpty(configNumber) && modelId != null) {
                QFilter q1 = new QFilter(NUMBER, "=", configNumber);
                QFilter q2 = new QFilter(MODEL, "=", modelId);
                QFilter[] filters = new QFilter[]{q1, q2};
                boolean exists = QueryServiceHelper.exists("bcm_configsetting", filters);
                if (exists) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns TRUE when the config value is exactly "1" or "0", that is, a switch value; the cache
     * is updated only in that case.
     */
    private Boolean notTextParam() {
        Boolean isTextParam = Boolean.FALSE;
        String configVal = (String) this.getModel().getValue(CONFIG);
        if ("1".equals(configVal) || "0".equals(configVal)) {
            isTextParam = Boolean.TRUE;
        }
        return isTextParam;
    }

    /**
     * Runs the post-save side effects only for a successful save, working from the record reloaded
     * from the database rather than from the form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        if (isSuccess && SAVE.equals(e.getOperateKey())) {
            // Reloads by the first saved primary key; the form saves one record.
            QFBuilder qfBuilder = new QFBuilder(ID, "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number,name", qfBuilder.toArray());
            boolean open = dy.getBoolean(CONFIG);//true =是，false=否
            // Reads the model's current CM006 setting through ConfigServiceHelper before this
            // record's value is cached.
            boolean oldOpenStatus = ConfigServiceHelper.getBoolParam(dy.getLong(MODEL_ID), "CM006");
            // Both branches cache the value and call changeCM006; when the saved value is yes and
            // CM006 reads as off, the cache is written before the dynamic switch, and otherwise
            // after it.
            if (open && !oldOpenStatus) {//打开，但是动态计算开关没打开
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(dy.getLong(MODEL_ID), dy.getString(NUMBER), dy.getBoolean(CONFIG));
                }
                changeCM006();
            } else {
                changeCM006();
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(dy.getLong(MODEL_ID), dy.getString(NUMBER), dy.getBoolean(CONFIG));
                }
            }
            String number = dy.getString(NUMBER);
            String name = dy.getString("name");
            // The log text says "yes" or "no" from the saved boolean, prefixed with "number
            // name,", for example "CM006 Dynamic computing,".
            if (open) {
                writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("%s修改参数值为\"是\"成功", "ConfigEditPlugin_4", "fi-bcm-formplugin",
                                new Object[0]), number + " " + name + ","));
            } else {
                writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("%s修改参数值为\"否\"成功", "ConfigEditPlugin_5", "fi-bcm-formplugin",
                                new Object[0]), number + " " + name + ","));
            }
            initOriginalCurMember(dy);
            //参数CM044 发生变化
            if (open && Objects.equals(number, "CM044")) {
                //更新对账状态
                MergeStatusService.getInstance().updateCheckStatus(dy.getLong(MODEL_ID));

                String modelNumber = MemberReader.findModelNumberById(dy.getLong(MODEL_ID));
                writeLog(String.format(ResManager.loadKDString("%s修改CM044参数值为\"是\"成功", "ConfigEditPlugin_4", "fi-bcm-formplugin",
                        new Object[0]), modelNumber), ResManager.loadKDString("将已提交的对账状态刷为已确认。", "ConfigEditPlugin_9",
                                "fi-bcm-formplugin", new Object[0]));
            }
            // Clears the cache entry for this model and number at the end of every successful
            // save.
            ConfigServiceHelper.remove(dy.getLong(MODEL_ID), number);
        }
    }


    /**
     * Text mode needs the stored value converted to display text first; the json extras are then
     * pushed into their controls.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setParamText();
        initControlFromAdditionField();
    }

    /**
     * In text mode, loads the stored value from cache and shows "true" or "1" as yes and "false"
     * or "0" as no; any other value is shown as it is.
     */
    private void setParamText() {

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String isBackParam = (String) parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                String configNumber = this.getValue(NUMBER).toString();
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", getModelId());
                qf.add(NUMBER, "=", configNumber);
                DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG,
                        qf.toArray());
                String configVal = configModel.getString(CONFIG);
                if (TRUE.equals(configVal) || "1".equals(configVal)) {
                    this.getModel().setValue(CONFIGTEXT, ResManager.loadKDString("是", "ConfigEditPlugin_6", "fi-bcm-formplugin",
                            new Object[0]));
                } else if (FALSE.equals(configVal) || "0".equals(configVal)) {
                    this.getModel().setValue(CONFIGTEXT, ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin",
                            new Object[0]));
                } else {
                    this.getModel().setValue(CONFIGTEXT, configVal);
                }
                // Marks the model unchanged so filling the display text does not count as a user
                // edit.
                this.getModel().setDataChanged(false);
                if ("CM031".equals(this.getModel().getValue(NUMBER)) && "1".equals(this.getModel().getValue(CONFIG))) {
                    this.getView().setEnable(Boolean.FALSE, "configtext");
                }
            }
        }
        // Once CM031 is "1", the switch is locked in every mode; text mode also locks the text
        // field above.
        if ("CM031".equals(this.getModel().getValue(NUMBER)) && "1".equals(this.getModel().getValue(CONFIG))) {
            this.getView().setEnable(Boolean.FALSE, CONFIG);
        }
    }


    /**
     * When CM031 is saved as yes, makes sure the model has the currency member with long number
     * "Currency!OC". If it is missing, the model number is looked up by shownumber and the OC
     * member is created.
     */
    private void initOriginalCurMember(DynamicObject dy) {
        if ("CM031".equals(dy.getString(NUMBER)) && dy.getBoolean(CONFIG)) {
            DynamicObject modelDy = (DynamicObject) dy.get(MODEL);
            QFilter modelId = new QFilter(MODEL, "=", modelDy.getLong(ID));
            QFilter curNum = new QFilter("longnumber", "=", "Currency!OC");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_currencymembertree", ID, new QFilter[]{modelId, curNum});
            if (dynamicObject == null) {
                QFilter showNumber = new QFilter("shownumber", "=", modelDy.getString("shownumber"));
                DynamicObject cubeDy = QueryServiceHelper.queryOne("bcm_model", NUMBER, new QFilter[]{showNumber});
                DimensionServiceHelper.createCurrencyMember(modelDy.getLong(ID), cubeDy.getString(NUMBER), CurrencyEnum.OC.getNumber(), CurrencyEnum.OC.getName(),this.getClass().getName());
            }
        }
    }

    /**
     * Merges subclass data into the existing json map, with new keys winning. For example, old
     * {"a":1,"b":2} and new {"b":3} give {"a":1,"b":3}. Old data with a null new map is rewritten
     * unchanged, and if both are null json is left alone.
     */
    private void saveRegistAdditionField(String configNumber) {
        Map<String, Object> oldAdditionfieldMap = getOldAdditionFieldMap();
        Map<String, Object> newAdditionfieldMap = getjsonDATA(configNumber);
        // 旧的不为空，新的不为空 - 把新的参数补充进来
        if (oldAdditionfieldMap != null) {
            if (newAdditionfieldMap != null) {
                oldAdditionfieldMap.putAll(newAdditionfieldMap);
            }
            this.getModel().setValue(JSON_2, SerializationUtils.toJsonString(oldAdditionfieldMap));
        } else {
            // 旧的为空，新的不为空
            if (newAdditionfieldMap != null) {
                this.getModel().setValue(JSON_2, SerializationUtils.toJsonString(newAdditionfieldMap));
            }
        }
    }

    /**
     * Returns null when json is null or empty; otherwise parses it as a map.
     */
    private Map<String, Object> getOldAdditionFieldMap() {
        if (this.getModel().getValue(JSON_2) != null) {
            String addtionfield = String.valueOf(this.getModel().getValue(JSON_2));
            if (!StringUtil.isEmptyString(addtionfield)) {
                Map<String, Object> additionfieldMap = SerializationUtils.fromJsonString(addtionfield, Map.class);
                return additionfieldMap;
            }
        }
        return null;
    }

    /**
     * Hook for subclasses to supply extra values to store in json; the default null keeps json as
     * it is.
     */
    protected Map<String, Object> getjsonDATA(String configNumber) {
        return null;
    }

    /**
     * Restores controls from json: for CM012 the raw value goes into initperiodstatus, otherwise
     * the parsed map is handed to setControlValue; nothing happens when json is null.
     */
    private void initControlFromAdditionField() {
        if (this.getModel().getValue(JSON_2) != null) {
            String configNumber = (String) this.getValue(NUMBER);
            if (configNumber.equalsIgnoreCase("CM012")) {
                this.getModel().setValue(INIT_PERIOD_STATUS, this.getModel().getValue(JSON_2));
            } else {
                String addtionfield = String.valueOf(this.getModel().getValue(JSON_2));
                if (!StringUtil.isEmptyString(addtionfield)) {
                    Map<String, Object> additionfieldMap = SerializationUtils.fromJsonString(addtionfield, Map.class);
                    setControlValue(additionfieldMap);
                }
            }
        }
    }

    /**
     * Hook for subclasses to fill their own controls from the json map; the default does nothing.
     */
    protected void setControlValue(Map<String, Object> additionfieldMap) {

    }

}
