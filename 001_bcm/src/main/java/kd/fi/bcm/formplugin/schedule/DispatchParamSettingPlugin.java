/*
 * Drives the form where a scheduled task's parameters are entered, checked and stored as a
 * bcm_dspparamentity record, either new or being edited. afterCreateNewData fills the form from
 * the caller's initdata and, in edit mode, from the stored record. setParamVisible then shows only
 * the panels that fit the chosen dispatch type and clears the values of the other types. Entity
 * and process are picked in a modal multi-member dialog; closedCallBack turns its reply into
 * display text plus a JSON list kept in the page cache, and doSave writes that list into the
 * record. On OK, beforeSave validates per type, doSave persists, and a summary map goes back to
 * the parent view before the form closes.
 */
package kd.fi.bcm.formplugin.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Desc: 任务设置插件
 */
public class DispatchParamSettingPlugin extends AbstractBaseFormPlugin{

    /**
     * Field keys that initialize registers as single-member F7s limited to leaf members. They are
     * not in the key-to-dimension map built there, unlike mergeentity and srcscenario, which are
     * mapped explicitly.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario","year","period");

    /**
     * Builds the field-to-F7-type map before the form loads. scenario, year, period and
     * srcscenario allow only leaf members, while mergeentity allows non-leaf members. It also
     * caches a map for the two keys that are not dimension numbers, then hands the type map to
     * initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("srcscenario"), SingleF7TypeEnum.LEAF, map);
        // mergeentity picks from the entity dimension and srcscenario from the scenario dimension.
        // The map is kept in serialized form in the page cache under f7Key2Dim, so it stays
        // available across requests of this page.
        Map<String,String> key2dim = new HashMap<>();
        key2dim.put("mergeentity","entity");
        key2dim.put("srcscenario","scenario");
        getPageCache().put("f7Key2Dim",toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }


    /**
     * Adds list filters only for the template and isscheme pickers; other F7 fields keep what
     * super.beforeF7Select sets. Both filters limit rows to the model from getModelId, so a model
     * must already be known when either picker opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if("template".equals(name)){
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model","=",getModelId());
            // The MSN template type is turned into text with + "" before it is compared with
            // templatetype.
            qFilter.and("templatetype","!=",TemplateTypeEnum.MSN.getType() + "");//多维排除智能报表模板
            lsp.getQFilters().add(qFilter);
        }
        if("isscheme".equals(name)){
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // Integration schemes are limited to this model and status "1". Their source product
            // (issrc.number) may be neither any product from SchemeUtil.getDIProduct nor the
            // Excel-import or JQ products listed next.
            QFilter qFilter = new QFilter("model","=",getModelId());
            qFilter.and("status","=","1");
            qFilter.and("issrc.number","not in", SchemeUtil.getDIProduct());//数据集成排除
            //排除Excel导入及集合方式的方案
            qFilter.and("issrc.number","not in", new String[]{IntegrateProductEnum.EXCELIMPORTProduct.getNumber(),IntegrateProductEnum.JQONLINEProduct.getNumber(),IntegrateProductEnum.JQProduct.getNumber()});
            lsp.getQFilters().add(qFilter);
        }
    }

    /**
     * entity and process react to clicks rather than base-data F7 selection, and each click opens
     * the custom multi-member dialog in click. template and isscheme are base-data fields, so they
     * get the before-F7 listener that applies the filters above.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "entity","process");
        BasedataEdit multitemplate = (BasedataEdit) this.getControl("template");
        multitemplate.addBeforeF7SelectListener(this); // 点击F7前 , 控制过滤条件
        BasedataEdit multiisscheme = (BasedataEdit) this.getControl("isscheme");
        multiisscheme.addBeforeF7SelectListener(this); // 点击F7前 , 控制过滤条件
    }


    /**
     * Fills a fresh data model from the caller's initdata custom parameter, which must be present.
     * It supplies the model id as a Long, the scenario as a map holding an id, and, in edit mode,
     * the task fields plus dispatchparamid as text. A scenario passed in locks the scenario field.
     * Edit mode then loads the stored record, copies each saved parameter into the form and calls
     * setParamVisible(2). Add mode calls setParamVisible(1) and trims the type list for RPT.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();//获取加载数据时的操作状态
        Map<String,Object> customParam = (Map<String,Object>)getView().getFormShowParameter().getCustomParam("initdata");
        Long modelId = (Long) customParam.get("model");
        Long scenarioid = customParam.get("scenario")==null ? null:(Long)((Map<String, Object>)customParam.get("scenario")).get("id");
        getModel().setValue("model", modelId);
        // The model id is also kept in the page cache as text under KEY_MODEL_ID, next to the
        // model field.
        getPageCache().put("KEY_MODEL_ID",modelId+"");
        getModel().setValue("scenario", scenarioid);
        if(scenarioid != null) getView().setEnable(false, new String[]{"scenario"});
        if(opStatus == OperationStatus.EDIT) {//修改
            // The type of an existing task cannot be changed on this form; only its parameters
            // can.
            getView().setEnable(false, new String[]{"dispatchtype"});
            String resulttypeParam = (String)customParam.get("resulttype");
            String sendtypeparam = (String)customParam.get("sendtype");
            // receiver arrives as a map whose id is turned into text and parsed as a Long. A
            // missing receiver gives null.
            Long receiverParam = customParam.get("receiver")==null ? null:Long.valueOf(((Map<String, Object>)customParam.get("receiver")).get("id").toString());
            String dispatchtypeParam = (String)customParam.get("dispatchtype");
            String laststatusParam = (String)customParam.get("laststatus");
            getModel().setValue("name", customParam.get("name"));
            getModel().setValue("remark", customParam.get("remark"));
            getModel().setValue("resulttype", resulttypeParam);
            getModel().setValue("sendtype", sendtypeparam);
            getModel().setValue("receiver", receiverParam);
            getModel().setValue("dispatchtype", dispatchtypeParam);
            getModel().setValue("laststatus", laststatusParam);

            // The stored record is found by this id and the values below come from it. resulttype,
            // sendtype and receiver, set from initdata above, are later replaced by the record's
            // own values.
            Long paramId = StringUtils.isEmpty((String)customParam.get("dispatchparamid"))?null:Long.valueOf((String)customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");
            getModel().setValue("scenario", dspparamentity.getLong("scenario_id"));
            getModel().setValue("year", dspparamentity.getLong("year_id"));
            getModel().setValue("period", dspparamentity.getLong("period_id"));
            getModel().setValue("mergeentity", dspparamentity.getLong("mergeentity_id"));
            // entity holds a JSON list of member maps with id, scope, number and name, plus pid
            // when closedCallBack wrote it. Each entry adds its display name to the builder, and
            // the builder's text without its last character goes into the field. The raw JSON is
            // cached, so doSave writes it back unchanged unless the user picks again.
            if(StringUtils.isNotEmpty(dspparamentity.getString("entity"))){
                List<Map<String,String>> list = SerializationUtils.fromJsonStringToList(dspparamentity.getString("entity"), Map.class);
                StringBuilder sb = new StringBuilder();
                for(Map<String,String> stringStringMap : list){
                    buildPageViewShowName(sb,stringStringMap);
                }
                getModel().setValue("entity",sb.substring(0,sb.length()-1));
                getPageCache().put("entity",dspparamentity.getString("entity"));
            }
            // process is restored the same way as entity, from its own JSON list and cache entry.
            if(StringUtils.isNotEmpty(dspparamentity.getString("process"))){
                List<Map<String,String>> list = SerializationUtils.fromJsonStringToList(dspparamentity.getString("process"), Map.class);
                StringBuilder sb = new StringBuilder();
                for(Map<String,String> stringStringMap : list){
                    buildPageViewShowName(sb,stringStringMap);
                }
                getModel().setValue("process",sb.substring(0,sb.length()-1));
                getPageCache().put("process",dspparamentity.getString("process"));
            }
            getModel().setValue("mergeparam", dspparamentity.getString("mergeparam"));
            // Rows of the stored collection whose fbasedataid is null are dropped before it goes
            // into the template field, so only rows pointing at a template remain. For example,
            // three stored rows with one empty reference leave two.
            DynamicObjectCollection templateDys = (DynamicObjectCollection) dspparamentity.get("template");
            if (templateDys != null) {
                templateDys.removeIf(templateDy -> templateDy.get("fbasedataid") == null);
            }
            getModel().setValue("template", templateDys);

            // Integration schemes get the same clean-up: rows without a base-data id are removed
            // before the collection is assigned.
            DynamicObjectCollection schemeDys = (DynamicObjectCollection) dspparamentity.get("isscheme");
            if (schemeDys != null) {
                schemeDys.removeIf(schemeDy -> schemeDy.get("fbasedataid") == null);
            }
            getModel().setValue("isscheme", schemeDys);
            getModel().setValue("optype", dspparamentity.getString("optype"));
            getModel().setValue("mergeradiogroup", dspparamentity.getString("mergeradiogroup"));
            getModel().setValue("ecradiogroup", dspparamentity.getString("ecradiogroup"));
            getModel().setValue("pcradiogroup", dspparamentity.getString("pcradiogroup"));
            getModel().setValue("chkradiogroup",dspparamentity.getString("chkradiogroup"));
            getModel().setValue("rightoffsetgroup",dspparamentity.getString("rightoffsetgroup"));
            getModel().setValue("shareadjustgroup",dspparamentity.getString("shareadjustgroup"));
            getModel().setValue("executeorder", dspparamentity.getBoolean("executeorder"));
            getModel().setValue("reexecute", dspparamentity.getBoolean("reexecute"));
            getModel().setValue("collectstatus", dspparamentity.getString("collectstatus"));
            getModel().setValue("resulttype",dspparamentity.get("resulttype"));
            getModel().setValue("sendtype",dspparamentity.get("sendtype"));
            getModel().setValue("receiver",dspparamentity.get("receiver"));
            getModel().setValue("mergeflowstatus", dspparamentity.getString("mergeflowstatus"));
            getModel().setValue("comfortablecurrency", dspparamentity.getString("comfortablecurrency"));
            getModel().setValue("caltype", dspparamentity.getString("caltype"));
            getModel().setValue("calrange",dspparamentity.getString("calrange"));
            getModel().setValue("staticstock", dspparamentity.getBoolean("staticstock"));
            getModel().setValue("dynamicstock", dspparamentity.getBoolean("dynamicstock"));
            getModel().setValue("srcscenario", dspparamentity.getLong("srcscenario_id"));
            getModel().setValue("yearoffset", dspparamentity.getString("yearoffset"));
            getModel().setValue("periodoffset", dspparamentity.getString("periodoffset"));
            getModel().setValue("effectiverange", dspparamentity.getString("effectiverange"));
            // mergeset is a comma-separated list of InvCopyModuleEnum mapping strings. Each enum's
            // checkbox, keyed by type(), is ticked exactly when its mapping string is in the list.
            // For example, a stored value holding two mapping strings ticks those two boxes and
            // unticks the rest.
            List<String> mergeset = Arrays.asList(dspparamentity.getString("mergeset").split(","));
            for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
                getModel().setValue(copyModuleEnum.type(),mergeset.contains(copyModuleEnum.getMappingStr()));
            }

            // Passing 2 keeps the loaded executeorder and reexecute values. setParamVisible still
            // clears the fields that do not belong to the loaded type.
            setParamVisible(2);//根据当前任务类型，显示对应的值
        }else{//增加
            // Passing 1 also resets executeorder and reexecute to false for the new task.
            setParamVisible(1);//根据当前任务类型，显示对应的值
            // The dispatchtype list is replaced only when the app is RPT; other apps keep the
            // form's own items.
            setVisibleRpt();//根据当前产品线显示隐藏对应操作类型
        }
    }


    /**
     * btn_ok runs validation, save and return in that order; a failed check leaves the form open
     * with its tip. Any other registered click comes from entity or process and opens the
     * multi-member dialog for that key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btn_ok".equals(key)){
            Map<String,Object> resultMap = new HashMap<>(16);
            boolean verify = beforeSave();
            // Nothing is saved when validation fails, because beforeSave has already shown the
            // reason.
            if(!verify) return;

            //保存数据
            doSave(resultMap);

            //后端保存完后，将勾选的属性返回前端(点击保存后，form关闭，走不到回传的关闭事件)
            IDataModel datamodel = getModel();
            // resultMap already holds dispatchparamid from doSave, and these values are added for
            // the parent view. scenario goes back as its id, or null when none is chosen.
            resultMap.put("name", datamodel.getValue("name"));
            resultMap.put("scenario", datamodel.getValue("scenario") == null?null:((DynamicObject)datamodel.getValue("scenario")).getLong("id"));
            resultMap.put("remark", datamodel.getValue("remark"));
            resultMap.put("resulttype", datamodel.getValue("resulttype"));
            resultMap.put("sendtype", datamodel.getValue("sendtype"));
            resultMap.put("dispatchtype", datamodel.getValue("dispatchtype"));
            resultMap.put("laststatus", datamodel.getValue("laststatus"));
            resultMap.put("collectstatus", datamodel.getValue("collectstatus"));
            getView().returnDataToParent(resultMap);
            getView().close();
        }else{
            // When the user has emptied the entity text, its cached JSON is cleared as well, so
            // the old selection is not saved with the task.
            if("entity".equals(key) && StringUtils.isEmpty((String) getModel().getValue("entity"))){
                getPageCache().put(key,null);
            }
            showMultiMemberF7(key);
        }
    }


    /**
     * 保存数据
     */
    private void doSave(Map<String,Object> resultMap) {
        // Writes the form into a bcm_dspparamentity record and puts its id into resultMap under
        // dispatchparamid. ADDNEW builds a new record; any other status loads the existing record
        // by the dispatchparamid in initdata and overwrites its fields. Base-data fields are
        // stored as ids, or null when empty. entity and process come from the JSON cached by
        // closedCallBack or afterCreateNewData, not from the display text.
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();// 获取加载数据时的操作状态
        if(opStatus == OperationStatus.ADDNEW){//新增
            DynamicObject dspparamentity = BusinessDataServiceHelper.newDynamicObject("bcm_dspparamentity");
            dspparamentity.set("model", getModel().getValue("model")==null?null:((DynamicObject)getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", getModel().getValue("scenario")==null?null:((DynamicObject)getModel().getValue("scenario")).getLong("id"));
            dspparamentity.set("year", getModel().getValue("year")==null?null:((DynamicObject)getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", getModel().getValue("period")==null?null:((DynamicObject)getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", getModel().getValue("mergeentity")==null?null:((DynamicObject)getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("entity", getPageCache().get("entity"));
            dspparamentity.set("process", getPageCache().get("process"));
            // template and isscheme are passed on as the collections held by the model, or null
            // when the model has none.
            dspparamentity.set("template", getModel().getValue("template")==null?null:(DynamicObjectCollection)getModel().getValue("template"));
            dspparamentity.set("isscheme", getModel().getValue("isscheme")==null?null:(DynamicObjectCollection)getModel().getValue("isscheme"));
            dspparamentity.set("mergeparam", (String)getModel().getValue("mergeparam"));
            dspparamentity.set("optype", (String)getModel().getValue("optype")); //期间管理的操作类型
            dspparamentity.set("mergeradiogroup", (String)getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup", (String)getModel().getValue("ecradiogroup")); //消除初始化项
            dspparamentity.set("pcradiogroup", (String)getModel().getValue("pcradiogroup")); // 消除期间项
            dspparamentity.set("chkradiogroup", (String)getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup",(String)getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup",(String)getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder",(Boolean)getModel().getValue("executeorder")); //是否指定顺序执行
            dspparamentity.set("reexecute",(Boolean)getModel().getValue("reexecute"));  //异常后还继续执行
            dspparamentity.set("collectstatus", getModel().getValue("collectstatus"));//数据集成集合任务状态信息
            dspparamentity.set("comfortablecurrency",getModel().getValue("comfortablecurrency"));//合并币种
            dspparamentity.set("resulttype",getModel().getValue("resulttype"));//成果类型
            dspparamentity.set("sendtype",getModel().getValue("sendtype"));//发送方式
            dspparamentity.set("receiver",getModel().getValue("receiver"));//接收人
            dspparamentity.set("mergeflowstatus",getModel().getValue("mergeflowstatus"));
            dspparamentity.set("srcscenario", getModel().getValue("srcscenario")==null?null:((DynamicObject)getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset",getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset",getModel().getValue("periodoffset"));
            dspparamentity.set("effectiverange",getModel().getValue("effectiverange")); //生效期间
            dspparamentity.set("caltype",getModel().getValue("caltype"));
            dspparamentity.set("calrange",getModel().getValue("calrange"));
            dspparamentity.set("staticstock",getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock",getModel().getValue("dynamicstock"));

            // Collects the mapping string of every ticked InvCopyModuleEnum checkbox and joins
            // them with commas, the format afterCreateNewData splits again. With nothing ticked
            // the stored value is an empty string.
            List<String> mergeset = new ArrayList<>(4);
            for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
                if ((Boolean) getModel().getValue(copyModuleEnum.type())) {
                    mergeset.add(copyModuleEnum.getMappingStr());
                }
            }
            dspparamentity.set("mergeset", String.join(",", mergeset));
            // 保存
            Object[] result = SaveServiceHelper.save(new DynamicObject[] {dspparamentity});
            // The first object returned by save is the saved record, and its id goes back to the
            // caller.
            resultMap.put("dispatchparamid", ((DynamicObject)result[0]).getLong("id"));
        }else{//修改
            // Edit mode reuses the record id passed in initdata, and that same id is returned
            // because no new record is created.
            Map<String,Object> customParam = (Map<String,Object>)getView().getFormShowParameter().getCustomParam("initdata");
            Long paramId = StringUtils.isEmpty((String)customParam.get("dispatchparamid"))?null:Long.valueOf((String)customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");
            dspparamentity.set("model", getModel().getValue("model")==null?null:((DynamicObject)getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", getModel().getValue("scenario")==null?null:((DynamicObject)getModel().getValue("scenario")).getLong("id"));
            dspparamentity.set("year", getModel().getValue("year")==null?null:((DynamicObject)getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", getModel().getValue("period")==null?null:((DynamicObject)getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", getModel().getValue("mergeentity")==null?null:((DynamicObject)getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("entity", getPageCache().get("entity"));
            dspparamentity.set("process", getPageCache().get("process"));
            dspparamentity.set("template", getModel().getValue("template")==null?null:(DynamicObjectCollection)getModel().getValue("template"));
            dspparamentity.set("isscheme", getModel().getValue("isscheme")==null?null:(DynamicObjectCollection)getModel().getValue("isscheme"));
            dspparamentity.set("mergeparam", (String)getModel().getValue("mergeparam"));
            dspparamentity.set("optype",(String) getModel().getValue("optype")); //期间管理的操作类型
            dspparamentity.set("mergeradiogroup",(String) getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup",(String) getModel().getValue("ecradiogroup")); //消除初始化项
            dspparamentity.set("pcradiogroup",(String) getModel().getValue("pcradiogroup")); // 消除期间项
            dspparamentity.set("chkradiogroup", (String)getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup",(String)getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup",(String)getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder",(Boolean)getModel().getValue("executeorder")); //是否指定顺序执行
            // In this branch reexecute is written as "1" or "0", derived from the checkbox's
            // Boolean.
            dspparamentity.set("reexecute",((Boolean)getModel().getValue("reexecute"))?"1":"0");  //异常后还继续执行
            dspparamentity.set("resulttype",getModel().getValue("resulttype"));//成果类型
            dspparamentity.set("sendtype",getModel().getValue("sendtype"));//发送方式
            dspparamentity.set("receiver",getModel().getValue("receiver"));//接收人
            dspparamentity.set("comfortablecurrency",getModel().getValue("comfortablecurrency"));//合并币种
            dspparamentity.set("mergeflowstatus",getModel().getValue("mergeflowstatus"));
            dspparamentity.set("caltype",getModel().getValue("caltype"));
            dspparamentity.set("calrange",getModel().getValue("calrange"));
            dspparamentity.set("staticstock",getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock",getModel().getValue("dynamicstock"));
            dspparamentity.set("collectstatus", getModel().getValue("collectstatus"));//数据集成集合任务状态信息
            dspparamentity.set("srcscenario", getModel().getValue("srcscenario")==null?null:((DynamicObject)getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset",getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset",getModel().getValue("periodoffset"));
            dspparamentity.set("effectiverange",getModel().getValue("effectiverange")); //生效期间
            // The four InvCopyModuleEnum checkboxes are read one by one here. The joined result
            // has the same comma-separated format that afterCreateNewData reads back.
            List<String> mergeset = new ArrayList<>(3);
            if ((Boolean) getModel().getValue(InvCopyModuleEnum.MERGE_NODE.type())) {
                mergeset.add(InvCopyModuleEnum.MERGE_NODE.getMappingStr());
            }
            if ((Boolean) getModel().getValue(InvCopyModuleEnum.MERGE_STRUCT.type())) {
                mergeset.add(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr());
            }
            if ((Boolean) getModel().getValue(InvCopyModuleEnum.INVEST_REF.type())) {
                mergeset.add(InvCopyModuleEnum.INVEST_REF.getMappingStr());
            }
            if ((Boolean) getModel().getValue(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                mergeset.add(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr());
            }
            dspparamentity.set("mergeset", String.join(",", mergeset));
            // 保存
            SaveServiceHelper.save(new DynamicObject[] {dspparamentity});
            resultMap.put("dispatchparamid", paramId);
        }
    }

    /**
     * 验证单据数据
     * @return
     */
    private boolean beforeSave() {
        // Checks run in a fixed order and stop at the first failure, which shows a tip and returns
        // false. name must have a locale value, and dispatchtype must be set. scenario is required
        // for every type except BASEDATA.
        OrmLocaleValue tempname = (OrmLocaleValue)getModel().getValue("name");
        if(tempname == null || tempname.getLocaleValue() == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入名称。","DispatchParamSettingPlugin_0","fi-bcm-formplugin",new Object[0]));
            return false;
        }
        String dsptype = (String)getModel().getValue("dispatchtype");
        if(StringUtils.isEmpty(dsptype)){
            getView().showTipNotification(ResManager.loadKDString("请选择操作类型。","DispatchParamSettingPlugin_1","fi-bcm-formplugin",new Object[0]));
            return false;
        }
        DynamicObject tempscene = (DynamicObject)getModel().getValue("scenario");
        if(tempscene == null && !DispatchTypeEnum.BASEDATA.getValue().equals(dsptype)) {
            getView().showTipNotification(ResManager.loadKDString("请选择情景。","DispatchParamSettingPlugin_2","fi-bcm-formplugin",new Object[0]));
            return false;
        }
        // A copy-invest task needs a source scenario and at least one of the four copy checkboxes
        // ticked.
        if(DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype)){
            DynamicObject srcScene = (DynamicObject)getModel().getValue("srcscenario");
            if(Objects.isNull(srcScene)){
                getView().showTipNotification(ResManager.loadKDString("请选择数据来源.情景。","DispatchParamSettingPlugin_8","fi-bcm-formplugin",new Object[0]));
                return false;
            }
            boolean mergeNode = (boolean)getModel().getValue("mergenode");
            boolean mergeStruct = (boolean)getModel().getValue("mergestruct");
            boolean investRef = (boolean) getModel().getValue("investref");
            boolean dynamicType = (boolean) getModel().getValue("dynamictype");
            if(!mergeNode && !mergeStruct && !investRef &&!dynamicType){
                getView().showTipNotification(ResManager.loadKDString("至少选择一项合并信息或持股比例信息。","DispatchParamSettingPlugin_9","fi-bcm-formplugin",new Object[0]));
                return false;
            }
        }
        // A shareholding recalculation needs staticstock or dynamicstock ticked.
        if(DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)){
            boolean investRef = (boolean)getModel().getValue("staticstock");
            boolean dynamicType = (boolean) getModel().getValue("dynamicstock");
            if(!investRef && !dynamicType){
                getView().showTipNotification(ResManager.loadKDString("至少选择一项持重算内容。","DispatchParamSettingPlugin_11","fi-bcm-formplugin",new Object[0]));
                return false;
            }
        }

        // The organisation check depends on the type. MERGE, COPYINVEST and SHAREHOLDINGCALC need
        // the single mergeentity, and BASEDATA needs none. Every other type needs the entity text
        // from the multi-member dialog. Both missing cases show the same message.
        if(!DispatchTypeEnum.MERGE.getValue().equals(dsptype) && !DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype) && !DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)){
            if (!DispatchTypeEnum.BASEDATA.getValue().equals(dsptype)) {
                String tempentity = (String) getModel().getValue("entity");
                if (StringUtils.isEmpty(tempentity)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }else{
             DynamicObject tempmergeentity = (DynamicObject)getModel().getValue("mergeentity");
             if(tempmergeentity == null) {
                 getView().showTipNotification(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                 return false;
             }
        }
        // The remaining checks each apply to one type. CALCULATE needs a process, FOMULAR at least
        // one template, INTEGRATION at least one scheme, and PERIODMANAGE an operation option.
        if(DispatchTypeEnum.CALCULATE.getValue().equals(dsptype)) {
            if (StringUtils.isEmpty((String) getModel().getValue("process"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择过程。", "DispatchParamSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        if(DispatchTypeEnum.FOMULAR.getValue().equals(dsptype)) {
            // An empty template collection fails the same way as a null one.
            if (getModel().getValue("template") == null || ((List)getModel().getValue("template")).size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "DispatchParamSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        if(DispatchTypeEnum.INTEGRATION.getValue().equals(dsptype)) {
            if (getModel().getValue("isscheme") == null || ((DynamicObjectCollection)getModel().getValue("isscheme")).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择集成方案。", "DispatchParamSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        if(DispatchTypeEnum.PERIODMANAGE.getValue().equals(dsptype)) {
            if (StringUtils.isEmpty((String) getModel().getValue("optype"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择操作选项。", "DispatchParamSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Reacts to changes of four fields. A new dispatchtype rebuilds the panels with
     * setParamVisible(1), which also clears fields that do not belong to the new type and resets
     * executeorder and reexecute.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("dispatchtype".equals(propName)){
            setParamVisible(1);//根据当前任务类型，显示对应的值
        }
        if ("mergeflowstatus".equals(propName)){
            // The extra merge-flow panel is shown only when the new mergeflowstatus is "1" or "2";
            // any other value hides it. setParamVisible applies the same rule to the model value.
            getView().setVisible("1".equals(e.getChangeSet()[0].getNewValue()) || "2".equals(e.getChangeSet()[0].getNewValue()), new String[]{"flexpanelap41111"});
        }

        //mergeradiogroup=2 时置灰后面两个radio
        if ("mergeradiogroup".equals(propName)) {
            String string = (String) e.getChangeSet()[0].getNewValue();
            // Any value other than "2" enables both radios again.
            if ("2".equals(string)) {
                this.getView().setEnable(false, "ecradiogroup", "pcradiogroup");
            } else {
                getView().setEnable(true, "ecradiogroup", "pcradiogroup");
            }
        }

        //是否指定顺序执行
        if("executeorder".equals(propName)){
            //选中异常继续执行，置为不勾选
            this.setValue("reexecute", false);
            // 根据是否指定顺序执行隐藏或显示异常继续执行
            if ((Boolean)e.getChangeSet()[0].getNewValue()) {
                // Reached when executeorder becomes true: reexecute, just reset to false above, is
                // shown so it can be ticked. Unticking executeorder hides it again, still false.
                this.getView().setVisible(true, "reexecute");

            } else {
                this.getView().setVisible(false, "reexecute");
            }
        }
    }

    /**
     * 设置任务类型的显示
     * type为1 新增， type为2修改，当前执行顺序和异常继续执行不用结合管理 当前值去显示，只要执行顺序去显示
     */
    private void setParamVisible(int type){
        // Shows the panels and fields that fit the current dispatchtype and clears values tied to
        // other types, so doSave stores null for them. type 1 (add or type change) also resets
        // both execution options, while type 2 (edit) keeps them.
        String dsptype = (String)getModel().getValue("dispatchtype");
        // With no type chosen, every type panel is hidden and no value is cleared.
        if(dsptype == null){
            getView().setVisible(false,new String[]{"exportparamflex","notexportparamflex","laststatusflex","mergeparamflex","mergeflowstatusflex","copyinvestflex","shareholdcalflex"});
            return;
        }
        // laststatusflex is shown in both branches; only the export and non-export panels swap.
        if(DispatchTypeEnum.BATCHEXPORT.getValue().equals(dsptype)){
            getView().setVisible(true,new String[]{"exportparamflex","laststatusflex"});
            getView().setVisible(false,new String[]{"notexportparamflex"});
        }else{
            getView().setVisible(false,new String[]{"exportparamflex"});
            getView().setVisible(true,new String[]{"notexportparamflex","laststatusflex"});
        }
        if(DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype)){
            getView().setVisible(true,new String[]{"copyinvestflex"});
        }else{
            getView().setVisible(false,new String[]{"copyinvestflex"});
        }

        if(DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)){
            getView().setVisible(true,new String[]{"shareholdcalflex"});
        }else{
            getView().setVisible(false,new String[]{"shareholdcalflex"});
        }

        // Choosing MERGE empties the entity text and its cached JSON, since merge tasks use
        // mergeentity. Every other type empties mergeparam.
        if(DispatchTypeEnum.MERGE.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"mergeparamflex"});
            getModel().setValue("entity",null);
            getPageCache().put("entity",null);
        }else {
            getModel().setValue("mergeparam",null);
            getView().setVisible(false,new String[]{"mergeparamflex"});
        }
        // Types other than MERGE, COPYINVEST and SHAREHOLDINGCALC pick organisations through the
        // multi-select entity field, while those three use the single mergeentity field.
        // mergeentity keeps its value when it is hidden.
        if(!DispatchTypeEnum.MERGE.getValue().equals(dsptype) && !DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype)
            && !DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)){
            getView().setVisible(true,new String[]{"entity"});
            getView().setVisible(false,new String[]{"mergeentity"});
        }else {
            getView().setVisible(true,new String[]{"mergeentity"});
            getView().setVisible(false,new String[]{"entity"});
        }
        // Types other than CALCULATE lose the process text and its cached JSON, not just the
        // field's visibility.
        if(DispatchTypeEnum.CALCULATE.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"process"});
        }else{
            getView().setVisible(false,new String[]{"process"});
            getModel().setValue("process",null);
            getPageCache().put("process",null);
        }
        // isscheme is cleared outside INTEGRATION, while collectstatus is only hidden and keeps
        // its value.
        if(DispatchTypeEnum.INTEGRATION.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"isscheme","collectstatus"});
        }else{
            getView().setVisible(false,new String[]{"isscheme","collectstatus"});
            getModel().setValue("isscheme",null);
        }

        //新增,异常继续执行置空
        if(type == 1){
            // For a new task or a type change, both execution options start unticked; in edit mode
            // the loaded values stay.
            this.setValue("executeorder", false);
            this.setValue("reexecute", false);
        }
        // FOMULAR shows template and executeorder. In add mode reexecute starts hidden. In edit
        // mode it is hidden unless the loaded executeorder is ticked, and when it is ticked its
        // visibility is left unchanged.
        if(DispatchTypeEnum.FOMULAR.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"template","executeorder"});
            // 根据是否指定顺序执行隐藏或显示异常继续执行
            if(type == 1) {//新增
                getView().setVisible(false, "reexecute");
            }else if(type == 2){//修改只有允许指定顺序执行勾选
                if(!((boolean)getModel().getValue("executeorder"))) getView().setVisible(false, "reexecute");
            }
        }else{
            getView().setVisible(false,new String[]{"template","executeorder","reexecute"});
            getModel().setValue("template",null);
        }

        if(DispatchTypeEnum.PERIODMANAGE.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"optype"});
        }else{
            getView().setVisible(false,new String[]{"optype"});
            getModel().setValue("optype",null);
        }

        // This runs after notexportparamflex was shown above, so a BASEDATA task ends with that
        // panel hidden. Placed earlier, the branch above would show it again.
        if(DispatchTypeEnum.BASEDATA.getValue().equals(dsptype)) {
            getView().setVisible(false,new String[]{"notexportparamflex"});
        }

        // MERGEFLOW shows its status panel and sets the extra panel from the current
        // mergeflowstatus, the same rule propertyChanged applies to changes.
        if(DispatchTypeEnum.MERGEFLOW.getValue().equals(dsptype)) {
            getView().setVisible(true,new String[]{"mergeflowstatusflex"});
            getView().setVisible("1".equals(getModel().getValue("mergeflowstatus")) || "2".equals(getModel().getValue("mergeflowstatus")), new String[]{"flexpanelap41111"});
        }else{
            getView().setVisible(false,new String[]{"mergeflowstatusflex"});
        }

    }

    /**
     * getBizAppId is compared with the RPT app number. Only on a match does the dispatchtype combo
     * get the shorter list; otherwise the designed items stay.
     */
    private void setVisibleRpt() {
        //RPT只保留期间管理、公式取数、规则计算和基础资料
        if(ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
            ComboEdit comboEdit = (ComboEdit)this.getView().getControl("dispatchtype");
            comboEdit.setComboItems(getRptComboItems());
        }
    }

    /**
     * Builds four items with values "1", "3", "4" and "7". Their labels are period management,
     * formula fetch, rule calculation and base data, in that order, loaded through ResManager.
     */
    private List<ComboItem> getRptComboItems() {
        List<ComboItem> items = new ArrayList<>();
        ComboItem item = new ComboItem(new LocaleString(ResManager.loadKDString("期间管理", "DispatchTypeEnum_4", "fi-bcm-formplugin", new Object[0])), "1");
        items.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("公式取数", "DispatchTypeEnum_3", "fi-bcm-formplugin", new Object[0])), "3");
        items.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("规则计算", "DispatchTypeEnum_1", "fi-bcm-formplugin", new Object[0])), "4");
        items.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "DispatchTypeEnum_6", "fi-bcm-formplugin", new Object[0])), "7");
        items.add(item);
        return items;
    }


    /**
     * 替换单元格F7，弹出多选F7列表
     */
    private void showMultiMemberF7(String number) {

        // Opens the modal multi-member picker for the dimension whose number matches the clicked
        // key (entity or process), ignoring case, within the form's model. The model field must be
        // set, and if no dimension matches, nothing opens. The key is passed as sign and as the
        // close callback's action id, which closedCallBack uses to choose the field to fill.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject)getModel().getValue("model")).getLong("id"), number);

        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        // The intercompany dimension gets its own picker form; every other dimension uses the base
        // one.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        // dimension is the dimension's dseq as text, and the model id is passed as text under
        // KEY_MODEL_ID.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject)getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        // For process only, scopes are limited by a serialized int array holding 10. Members
        // numbered BPNone or TCF, and any whose longnumber contains TCF!, are excluded, and only
        // leaf members can be selected.
        if("process".equals(number)){//过程单独处理
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{ 10 }));
            QFilter customFilter = new QFilter("number","not in", Lists.newArrayList("BPNone","TCF"));
            customFilter.and("longnumber","not like","%TCF!%");
            params.put("customFilter", customFilter.toSerializedString());
            params.put("onlyleaf", true);
        }
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return changes nothing, and only replies for entity and process are handled.
        Object returnData = evt.getReturnData();
        if(returnData != null) {
            String key = evt.getActionId();
            if("entity".equals(key) || "process".equals(key) ){
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                if (doc != null) {
                    IDataModel model = getModel();
                    // An empty selection clears both the field and its cache entry. It also skips
                    // the trimming below, which needs at least one entry in the builder.
                    if (doc.isEmpty()){
                        model.setValue(key,null);
                        getPageCache().remove(key);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        List<Map<String,String>> list = new ArrayList<>(doc.size());
                        // Each returned row is read by position: index 4 is the id, 5 the scope, 2
                        // the number, 3 the name and 6 the parent id, so this depends on the
                        // picker's column order. Every value is turned into text with toString.
                        for (DynamicObject dynamicObject : doc) {
                            Map<String,String> map = new HashMap<>();
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            map.put("pid", dynamicObject.get(6).toString());
                            buildPageViewShowName(sb,map);
                            list.add(map);
                        }
                        // For example, choosing two members adds both display names to the builder
                        // and shows its text without the last character. It also caches a JSON
                        // array of two maps with id, scope, number, name and pid for doSave.
                        model.setValue(key,sb.substring(0,sb.length()-1));
                        String s = SerializationUtils.toJsonString(list);
                        getPageCache().put(key,s);
                    }
                }
            }
        }
    }

    /**
     * Turns a member map back into display text through buildMultiF7ShowName, using name, number
     * and scope. scope must be an integer in text form, or parseInt throws.
     */
    private void buildPageViewShowName(StringBuilder sb,Map<String,String> map){
        buildMultiF7ShowName(sb,map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

}
