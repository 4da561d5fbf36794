/*
 * Edits the AI mapping options "distance" and "algorithms" of one integration scheme. When the
 * form is created, it shows the scheme's number and name (taken from custom param "schemeId") and
 * fills both fields from existing bcm_aimappingsetting rows. On btn_save it upserts one settings
 * row per option, keyed by scheme, model (custom param "KEY_MODEL_ID") and optionid. An existing
 * row is changed only when its value differs, and a missing row is created with creator and
 * modifier stamps. All rows to write go to one save call, and then the form closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;

/**
 *
 * AI智能匹配分配页面
 */
public class ISSchemeAiMappingPlugin extends AbstractBaseFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object schemeId = parameter.getCustomParam("schemeId");

        // Loads only name and number, the two values shown in the header fields.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "name,number");

        this.getModel().setValue("schemenumber",scheme.getString("number"));
        this.getModel().setValue("schemename",scheme.getString("name"));

        // 填充已有配置数据
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, schemeId);
        // Filtered by scheme alone, not by model, so rows for any model of this scheme can fill
        // the fields.
        DynamicObjectCollection aiSettings = QueryServiceHelper.query("bcm_aimappingsetting", "optionid,value", new QFilter[]{schemeFilter});

        if(aiSettings.size() > 0) {
            // Each row is checked against both option ids; a row matching neither is skipped, and
            // when several rows share an option, the last one read wins.
            for(DynamicObject aiSetting: aiSettings) {
                if (SchemeDimHelper.getMappingOptionId("bcm_distance") == aiSetting.getLong("optionid")) {
                    this.getModel().setValue("distance", aiSetting.getString("value"));
                }
                if (SchemeDimHelper.getMappingOptionId("bcm_algorithms") == aiSetting.getLong("optionid")) {
                    this.getModel().setValue("algorithms", aiSetting.getString("value"));
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case "btn_save":
                saveAction();
                break;
        }
    }

    private void saveAction() {
        // Both field values are read as strings and become the stored "value" of their option
        // rows.
        String distance = (String)this.getModel().getValue("distance");
        String algorithms =(String) this.getModel().getValue("algorithms");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object schemeId = parameter.getCustomParam("schemeId");
        Object modelId = parameter.getCustomParam("KEY_MODEL_ID");
        // 插入或更新
        QFilter schemeQFilter = new QFilter("scheme", QCP.equals, Long.parseLong(schemeId.toString()));
        QFilter modelQFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId.toString()));
        QFilter OptionQFilter = new QFilter("optionid", QCP.equals, SchemeDimHelper.getMappingOptionId("bcm_distance"));
        // Capacity 2 because at most one row per option is written.
        List<DynamicObject> aiMappingList = new ArrayList<>(2);
        if(QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter, modelQFilter, OptionQFilter})) {
            // The existing row is loaded with every field listed in the entity metadata, joined by
            // commas, using the same three filters as the exists check.
            DynamicObject aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting", String.join(",", EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet()), new QFilter[]{schemeQFilter, modelQFilter, OptionQFilter});

            // Unchanged values add nothing; e.g. stored "A" and field "A" leave the row out, so
            // the save may receive an empty array.
            if(!aiMapping.getString("value").equals(distance)) {
                aiMapping.set("value", distance);
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        }else {
            // A new row gets the same user id, parsed from the context's string, and the same
            // timestamp as both creator and modifier.
            DynamicObject aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid",SchemeDimHelper.getMappingOptionId("bcm_distance"));
            aiMapping.set("value", distance);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime",
                    currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            // Scheme and model are set from the raw custom parameter objects, while the filters
            // above use their parsed Long values.
            aiMapping.set("scheme", schemeId);
            aiMapping.set("model", modelId);
            aiMappingList.add(aiMapping);
        }

        // The same upsert is repeated for the algorithms option with its own optionid filter.
        QFilter AlgorithmsQFilter = new QFilter("optionid", QCP.equals, SchemeDimHelper.getMappingOptionId("bcm_algorithms"));
        if(QueryServiceHelper.exists("bcm_aimappingsetting", new QFilter[]{schemeQFilter, modelQFilter, AlgorithmsQFilter})) {
            DynamicObject aiMapping = BusinessDataServiceHelper.loadSingle("bcm_aimappingsetting", String.join(",", EntityMetadataCache.getDataEntityType("bcm_aimappingsetting").getAllFields().keySet()), new QFilter[]{schemeQFilter, modelQFilter, AlgorithmsQFilter});

            if(!aiMapping.getString("value").equals(algorithms)) {
                aiMapping.set("value", algorithms);
                String userId = RequestContext.get().getUserId();
                Date currentTime = new Date();
                aiMapping.set("modifierid", Long.parseLong(userId));
                aiMapping.set("modifytime", currentTime);
                aiMappingList.add(aiMapping);
            }
        }else {
            DynamicObject aiMapping = BusinessDataServiceHelper.newDynamicObject("bcm_aimappingsetting");
            aiMapping.set("optionid",SchemeDimHelper.getMappingOptionId("bcm_algorithms"));
            aiMapping.set("value", algorithms);
            String userId = RequestContext.get().getUserId();
            Date currentTime = new Date();
            aiMapping.set("createrid", Long.parseLong(userId));
            aiMapping.set("createtime",
                    currentTime);
            aiMapping.set("modifierid", Long.parseLong(userId));
            aiMapping.set("modifytime", currentTime);
            aiMapping.set("scheme", schemeId);
            aiMapping.set("model", modelId);
            aiMappingList.add(aiMapping);
        }
        // One save call writes both option rows; the form closes afterwards whether or not
        // anything changed.
        SaveServiceHelper.save(aiMappingList.toArray(new DynamicObject[0]));
        this.getView().close();
    }
}
