/*
 * Edits the isSupportNewMytemplate model configuration, whose extra value is the boolean self
 * carried in a JSON text field. After load, the stored JSON is parsed in key order and copied into
 * the self and json fields. A change to self replaces json with a one-key object, and the
 * overridden hooks hand self to the base plugin as a map entry and restore it from one.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;

public class MyTemplateConfigEditPlugin extends ConfigEditPlugin {
    private static final String SELF = "self";
    private static final String PARAM_JSON = "json";

@Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject configInfo = SpecialCalLogic.getConfigInfo(this.getModelId(), "isSupportNewMytemplate");
        // Nothing is filled when the configuration row is missing or its json is empty.
        if(null!=configInfo){
            String json= configInfo.getString(PARAM_JSON);
            if(StringUtils.isNotEmpty(json)){
                JSONObject extParam = JSONObjectUtil.parseObjectOrder(json);
                this.getModel().setValue(SELF,extParam.get(SELF));
                // json is rewritten from the parsed object, so the field shows fastjson's
                // serialization of the stored keys.
                this.getModel().setValue(PARAM_JSON,JSON.toJSONString(extParam));
            }
        }
    }
    /**
     * 界面加载完成
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equalsIgnoreCase(SELF)) {

            // Any other keys formerly in json are dropped; for example, ticking self sets json to
            // {"self":true}.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            Map<String, Boolean> extParam = new HashMap<>(1);
            extParam.put(SELF, newValue);
            this.getModel().setValue(PARAM_JSON,JSON.toJSONString(extParam));
        }
    }

    @Override
    protected Map<String, Object> getjsonDATA(String configNumber) {
        Map<String, Object> data = new HashMap<>();
        // A null self yields an empty map.
        Object value = this.getModel().getValue(SELF);
        if(value!=null){
            data.put(SELF, value);
        }
        return data;
    }

    @Override
    protected void setControlValue(Map<String, Object> additionfieldMap) {
        // Leaves self unchanged when the map has no self key.
        if (additionfieldMap.containsKey(SELF)) {
            this.getModel().setValue(SELF,additionfieldMap.get(SELF));
        }
    }
}
