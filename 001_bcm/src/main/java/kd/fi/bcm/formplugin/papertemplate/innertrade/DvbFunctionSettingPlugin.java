/*
 * Dialog plugin for editing a Dvb formula with two extended-model/field pairs: the member to
 * allocate and the member it depends on. On creation it parses an existing formula from the
 * "formula" custom parameter and looks up each "model@field" argument to fill the hidden id fields
 * and the visible text fields. Clicking a text field opens a picker limited by the seller or
 * purchaser model id, and closedCallBack passes the picker's return data to setExtendValue.
 * Confirm validates both texts, rebuilds the formula string and its display name, returns them to
 * the parent view and closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Dvb 公式设置，包含两个拓展维字段
 */
public class DvbFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {
    // 入参
    public static final String KEY_MODEL = "extendmodel";
    public static final String KEY_FILED = "fieldid";

    // 依赖入参
    public static final String KEY_BYMODEL = "byextendmodel";
    public static final String KEY_BYFILED="byfieldid";

    public static final String BTN_CONFIRM="confirm";
    public static final String KEY_TEXT = "modeltext";
    public static final String KEY_BYTEXT = "bymodeltext";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm button and the two text fields are the clickable controls; the text fields
        // open the pickers.
        this.addClickListeners(BTN_CONFIRM, KEY_TEXT, KEY_BYTEXT);
        // 注册绑定数据的F7事件
        BasedataEdit extendModelF7 = this.getControl(KEY_MODEL);
        // This plugin is registered as the before-F7-select listener for both extended-model
        // fields.
        extendModelF7.addBeforeF7SelectListener(this);

        BasedataEdit byExtendModelF7 = this.getControl(KEY_BYMODEL);
        byExtendModelF7.addBeforeF7SelectListener(this);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化公式
        if (this.getFormCustomParam("formula") != null){
            String formulaText = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
                // Only the first parsed formula is read: its first parameter is the allocated
                // member and its second is the dependent member.
                ParamList paramList = pair.p2.get(0).getParamList();

                // Each argument has the form modelNumber@fieldNumber, so "M1@F2" splits into "M1"
                // and "F2"; the model number is matched only within the current model id.
                String[] params = paramList.get(0).toString().split("@");
                QFilter filter = new QFilter("model", "=", this.getModelId());
                DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
                IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);

                String[] byParams = paramList.get(1).toString().split("@");
                DynamicObject byModelDyn =  QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", byParams[0])});
                IntrField byField = ExtDimHelper.getTmpFieldByNum(byModelDyn.getLong("id"), byParams[1]);

                // Both model ids are set even when a field lookup returns null; the text is filled
                // only for a found field, so validate then blocks confirm until the user picks
                // one.
                this.getModel().setValue(KEY_MODEL,modelDyn.getLong("id"));
                this.getModel().setValue(KEY_BYMODEL,byModelDyn.getLong("id"));
                if (field != null) {
                    this.getModel().setValue(KEY_FILED,field.getId());
                    this.getModel().setValue(KEY_TEXT,modelDyn.getString("name") + "@" + field.getName());
                }

                if (byField != null) {
                    this.getModel().setValue(KEY_BYFILED,byField.getId());
                    this.getModel().setValue(KEY_BYTEXT,byModelDyn.getString("name") + "@" + byField.getName());
                }

            } catch (Exception ex) {
                log.error("error",ex);
            }
        }

        // The four id fields are hidden, so the user sees and edits only the two text fields.
        this.getView().setVisible(false,KEY_MODEL,KEY_FILED,KEY_BYMODEL,KEY_BYFILED);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // validate runs only for the confirm button because && stops evaluation when the key
        // differs.
        if(Objects.equals(BTN_CONFIRM, key) && this.validate()) {
            // 入参
            String modelNumber = ((DynamicObject)this.getValue(KEY_MODEL)).getString("number");
            String modelName = ((DynamicObject)this.getValue(KEY_MODEL)).getString("name");
            String fieldNumber = "";
            String fieldName = "";
            // If a field id cannot be resolved, its number and name stay empty strings, so that
            // argument becomes "M1@".
            Long fieldId = (Long) this.getValue(KEY_FILED);
            IntrField field = ExtDimHelper.getTmpFieldById(fieldId);
            if (field != null) {
                fieldNumber = field.getNumber();
                fieldName= field.getName();
            }
            // 依赖入参
            String byModelNumber = ((DynamicObject)this.getValue(KEY_BYMODEL)).getString("number");
            String byFieldNumber = "";
            String byFieldName = "";
            Long byFieldId = (Long) this.getValue(KEY_BYFILED);
            IntrField byField = ExtDimHelper.getTmpFieldById(byFieldId);
            if (byField != null) {
                byFieldNumber= byField.getNumber();
                byFieldName = byField.getName();
            }
            String byModelName = ((DynamicObject)this.getValue(KEY_BYMODEL)).getString("name");

            // With model M1, field F2, dependent model M3 and field F4, the result is the Dvb code
            // followed by ("M1@F2","M3@F4").
            String formula = FormulaEnum.Dvb.getCode() + "(\"" + modelNumber + "@" + fieldNumber + "\",\"" + byModelNumber + "@" + byFieldNumber+ "\")";

            // 返回公式和描述到前端
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            // The display text uses the model and field names rather than their numbers, so only
            // the formula string carries numbers.
            map.put("name", String.format("%s(%s@%s,%s@%s)",FormulaEnum.Dvb.getText(),modelName,fieldName,byModelName, byFieldName));
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (Objects.equals(KEY_TEXT, key) ){
            FormShowParameter formShowParameter = new FormShowParameter();
            // The allocated side passes extendmodel, fieldid and modeltext, while the dependent
            // side passes the by-prefixed keys; the seller id becomes filterModelId.
            this.setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, null, KEY_MODEL, KEY_FILED, KEY_TEXT);
            formShowParameter.setCustomParam("filterModelId",getFormCustomParam("seller"));
            this.getView().showForm(formShowParameter);
        } else if (Objects.equals(KEY_BYTEXT, key) ){
            FormShowParameter formShowParameter = new FormShowParameter();
            // The dependent picker is filtered by the purchaser custom parameter instead of the
            // seller.
            formShowParameter.setCustomParam("filterModelId", this.getFormCustomParam("purchaser"));
            this.setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, null, KEY_BYMODEL, KEY_BYFILED, KEY_BYTEXT);
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The action id and the picker's returned data go to setExtendValue, which writes the
        // choice into this form's model.
        this.setExtendValue(this.getModel(), actionId, e.getReturnData());
    }

    /**
     * Only the two text fields are checked, in order, and the first one found empty is reported;
     * the hidden id fields are not checked.
     */
    private boolean validate(){
       if (StringUtils.isEmpty((String) this.getValue(KEY_TEXT))){
           this.getView().showTipNotification(ResManager.loadKDString("请设置“需分配的拓展维成员”。", "DvbFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
           return false;
       }
       if (StringUtils.isEmpty((String) this.getValue(KEY_BYTEXT))){
           this.getView().showTipNotification(ResManager.loadKDString("请设置“依赖的拓展维成员”。", "DvbFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
           return false;
       }
       return true;
    }

}
