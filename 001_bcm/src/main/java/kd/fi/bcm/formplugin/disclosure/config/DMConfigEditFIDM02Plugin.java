/*
 * Edits one parameter item whose settings are kept as a JSON text with the keys domain, appid and
 * appsecrect. When new data is created, it loads the item by the modelId and paramNumber custom
 * params and locks the fields that identify the item. It then splits the JSON into three editable
 * fields. The save button rebuilds the JSON from those fields, stores it through
 * DMConfigServiceHelper.save, hands the boolean result back to the opener and closes the form.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description FIDM02参数配置
 */
public class DMConfigEditFIDM02Plugin extends AbstractBaseBasicPlugIn {
    private static final String BTNSAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the save button.
        this.addClickListeners(BTNSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If no item matches the model id and number, every field stays blank and nothing is
        // locked.
        Map<String, Object> item = DMConfigServiceHelper.getItemByNumber(this.getCustomModelId(), this.geCustomtNumber());
        if (item != null) {
            this.getModel().setValue("number", item.get("number").toString());
            this.getModel().setValue("name", item.get("name").toString());
            this.getModel().setValue("description", item.get("description").toString());
            // Only the settings held in the JSON stay editable; the identity of the item cannot
            // change here.
            this.getView().setEnable(Boolean.FALSE, "name", "number", "description");
            String configtext = item.get("configtext").toString();
            // When the stored text is empty, a default JSON with blank appid and appsecrect is
            // used, so parseObject and the getString calls always have all three keys.
            if (StringUtil.isEmptyString(configtext)) {
                configtext = "{\"appsecrect\":\"\",\"domain\":\"https://wwo.wps.cn/office/\",\"appid\":\"\"}";
            }
            JSONObject jsonObject = JSON.parseObject(configtext);
            this.getModel().setValue("domain", jsonObject.getString("domain"));
            this.getModel().setValue("appid", jsonObject.getString("appid"));
            this.getModel().setValue("appsecrect", jsonObject.getString("appsecrect"));
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (BTNSAVE.equals(key)) {
            this.save();
        }
    }

    private void save() {
        JSONObject jsonObject = JSON.parseObject("{}");
        jsonObject.put("domain", this.getValue("domain").toString().trim());
        jsonObject.put("appid", this.getValue("appid").toString().trim());
        jsonObject.put("appsecrect", this.getValue("appsecrect").toString().trim());

        // The JSON goes in the last argument and the config-value argument is empty, which is the
        // reverse of how DMConfigEditPlugin calls save.
        boolean result = DMConfigServiceHelper.save(this.getCustomModelId(), this.geCustomtNumber(), "", jsonObject.toJSONString());

        // The opener receives this boolean as return data in its closed callback.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private Long getCustomModelId() {
        return LongUtil.toLong(this.getFormCustomParam("modelId"));
    }

    private String geCustomtNumber() {
        return (String) this.getFormCustomParam("paramNumber");
    }
}
